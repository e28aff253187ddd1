/*
 * Asks a PDP endpoint to authorize a token for enterprise projects; the bean exists only when
 * cse.server.authmode is token. One overload turns a token and a list of IDs into several request
 * bodies, sends them all at once and merges the replies. The other posts a single body built by
 * the caller. Both parse replies into PDPMultiAuth, and onSuccess and onException clear or raise
 * one alarm code.
 */
package cse.common.auth.iam;

import cse.common.alarm.AlarmManager;
import cse.common.auth.policy.CommonPolicyManager;
import cse.common.http.AbstractClient;
import cse.common.http.ClientProperties;
import cse.common.http.options.ClientRequestOptions;
import cse.common.token.PDPMultiAuth;

import io.vertx.core.CompositeFuture;
import io.vertx.core.Future;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnExpression("'${cse.server.authmode}' == 'token'")
public class PDPClient extends AbstractClient {
  private static final Logger LOGGER = LoggerFactory.getLogger(PDPClient.class);

  private static final String PDP_FAIL = "2027";
  private static final String ALARM_DETAIL = "PDP连接失败，原因：%1$s##PDP connection fail,cause:%1$s";

  @Autowired
  @Qualifier("pdp")
  private ClientProperties properties;

  @Autowired
  private AlarmManager alarmMgr;

  public ClientProperties getClientProperties() {
    return properties;
  }

  /**
   * Every request is started before any reply arrives; CompositeFuture.all fails as soon as any
   * request fails, otherwise each reply goes to addResults in body order. Example: three bodies
   * give three requests and one merged PDPMultiAuth. An empty body list completes at once with an
   * empty result list.
   */
  public Future<PDPMultiAuth> pdpMultiAuthorization(String token, List<String> epIds) {
    List<JsonObject> bodies = CommonPolicyManager.buildPDPAuthRequestList("1.1", token, epIds);
    List<Future> futures = bodies.stream().map(body -> {
      Future<PDPMultiAuth> future = Future.future();
      request(ClientRequestOptions.builder()
          .post()
          .url("/v3.0/PDP/authorization")
          .putHeader("Content-Type", "application/json;charset=UTF-8")
          .putHeader("Accept", "application/json")
          .body(body)
          .bodyHandler(future, PDPMultiAuth.class)
          .errorHandler(cause -> {
            LOGGER.error("authorization enterprise project from pdp", cause);
            future.fail(cause);
          })
          .build()
      );
      return future;
    }).collect(Collectors.toList());
    return CompositeFuture.all(futures)
        .map(ret -> {
          PDPMultiAuth auth = new PDPMultiAuth();
          auth.setResults(new ArrayList<>());
          for (int i = 0; i < ret.size(); i++) {
            auth.addResults(ret.resultAt(i));
          }
          return auth;
        });
  }

  /**
   * Posts body unchanged to the same authorization path; any error fails the returned future
   * directly.
   */
  public Future<PDPMultiAuth> pdpMultiAuthorization(JsonObject body) {
    Future<PDPMultiAuth> future = Future.future();
    String url = "/v3.0/PDP/authorization";
    request(ClientRequestOptions.builder()
        .post()
        .putHeader("Content-Type", "application/json;charset=UTF-8")
        .putHeader("Accept", "application/json")
        .url(url)
        .body(body)
        .bodyHandler(future, PDPMultiAuth.class)
        .errorHandler(future)
        .build());
    return future;
  }

  public void onSuccess() {
    alarmMgr.clearAlarm(PDP_FAIL);
  }

  /**
   * Raises the PDP alarm with the cause message unless skipAddAlarm() returns true.
   */
  public void onException(Throwable cause) {
    if (skipAddAlarm()) {
      return;
    }
    alarmMgr.addAlarm(PDP_FAIL, String.format(ALARM_DETAIL, cause.getMessage()));
  }
}
