/*
 * Hooks each non-GET request so that, once the response body ends, CTSClient records an audit
 * trace from the finished context. The class exists only alongside the CTSClient bean.
 */
package cse.common.audit.cts;

import cse.common.audit.AuditlogHandler;

import io.vertx.core.http.HttpMethod;
import io.vertx.ext.web.RoutingContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.stereotype.Component;

@Component("CTSAuditlogHandler")
@ConditionalOnBean(name = "CTSClient")
public class CTSAuditlogHandler implements AuditlogHandler {
  @Autowired
  private CTSClient ctsClient;

  @Override
  public void handle(RoutingContext context) {
    HttpMethod method = context.request().method();

    // GET 请求不去记录审计日志
    if (HttpMethod.GET.equals(method)) {
      context.next();
      return;
    }

    // 在响应结束阶段去记录审计日志
    context.response().bodyEndHandler(ignored -> {
      ctsClient.recordTrace(context);
    });
    // Runs after the hook is registered, so the hook is in place before any later handler can end
    // the response.
    context.next();
  }
}
