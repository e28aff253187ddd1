/*
 * Merges the results of every item in HealthItemMgr for one mode into a single future: true only
 * if all report true, false if the 30-second timer fires first, and failed if any item fails.
 */
package cse.common.health;

import io.vertx.core.AsyncResult;
import io.vertx.core.CompositeFuture;
import io.vertx.core.Future;
import io.vertx.core.Vertx;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * healthy only if every item registered in HealthItemMgr reports healthy;
 * reports unhealthy when the check does not finish within the timeout
 *
 */
@Component("healthChecker")
public class HealthCheckerImpl implements HealthChecker {
  private static final long CHECK_TIMEOUT = 30 * 1000;

  @Autowired
  private Vertx vertx;

  @Override
  public Future<Boolean> isHealthy(String mode) {
    Future<Boolean> future = Future.future();
    // The timer is never cancelled; once a result has arrived, the isComplete check turns the
    // later firing into a no-op.
    vertx.setTimer(CHECK_TIMEOUT, t -> {
      if (future.isComplete()) {
        return;
      }
      future.complete(false);
    });
    List<Future> futures = HealthItemMgr.items()
        .stream()
        .<Future>map(item -> item.isHealthy(mode))
        .collect(Collectors.toList());
    CompositeFuture.all(futures).setHandler(ar -> {
      if (ar.succeeded()) {
        // tryComplete is used because the timer may already have set false; any later result is
        // then dropped.
        future.tryComplete(ar.result().<Boolean>list().stream().allMatch(t -> t == true));
      } else {
        future.tryFail(ar.cause());
      }
    });

    return future;
  }
}
