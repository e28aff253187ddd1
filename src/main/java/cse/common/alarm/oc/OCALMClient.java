/*
 * Uploads alarm JSON to an OC alarm endpoint over HTTP and authenticates each upload with a token.
 * sendAlarm chooses where the token comes from, then hands it to doSendAlarm, which posts the
 * alarm and retries on errors. Outside the physical-engine deployment, tokens come from
 * getAlarmToken, which reuses a cached token for up to 25 minutes and refuses new fetches for 5
 * minutes after a failed one; getTokenFromOC fills that cache. alarmToken, tokenTime, validToken
 * and ocErrorTime form this shared cache state: response handlers write it, and the next sendAlarm
 * call reads it.
 */
package cse.common.alarm.oc;

import cse.common.encrypt.SysCipherUtils;
import cse.common.http.AbstractClient;
import cse.common.http.BaseTokenHandler;
import cse.common.http.ClientProperties;
import cse.common.http.options.ClientRequestOptions;

import io.netty.handler.codec.http.HttpResponseStatus;
import io.vertx.core.Future;
import io.vertx.core.json.JsonObject;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * http client to upload alarms
 */
@Component
@ConditionalOnExpression("'${alarm.mode}' == 'oc'")
public class OCALMClient extends AbstractClient {
    private static final Logger LOGGER = LoggerFactory.getLogger(OCALMClient.class);

    /**
     * Cached token lifetime in milliseconds: 25 * 60 * 1000 = 1,500,000.
     */
    private static final long OC_TOKEN_VALID_TIME = 25 * 60 * 1000;

    private static final long MILLISECONDS_TO_SECOND = 1000;

    /**
     * Last token returned by the tokens endpoint; getAlarmToken trusts it only together with
     * validToken and tokenTime.
     */
    private String alarmToken;

    private long tokenTime;

    /**
     * Cleared when a token fetch fails or an upload gets 401 on its first attempt, so the next
     * getAlarmToken call fetches again even if the 25 minutes have not passed.
     */
    private AtomicBoolean validToken = new AtomicBoolean(false);

    @Value("${alarm.auth_user:}")
    private String authUser;

    @Value("${alarm.auth_cred:}")
    private String authPwd;

    @Value("${alarm.auth_host:}")
    private String hostIP;

    @Value("${paas.deployType}")
    private String deployType;

    /**
     * Time of the last failed token fetch; null until a fetch first fails.
     */
    private Long ocErrorTime;

    /**
     * Cool-down after a failed token fetch: 5 * 60 * 1000 = 300,000 ms.
     */
    private final long ocErrorIntervalTime = 5 * 60 * 1000L;

    @Autowired
    @Qualifier("alarm")
    private ClientProperties properties;

    @Autowired
    private BaseTokenHandler tokenHandler;

    @Override
    public boolean useResponseStatusCode() {
        return true;
    }

    @Override
    public ClientProperties getClientProperties() {
        return properties;
    }

    /**
     * tokenHandler supplies the token when deployType equals "physical-engine" in any letter case.
     * The returned future completes with no value on success, not with the alarm id that
     * doSendAlarm yields; on failure the cause is logged and passed on.
     */
    public Future<String> sendAlarm(JsonObject alarm) {
        Future<String> resultFuture = Future.future();
        Future<String> future =
                "physical-engine".equalsIgnoreCase(deployType) ? tokenHandler.getInternalToken() : getAlarmToken();
        future.compose(tk -> {
            // Starts at attempt 0, so the upload may be retried.
            return doSendAlarm(tk, alarm, 0);
        }).setHandler(ar -> {
            if (ar.succeeded()) {
                resultFuture.complete();
                return;
            }
            LOGGER.error("send alarm has some error!", ar.cause());
            resultFuture.fail(ar.cause());
        });
        return resultFuture;
    }

