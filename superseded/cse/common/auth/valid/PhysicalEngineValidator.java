/*
 * Access gate active only when paas.deployType is physical-engine. It allows a caller whose header
 * domain and project equal the configured ENGINE_OWNER and ENGINE_PROJECT, both "default" when
 * unset, or whose domain starts with op_svc_cse. Every other caller is denied with a message
 * naming the domain and project.
 */
package cse.common.auth.valid;

import cse.common.https.ContextUtil;
import cse.common.token.TokenPair;

import io.vertx.core.Future;
import io.vertx.core.MultiMap;
import io.vertx.core.http.HttpMethod;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(name = "paas.deployType", havingValue = "physical-engine")
public class PhysicalEngineValidator implements RoleValidator {


    private static final String RESOURCE_TENANT_PREFIX = "op_svc_cse";

    @Value("${ENGINE_OWNER:default}")
    private String engineOwner;

    @Value("${ENGINE_PROJECT:default}")
    private String engineProject;

    @Override
    public int order() {
        return PHYSICAL_ENGINE;
    }

    @Override
    public Future<ValidResult> valid(MultiMap headers, HttpMethod method, String path, String remoteAddr, TokenPair tokenPair) {
        String domain = ContextUtil.getDomain(headers);
        String project = ContextUtil.getProjectName(headers);
        // && binds tighter than ||, so the op_svc_cse prefix alone is enough, whatever the
        // project.
        if (engineOwner.equals(domain) && engineProject.equals(project) || domain.startsWith(RESOURCE_TENANT_PREFIX)) {
            return Future.succeededFuture(ValidResult.success());
        } else {
            return Future.succeededFuture(ValidResult.fail(String.format("domain %s, project %s is not allow to access the target engine", domain, project)));
        }
    }
}
