/*
 * Posts a batch of alarms as JSON to the alarm receiver path when alarm.mode is build, using
 * connection settings from the ClientProperties bean qualified "alarm". sendAlarms returns at once
 * with a Future that the request callbacks later complete: on success once a response body
 * arrives, or on failure with the message of the error's cause.
 */
package cse.common.alarm.bulid;

import cse.common.http.AbstractClient;
import cse.common.http.ClientProperties;
import cse.common.http.options.ClientRequestOptions;

import io.vertx.core.Future;
import io.vertx.core.json.JsonObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnExpression("'${alarm.mode}' == 'build'")
public class BuildAlarmClient extends AbstractClient {
    private static final Logger LOGGER = LoggerFactory.getLogger(BuildAlarmClient.class);

    @Autowired
    @Qualifier("alarm")
    private ClientProperties properties;

    @Override
    public ClientProperties getClientProperties() {
        return this.properties;
    }

    public Future<String> sendAlarms(JsonObject alarms) {
        // The future starts incomplete and is settled only inside the body or error handler, so
        // callers must attach a handler to the returned future to learn the outcome.
        Future<String> future = Future.future();
        request(ClientRequestOptions.builder().post().putHeader("Content-Type",
            "application/json;charset=UTF-8").url("/plat/fmrecv/v1/alarms").bodyHandler(body -> {
                    LOGGER.info("upload build-alarms success: {} ",
                        alarms);
                    // complete() is called with no value, so on success the String result is null;
                    // the response body itself is not read.
                    future.complete();
                }).errorHandler(cause -> {
                    LOGGER.error("upload build-alarms fail: {}", cause.getCause().getMessage());
                    future.fail("upload build-alarms fail: " + cause.getCause().getMessage());
                }).body(alarms.encode()).build());
        return future;
    }
}
