/*
 * Health check, registered with the health manager at startup, that reports unhealthy only when
 * the host is both CPU-overloaded and slow. It reports healthy without checking when disabled, in
 * liveness mode, before any metrics have been collected, or when the last duration map is empty.
 */
package cse.common.metric.health;

import cse.common.health.HealthItem;
import cse.common.health.HealthItemMgr;
import cse.common.metric.sla.SLAMetricMarker;

import io.vertx.core.Future;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class SystemHealthItem implements HealthItem, InitializingBean {

    private static final Logger LOGGER = LoggerFactory.getLogger(SystemHealthItem.class);

    private static final int MILLISECONDS_PER_SECOND = 1000;

    @Value("${cse.server.health.system.enable:true}")
    private boolean enable;

    @Value("${cse.server.health.system.cpu_load:2}")
    private float cpuLoad;

    @Value("${cse.server.health.system.latency_limit:1000}")
    private float latencyLimit;

    @Autowired
    private SLAMetricMarker marker;

    @Override
    public Future<Boolean> isHealthy(String mode) {
        if (!enable) {
            return Future.succeededFuture(true);
        }

        if ("liveness".equalsIgnoreCase(mode)) {
            return Future.succeededFuture(true);
        }

        OperatingSystemMXBean osMxBean = ManagementFactory.getOperatingSystemMXBean();
        // A negative load average, which the JDK returns when the value is unavailable, never
        // exceeds the limit, so the check then passes.
        double cpu = osMxBean.getSystemLoadAverage();
        int processors = osMxBean.getAvailableProcessors();
        Map<String, Map<String, Double>> metrics = marker.getLastMetrics();
        if (metrics == null) {
            return Future.succeededFuture(true);
        }

        Map<String, Double> durationsSeconds = metrics.get("http_request_durations_seconds");
        if (durationsSeconds.isEmpty()) {
            return Future.succeededFuture(true);
        }

        // Averages every entry of the duration map, a total entry included if present, and
        // converts seconds to milliseconds; e.g. 0.5 s and 1.7 s average to 1100 ms.
        double avgLatency = durationsSeconds.values().stream().mapToDouble(val -> val).average().getAsDouble()
                * MILLISECONDS_PER_SECOND;

        // Both limits must be crossed: with 4 processors and cpuLoad 2, the load must exceed 8
        // while latency exceeds latencyLimit, which defaults to 1000 ms.
        if (cpu > processors * cpuLoad && avgLatency > latencyLimit) {
            String errorMsg = String.format("Cpu overload to %f and Latency exceed to %f, may be would be isolated!",
                    cpu, avgLatency);
            LOGGER.error(errorMsg);
            return Future.failedFuture(errorMsg);
        }

        return Future.succeededFuture(true);
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        HealthItemMgr.register(this);
    }

}
