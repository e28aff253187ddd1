/*
 * Pairs a key with a Guava rate limiter and two timestamps; lastTime starts equal to createTime
 * and moves only through its setter.
 */
package cse.common.throttling;

import com.google.common.util.concurrent.RateLimiter;

/**
 * 一个限流键的令牌桶及其创建、最近使用时间
 */
public class RateLimiterVo {
  private final String key;

  private final RateLimiter rateLimiter;

  private final long createTime;

  private long lastTime;

  public RateLimiterVo(String key, int permitPerSec) {
    this.key = key;
    // A non-positive rate creates no limiter, so callers must null-check it; 5 gives five permits
    // per second, 0 gives null.
    this.rateLimiter = permitPerSec > 0 ? RateLimiter.create(permitPerSec) : null;
    this.createTime = System.currentTimeMillis();
    this.lastTime = this.createTime;
  }

  public String getKey() {
    return key;
  }

  public RateLimiter getRateLimiter() {
    return rateLimiter;
  }

  public long getCreateTime() {
    return createTime;
  }

  public long getLastTime() {
    return lastTime;
  }

  public void setLastTime(long lastTime) {
    this.lastTime = lastTime;
  }
}
