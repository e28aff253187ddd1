/*
 * Exchanges an access key, its SHA secret and a project name for a service token by posting a JSON
 * body to the IAM proxy endpoint. On success the caller gets the X-Subject-Token header paired
 * with the raw response body. Failures become short user-facing messages, and recognised
 * credential errors are recorded through TokenPool.cacheInvalid. The base client's success and
 * exception callbacks clear or raise the IAM_PROXY_FAIL alarm with a bilingual detail text.
 */
package cse.common.auth;

import cse.common.alarm.AlarmManager;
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

/**
 * 通过iam代理接口获取service token。
 */
@Component
@ConditionalOnExpression("'${cse.server.authmode}' == 'token' || '${paas.deployType}' == 'physical-engine'")
public class IAMProxyClient extends AbstractClient {
    private static final Logger LOGGER = LoggerFactory.getLogger(IAMProxyClient.class);

    private static final String IAM_PROXY_FAIL = "2017";

    /**
     * One argument is used twice through %1$s, so the same cause text appears in both the Chinese
     * and the English half around the ## separator.
     */
    private static final String ALARM_DETAIL =
            "IAM-Proxy连接失败，原因：%1$s##IAM-Proxy connection fail,cause:%1$s";

    /**
     * Maps substrings of IAM error messages to the message returned to callers; it is filled once
     * in the static block and only read afterwards. Two keys share the same AK/SK message, so
     * which of them matches first does not change the result.
     */
    private static final Map<String, String> IAM_PROXY_ERRORS = new HashMap<>();

    static {
        IAM_PROXY_ERRORS.put("get SK from AK from iam failed", "AK/SK is invalid, please check!");
        IAM_PROXY_ERRORS.put("validate ak sk error", "AK/SK is invalid, please check!");
        IAM_PROXY_ERRORS.put("get project token from iam failed", "Project is invalid, please check!");
    }

    @Autowired
    @Qualifier("iam-proxy")
    private ClientProperties properties;

    @Autowired
    private AlarmManager alarmMgr;

    @Override
    public ClientProperties getClientProperties() {
        return properties;
    }

    @Override
    public boolean useResponseStatusCode() {
        return true;
    }

    /**
     * The returned future completes with (X-Subject-Token header, response body) or fails with a
     * message string; internalToken authorises the call to the proxy itself, separately from the
     * caller's keys.
     */
    public Future<AbstractMap.SimpleEntry<String, String>> getServiceToken(String ak, String shaAKSK, String project, String internalToken,
            String remoteAddr) {
        Future<AbstractMap.SimpleEntry<String, String>> future = Future.future();

        // Every value is escaped before it is spliced in; a null value ends up as the text null
        // inside the quotes, because escapeJson returns null and string concatenation renders it
        // that way.
        String body = "{\"auth\":{\"identity\":{\"methods\":[\"hw_dockerclient_key\"],\"hw_dockerclient_key\":{\"access\":{\"key\":\"" + escapeJson(ak)
                + "\"},\"shasecret\":{\"key\":\"" + escapeJson(shaAKSK) + "\"}}},"
                + "\"scope\":{\"project\":{\"name\":\"" + escapeJson(project) + "\"}}}}";

        request(ClientRequestOptions.builder().post().url("/v3-paas/auth/dctokens")
                .putHeader("Content-Type", "application/json;charset=UTF-8")
                .putHeader("X-Auth-Token", internalToken)
                .body(body)
                .bodyHeaderHandler((rspBody, rspHeaders) -> future
                        .complete(new AbstractMap.SimpleEntry<>(rspHeaders.get("X-Subject-Token"), rspBody.toString())))
                .errorHandler(cause -> {
                    // A 401 from the proxy is attributed to the internal token rather than the
                    // caller's keys, so it fails with a generic message and the caller's keys are
                    // not cached as invalid.
                    if (internalTokenException(cause.getStatusCode())) {
                        LOGGER.error("get token with AK/SK from iam proxy error, may be internal tenant is error or has no right, pls check!");
                        future.fail("Get token from iam proxy error");
                        return;
                    }
                    // The failure must wrap an underlying cause, whose message is matched by
                    // substring; anyMatch stops at the first key found. For example, a message
                    // containing validate ak sk error becomes AK/SK is invalid, please check!,
                    // while unmatched messages pass through unchanged.
                    String errorMsg = cause.getCause().getMessage();
                    AtomicReference<String> ref = new AtomicReference<>(errorMsg);
                    if (IAM_PROXY_ERRORS.keySet().stream().anyMatch(k -> {
                        boolean match = errorMsg.contains(k);
                        if (match) {
                            ref.set(IAM_PROXY_ERRORS.get(k));
                        }
                        return match;
                    })) {
                        // 非服务端接口不通时，缓存非法密钥
                        TokenPool.cacheInvalid(remoteAddr, ak, shaAKSK, project);
                    }
                    future.fail(ref.get());
                })
                .build());

        return future;
    }

    // 转义拼接进JSON字符串中的值
    private static String escapeJson(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped, so the backslash added in front of a
        // quote is not doubled again; e.g. a\b"c becomes a\\b\"c.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private boolean internalTokenException(int statusCode) {
        return HttpResponseStatus.UNAUTHORIZED.code() == statusCode;
    }

    @Override
    public void onSuccess() {
        // Uses the same code as onException, so a single successful call clears an alarm raised by
        // earlier failures.
        alarmMgr.clearAlarm(IAM_PROXY_FAIL);
    }

    @Override
    public void onException(Throwable cause) {
        // 非内部token异常的响应错误可按需跳过告警，其余情况均告警
        if ((cause instanceof ResponseFailException) && !internalTokenException(((ResponseFailException) cause).getStatusCode())) {
            if (skipAddAlarm()) {
                return;
            }
        }

        // The cause message fills both language halves of ALARM_DETAIL.
        alarmMgr.addAlarm(IAM_PROXY_FAIL, String.format(ALARM_DETAIL, cause.getMessage()));
    }
}
