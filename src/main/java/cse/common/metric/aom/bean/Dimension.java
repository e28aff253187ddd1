/*
 * Name and value pair for one metric dimension; setters return this so a dimension can be built in
 * one chained expression.
 */
package cse.common.metric.aom.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * AOM 度量的维度
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Dimension {

  private String name;

  private String value;

  public String getName() {
    return name;
  }

  public Dimension setName(String name) {
    this.name = name;
    return this;
  }

  public String getValue() {
    return value;
  }

  public Dimension setValue(String value) {
    this.value = value;
    return this;
  }
}
