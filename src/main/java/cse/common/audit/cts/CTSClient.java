/*
 * Posts one token's batch of audit traces to the trace endpoint and raises or clears an
 * upload-failure alarm through AlarmManager. The returned future succeeds on a response or a 401
 * and fails on any other error, so AuditManager can retry.
 */
package cse.common.audit.cts;

import cse.common.alarm.AlarmManager;
import cse.common.audit.cts.definition.Trace;
import cse.common.http.AbstractClient;
import cse.common.http.ClientProperties;
import cse.common.http.ResponseFailException;
import cse.common.http.options.ClientRequestOptions;
import cse.common.https.CseHeader;

import io.netty.handler.codec.http.HttpResponseStatus;
import io.vertx.core.Future;
import io.vertx.core.json.Json;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Component;

@Component("CTSClient")
@ConditionalOnExpression("'${audit.mode}' == 'cts' && '${cse.server.authmode}' != 'none'")
public class CTSClient extends AbstractClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(CTSClient.class);

    private static final String CTS_UPLOAD_FAIL = "2043";

    /**
     * The bilingual message uses %1$s twice, so one cause message fills both halves.
     */
    private static final String CTS_FAIL_DETAIL =
        "上报CTS审计日志失败，原因：%1$s##Upload CTS Auditlog Failure, cause:%1$s";

    private static final int NOT_ENABLED_CODE = 404;

    @Autowired
    @Qualifier("audit")
    private ClientProperties properties;

    @Autowired
    private AlarmManager alarmMgr;

    @Override
    public ClientProperties getClientProperties() {
        // sendTrace fills the :projectId placeholder for each request.
        properties.setForward("/v1.0/:projectId/system/trace");
        return properties;
    }

    Future<Void> sendTrace(String token, List<Trace> traces) {
        // Null or empty batches succeed at once, without a request.
        if (traces == null || traces.isEmpty()) {
            return Future.succeededFuture();
        }

        Future<Void> future = Future.future();
        // Every trace in the batch is posted under the first trace's project id.
        String projectId = traces.get(0).getProjectId();

        request(ClientRequestOptions.builder()
            .post()
            .url(properties.getForward().replace(":projectId", projectId))
            .putHeader(CseHeader.TOKEN.key(), token)
            .body(Json.encode(traces))
            .bodyHeaderHandler((rspBody, rspHeaders) -> {
                // Any response that reaches the body handler counts as delivered.
                future.complete();
                LOGGER.info("send trace success: {}", traces.toString());
            }).errorHandler(cause -> {
                // an expired token cannot be retried, so the traces are dropped
                if (cause.getStatusCode() == HttpResponseStatus.UNAUTHORIZED.code()) {
                    future.complete();
                } else {
                    LOGGER.error("send trace to cts failed: {}", cause.getCause().getMessage());
                    future.fail("send trace to cts failed");
                }
            }).build());

        return future;
    }

    @Override
    protected void onException(Throwable cause) {
        // A 404 response never raises the alarm, and skipAddAlarm can suppress any other failure
        // as well.
        if (cause instanceof ResponseFailException
            && ((ResponseFailException) cause).getStatusCode() == NOT_ENABLED_CODE) {
            return;
        }

        if (skipAddAlarm()) {
            return;
        }

        // Any remaining failure raises alarm 2043 with the formatted cause.
        alarmMgr.addAlarm(CTS_UPLOAD_FAIL,
            String.format(CTS_FAIL_DETAIL, cause.getMessage()));
    }

    @Override
    protected void onSuccess() {
        // A successful request clears the alarm raised earlier.
        alarmMgr.clearAlarm(CTS_UPLOAD_FAIL);
    }
}
