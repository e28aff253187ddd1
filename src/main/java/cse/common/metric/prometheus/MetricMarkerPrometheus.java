/*
 * Records per-endpoint request counts, latencies and failures in Prometheus metrics, and
 * periodically turns the whole default registry into a map of metric name to label to value. start
 * runs per request and returns a tracker that stops the timer and counts failures when the request
 * ends. collect reads every registered family, clears the request metrics so each call covers one
 * period, adds TPS and success rate, and caches the result for getLastMetrics. afterPropertiesSet
 * must run before start, since it creates the metrics.
 */
package cse.common.metric.prometheus;

import cse.common.https.HttpUtil;
import cse.common.metric.Tracker;
import cse.common.metric.sla.LabelManager;
import cse.common.metric.sla.SLAMetricMarker;

import io.netty.handler.codec.http.HttpResponseStatus;
import io.prometheus.client.Collector;
import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.Counter;
import io.prometheus.client.Summary;
import io.vertx.ext.web.RoutingContext;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class MetricMarkerPrometheus implements SLAMetricMarker, InitializingBean {
    private static final int FULL_SUCCESS_RATE = 100;

    private static final String TOTAL_LABEL = "total";

    /**
     * Divisor that turns one period's request count into TPS; the default is 30.
     */
    @Value("${cse.server.metric.interval:30}")
    private long interval;

    private Counter reqCounter;

    private Summary reqDuration;

    private Counter failCounter;

    /**
     * Result of the latest collect; null until collect has run once.
     */
    private Map<String, Map<String, Double>> lastMetrics;

    @Override
    public Tracker start(RoutingContext context) {
        String uri = context.normalisedPath();
        String method = context.request().method().name();
        // One label per path and method keys all three request metrics, so counts, durations and
        // failures line up per endpoint.
        String label = LabelManager.label(uri, method);
        reqCounter.labels(label).inc();
        Summary.Timer timer = reqDuration.labels(label).startTimer();
        return status -> {
            timer.observeDuration();
            // 401认证失败不判定为失败请求
            if (!HttpUtil.succeeded(status) && status != HttpResponseStatus.UNAUTHORIZED.code()) {
                failCounter.labels(label).inc();
            }
        };
    }

    @Override
    public Map<String, Map<String, Double>> getLastMetrics() {
        return lastMetrics;
    }

    @Override
    public Map<String, Map<String, Double>> collect() {
        Map<String, Map<String, Double>> metrics = new HashMap<>();
        Enumeration<Collector.MetricFamilySamples> samples = CollectorRegistry.defaultRegistry.metricFamilySamples();
        while (samples.hasMoreElements()) {
            Collector.MetricFamilySamples metricSamples = samples.nextElement();
            Map<String, Double> summary = new HashMap<>();
            switch (metricSamples.type) {
                case COUNTER:
                    // sum all the counter values
                    Map<String, Double> counter = metricSamples.samples.stream()
                            .collect(Collectors.groupingBy(this::label, Collectors.summingDouble(sample -> sample.value)));

                    // Samples are grouped by their label values joined with |, so unlabelled
                    // samples fall under the empty string. A total entry is added only when there
                    // are two or more labels, e.g. a=3 and b=5 give total 8.
                    if (counter.size() > 1) {
                        counter.put(TOTAL_LABEL, counter.values().stream().collect(Collectors.summingDouble(d -> d)));
                    }
                    metrics.put(metricSamples.name, counter);
                    break;
                case GAUGE:
                    // Gauge samples that share a label are averaged, but the total is the sum of
                    // the per-label values, e.g. heap plus nonheap memory.
                    Map<String, Double> gauge = metricSamples.samples.stream()
                            .collect(Collectors.groupingBy(this::label, Collectors.averagingDouble(sample -> sample.value)));

                    if (gauge.size() > 1) {
                        gauge.put(TOTAL_LABEL, gauge.values().stream().collect(Collectors.summingDouble(d -> d)));
                    }
                    metrics.put(metricSamples.name, gauge);
                    break;
                case SUMMARY:
                    // Groups each label's samples by their name suffix, such as count and sum, and
                    // sums values that share a suffix.
                    Map<String, Map<String, Double>> data = metricSamples.samples.stream()
                            .collect(Collectors.groupingBy(this::label, Collectors
                                    .groupingBy(sample -> sample.name.replace(metricSamples.name + "_", ""),
                                            Collectors.summingDouble(sample -> sample.value))));

                    double totalCount = 0;
                    double totalSum = 0;
                    for (Map.Entry<String, Map<String, Double>> item : data.entrySet()) {
                        double count = item.getValue().getOrDefault("count", 0.0);
                        // Labels with no observations this period are skipped, which avoids
                        // dividing by zero, so they get no entry.
                        if (count > 0) {
                            double sum = item.getValue().getOrDefault("sum", 0.0);

                            totalCount += count;
                            totalSum += sum;
                            summary.put(item.getKey(), sum / count);
                        }
                    }

                    if (summary.size() > 1) {
                        // The total is a count-weighted mean, not the mean of the label averages:
                        // sum 3.0 over 2 and sum 1.0 over 2 give 1.5 and 0.5, with total 4.0/4 =
                        // 1.0.
                        summary.put(TOTAL_LABEL, totalCount > 0 ? totalSum / totalCount : 0);
                    }

                    metrics.put(metricSamples.name, summary);
                    break;
                default:
                    break;
            }
        }

        // Clearing here makes the next collect start from zero, so counters and summaries describe
        // one period; the JVM gauges are not affected.
        clear();

        additional(metrics);
        lastMetrics = metrics;

        return metrics;
    }

    // tps & successRate, per label & total
    private void additional(Map<String, Map<String, Double>> metrics) {
        // tps
        Map<String, Double> tps = new HashMap<>();
        Map<String, Double> reqTotalMap = metrics.get("http_request_total");
        // E.g. 600 requests over the default interval of 30 give a TPS of 20.
        reqTotalMap.forEach((k, v) -> tps.put(k, v / interval));

        metrics.put("http_tps", tps);

        // success rate
        Map<String, Double> rate = new HashMap<>();
        // Rates are computed only for labels found in the failure counts, e.g. 100 requests with 3
        // failures give 97.
        metrics.get("http_failure_total").forEach((k, v) -> {
            double total = reqTotalMap.getOrDefault(k, .0);
            // 本周期没有请求计数的标签不计成功率
            if (total > 0) {
                rate.put(k, (total - v) * FULL_SUCCESS_RATE / total);
            }
        });

        metrics.put("http_successRate", rate);
    }

    private String label(final Collector.MetricFamilySamples.Sample sample) {
        return String.join("|", sample.labelValues);
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // The http subsystem prefixes each metric name with http_, and the lookups in additional
        // rely on those names.
        reqCounter = Counter.build("request_total", "Counter of requests received").subsystem("http")
                .labelNames("keylabel").register();
        failCounter = Counter.build("failure_total", "Counter of failure requests").subsystem("http")
                .labelNames("keylabel").register();
        reqDuration = Summary.build("request_durations_seconds", "HTTP request latency.").subsystem("http")
                .labelNames("keylabel").register();

        new JvmCollector().register();
    }

    @Override
    public void clear() {
        reqCounter.clear();
        failCounter.clear();
        reqDuration.clear();
    }

}
