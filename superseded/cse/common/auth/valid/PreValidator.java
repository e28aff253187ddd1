/*
 * First validator in order (PRE). It checks that a token exists, that its domain and project names
 * are non-empty, and that the project belongs to the configured region. It then rebuilds the role
 * and identity headers from the token. On success it returns INDETERIMINATE, leaving the verdict
 * to later validators, so it can only deny.
 */
package cse.common.auth.valid;

import cse.common.https.CseHeader;
import cse.common.token.Token;
import cse.common.token.TokenPair;

import io.vertx.core.Future;
import io.vertx.core.MultiMap;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.json.Json;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Component
public class PreValidator implements RoleValidator {

    /**
     * Role names that, when held by the token, are copied into the PDP and EPS role headers.
     */
    public static final String ROLE_PDP_TAG = "op_fine_grained";
    public static final String ROLE_EPS_TAG = "op_gated_eps";

    /**
     * Whitelist of role names allowed into the x-user-roles header.
     */
    private static final List<String> VALID_ROLES = Arrays.asList("te_admin", "svcstg_adm", "svcstg_opr", "svcstg_dev", "servicestage_dev", "servicestage_moniter", "servicestage_opr", "servicestage_buzz", "cse_adm", "op_service", "readonly");

    /**
     * When empty, the region check below is skipped.
     */
    @Value("${paas.region:}")
    private String region;


    @Override
    public int order() {
        return PRE;
    }

    @Override
    public Future<ValidResult> valid(MultiMap headers, HttpMethod method, String path, String remoteAddr, TokenPair tokenPair) {
        ValidResult validResult = valid(headers, tokenPair);
        LOGGER.debug("{} result is {}", getClass().getSimpleName(), Json.encode(validResult));
        return Future.succeededFuture(validResult);
    }

    private ValidResult valid(MultiMap headers, TokenPair tokenPair) {
        if (tokenPair == null) {
            return ValidResult.fail("Token missing!");
        }
        String domain = tokenPair.getToken().getToken().getUser().getDomain().getName();
        // A token without a project gives a null name, which fails the emptiness check below.
        String projectName = tokenPair.getToken().getToken().getProject() == null ? null
                : tokenPair.getToken().getToken().getProject().getName();
        if (StringUtils.isEmpty(domain) || StringUtils.isEmpty(projectName)) {
            return ValidResult.fail(String.format("Domain:%s or  ProjectName:%s is empty!", domain, projectName));
        }
        // With region "r1", the project names "r1", "r1_dev" and "DeC_r1_a" pass, but "r10" fails
        // because the prefix must end with '_'.
        if (!StringUtils.isEmpty(region)
                && !region.equals(projectName)
                && !projectName.startsWith(region + "_") &&
                !projectName.startsWith("DeC_" + region + "_")) {
            return ValidResult.fail(String.format("Project name:%s not belong to %s!", projectName, region));
        }

        // Removing these first means they end up set only from the token's roles, whatever the
        // incoming request carried.
        headers.remove(CseHeader.PDP_ROLE.key());
        headers.remove(CseHeader.EPS_ROLE.key());
        List<Token.IdAndNamePair> roles = tokenPair.getToken().getToken().getRoles();
        if (roles != null) {
            if (roles.stream().anyMatch(pair -> ROLE_PDP_TAG.equals(pair.getName()))) {
                headers.set(CseHeader.PDP_ROLE.key(), ROLE_PDP_TAG);
            }
            if (roles.stream().anyMatch(pair -> ROLE_EPS_TAG.equals(pair.getName()))) {
                headers.set(CseHeader.EPS_ROLE.key(), ROLE_EPS_TAG);
            }
        }
        // Overwrites the identity headers with values from the token.
        createHeaders(headers, tokenPair);
        return ValidResult.indeterminate();
    }

    /**
     * Needs a non-null token pair with user and domain present. The project headers are set only
     * when the token has a project; otherwise any existing project headers are left as they are.
     */
    public static void createHeaders(MultiMap headers, TokenPair tokenPair) {
        headers.set("x-domain-id", tokenPair.getToken().getToken().getUser().getDomain().getId());
        headers.set("x-domain-name", tokenPair.getToken().getToken().getUser().getDomain().getName());
        if (tokenPair.getToken().getToken().getProject() != null) {
            headers.set("X-Project-Name", tokenPair.getToken().getToken().getProject().getName());
            headers.set("X-Project-Id", tokenPair.getToken().getToken().getProject().getId());
        }
        headers.set("X-User-Id", tokenPair.getToken().getToken().getUser().getId());
        headers.set("x-user-name", tokenPair.getToken().getToken().getUser().getName());

        if (!CollectionUtils.isEmpty(tokenPair.getToken().getToken().getRoles())) {
            // Keeps whitelisted roles in token order, joined by commas. For example, roles
            // te_admin, op_fine_grained and readonly give "te_admin,readonly". When no role is
            // whitelisted, the header is set to an empty string.
            String xUserRoles = tokenPair.getToken().getToken().getRoles().stream().filter(el -> VALID_ROLES.contains(el.getName())).map(Token.IdAndNamePair::getName).collect(Collectors.joining(","));
            headers.set("x-user-roles", xUserRoles);
        } else {
            // An empty or null role list removes the header instead of leaving a stale value.
            headers.remove("x-user-roles");
        }
    }
}
