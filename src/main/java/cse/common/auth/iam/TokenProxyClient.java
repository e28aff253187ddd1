/*
 * Gets a project-scoped service token from a token proxy, sending an access key and a shaAKSK
 * value and authenticating with an internal token. The bean exists when auth mode is token or
 * deploy type is physical-engine. Failures are sorted three ways. A 401 is treated as a problem
 * with the internal token. Known proxy error texts become user-facing messages, and the request
 * values are reported to TokenPool.cacheInvalid. Any other failure keeps its raw message.
 * onException raises the alarm for every 401, even where skipAddAlarm() would suppress it.
 */
package cse.common.auth.iam;

import com.fasterxml.jackson.core.io.JsonStringEncoder;

import cse.common.alarm.AlarmManager;
import cse.common.auth.TokenPool;
import cse.common.http.AbstractClient;
import cse.common.http.ClientProperties;
import cse.common.http.ResponseFailException;
import cse.common.http.options.ClientRequestOptions;

import io.netty.handler.codec.http.HttpResponseStatus;
import io.vertx.core.Future;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnExpression(
    "'${cse.server.authmode}' == 'token' || '${paas.deployType}' == 'physical-engine'"
)
public class TokenProxyClient extends AbstractClient {
  private static final Logger LOGGER = LoggerFactory.getLogger(TokenProxyClient.class);

  private static final String TOKEN_PROXY_FAIL = "2017";
  private static final String ALARM_DETAIL = "Token-Proxy连接失败，原因：%1$s##Token-Proxy " +
      "connection fail,cause:%1$s";
  /**
   * Maps substrings of proxy error messages to user-facing text; two different proxy messages map
   * to the same AK/SK text.
   */
  private static final Map<String, String> TOKEN_PROXY_ERRORS = new HashMap<>();

  static {
    TOKEN_PROXY_ERRORS
        .put("get SK from AK from iam failed", "AK/SK is invalid, please check!");
    TOKEN_PROXY_ERRORS.put("validate ak sk error", "AK/SK is invalid, please check!");
    TOKEN_PROXY_ERRORS.put("get project token from iam failed", "Project is invalid, please " +
        "check!");
  }

  @Autowired
  @Qualifier("iam-proxy")
  private ClientProperties properties;

  @Autowired
  private AlarmManager alarmMgr;

  public ClientProperties getClientProperties() {
    return properties;
  }

  public boolean useResponseStatusCode() {
    return true;
  }

  public Future<AbstractMap.SimpleEntry<String, String>> getServiceToken(String ak, String shaAKSK,
      String project,
      String internalToken, String remoteAddr) {
    Future<AbstractMap.SimpleEntry<String, String>> future = Future.future();

    // The escaped access key, shaAKSK and project name go in the body, while internalToken goes in
    // the X-Auth-Token header.
    String body =
        "{\"auth\":{\"identity\":{\"methods\":[\"hw_dockerclient_key\"],\"hw_dockerclient_key\":{\"access\":{\"key\":\""
            + escapeJson(ak) + "\"},\"shasecret\":{\"key\":\"" + escapeJson(shaAKSK)
            + "\"}}},\"scope\":{\"project\":{\"name\":\""
            + escapeJson(project)
            + "\"}}}}";
    // On success the entry's key is the X-Subject-Token header and its value is the raw response
    // body.
    request(
        ClientRequestOptions.builder()
            .post()
            .url("/v3-paas/auth/dctokens")
            .putHeader("Content-Type", "application/json;charset=UTF-8")
            .putHeader("X-Auth-Token", internalToken)
            .body(body)
            .bodyHeaderHandler(
                (rspBody, rspHeaders) -> future.complete(
                    new AbstractMap.SimpleEntry<>(rspHeaders.get("X-Subject-Token"),
                        rspBody.toString()))
            )
            .errorHandler(cause -> {
              // A 401 fails with a generic message and reports nothing to TokenPool, since the
              // caller's keys were never judged.
              if (internalTokenException(cause.getStatusCode())) {
                LOGGER.error("get token with AK/SK from iam proxy error, may be internal tenant is error"
                    + " or has no right, pls check!");
                future.fail("Get token from iam proxy error");
                return;
              }
              String errorMsg = cause.getCause().getMessage();
              // Holder the lambda below can overwrite; it starts as the raw text, so an unmatched
              // error fails with that text. Example: a message containing validate ak sk error
              // fails with AK/SK is invalid, please check! and the four request values go to
              // TokenPool.cacheInvalid.
              AtomicReference<String> ref = new AtomicReference<>(errorMsg);
              // anyMatch stops at the first key found; if a message contains more than one key,
              // HashMap iteration order decides which text is used.
              if (TOKEN_PROXY_ERRORS.keySet().stream().anyMatch(k -> {
                boolean match = errorMsg.contains(k);
                if (match) {
                  ref.set(TOKEN_PROXY_ERRORS.get(k));
                }
                return match;
              })) {
                TokenPool.cacheInvalid(remoteAddr, ak, shaAKSK, project);
              }
              future.fail(ref.get());
            })
            .build()
    );
    return future;
  }

  // escapes a value for use inside a JSON string literal
  private static String escapeJson(String value) {
    return value == null ? null : new String(JsonStringEncoder.getInstance().quoteAsString(value));
  }

  /**
   * True only for 401 Unauthorized, which this class reads as a problem with the internal token.
   */
  private boolean internalTokenException(int statusCode) {
    return HttpResponseStatus.UNAUTHORIZED.code() == statusCode;
  }

  public void onSuccess() {
    alarmMgr.clearAlarm(TOKEN_PROXY_FAIL);
  }

  public void onException(Throwable cause) {
    // an unauthorized response always raises the alarm
    if (!(cause instanceof ResponseFailException
        && internalTokenException(((ResponseFailException) cause).getStatusCode())) && skipAddAlarm()) {
      return;
    }
    // Any other cause raises the alarm only when skipAddAlarm() returns false.
    alarmMgr.addAlarm(TOKEN_PROXY_FAIL, String.format(ALARM_DETAIL, cause.getMessage()));
  }
}
