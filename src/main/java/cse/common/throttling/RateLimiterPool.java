/*
 * Process-wide singleton that keeps RateLimiterVo instances by key in a concurrent map. A single
 * background thread, started from the constructor, sweeps the map every hour. It evicts entries
 * whose last-use time is more than 24 hours old, exempting only an entry whose key equals
 * TOTAL_KEY exactly. Callers look a key up with getLimiter and create the entry with addLimiter
 * when it is absent.
 */
package cse.common.throttling;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RateLimiterPool {
  private static final Logger LOGGER = LoggerFactory.getLogger(RateLimiterPool.class);

  public static final String TOTAL_KEY = "SERVICE_TOTAL_THROTTING";

  /**
   * 不活跃的时间间隔
   */
  private static final int TIMEOUT = 1000 * 60 * 60 * 24;

  /**
   * 清理检查的时间间隔
   */
  private static final int INTERVAL_TIME = 1000 * 60 * 60;

  private static RateLimiterPool instance = new RateLimiterPool();

  private Map<String, RateLimiterVo> rateLimitPool = new ConcurrentHashMap<>();

  private ExecutorService monitor = Executors.newSingleThreadExecutor();

  private RateLimiterPool() {
    start();
    LOGGER.error("Init rateLimiter pool success!");
  }

  public static RateLimiterPool getInstance() {
    return instance;
  }

  public void start() {
    monitor.execute(new Runnable() {

      @Override
      public void run() {
        // The sweep never exits, and an interrupt during the sleep is only logged before the next
        // pass.
        while (true) {
          long currentTime = System.currentTimeMillis();
          List<String> removes = new ArrayList<>();
          for (Map.Entry<String, RateLimiterVo> entry : rateLimitPool.entrySet()) {
            if (TOTAL_KEY.equals(entry.getKey())) {
              continue;
            }
            RateLimiterVo rateLimiterVo = entry.getValue();
            // Eviction depends on lastTime, so limiters whose lastTime is never refreshed are
            // removed a day after it was set.
            if (currentTime - rateLimiterVo.getLastTime() > TIMEOUT) {
              removes.add(entry.getKey());
            }
          }
          for (String key : removes) {
            rateLimitPool.remove(key);
          }
          try {
            Thread.sleep(INTERVAL_TIME);
          } catch (InterruptedException e) {
            LOGGER.error("Monitor exutor error!", e);
          }
        }
      }
    });

  }

  public RateLimiterVo getLimiter(String key) {
    RateLimiterVo rateLimiterVo = rateLimitPool.get(key);
    if (rateLimiterVo == null) {
      return null;
    }
    return rateLimiterVo;
  }

  /**
   * If the key already exists, the stored limiter is returned and permitPerSec is ignored.
   */
  public RateLimiterVo addLimiter(String key, int permitPerSec) {
    // 同一租户的并发首个请求共用一个限流器
    return rateLimitPool.computeIfAbsent(key, k -> new RateLimiterVo(key, permitPerSec));
  }
}
