/*
 * Guards Vert.x routes with enterprise-project checks when PDP auth is enabled and the request
 * headers carry a PDP role; other requests pass straight to the next handler. Subclasses supply
 * the resource's enterprise project ID as a future. The handler checks that ID against the
 * request's x-enterprise-project-id header and writes it into that header. It then looks up the
 * caller's cached token pair and asks PdpValidator whether the method and path are allowed for
 * that project. A failed lookup gives 500, a header mismatch or a DENY verdict gives 401, and
 * every other outcome continues the route.
 */
package cse.common.auth.enterprise;

import cse.common.auth.TokenPool;
import cse.common.auth.valid.PdpValidator;
import cse.common.auth.valid.ValidResult;
import cse.common.http.error.ErrorHandler;
import cse.common.https.ContextUtil;
import cse.common.https.CseHeader;
import cse.common.token.TokenPair;

import io.netty.handler.codec.http.HttpResponseStatus;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.ext.web.RoutingContext;

import java.util.Objects;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.StringUtils;

public abstract class EnterpriseProjectHandler implements Handler<RoutingContext> {

  /**
   * Off unless the property is set, so by default the handler only forwards requests.
   */
  @Value("${cse.server.enablePdpAuth:false}")
  private boolean enablePdpAuth = false;

  public boolean pdpEnable() {
    return this.enablePdpAuth;
  }

  /**
   * 提供资源所属的企业项目ID
   * @param ctx 请求上下文
   * @return 企业项目ID的异步结果
   */
  public abstract Future<String> provideEnterpriseProject(RoutingContext ctx);

  /**
   * 请求处理
   * @param ctx 请求上下文
   */
  public void handle(RoutingContext ctx) {
    if (!pdpEnable() || !ContextUtil.hasPdpRole(ctx.request().headers())) {
      ctx.next();
      return;
    }

    Future<String> enterpriseProjectIdFuture = provideEnterpriseProject(ctx);
    // A subclass can return null to skip the project check for this route.
    if (Objects.isNull(enterpriseProjectIdFuture)) {
      ctx.next();
      return;
    }
    enterpriseProjectIdFuture.setHandler(ret -> {
      if (ret.failed()) {
        ErrorHandler.rawResponse(ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR.code(),
            HttpResponseStatus.INTERNAL_SERVER_ERROR.code(), "find enterprise project failed");
        return;
      }
      String enterpriseProjectId = ret.result();
      // A resource with no enterprise project is not checked further.
      if (StringUtils.isEmpty(enterpriseProjectId)) {
        ctx.next();
        return;
      }

      String headerEpId = ctx.request().headers().get(CseHeader.ENTERPRISE_PROJECT_ID.key());
      // A missing header is filled with the resource's project, so later handlers see a consistent
      // value; a different value is rejected.
      if (StringUtils.isEmpty(headerEpId) || enterpriseProjectId.equals(headerEpId)) {
        ctx.request().headers().set(CseHeader.ENTERPRISE_PROJECT_ID.key(), enterpriseProjectId);
      } else {
        ErrorHandler.rawResponse(ctx, HttpResponseStatus.UNAUTHORIZED.code(),
            HttpResponseStatus.UNAUTHORIZED.code(),
            "header x-enterprise-project-id is not consistent with resource");
        return;
      }

      // Without a cached token pair no PDP check is possible, so the request continues rather than
      // being denied.
      TokenPair tokenPair = TokenPool.get(TokenPool.getTokenKey(ContextUtil.getToken(ctx)));
      if(tokenPair == null){
        ctx.next();
        return;
      }

      // The permission entry is picked from the token's per-project map by the resolved project
      // ID; only an explicit DENY blocks the request.
      ValidResult result = PdpValidator.validAction(ctx.request().method(), ctx.normalisedPath(), tokenPair.getPdpMultiAuthMap().get(enterpriseProjectId));
      if(result.getValidResult() == ValidResult.Result.DENY){
        ErrorHandler.rawResponse(ctx, HttpResponseStatus.UNAUTHORIZED.code(),
                HttpResponseStatus.UNAUTHORIZED.code(),
                "requested resource is unauthorized");
        return;
      }

      ctx.next();
    });
  }

}
