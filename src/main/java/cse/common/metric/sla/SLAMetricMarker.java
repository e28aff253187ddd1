package cse.common.metric.sla;

import cse.common.metric.ServerMetricMarker;

import java.util.Map;

public interface SLAMetricMarker extends ServerMetricMarker {
  void clear();

  /**
   * Uses the same label, metric name and value nesting as getLastMetrics.
   */
  Map<String, Map<String, Double>> collect();

  /**
   * where Map<String, Map<String, Double>>
   * key = label
   * String = metric name
   * Double = value
   * @return  the last collect result
   */
  Map<String, Map<String, Double>> getLastMetrics();
}
