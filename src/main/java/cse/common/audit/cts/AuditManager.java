/*
 * Collects audit traces of finished requests per token and uploads them in batches through
 * CTSClient. recordTrace matches the request against templates from Auditor beans, adds the user
 * from TokenPool and request details, and queues the trace on a dedicated Vert.x context. A
 * periodic timer on that context snapshots the queue and sends each token's traces one after
 * another, re-queuing failures. afterPropertiesSet must run before recordTrace, because it creates
 * that context.
 */
package cse.common.audit.cts;

import cse.common.audit.cts.definition.AuditRecord;
import cse.common.audit.cts.definition.Trace;
import cse.common.auth.TokenPool;
import cse.common.https.ContextUtil;
import cse.common.https.HttpUtil;
import cse.common.token.TokenPair;

import io.vertx.core.Context;
import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.ext.web.RoutingContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
@ConditionalOnExpression("'${audit.mode}' == 'cts' && '${cse.server.authmode}' != 'none'")
public final class AuditManager implements InitializingBean {

    private static final Logger LOGGER = LoggerFactory.getLogger(AuditManager.class);

    /**
     * A trace is kept while its failure count is at most 3; at 4 it is logged and dropped.
     */
    private static final int MAX_RETRY = 3;

    @Autowired
    private CTSClient ctsClient;

    @Value("${audit.cts.service:CSE}")
    private String serviceType;

    @Value("${cse.server.api.version:1.0.0}")
    private String apiVersion;

    @Value("${audit.cts.endpoint}")
    private String endpoint;

    @Value("${audit.cts.interval:5000}")
    private long interval;

    @Autowired
    private Vertx vertx;

    @Autowired(required = false)
    private List<Auditor> auditors;

    private Context auditContext;

    /**
     * Keyed by the raw token; each list holds the traces waiting for the next flush.
     */
    private Map<String, List<Trace>> tokenTraceStore = new HashMap<>();

    private Map<String, AuditTemplate> templateMap = new HashMap<>();

    public void afterPropertiesSet() throws Exception {
        initTemplate();

        // the store is only touched on this context, so the periodic flush needs no locking
        auditContext = vertx.getOrCreateContext();
        auditContext.runOnContext(ignored -> vertx.setPeriodic(interval, timerId -> {
            if (tokenTraceStore.isEmpty()) {
                return;
            }

            // Sending works on a copy and empties the store first, so traces recorded during the
            // upload and re-queued failures collect for the next tick.
            Map<String, List<Trace>> tempTraces = new HashMap<>(tokenTraceStore);
            tokenTraceStore.clear();

            Iterator<String> tokenIter = tempTraces.keySet().iterator();
            sendPerUser(tokenIter, tempTraces);
        }));
    }

    // sends the traces of one token after another; failed traces go back to the store until they exceed the retry limit
    private Future<Void> sendPerUser(Iterator<String> tokenIter, Map<String, List<Trace>> tempTraces) {
        if (!tokenIter.hasNext()) {
            return Future.succeededFuture();
        }
        String token = tokenIter.next();
        List<Trace> traces = tempTraces.get(token);

        // otherwise turns a failed upload into success, so compose still moves on to the next
        // token and one failing token never stops the rest.
        return ctsClient.sendTrace(token, traces).otherwise(v -> {
            traces.forEach(Trace::failure);
            traces.removeIf(trace -> {
                boolean exceed = trace.getFailureCount() > MAX_RETRY;
                if (exceed) {
                    LOGGER.error("send trace canceled: {}", trace.toString());
                }
                return exceed;
            });
            if (traces.isEmpty()) {
                return null;
            }

            // Failed lists merge with any traces recorded for the same token since the snapshot.
            List<Trace> storeTraces = tokenTraceStore.get(token);
            if (storeTraces == null) {
                tokenTraceStore.put(token, traces);
            } else {
                storeTraces.addAll(traces);
            }
            return null;
        }).compose(v -> sendPerUser(tokenIter, tempTraces));
    }

    private void initTemplate() {
        if (auditors == null) {
            return;
        }

        // A later template with the same resource type replaces an earlier one; with no Auditor
        // beans the map stays empty.
        auditors.forEach(auditor -> {
            auditor.registerTemplates().forEach(template -> {
                templateMap.put(template.getResourceType(), template);
            });
        });
    }

    private AuditRecord forAuditRecord(RoutingContext context) {
        String resourceType = AuditTemplate.resourceType(context);
        // Requests never marked by AuditRecordBuilder have no resource type and yield null without
        // logging.
        if (StringUtils.isEmpty(resourceType)) {
            return null;
        }

        AuditTemplate template = templateMap.get(resourceType);
        if (template == null) {
            LOGGER.error("not match audit resource: {}", resourceType);
            return null;
        }

        return template.apply(context);
    }

    private Trace buildTrace(String xAuthToken, RoutingContext context) {
        AuditRecord auditRecord = forAuditRecord(context);
        if (auditRecord == null) {
            return null;
        }

        // A null token key is looked up as the empty string; a token missing from the pool yields
        // no trace.
        String tokenKey = TokenPool.getTokenKey(xAuthToken);
        TokenPair tokenPair = TokenPool.get(tokenKey == null ? "" : tokenKey);
        if (tokenPair == null) {
            return null;
        }

        // Trace type comes from the X-Request-Source-Type header, or ConsoleAction when the header
        // is absent. CTSAuditlogHandler calls this after the body ends, so the status code is
        // final.
        return Trace.trace()
            .time(System.currentTimeMillis())
            .user(tokenPair.getToken().getToken().getUser())
            .serviceType(serviceType)
            .resourceType(auditRecord.getResourceType())
            .sourceIp(HttpUtil.getRemoteAddr(context.request()))
            .resourceName(auditRecord.getResourceName())
            .resourceId(auditRecord.getResourceId())
            .traceName(auditRecord.getTraceName())
            .traceRating(auditRecord.getTraceRating())
            .traceType(ContextUtil.getHeader(context, "X-Request-Source-Type", "ConsoleAction"))
            .code(context.response().getStatusCode())
            .endpoint(endpoint)
            .resourceUrl(auditRecord.getResourceUrl())
            .apiVersion(apiVersion)
            .projectId(ContextUtil.getProjectId(context));
    }

    public void recordTrace(RoutingContext context) {
        String xAuthToken = ContextUtil.getToken(context);

        Trace trace = buildTrace(xAuthToken, context);
        if (trace == null) {
            // Also reached for ordinary non-GET requests never marked for audit, because
            // buildTrace returns null for those too.
            LOGGER.error("build trace fail, skip record trace: {} {}",
                context.request().method(),
                context.normalisedPath());
            return;
        }

        recordTrace(xAuthToken, trace);
    }

    public void recordTrace(String token, Trace trace) {
        // Hops onto the audit context so the store is only mutated there; the trace is appended to
        // the token's list, which is created on first use.
        auditContext.runOnContext(ignored -> tokenTraceStore.compute(token, (k, v) -> {
            if (v == null) {
                v = new ArrayList<>();
            }
            v.add(trace);
            return v;
        }));
    }
}
