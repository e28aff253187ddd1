/*
 * Prometheus collector that, on each scrape, reports the JVM's current thread count, heap and
 * non-heap used bytes, and the system load average as gauges. The management beans are looked up
 * once in the constructor and read fresh in every collect call. Each call builds a new list in the
 * order threads, memory, CPU.
 */
package cse.common.metric.prometheus;

import io.prometheus.client.Collector;
import io.prometheus.client.GaugeMetricFamily;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class JvmCollector extends Collector {
    private ThreadMXBean threadMXBean;

    private MemoryMXBean memoryBean;

    private OperatingSystemMXBean osMXBean;

    public JvmCollector() {
        threadMXBean = ManagementFactory.getThreadMXBean();
        memoryBean = ManagementFactory.getMemoryMXBean();
        osMXBean = ManagementFactory.getOperatingSystemMXBean();
    }

    @Override
    public List<MetricFamilySamples> collect() {
        List<MetricFamilySamples> mfs = new ArrayList<>();
        addThreadMetrics(mfs);
        addMemoryMetrics(mfs);
        addCPUMetrics(mfs);
        return mfs;
    }

    /**
     * The JDK reports a negative value when the load average is unavailable, and that value is
     * passed through as is.
     */
    private void addCPUMetrics(List<MetricFamilySamples> mfs) {
        mfs.add(new GaugeMetricFamily("load_average", "system load average for the last minute",
                osMXBean.getSystemLoadAverage()));
    }

    private void addMemoryMetrics(List<MetricFamilySamples> mfs) {
        MemoryUsage heapUsage = memoryBean.getHeapMemoryUsage();
        MemoryUsage nonHeapUsage = memoryBean.getNonHeapMemoryUsage();

        // One family with an area label holds both samples, heap and nonheap, instead of two
        // separate gauges.
        GaugeMetricFamily used = new GaugeMetricFamily("jvm_memory_bytes_used",
                "Used bytes of a given JVM memory area.", Collections.singletonList("area"));

        used.addMetric(Collections.singletonList("heap"), heapUsage.getUsed());
        used.addMetric(Collections.singletonList("nonheap"), nonHeapUsage.getUsed());

        mfs.add(used);
    }

    private void addThreadMetrics(List<MetricFamilySamples> mfs) {
        mfs.add(new GaugeMetricFamily("jvm_threads_current", "Current thread count of a JVM",
                threadMXBean.getThreadCount()));
    }
}
