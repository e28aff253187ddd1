/*
 * Binds settings under cse.server.throttling: an on/off switch, identities, a total rate, a
 * default limit and per-key limits. getTotal falls back to 5000 when total is 0. getLimit finds a
 * Limit by key and normalises it in place.
 */
package cse.common.throttling;

import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@ConfigurationProperties(prefix = "cse.server.throttling", ignoreUnknownFields = true)
@Component
public class ThrottlingConfig {
  // 无限制
  public static final int NO_LIMIT = -1;

  // 不得小于1
  private static final int LOW_LIMIT = 1;

  private static final int DEFAULT_LIMIT = 500;

  private static final int TOTAL_LIMIT = 5000;


  // 是否开启限流
  private boolean enable;

  // 身份标识
  private List<Identity> identities;

  // 总流量限制
  private int total;

  // 默认限制
  private int defaultLimit;

  // 限制
  private List<Limit> limits;

  /**
   * The first Limit whose key matches wins. Its value is changed in place: for example, 0 becomes
   * defaultLimit (500 when unset), and any value up to 1, including -1, becomes 1. As a side
   * effect, an unset defaultLimit field is written as 500.
   */
  public Limit getLimit(String key) {
    Limit limit = null;
    if (key == null || limits == null || limits.isEmpty()) {
      return null;
    }
    if (defaultLimit == 0) {
      defaultLimit = DEFAULT_LIMIT;
    }
    for (Limit tempLimit : limits) {
      if (tempLimit.getKey().equals(key)) {
        limit = tempLimit;
        break;
      }
    }
    if (limit == null) {
      return null;
    }
    if (limit.getLimit() == 0) {
      limit.setLimit(defaultLimit);
    }
    if (limit.getLimit() <= LOW_LIMIT) {
      limit.setLimit(LOW_LIMIT);
    }
    return limit;
  }

  public List<Identity> getIdentities() {
    return identities;
  }

  public void setIdentities(List<Identity> identities) {
    this.identities = identities;
  }

  /**
   * Only 0 is replaced by 5000. A negative value such as NO_LIMIT is returned as is, which makes
   * the handler skip the total check.
   */
  public int getTotal() {
    if (total == 0) {
      return TOTAL_LIMIT;
    }
    return total;
  }

  public void setTotal(int total) {
    this.total = total;
  }

  public int getDefaultLimit() {
    return defaultLimit;
  }

  public void setDefaultLimit(int defaultLimit) {
    this.defaultLimit = defaultLimit;
  }

  public List<Limit> getLimits() {
    return limits;
  }

  public void setLimits(List<Limit> limits) {
    this.limits = limits;
  }

  public boolean isEnable() {
    return enable;
  }

  public void setEnable(boolean enable) {
    this.enable = enable;
  }

}
