/*
 * One report sent to AOM, serialized with the keys metric, values and collect_time; setters return
 * this so calls can be chained, and unknown fields are ignored when reading.
 */
package cse.common.metric.aom.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MetricData {

  private Metric metric;

  @JsonProperty("values")
  private List<MetricValue> metricValues;

  /**
   * Milliseconds since the epoch; AOMMetricExporter sets it from System.currentTimeMillis() when
   * it builds the report.
   */
  @JsonProperty("collect_time")
  private long collectTime;

  public Metric getMetric() {
    return metric;
  }

  public MetricData setMetric(Metric metric) {
    this.metric = metric;
    return this;
  }

  public List<MetricValue> getMetricValues() {
    return metricValues;
  }

  public MetricData setMetricValues(List<MetricValue> metricValues) {
    this.metricValues = metricValues;
    return this;
  }

  public long getCollectTime() {
    return collectTime;
  }

  public MetricData setCollectTime(long collectTime) {
    this.collectTime = collectTime;
    return this;
  }
}
