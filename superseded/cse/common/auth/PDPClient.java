/*
 * Asks the PDP authorization endpoint whether a user token may perform a fixed set of engine
 * actions within an enterprise project, and returns the raw JSON response text for the caller to
 * interpret. The body is a formatted template, with the token and project id escaped through
 * Vert.x JSON encoding. The base client's callbacks clear PDP_FAIL on success and raise it on
 * failure, unless skipAddAlarm() says to skip.
 */
package cse.common.auth;

import cse.common.alarm.AlarmManager;
import cse.common.http.AbstractClient;
import cse.common.http.ClientProperties;
import cse.common.http.options.ClientRequestOptions;

import io.vertx.core.Future;
import io.vertx.core.json.Json;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Component;

/**
 * 访问pdp接口获取企业项目id鉴权的接口。
 */
@Component
@ConditionalOnExpression("'${cse.server.authmode}' == 'token'")
public class PDPClient extends AbstractClient {
    private static final Logger LOGGER = LoggerFactory.getLogger(PDPClient.class);

    private static final String PDP_FAIL = "2027";

    private static final String ALARM_DETAIL =
            "PDP连接失败，原因：%1$s##PDP connection fail,cause:%1$s";

    @Autowired
    @Qualifier("pdp")
    private ClientProperties properties;

    @Autowired
    private AlarmManager alarmMgr;

    @Override
    public ClientProperties getClientProperties() {
        return properties;
    }

    /**
     * token must be non-null because its hashCode is taken; the future completes with the response
     * body as a string, or fails with the original cause on a request error.
     */
    public Future<String> pdpMultiAuthorization(String token, String enterpriseProjectId) {

        Future<String> future = Future.future();

        LOGGER.debug("authorization enterprise project from cache");
        // The token's hash code becomes the id of all seven entries in the batch, so every entry
        // carries the same id.
        int serviceId = token.hashCode();

        // %1$s is the version 1.1, %2$s the escaped token, %3$s the request id and %4$s the
        // escaped project id; the first entry asks for the wildcard action cse:*:* and the other
        // six for single engine actions.
        String body = String.format(
                "{\"version\":\"%1$s\",\"principal\":{\"user_token\":\"%2$s\"},\"requests\":[{\"id\":\"%3$s\",\"action\":\"cse:*:*\",\"resource\":{\"enterprise_project_id\":\"%4$s\"}},"
                        + "{\"id\":\"%3$s\",\"action\":\"cse:engine:list\",\"resource\":{\"enterprise_project_id\":\"%4$s\"}},"
                        + "{\"id\":\"%3$s\",\"action\":\"cse:engine:create\",\"resource\":{\"enterprise_project_id\":\"%4$s\"}},"
                        + "{\"id\":\"%3$s\",\"action\":\"cse:engine:delete\",\"resource\":{\"enterprise_project_id\":\"%4$s\"}},"
                        + "{\"id\":\"%3$s\",\"action\":\"cse:engine:upgrade\",\"resource\":{\"enterprise_project_id\":\"%4$s\"}},"
                        + "{\"id\":\"%3$s\",\"action\":\"cse:engine:modify\",\"resource\":{\"enterprise_project_id\":\"%4$s\"}},"
                        + "{\"id\":\"%3$s\",\"action\":\"cse:engine:get\",\"resource\":{\"enterprise_project_id\":\"%4$s\"}}"
                        + "]}",
                "1.1", escapeJson(token), serviceId, escapeJson(enterpriseProjectId));

        request(ClientRequestOptions.builder().post()
                .url("/v3.0/PDP/authorization")
                .putHeader("Content-Type", "application/json;charset=UTF-8")
                .putHeader("Accept", "application/json")
                .body(body)
                .bodyHandler(rspBody -> {
                    LOGGER.debug("pdp success");
                    future.complete(rspBody.toString());
                })
                .errorHandler(cause -> {
                    LOGGER.error("authorization enterprise project from pdp", cause);
                    future.fail(cause);
                })
                .build());
        return future;
    }

    // escapes a value for use inside a JSON string literal
    private static String escapeJson(String value) {
        if (value == null) {
            return null;
        }
        // Json.encode of a String yields a quoted JSON string literal, and dropping its first and
        // last characters leaves only the escaped content; e.g. a"b encodes to "a\"b" and becomes
        // a\"b.
        String encoded = Json.encode(value);
        return encoded.substring(1, encoded.length() - 1);
    }

    @Override
    public void onSuccess() {
        alarmMgr.clearAlarm(PDP_FAIL);
    }

    @Override
    public void onException(Throwable cause) {
        if (skipAddAlarm()) {
            return;
        }
        alarmMgr.addAlarm(PDP_FAIL, String.format(ALARM_DETAIL, cause.getMessage()));
    }
}
