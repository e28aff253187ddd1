/*
 * JSON form of a report's metric identity, a namespace plus its dimensions; setters return this
 * for chaining, and unknown fields are ignored when reading.
 */
package cse.common.metric.aom.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Metric {

  private String namespace;

  private List<Dimension> dimensions;

  public String getNamespace() {
    return namespace;
  }

  public Metric setNamespace(String namespace) {
    this.namespace = namespace;
    return this;
  }

  public List<Dimension> getDimensions() {
    return dimensions;
  }

  public Metric setDimensions(List<Dimension> dimensions) {
    this.dimensions = dimensions;
    return this;
  }
}
