package cse.common.health;

import io.vertx.core.Future;

/**
 * depend on core should create a implement of this interface
 *
 */
public interface HealthChecker {

  /**
   * The answer arrives asynchronously, so callers must wait on the returned future.
   */
  public Future<Boolean> isHealthy(String mode);
}
