/*
 * Rejects non-GET requests from accounts that carry the op_unverified role, and the configured
 * region decides which accounts are checked at all. In a region starting with "cn-" every account
 * is checked. Elsewhere only accounts whose domain type is null or empty are checked. A failure
 * first records an error time for the token key in TokenPool and then returns a fail result; every
 * other path returns indeterminate.
 */
package cse.common.auth.valid;

import cse.common.auth.TokenPool;
import cse.common.token.Token;
import cse.common.token.TokenPair;

import io.vertx.core.Future;
import io.vertx.core.MultiMap;
import io.vertx.core.http.HttpMethod;

import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
@ConditionalOnProperty(name = "cse.server.verify", havingValue = "true", matchIfMissing = true)
public class RealNameValidator implements Validator {

  /**
   * Defaults to empty when paas.region is absent, which makes inChinaMainland false.
   */
  @Value("${paas.region:}")
  private String region;

  private static final String REALNAME_LABEL = "op_unverified";


  @Override
  public Future<ValidResult> valid(MultiMap headers,
      HttpMethod method,
      String path,
      String remoteAddr,
      TokenPair tokenPair) {
    // Reads pass through undecided, so only other methods reach the role check.
    if (method == HttpMethod.GET) {
      return Future.succeededFuture(ValidResult.indeterminate());
    }
    List<Token.IdAndNamePair> roles = tokenPair.getToken().getToken().getRoles();
    boolean unverified = false;
    if (inChinaMainland()) {
      unverified = roles.stream().anyMatch(r -> REALNAME_LABEL.equals(r.getName()));
    } else {
      // 国际化站点默认中国区账号需要实名认证
      boolean mainlandAccount = StringUtils.isEmpty(tokenPair.getToken().getToken().getUser().getDomain().getDomainType());
      // StringUtils.isEmpty is true for null or "", so a null domain type runs the role check,
      // while any non-empty type skips it and leaves unverified false.
      if (mainlandAccount) {
        unverified = roles.stream().anyMatch(r -> REALNAME_LABEL.equals(r.getName()));
      }
    }

    if (unverified) {
      // Records the failure against this token's key before the fail result goes back.
      TokenPool.verifyErrorTime(tokenPair.getToken().getTokenKey());
      return Future.succeededFuture(ValidResult.fail("User has not been verified!"));
    }

    return Future.succeededFuture(ValidResult.indeterminate());
  }

  private boolean inChinaMainland() {
    // For example, "cn-north-1" matches, while "ap-southeast-1" or an empty value does not.
    return region != null && region.startsWith("cn-");
  }

  @Override
  public int order() {
    return REAL_NAME;
  }
}
