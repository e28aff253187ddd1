/*
 * Builds audit traces for finished requests, caches them per token, uploads them on a periodic
 * timer and raises an alarm when uploads fail. recordTrace resolves the request into an
 * AuditRecord through AuditManager and the user through TokenPool. The timer snapshots the cache,
 * and sendTrace splits each token's traces by project id into one POST per token and project.
 * Failed uploads are logged and not retried.
 */
package cse.common.audit.cts;

import cse.common.alarm.AlarmManager;
import cse.common.audit.cts.definition.AuditRecord;
import cse.common.audit.cts.definition.Trace;
import cse.common.auth.TokenPool;
import cse.common.http.AbstractClient;
import cse.common.http.ClientProperties;
import cse.common.http.ResponseFailException;
import cse.common.http.options.ClientRequestOptions;
import cse.common.https.ContextUtil;
import cse.common.https.CseHeader;
import cse.common.https.HttpUtil;
import cse.common.token.TokenPair;

import io.vertx.core.Vertx;
import io.vertx.core.json.Json;
import io.vertx.ext.web.RoutingContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Component;

@Component("CTSClient")
@ConditionalOnExpression("'${audit.mode}' == 'cts' && '${cse.server.authmode}' != 'none'")
public class CTSClient extends AbstractClient {
  private static final Logger LOGGER = LoggerFactory.getLogger(CTSClient.class);

  private static final String CTS_UPLOAD_FAIL = "2043";

  private static final String CTS_FAIL_DETAIL = "上报CTS审计日志失败，原因：%1$s##Upload CTS Auditlog Failure, cause:%1$s";

  private static final int NOT_ENABLED_CODE = 404;

  @Autowired
  @Qualifier("audit")
  private ClientProperties properties;

  @Autowired
  private AuditManager auditManager;

  @Autowired
  private AlarmManager alarmMgr;

  @Autowired
  private Vertx vertx;

  @Value("${audit.cts.interval:5000}")
  private long interval;

  @Value("${audit.cts.endpoint}")
  private String endpoint;

  /**
   * Keyed by the raw token; a ConcurrentHashMap that recordTrace writes and the timer drains.
   */
  private Map<String, List<Trace>> traceCache = new ConcurrentHashMap<>();

  @Override
  public void afterPropertiesSet() throws Exception {
    // The base class initialization runs before the timer is scheduled.
    super.afterPropertiesSet();

    // 轮询缓存
    vertx.setPeriodic(interval, timerId -> {
      if (traceCache.isEmpty()) {
        return;
      }

      // The local copy shadows the field; the field is cleared after copying, so the next tick
      // starts fresh.
      Map<String, List<Trace>> traceCache = new HashMap<>();
      traceCache.putAll(this.traceCache);
      this.traceCache.clear();
      sendTrace(traceCache);
    });
  }

  @Override
  public ClientProperties getClientProperties() {
    properties.setForward("/v1.0/:projectId/system/trace");
    return properties;
  }

  public void recordTrace(RoutingContext context) {
    AuditRecord auditRecord = auditManager.forAuditRecord(context);
    // Requests without a matching audit template produce no trace.
    if (auditRecord == null) {
      return;
    }

    String xAuthToken = ContextUtil.getToken(context);
    String key = TokenPool.getTokenKey(xAuthToken);
    TokenPair tokenPair = TokenPool.get(key == null ? "" : key);
    // A token missing from the pool is logged with the resource type and skipped.
    if (tokenPair == null) {
      LOGGER.error("token is invalid!, skip sending trace: {}", auditRecord.getResourceType());
      return;
    }

    // The service type, the trace type and the console path appended to endpoint are fixed here.
    Trace trace = Trace.trace()
        .time(System.currentTimeMillis())
        .user(tokenPair.getToken().getToken().getUser())
        .serviceType("CSE")
        .resourceType(auditRecord.getResourceType())
        .sourceIp(HttpUtil.getRemoteAddr(context.request()))
        .resourceName(auditRecord.getResourceName())
        .resourceId(auditRecord.getResourceId())
        .traceName(auditRecord.getTraceName())
        .traceRating(auditRecord.getTraceRating())
        .traceType("ConsoleAction")
        .code(context.response().getStatusCode())
        .endpoint(endpoint + "/#/cse")
        .resourceUrl(auditRecord.getResourceUrl())
        .projectId(ContextUtil.getProjectId(context));

    // Appends to the token's list, creating it on first use; compute on the concurrent map makes
    // this atomic per key.
    traceCache.compute(xAuthToken, (k, v) -> {
      if (v == null) {
        v = new ArrayList<>();
      }

      v.add(trace);
      return v;
    });
  }

  private void sendTrace(Map<String, List<Trace>> traceCache) {
    traceCache.forEach((token, traces) -> {
      // 根据projectId、token进行分组
      Map<String, List<Trace>> map = new HashMap<>();
      // Example: one token with traces in projects p1, p1 and p2 sends two requests, one carrying
      // two traces for p1 and one carrying the trace for p2.
      traces.forEach(trace -> map.compute(trace.getProjectId(), (k, v) -> {
        if (v == null) {
          v = new ArrayList<>();
        }
        v.add(trace);
        return v;
      }));

      map.forEach((projectId, traceList) -> {
        sendTrace(token, projectId, traceList);
      });
    });
  }

  private void sendTrace(String token, String projectId, List<Trace> traces) {
    // An empty list sends nothing.
    if (traces == null || traces.isEmpty()) {
      return;
    }

    request(ClientRequestOptions.builder()
        .post()
        .url(properties.getForward().replace(":projectId", projectId))
        .putHeader(CseHeader.TOKEN.key(), token)
        .body(Json.encode(traces))
        .bodyHeaderHandler((rspBody, rspHeaders) -> {
          // Success logs the x-request-id response header, or an empty string when it is absent.
          LOGGER.info("send trace success, request id: {}",
              ContextUtil.getHeader(rspHeaders, "x-request-id", ""));
        })
        .errorHandler(err -> {
          // Errors are only logged; the traces are not re-queued.
          LOGGER.error("send trace to cts failed: {}",
              ((ResponseFailException) err).getCause().getMessage());
        })
        .build());
  }

  @Override
  protected void onException(Throwable cause) {
    // The alarm is skipped only when the response was a 404 and skipAddAlarm also holds; every
    // other failure raises it.
    if (cause instanceof ResponseFailException &&
        ((ResponseFailException) cause).getStatusCode() == NOT_ENABLED_CODE &&
        skipAddAlarm()) {
      // cts 未开通且允许跳过时不上报告警
      return;
    }

    alarmMgr.addAlarm(CTS_UPLOAD_FAIL, String.format(CTS_FAIL_DETAIL, cause.getMessage()));
  }

  @Override
  protected void onSuccess() {
    // A successful upload clears the failure alarm.
    alarmMgr.clearAlarm(CTS_UPLOAD_FAIL);
  }
}
