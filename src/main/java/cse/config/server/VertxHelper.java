/*
 * Tunes Vert.x options before the instance is created. The blocked-thread check interval depends
 * on whether the JVM was started with a debug agent. The worker pool gets a fixed size, and DNS
 * resolution gets a short timeout, few queries and minimum cache TTLs.
 */
package cse.config.server;

import io.vertx.core.VertxOptions;
import io.vertx.core.dns.AddressResolverOptions;

import java.lang.management.ManagementFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VertxHelper {
  private static final Logger LOGGER = LoggerFactory.getLogger(VertxHelper.class);

  private static final int WORK_POOL_SIZE = 100;

  private static final long DEBUG_CHECK_INTERVAL = 1 * 60 * 60 * 1000;

  private static final long NORMAL_CHECK_INTERVAL = 5 * 60 * 1000;

  private static final int QUERY_TIMES = 2;

  private static final long QUERY_TIMEOUT_MILLIS = 1000;

  private static final int NEGATIVE_TTL = 10;

  private static final int MIN_TTL = 300;

  private VertxHelper() {
  }

  public static void decorateOptions(VertxOptions options) {
    // Detects debugging by looking for the jdwp agent in the JVM launch arguments, so a thread
    // paused at a breakpoint is not reported as blocked for up to an hour.
    boolean isDebug = ManagementFactory.getRuntimeMXBean().getInputArguments().toString().indexOf("jdwp") >= 0;
    if (isDebug) {
      // One hour, instead of the normal five minutes.
      options.setBlockedThreadCheckInterval(DEBUG_CHECK_INTERVAL);
      LOGGER.info("in debug mode, blocked thread check 1 hour.");
    } else {
      options.setBlockedThreadCheckInterval(NORMAL_CHECK_INTERVAL);
    }

    options.setWorkerPoolSize(WORK_POOL_SIZE);

    AddressResolverOptions addressResolverOptions = new AddressResolverOptions();
    // Each DNS query waits at most 1000 ms, and at most 2 queries are sent.
    addressResolverOptions.setQueryTimeout(QUERY_TIMEOUT_MILLIS);
    addressResolverOptions.setMaxQueries(QUERY_TIMES);
    // Vert.x reads these TTLs in seconds: successful lookups are cached for at least 300 s and
    // failed ones for 10 s.
    addressResolverOptions.setCacheMinTimeToLive(MIN_TTL);
    addressResolverOptions.setCacheNegativeTimeToLive(NEGATIVE_TTL);
    options.setAddressResolverOptions(addressResolverOptions);
  }
}
