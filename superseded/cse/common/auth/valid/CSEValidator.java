/*
 * Role check that runs at order CSE and only ever returns OK or DENY. A GET needs at least one
 * read role. Any other method is denied when a role is readonly, when real-name verification flags
 * the token, or when no role is writable. The result is returned as an already completed future.
 */
package cse.common.auth.valid;

import cse.common.auth.RealNameVerify;
import cse.common.auth.TokenPool;
import cse.common.token.Token;
import cse.common.token.TokenPair;

import io.vertx.core.Future;
import io.vertx.core.MultiMap;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.json.Json;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class CSEValidator implements RoleValidator {

    private static final List<String> WRITABLE_ROLES = Arrays.asList("te_admin", "svcstg_adm", "svcstg_dev", "servicestage_dev", "cse_adm", "op_service");
    /**
     * Filled in the static block with "readonly" plus every writable role, so each writable role
     * can also read.
     */
    private static final List<String> READ_ROLES = new ArrayList<>();

    static {
        READ_ROLES.add("readonly");
        READ_ROLES.addAll(WRITABLE_ROLES);
    }

    /**
     * Defaults to true. When false, the real-name verification step is skipped for writes.
     */
    @Value("${cse.server.verify:true}")
    private boolean verify;

    @Value("${paas.region:}")
    private String region;

    @Override
    public int order() {
        return CSE;
    }

    @Override
    public Future<ValidResult> valid(MultiMap headers, HttpMethod method, String path, String remoteAddr, TokenPair tokenPair) {
        ValidResult validResult = checkRoles(method, tokenPair);
        LOGGER.debug("{} result is {}", getClass().getSimpleName(), Json.encode(validResult));
        return Future.succeededFuture(validResult);
    }

    /**
     * A null method denies at once. A token without a role list is denied with the readonly
     * message.
     */
    private ValidResult checkRoles(HttpMethod method, TokenPair tokenPair) {
        if (method == null) {
            return ValidResult.fail("Method is null");
        }
        List<Token.IdAndNamePair> roles = tokenPair.getToken().getToken().getRoles();
        if (roles == null) {
            return ValidResult.fail("User is readonly!");
        }
        // Only GET counts as a read; every other method, including HEAD and OPTIONS, goes through
        // the write rules.
        if (method == HttpMethod.GET) {
            if (roles.stream().noneMatch(pair -> READ_ROLES.contains(pair.getName()))) {
                return ValidResult.fail("User does not have valid roles to read!");
            }
        } else {
            // The readonly test comes first, so a token holding both readonly and a writable role
            // is still denied writes.
            if (roles.stream().anyMatch(pair -> "readonly".equals(pair.getName()))) {
                return ValidResult.fail("User is readonly!");
            }
            // A true result from checkToken means the user is unverified. The token key's error
            // time is recorded before denying.
            if (verify && RealNameVerify.getVerify(region).checkToken(tokenPair.getToken())) {
                TokenPool.verifyErrorTime(tokenPair.getToken().getTokenKey());
                return ValidResult.fail("User has not been verified!");
            }
            if (roles.stream().noneMatch(pair -> WRITABLE_ROLES.contains(pair.getName()))) {
                return ValidResult.fail("User does not have valid roles to write!");
            }
        }
        return ValidResult.success();
    }

}
