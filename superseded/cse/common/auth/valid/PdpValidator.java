/*
 * Vote from a policy decision point, active only when cse.server.authmode is token. With
 * enablePdpAuth off, it allows when the PDP-role header equals op_fine_grained and is otherwise
 * indeterminate. With it on, it fetches a multi-authorization result from PDPClient once per
 * enterprise project and caches it in the token pair's map. It then maps the request to a policy
 * action through CommonPolicyManager and returns that action's verdict.
 */
package cse.common.auth.valid;

import cse.common.auth.PDPClient;
import cse.common.auth.policy.CommonPolicyManager;
import cse.common.auth.policy.DefaultPolicyHandlerImpl;
import cse.common.auth.policy.model.PolicyMeta;
import cse.common.https.ContextUtil;
import cse.common.token.PDPMultiAuth;
import cse.common.token.TokenPair;

import io.vertx.core.Future;
import io.vertx.core.MultiMap;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.json.Json;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnExpression("'${cse.server.authmode}' == 'token'")
public class PdpValidator implements RoleValidator {

    @Value("${cse.server.enablePdpAuth:false}")
    private boolean enablePdpAuth = false;

    @Autowired
    private PDPClient pdpClient;


    @Override
    public int order() {
        return PDP;
    }

    @Override
    public Future<ValidResult> valid(MultiMap headers, HttpMethod method, String path, String remoteAddr, TokenPair tokenPair) {
        // The enterprise project id is the cache key in the token pair's PDP map.
        String enterpriseProjectId = ContextUtil.getEnterpriseProjectId(headers);

        if (enablePdpAuth) {
            Future<ValidResult> future = Future.future();
            // The PDP is called only when the headers mark the PDP role and nothing is cached yet
            // for this project. Otherwise the cached entry, or null, is used.
            if (ContextUtil.hasPdpRole(headers) && tokenPair.getPdpMultiAuthMap().get(enterpriseProjectId) == null) {
                pdpClient.pdpMultiAuthorization(tokenPair.getTokenStr(), enterpriseProjectId).setHandler(asyncResult -> {
                    // A failed call or a failed JSON decode fails the returned future, so the
                    // compose step never runs and the caller gets a failure rather than a DENY.
                    if (asyncResult.failed()) {
                        future.fail(asyncResult.cause());
                    } else {
                        try {
                            PDPMultiAuth pma = Json.decodeValue(asyncResult.result(), PDPMultiAuth.class);
                            tokenPair.getPdpMultiAuthMap().put(enterpriseProjectId, pma);
                            future.complete();
                        } catch (Exception e) {
                            future.fail(e);
                        }
                    }
                });
            } else {
                future.complete();
            }
            // Runs once the cache step completes and reads the map again, so it sees the newly
            // stored result.
            return future.compose(ret -> {
                ValidResult result = valid(method, path, tokenPair.getPdpMultiAuthMap().get(enterpriseProjectId));
                LOGGER.debug("{} result is {}", PdpValidator.class.getSimpleName(), Json.encode(result));
                return Future.succeededFuture(result);
            });
        } else {
            if ("op_fine_grained".equals(ContextUtil.getPdpRole(headers))) {
                return Future.succeededFuture(ValidResult.success());
            }
            return Future.succeededFuture(ValidResult.indeterminate());
        }
    }

    /**
     * No authorization data gives INDETERIMINATE, while data with a null result list denies.
     */
    private ValidResult valid(HttpMethod method, String path, PDPMultiAuth pma) {
        if (pma == null) {
            return ValidResult.indeterminate();
        }
        List<PDPMultiAuth.ResultsBean> pdpResults = pma.getResults();
        if (pdpResults == null) {
            return ValidResult.fail("User has no actions!");
        }

        // The request's method name and path are matched against the DEFAULT_POLICY group to find
        // the action to look up.
        PolicyMeta policyMeta = CommonPolicyManager.doWithPolicies(DefaultPolicyHandlerImpl.DEFAULT_POLICY, e -> e.match(method.name(), path));
        for (PDPMultiAuth.ResultsBean rBean : pdpResults) {
            // The first result whose action equals the policy's action, ignoring case, decides.
            // Any verdict other than deny or allow is indeterminate, and no matching action is
            // indeterminate too.
            if (rBean.getAction().equalsIgnoreCase(policyMeta.getAction())) {
                switch (rBean.getVerdict()) {
                    case deny:
                        return ValidResult.fail("User deny!");
                    case allow:
                        return ValidResult.success();
                    default:
                        return ValidResult.indeterminate();
                }
            }
        }
        return ValidResult.indeterminate();
    }
}