    /**
     * Posts {"data": alarm} with the token in X-Auth-Token and completes with the alarm's alarmid.
     * tryTimes counts attempts from 0, and most errors retry with the same token up to attempt 2,
     * so at most three requests are made; three 500 responses fail at tryTimes 2.
     */
    private Future<String> doSendAlarm(String token, JsonObject alarm, int tryTimes) {
        Future<String> future = Future.future();

        JsonObject body = new JsonObject().put("data", alarm);
        request(ClientRequestOptions.builder()
            .post()
            .url("/oc/v2.3/alarm/thirdalarms")
            .putHeader("Content-Type", "application/json;charset=UTF-8")
            .putHeader("X-Auth-Token", token)
            .body(body.encode())
            .bodyHandler(rsp -> {
                LOGGER.info("upload alarm success: {} {}, firing {}",
                        alarm.getString("alarmid"),
                        alarm.getString("resourceid"),
                        alarm.getString("category", "1"));
                future.complete(alarm.getString("alarmid"));
            })
            .errorHandler(cause -> {
                // A 401 on the first attempt is not retried with the same token: clearing
                // validToken makes the next sendAlarm fetch a new token, while this alarm fails. A
                // 401 on a later attempt falls to the retry branch.
                if (cause.getStatusCode() == HttpResponseStatus.UNAUTHORIZED.code() && tryTimes == 0) {
                    validToken.set(false);
                    future.fail("upload alarms fail: " + cause.getCause().getMessage());
                } else if (tryTimes < 2) {
                    // completer forwards the retry's result or failure to this call's future.
                    doSendAlarm(token, alarm, tryTimes + 1).setHandler(future.completer());
                } else {
                    future.fail("upload alarms fail: " + cause.getCause().getMessage());
                }
            })
            .build());
        return future;
    }

    private Future<String> getAlarmToken() {
        // A token fetched at time T is served from the cache until T + 1,500,000 ms.
        long curTime = System.currentTimeMillis();
        // 已获取有效时重直接返回
        if (validToken.get() && !StringUtils.isEmpty(alarmToken) && tokenTime + OC_TOKEN_VALID_TIME > curTime) {
            return Future.succeededFuture(alarmToken);
        }
        // 获取失败时，5分钟后再重试
        if (ocErrorTime != null && curTime - ocErrorTime < ocErrorIntervalTime) {
            // Remaining cool-down in whole seconds; a failure 60 s ago gives (300000 - 60000) /
            // 1000 = 240.
            long leftTime = (ocErrorIntervalTime + ocErrorTime - curTime) / MILLISECONDS_TO_SECOND;
            return Future.failedFuture("get oc token has failed, will retry after " + leftTime + " seconds");
        }
        return getTokenFromOC();
    }

    /**
     * Requests a token with user_id, the decrypted credential in value, and host_ip; the token is
     * the data string of the response body. Success caches the token and its fetch time, while
     * failure records ocErrorTime to start the 5-minute cool-down.
     */
    private Future<String> getTokenFromOC() {
        LOGGER.info("Get token from oc!");
        Future<String> future = Future.future();

        // authPwd is passed through SysCipherUtils.decryptByCommonKey on every fetch, so the
        // property holds the credential in encrypted form.
        JsonObject body = new JsonObject().put("user_id", authUser)
                .put("value", new String(SysCipherUtils.decryptByCommonKey(authPwd.toCharArray())))
                .put("host_ip", hostIP);
        request(ClientRequestOptions.builder()
            .post()
            .url("/oc/v2.3/tokens")
            .putHeader("Content-Type", "application/json;charset=UTF-8")
            .body(body.encode())
            .bodyHandler(rsp -> {
                LOGGER.info("get oc token success!");
                validToken.set(true);
                alarmToken = rsp.toJsonObject().getString("data");
                tokenTime = System.currentTimeMillis();
                future.complete(alarmToken);
            })
            .errorHandler(cause -> {
                ocErrorTime = System.currentTimeMillis();
                validToken.set(false);
                LOGGER.error("get oc token fail, retry after 5 minutes");
                future.fail(cause);
            })
            .build());
        return future;
    }
}
