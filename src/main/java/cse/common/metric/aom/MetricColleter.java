/*
 * Supplies extra metric values asynchronously, which AOMMetricExporter appends to each report.
 */
package cse.common.metric.aom;

import cse.common.metric.aom.bean.MetricValue;

import io.vertx.core.Future;

import java.util.List;

public interface MetricColleter {

  Future<List<MetricValue>> handle();

  String namespace();
}
