/*
 * Blocks requests that change data from suspended accounts. The roles come from the token, and any
 * method other than GET or DELETE fails when a role is named op_suspended. A null method fails
 * outright, and everything else returns indeterminate, wrapped in an already-completed future.
 */
package cse.common.auth.valid;

import cse.common.token.Token;
import cse.common.token.TokenPair;

import io.vertx.core.Future;
import io.vertx.core.MultiMap;
import io.vertx.core.http.HttpMethod;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class TagValidator implements Validator {
  @Override
  public int order() {
    return TAG;
  }

  @Override
  public Future<ValidResult> valid(MultiMap headers, HttpMethod method, String path, String remoteAddr, TokenPair tokenPair) {
    List<Token.IdAndNamePair> roles = tokenPair.getToken().getToken().getRoles();
    ValidResult validResult = checkTags(method, roles);
    return Future.succeededFuture(validResult);
  }

  private ValidResult checkTags(HttpMethod method, List<Token.IdAndNamePair> roles) {

    if (method == null) {
      return ValidResult.fail("Method is null");
    }
    // For example, POST with op_suspended fails, while DELETE with the same role stays
    // indeterminate.
    if (method != HttpMethod.GET &&
        method != HttpMethod.DELETE &&
        roles.stream().anyMatch((role) -> "op_suspended".equals(role.getName()))) {
      return ValidResult.fail("User is suspended!");
    } else {
      return ValidResult.indeterminate();
    }
  }
}
