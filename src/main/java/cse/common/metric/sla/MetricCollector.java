/*
 * Periodically gathers SLA metrics and passes them to every exporter that reports itself ready. A
 * single-thread scheduler starts once Spring has injected the fields. It waits one second, then
 * repeats with a fixed delay of the configured interval, 30 seconds by default. Each run moves
 * onto the dispatcher's context before collecting, and the scheduler shuts down when the bean is
 * destroyed.
 */
package cse.common.metric.sla;

import cse.common.http.server.DispatcherManager;

import io.vertx.core.Vertx;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class MetricCollector implements InitializingBean, DisposableBean {
  private static final Logger LOGGER = LoggerFactory.getLogger(MetricCollector.class);

  private static final int DELAY_TIME = 1;

  @Value("${cse.server.metric.interval:30}")
  private long interval;

  @Autowired
  private SLAMetricMarker marker;

  @Autowired
  List<MetricExporter> exporters;

  @Autowired
  private DispatcherManager dispatcherMgr;

  @Autowired
  private Vertx vertx;

  private ScheduledThreadPoolExecutor executor;

  @Override
  public void afterPropertiesSet() throws Exception {
    executor = new ScheduledThreadPoolExecutor(1);
    // A fixed delay counts from the end of one run of this task to the start of the next, so runs
    // of this task never overlap.
    executor.scheduleWithFixedDelay(() -> {
      dispatcherMgr.runOnContext(h -> {
        // All exporters in a run share one collected snapshot.
        Map<String, Map<String, Double>> metrics = marker.collect();
        exporters.stream()
            .filter(exporter -> exporter.ready())
            .forEach(exporter -> {
              // Each exporter is isolated: an exception is logged, and the remaining exporters
              // still receive the metrics.
              try {
                exporter.handle(metrics);
              } catch (Exception e) {
                LOGGER.error("Export metric error!", e);
              }
            });
      });
    }, DELAY_TIME, interval, TimeUnit.SECONDS);
  }

  @Override
  public void destroy() {
    // By default, shutdown cancels later periodic runs without interrupting a run already in
    // progress.
    executor.shutdown();
  }
}
