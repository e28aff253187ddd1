package cse.common.health;

import io.vertx.core.Future;

/**
 * a single health check; implementations register with HealthItemMgr
 *
 */
public interface HealthItem {
  /**
   * Same signature as HealthChecker.isHealthy; the outcome arrives through the returned future.
   */
  public Future<Boolean> isHealthy(String mode);
}
