/*
 * Decides a request through PDP fine-grained authorization over enterprise projects, and is active
 * only in token auth mode outside physical-engine deployments. valid first resolves the caller's
 * enterprise project list. It then runs pdpAuth, returns success for a fine-grained-role user
 * while PDP auth is disabled, or leaves the decision indeterminate. pdpAuth fills the TokenPair's
 * per-project action-verdict cache for projects not yet cached and judges the request by the
 * action CommonPolicyManager maps to its method and path. The TokenPair holds both the project
 * list and the verdicts, so later calls with the same pair skip the remote lookups.
 */
package cse.common.auth.valid;

import cse.common.auth.iam.EpsClient;
import cse.common.auth.iam.IAMClient;
import cse.common.auth.iam.PDPClient;
import cse.common.auth.policy.CommonPolicyManager;
import cse.common.https.ContextUtil;
import cse.common.https.CseHeader;
import cse.common.identity.EnterpriseProject;
import cse.common.identity.EnterpriseProjectList;
import cse.common.token.PDPMultiAuth;
import cse.common.token.TokenPair;

import io.vertx.core.Future;
import io.vertx.core.MultiMap;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Component
@ConditionalOnExpression("'token'.equals('${cse.server.authmode}') && !'physical-engine'.equals('${paas.deployType}')")
public class PdpValidator implements Validator {

  /**
   * Off by default; while off, no PDP verdicts are fetched and only the fine-grained-role shortcut
   * in valid applies.
   */
  @Value("${cse.server.enablePdpAuth:false}")
  private boolean enablePdpAuth = false;

  /**
   * Off by default, in which case getEPSList returns the default list without any remote call.
   */
  @Value("${cse.server.enableEnterpriseProject:false}")
  private boolean enableEPS = false;

  /**
   * When on, users whose roles do not include readonly keep all their active enterprise projects
   * without a per-project PDP check.
   */
  @Value("${cse.server.enableSvgRole:true}")
  private boolean enableSvgRole = true;

  @Autowired
  private PDPClient pdpClient;

  @Autowired
  private IAMClient iamClient;

  @Autowired
  private EpsClient epsClient;

  @Override
  public int order() {
    return PDP;
  }

  @Override
  public Future<ValidResult> valid(MultiMap headers, HttpMethod method,
      String path, String remoteAddr, TokenPair tokenPair) {
    return getEPSList(tokenPair, headers)
        .compose(epsList -> {
          Future<ValidResult> future;
          if (enablePdpAuth) {
            // Users without the PDP role get an indeterminate result, so other validators decide.
            if (ContextUtil.hasPdpRole(headers)) {
              future = pdpAuth(headers, method, path, tokenPair, epsList);
            } else {
              future = Future.succeededFuture(ValidResult.indeterminate());
            }
          } else {
            // The literal equals PreValidator.ROLE_PDP_TAG, which PreValidator.createHeaders
            // writes only from the token's roles after dropping any value the client sent.
            if ("op_fine_grained".equals(ContextUtil.getPdpRole(headers))) {
              // pdp auth disabled, but the user has the fine-grained role
              future = Future.succeededFuture(ValidResult.success());
            } else {
              future = Future.succeededFuture(ValidResult.indeterminate());
            }
          }
          return future;
        });
  }

  private Future<ValidResult> pdpAuth(MultiMap headers, HttpMethod method,
      String path, TokenPair tokenPair, EnterpriseProjectList epsList) {
    // only request verdicts for enterprise projects not cached in the token pair yet
    List<String> epIdsToRequest = epsList.getEpIds().stream().filter(epId ->
        !tokenPair.getPdpMultiAuthMap().containsKey(epId)).collect(Collectors.toList());

    Future<Void> future;
    // When every project is already cached, no PDP call is made.
    if (CollectionUtils.isEmpty(epIdsToRequest)) {
      future = Future.succeededFuture();
    } else {
      future = pdpClient
          .pdpMultiAuthorization(tokenPair.getTokenStr(), epIdsToRequest)
          .compose(pma -> {
            pma.getResults().forEach(result -> {
              // Takes the part of responseTo before the first ':' as the project id; an id in the
              // "epId:action" form that buildPDPAuthRequest writes gives epId. Verdicts for the
              // same project merge into one action map.
              String epId = result.getResponseTo().split(":")[0];
              tokenPair.getPdpMultiAuthMap().compute(epId, (k, v) -> {
                if (v == null) {
                  v = new HashMap<>();
                }
                v.put(result.getAction(), result.getVerdict());
                return v;
              });
            });
            return Future.succeededFuture();
          });
    }

    return future
        .compose(ret -> {
          String requestEpId = headers.get(CseHeader.ENTERPRISE_PROJECT_ID.key());
          if (StringUtils.isEmpty(requestEpId)) {
            // With no basic action configured, a request that names no enterprise project is
            // allowed outright.
            if (StringUtils.isEmpty(epsClient.getBasicAction())) {
              return Future.succeededFuture(ValidResult.success());
            }
            // without a requested enterprise project, succeed if the basic action
            // is allowed on any enterprise project
            boolean basicVerdict = epsList
                .getEnterpriseProjects()
                .stream()
                .anyMatch(ep -> {
                  Map<String, PDPMultiAuth.VerdictEnum> actionVerdictMap = tokenPair
                      .getPdpMultiAuthMap()
                      .get(ep.getId());
                  // A project with no cached verdicts counts as not allowed.
                  if (actionVerdictMap == null) {
                    return false;
                  }
                  return Objects.equals(PDPMultiAuth.VerdictEnum.allow,
                      actionVerdictMap.get(epsClient.getBasicAction()));
                });
            return Future
                .succeededFuture(basicVerdict ? ValidResult.success() : ValidResult.indeterminate());
          }
          // A requested project that is missing from the cache, such as one outside the caller's
          // list, gives a null map and so an indeterminate result.
          ValidResult result = validAction(method, path,
              tokenPair.getPdpMultiAuthMap().get(requestEpId));
          LOGGER.debug("{} result is {}", PdpValidator.class.getSimpleName(), Json.encode(result));
          return Future.succeededFuture(result);
        });
  }

