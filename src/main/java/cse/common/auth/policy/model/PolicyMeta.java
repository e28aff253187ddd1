/*
 * Maps one policy element whose method, route and action come from XML attributes rather than
 * child elements; with no setters, it is read-only once decoded.
 */
package cse.common.auth.policy.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * 一条策略：请求方法与路由对应的 PDP 动作
 */
@XStreamAlias("policy")
public class PolicyMeta {
  @XStreamAsAttribute
  private String method;

  @XStreamAsAttribute
  private String route;

  @XStreamAsAttribute
  private String action;

  public String getMethod() {
    return method;
  }

  public String getRoute() {
    return route;
  }

  public String getAction() {
    return action;
  }
}
