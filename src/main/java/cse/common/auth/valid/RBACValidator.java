/*
 * Grants or refuses a request from the token's role names and the HTTP method, outside
 * physical-engine deployments. GET needs any role from READ_ROLES, which is readonly plus every
 * writable role. Any other method needs a writable role and is refused whenever readonly is
 * present, even alongside a writable role. Success here is a definite grant, unlike PreValidator's
 * indeterminate result.
 */
package cse.common.auth.valid;

import cse.common.token.Token;
import cse.common.token.TokenPair;

import io.vertx.core.Future;
import io.vertx.core.MultiMap;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.json.Json;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnExpression(" !'physical-engine'.equals('${paas.deployType}')")
public class RBACValidator implements Validator {

  private static final List<String> WRITABLE_ROLES = Arrays
      .asList("te_admin", "svcstg_adm", "svcstg_dev", "servicestage_dev", "cse_adm", "op_service");

  /**
   * Filled by the static block below with readonly and the six writable roles.
   */
  private static final List<String> READ_ROLES = new ArrayList<>();

  static {
    READ_ROLES.add("readonly");
    READ_ROLES.addAll(WRITABLE_ROLES);
  }

  @Override
  public int order() {
    return ROLE;
  }

  @Override
  public Future<ValidResult> valid(MultiMap headers, HttpMethod method,
      String path, String remoteAddr, TokenPair tokenPair) {
    ValidResult validResult = checkRoles(method, tokenPair);
    LOGGER.debug("{} result is {}", this.getClass().getSimpleName(), Json.encode(validResult));
    return Future.succeededFuture(validResult);
  }

  private ValidResult checkRoles(HttpMethod method, TokenPair tokenPair) {
    if (method == null) {
      return ValidResult.fail("Method is null");
    }

    List<Token.IdAndNamePair> roles = tokenPair.getToken().getToken().getRoles();
    // A token without a role list is refused for every method; an empty list fails the read check
    // for GET and the write check for other methods.
    if (roles == null) {
      return ValidResult.fail("User is readonly!");
    }

    if (method == HttpMethod.GET) {
      if (!roles.stream().anyMatch(pair -> READ_ROLES.contains(pair.getName()))) {
        return ValidResult.fail("User does not have valid roles to read!");
      }
    } else {
      // This runs before the writable-role check, so roles [readonly, cse_adm] cannot send a POST.
      if (roles.stream().anyMatch(pair -> "readonly".equals(pair.getName()))) {
        return ValidResult.fail("User is readonly!");
      }
      if (!roles.stream().anyMatch(pair -> WRITABLE_ROLES.contains(pair.getName()))) {
        return ValidResult.fail("User does not have valid roles to write!");
      }
    }

    return ValidResult.success();
  }

}
