/*
 * Turns the collected metric map into text lines built from a classpath template and writes each
 * metric name's lines as one log event. The Spring init hook loads the template and sets the ready
 * flag. handle then fills the node, timestamp and scope placeholders once per metric name, and the
 * key, value and interface-name placeholders once per label. output tags the event with a
 * per-metric file name in the MDC.
 */
package cse.common.metric.consumer;

import cse.common.file.FileUtils;
import cse.common.metric.sla.MetricExporter;

import io.prometheus.client.Collector;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ConsumerMetricExporter implements MetricExporter, InitializingBean {
    private static final Logger LOGGER = LoggerFactory.getLogger(ConsumerMetricExporter.class);

    /**
     * Resolved once per class load: the HOSTNAME environment variable if set, otherwise the local
     * host name, with "CSE" as the fallback when neither is available.
     */
    private static String NODE;

    private String metricTmpl;

    @Value("${paas.scope:hispace}")
    private String scope;

    private boolean ready = false;

    static {
        try {
            if (System.getenv("HOSTNAME") == null) {
                InetAddress addr = InetAddress.getLocalHost();
                NODE = addr.getHostName();
            } else {
                NODE = System.getenv("HOSTNAME");
            }
        } catch (UnknownHostException ex) {
            LOGGER.warn("Get host error!", ex);
            NODE = System.getenv("HOSTNAME") == null ? "CSE" : System.getenv("HOSTNAME");
        }
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        InputStream stream = this.getClass().getClassLoader().getResourceAsStream("metric.tmpl");
        // A missing template leaves ready false and stores placeholder text in place of the
        // template.
        if (stream == null) {
            metricTmpl = "metric tmplate not found";
            return;
        }

        metricTmpl = FileUtils.inputStreamToString(stream);
        ready = true;
    }

    @Override
    public void handle(Map<String, Map<String, Double>> metrics) {
        // One timestamp is taken per call, so every line written in this round carries the same
        // time.
        String timestamp = String.valueOf(System.currentTimeMillis());
        metrics.forEach((key, value) -> {
            StringBuilder metricBuilder = new StringBuilder();
            final String metric = metricTmpl.replace("{{node}}", NODE)
                    .replace("{{timestamp}}", timestamp).replace("{{scope}}", scope);

            value.entrySet().forEach(item -> {
                // An empty label drops the whole interface-name field from the line. Otherwise the
                // label plus "_name" fills it, e.g. label a|GET gives a|GET_name.
                if (item.getKey().isEmpty()) {
                    metricBuilder.append("\n").append(metric.replace("{{metricKey}}", key)
                            .replace("{{metricValue}}", Collector.doubleToGoString(item.getValue()))
                            .replace("\"inface_name\":\"{{inface_name}}\",", ""));
                } else {
                    metricBuilder.append("\n").append(metric.replace("{{metricKey}}", key)
                            .replace("{{metricValue}}", Collector.doubleToGoString(item.getValue()))
                            .replace("{{inface_name}}",
                                    item.getKey() + "_name"));
                }
            });

            // Each entry appends a leading newline, so substring(1) drops only the first one. An
            // empty label map leaves the builder empty, and nothing is written.
            if (metricBuilder.length() > 2) {
                output(key, metricBuilder.substring(1));
            }
        });
    }

    public void output(String metricName, String msg) {
        // E.g. scope hispace and metric http_tps give hispace.cc.http_tps. The MDC value is
        // removed right after the single log call, so later events on this thread do not carry it.
        String fileName = String.join(".", scope + ".cc", metricName);
        MDC.put("logFileName", fileName);
        LOGGER.info(msg);
        MDC.remove("logFileName");
    }

    @Override
    public boolean ready() {
        return ready;
    }
}