  public static ValidResult validAction(HttpMethod method, String path,
      Map<String, PDPMultiAuth.VerdictEnum> actionVerdict) {
    // Null defers the decision to other validators, while an empty map fails the request.
    if (actionVerdict == null) {
      return ValidResult.indeterminate();
    }
    if (actionVerdict.isEmpty()) {
      return ValidResult.fail("Has not registry pdp actions!");
    }
    // Paths matching no route fall back to "cse:*:*", and that action's verdict then decides.
    // Example: if GET /v1/apps maps to an action whose verdict is allow, the result is success;
    // deny fails, and any other verdict, or none, is indeterminate.
    String action = CommonPolicyManager.findAction(method.name(), path);
    PDPMultiAuth.VerdictEnum verdictEnum = actionVerdict.get(action);
    if (verdictEnum == null) {
      return ValidResult.indeterminate();
    }
    switch (verdictEnum) {
      case deny:
        return ValidResult.fail("User deny!");
      case allow:
        return ValidResult.success();
      default:
        return ValidResult.indeterminate();
    }
  }

  private Future<EnterpriseProjectList> getEPSList(TokenPair tokenPair,
      MultiMap headers) {
    // A list that an earlier call stored on the token pair is reused and only copied into the
    // headers.
    if (tokenPair.getEpsList() != null) {
      ContextUtil.setEpsList(headers, tokenPair.getEpsList());
      return Future.succeededFuture(tokenPair.getEpsList());
    }
    boolean epsTag = "op_gated_eps".equalsIgnoreCase(ContextUtil.getEpsRole(headers));
    // Returns the default list without storing it on the token pair when EPS is disabled, when the
    // user has the gated-EPS role, or when no basic action is configured.
    if (!enableEPS || epsTag || StringUtils.isEmpty(epsClient.getBasicAction())) {
      EnterpriseProjectList epsList = EnterpriseProjectList.buildDefaultResp();
      ContextUtil.setEpsList(headers, epsList);
      return Future.succeededFuture(epsList);
    }
    // The user's token from the headers is the PDP principal below; the assumed domain token only
    // feeds the enterprise project lookup.
    String token = ContextUtil.getToken(headers);
    String domainName = ContextUtil.getDomain(headers);
    return iamClient
        // get domain token
        .assumeTenantDomainToken(token, domainName)
        // get enterprise projects
        .compose(epsClient::getEnterpriseProjects)
        // remove inactive enterprise project id
        .compose(eps -> {
          eps.removeInactiveEnterpriseProjects();
          return Future.succeededFuture(eps);
        })
        // fine-grained check enterprise projects
        .compose(eps -> {
          String roles = ContextUtil.getUserRoles(headers);
          // users with svg roles other than readonly keep all enterprise projects
          if (enableSvgRole && !StringUtils.isEmpty(roles) && !roles.contains("readonly")) {
            return Future.succeededFuture(eps);
          }

          Map<String, EnterpriseProject> epMap = new HashMap<>();
          // Here each request id is the bare project id, so each responseTo is looked up directly
          // in epMap.
          JsonArray pdpRequests = eps.getEnterpriseProjects().stream().map(
              enterpriseProject -> {
                epMap.put(enterpriseProject.getId(), enterpriseProject);
                return new JsonObject()
                    .put("id", enterpriseProject.getId())
                    .put("action", epsClient.getBasicAction())
                    .put("resource",
                        new JsonObject().put("enterprise_project_id", enterpriseProject.getId()));
              }
          ).collect(JsonArray::new, JsonArray::add, JsonArray::addAll);
          JsonObject body = new JsonObject()
              .put("version", "1.1")
              .put("principal",
                  new JsonObject().put("user_token", token))
              .put("requests", pdpRequests);
          return pdpClient
              .pdpMultiAuthorization(body)
              .compose(pdpMultiAuth -> {
                List<EnterpriseProject> allowEnterpriseProjects = new ArrayList<>();
                // Getting no results, or no allowed ones, leaves the user with an empty project
                // list.
                if (!CollectionUtils.isEmpty(pdpMultiAuth.getResults())) {
                  allowEnterpriseProjects = pdpMultiAuth.getResults()
                      .stream().filter(rst -> PDPMultiAuth.VerdictEnum.allow.equals(rst.getVerdict()))
                      .map(rst -> {
                        String epId = rst.getResponseTo();
                        return epMap.get(epId);
                      }).collect(Collectors.toList());
                }
                eps.setEnterpriseProjects(allowEnterpriseProjects);
                return Future.succeededFuture(eps);
              });
        })
        // some errors happen. return default eps
        .otherwise(cause -> {
          LOGGER.error("get eps list failed", cause);
          return EnterpriseProjectList.buildDefaultResp();
        })
        // set eps list to token pair and headers
        .map(eps -> {
          // Once the list is stored here, later calls with this token pair skip all remote
          // lookups.
          tokenPair.setEpsList(eps);
          ContextUtil.setEpsList(headers, eps);
          return eps;
        });
  }
}
