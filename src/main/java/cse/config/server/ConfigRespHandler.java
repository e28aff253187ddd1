/*
 * Helpers that mark a request as bad by setting HTTP 400 and recording the numeric error code in
 * two places: the shared ErrorCode holder and the routing context under "errorCode".
 */
package cse.config.server;

import com.google.re2j.Pattern;
import com.google.re2j.PatternSyntaxException;

import io.netty.handler.codec.http.HttpResponseStatus;
import io.vertx.ext.web.RoutingContext;

import java.util.function.Predicate;

public final class ConfigRespHandler {
  private ConfigRespHandler() {
  }

  public static void onBadReqErr(RoutingContext context, ErrorCode errorCode, int errCode) {
    context.response().setStatusCode(HttpResponseStatus.BAD_REQUEST.code());
    errorCode.setErrorCode(errCode);
    context.put("errorCode", errCode);
  }

  /**
   * keyFilter 正则的匹配谓词（RE2，匹配耗时与 key 长度成线性）；正则非法时按 errCode 应答 400 并抛出异常
   */
  public static Predicate<String> keyFilter(RoutingContext context, ErrorCode errorCode, int errCode,
      String keyFilter) {
    try {
      Pattern pattern = Pattern.compile(keyFilter);
      // find() matches anywhere in the key, so the filter "abc" accepts the key "xabcy"; a
      // whole-key match needs ^ and $ in the pattern.
      return key -> pattern.matcher(key).find();
    } catch (PatternSyntaxException e) {
      // The response is only marked 400 here and is not ended; rethrowing hands the failure on to
      // the caller.
      onBadReqErr(context, errorCode, errCode);
      throw e;
    }
  }
}
