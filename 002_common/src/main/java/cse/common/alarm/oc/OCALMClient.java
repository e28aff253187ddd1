package cse.common.alarm.oc;

import cse.common.encrypt.SysCipherUtils;
import cse.common.http.AbstractClient;
import cse.common.http.BaseTokenHandler;
import cse.common.http.ClientProperties;
import cse.common.http.ResponseFailException;
import cse.common.http.options.ClientRequestOptions;

import io.netty.handler.codec.http.HttpResponseStatus;
import io.vertx.core.Future;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.JsonObject;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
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

    private static final long OC_TOKEN_VALID_TIME = 25 * 60 * 1000L;

    private static final int TIMEOUT = 2000;

    private String alarmToken; //store alarm token

    private long tokenTime;

    private AtomicBoolean validToken = new AtomicBoolean(false);

    @Value("${alarm.auth_user:}")
    private String authUser;

    @Value("${alarm.auth_cred:}")
    private String authPwd;

    @Value("${alarm.auth_host:}")
    private String hostIP;

    @Value("${paas.deployType}")
    private String deployType;

    //if get token from oc error, set retry interval time
    private Long ocErrorTime;

    private final Long ocErrorIntervalTime = 5 * 60 * 1000L;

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
     * send an alarm, token needed
     *
     * @param alarm to send
     * @return alarm id
     */
    public Future<String> sendAlarm(JsonObject alarm) {
        Future<String> future = "physical-engine".equalsIgnoreCase(deployType) ?
                tokenHandler.getInternalToken() : getAlarmToken();
        return future.compose(tk -> doSendAlarm(tk, alarm, 0))
                .setHandler(ar -> {
                    if (ar.failed()) {
                        LOGGER.error("send alarm has some error!", ar.cause());
                    }
                });
    }

    /**
     * do send an alarm request
     *
     * @param token    token for alarm upload
     * @param alarm    alarm to send
     * @param tryTimes try times
     * @return alarm id
     */
    private Future<String> doSendAlarm(String token, JsonObject alarm, int tryTimes) {
        Future<String> future = Future.future();
        JsonObject body = new JsonObject()
                .put("data", alarm);
        request(ClientRequestOptions.builder()
                .post()
                .url("/oc/v2.3/alarm/thirdalarms")
                .putHeader("Content-Type", "application/json;charset=UTF-8")
                .putHeader("X-Auth-Token", token)
                .body(body.encode())
                .bodyHandler(rspBody -> {
                    LOGGER.info("upload alarm success: {} {}, firing {}", alarm.getString("alarmid"),
                            alarm.getString("resourceid"), alarm.getString("category", "1"));
                    future.complete(alarm.getString("alarmid"));
                })
                .errorHandler(cause -> {
                    if (HttpResponseStatus.UNAUTHORIZED.code() == cause.getStatusCode() && tryTimes == 0) {
                        validToken.set(false);
                        doSendAlarm(token, alarm, 1).setHandler(future.completer());
                    } else {
                        future.fail("upload alarms fail: " + cause.getCause().getMessage());
                    }
                }).build()
        );
        return future;
    }

    /**
     * get token for alarm upload
     *
     * @return token for alarm upload
     */
    private synchronized Future<String> getAlarmToken() {
        if (validToken.get() && !StringUtils.isEmpty(alarmToken)
                && this.tokenTime + OC_TOKEN_VALID_TIME > System.currentTimeMillis()) {
            return Future.succeededFuture(alarmToken);
        }
        if (ocErrorTime != null && (System.currentTimeMillis() - ocErrorTime) < ocErrorIntervalTime) {
            return Future.failedFuture("get oc token fail, retry after 5 minutes");
        }
        return Future.succeededFuture(getTokenFromOC());
    }

    /**
     * get oc token by username/password
     *
     * @return oc auth token, may be null if has something error
     */
    private String getTokenFromOC() {
        LOGGER.info("Get token from oc!");
        CountDownLatch latch = new CountDownLatch(1);
        JsonObject body = new JsonObject()
                .put("user_id", authUser)
                .put("value", new String(SysCipherUtils.decryptByCommonKey(authPwd.toCharArray())))
                .put("host_ip", hostIP);
        request(ClientRequestOptions.builder()
                .post()
                .url("/oc/v2.3/tokens")
                .putHeader("Content-Type", "application/json;charset=UTF-8")
                .body(body.encode())
                .bodyHandler(rspBody -> {
                    LOGGER.info("get oc token success!");
                    validToken.set(true);
                    alarmToken = rspBody.toJsonObject().getString("data");
                    this.tokenTime = System.currentTimeMillis();
                    latch.countDown();
                })
                .errorHandler(cause -> {
                    ocErrorTime = System.currentTimeMillis();
                    validToken.set(false);
                    LOGGER.error("get oc token fail, retry after 5 minutes");
                    latch.countDown();
                }).build()
        );
        try {
            latch.await(TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            LOGGER.error("get oc token timeout: {}");
        }
        return alarmToken;
    }
}
