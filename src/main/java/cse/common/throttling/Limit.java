/*
 * Plain binding bean; an unbound limit reads as zero, which RateLimiterVo turns into no limiter.
 */
package cse.common.throttling;

/**
 * 某个键的每秒许可数，绑定自 cse.server.throttling.limits
 */
public class Limit {
  private String key;

  private int limit;

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public int getLimit() {
    return limit;
  }

  public void setLimit(int limit) {
    this.limit = limit;
  }
}
