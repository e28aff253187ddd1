/*
 * HTTP client, active when alarm.mode is "alm", that posts pending alarms to a fault-management
 * endpoint using the "alarm" ClientProperties bean. sendAlarms returns a Vert.x future that
 * completes when the body handler fires and fails when the error handler fires. The sender uses
 * that outcome to decide whether to record the alarms or requeue them.
 */
package cse.common.alarm.alm;

import cse.common.http.AbstractClient;
import cse.common.http.ClientProperties;
import cse.common.http.options.ClientRequestOptions;

import io.vertx.core.Future;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonObject;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnExpression("'${alarm.mode}' == 'alm'")
public class ALMClient extends AbstractClient {

  private static final Logger LOGGER = LoggerFactory.getLogger(ALMClient.class);

  @Autowired @Qualifier("alarm")
  private ClientProperties properties;

  @Override
  public ClientProperties getClientProperties() {
    return this.properties;
  }

  public Future<String> sendAlarms(Collection<JsonObject> alarms) {
    Future<String> future = Future.future();

    JsonObject body = new JsonObject();
    // The list is JSON-encoded into a string, so the payload is {"alarms":"[...]"} with the list
    // as a string value rather than a nested array.
    body.put("alarms", Json.encode(alarms));

    super.request(
        ClientRequestOptions.builder()
            .post()
            .url("/rest/plat/fmrecv/v2/alarms")
            .putHeader("Content-Type", "application/json;charset=UTF-8")
            .body(body.encode())
            .bodyHandler(
                rspBody -> {
                  LOGGER.info("upload alarms success: {}, {} ", alarms.size(), alarms);
                  future.complete();
                })
            .errorHandler(
                cause -> {
                  // The logged and failure messages come from the cause wrapped inside the
                  // reported error, not from the error itself.
                  LOGGER.error("upload alarms fail: {}", cause.getCause().getMessage());
                  future.fail("upload alarms fail: " + cause.getCause().getMessage());
                })
            .build());

    return future;
  }
}
