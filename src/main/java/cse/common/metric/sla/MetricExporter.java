/*
 * Receives collected metrics, keyed by label and then by metric name.
 */
package cse.common.metric.sla;

import java.util.Map;

public interface MetricExporter {
  boolean ready();

  void handle(Map<String, Map<String, Double>> metrics);
}
