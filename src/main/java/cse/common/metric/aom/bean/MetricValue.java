/*
 * One named measurement in a report, serialized with metric_name, unit, type and value. The type
 * defaults to float, and the static build overloads set all four fields.
 */
package cse.common.metric.aom.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MetricValue {

  private String unit;

  @JsonProperty("metric_name")
  private String metricName;

  /**
   * This default only matters for instances made with new, because every build overload overwrites
   * it.
   */
  private String type = "float";

  /**
   * Any Number is accepted; the values AOMMetricExporter builds from its input map are Doubles.
   */
  private Number value;

  /**
   * Same as the four-argument build with the type fixed to float.
   */
  public static MetricValue build(String metricName, Number value, String unit) {
    return build(metricName, value, unit, "float");
  }

  public static MetricValue build(String metricName, Number value) {
    // The unit becomes an empty string rather than null, so it is always present when serialized.
    return build(metricName, value, "", "float");
  }

  public static MetricValue build(String metricName, Number value, String unit, String type) {
    MetricValue mv = new MetricValue();
    mv.setMetricName(metricName);
    mv.setValue(value);
    mv.setUnit(unit);
    mv.setType(type);
    return mv;
  }

  public String getUnit() {
    return unit;
  }

  public MetricValue setUnit(String unit) {
    this.unit = unit;
    return this;
  }

  public String getMetricName() {
    return metricName;
  }

  public MetricValue setMetricName(String metricName) {
    this.metricName = metricName;
    return this;
  }

  public String getType() {
    return type;
  }

  public MetricValue setType(String type) {
    this.type = type;
    return this;
  }

  public Number getValue() {
    return value;
  }

  public MetricValue setValue(Number value) {
    this.value = value;
    return this;
  }
}
