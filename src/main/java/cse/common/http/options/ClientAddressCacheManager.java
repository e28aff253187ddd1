/*
 * Tracks unhealthy client addresses with exponential back-off, keyed by host and port by default.
 * Each failure records its time and raises a count capped at 8. The address counts as unhealthy
 * until 30 s times 2 to the power of the count has passed since the last failure. A reported
 * success clears both entries.
 */
package cse.common.http.options;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ClientAddressCacheManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(ClientAddressCacheManager.class);

  private static final long INTERVAL = 30L; // 30s

  private static final long INVALID_INCREASE_X = 8L;

  private static final long INVALID_INCREASE_BASE = 2L;

  private ConcurrentHashMap<String, Long> clientAddressXCache = new ConcurrentHashMap<>();

  private ConcurrentHashMap<String, Long> clientAddressMillisCache = new ConcurrentHashMap<>();

  private ClientAddressCacheDimension dimension = ClientAddressCacheDimension.ENDPOINT;

  public void sort(List<ClientAddress> addressList) {
    // List.sort is stable, so healthy addresses move ahead of unhealthy ones and each group keeps
    // its existing order.
    addressList.sort((addr1, addr2) -> -Boolean.compare(isHealthy(addr1), isHealthy(addr2)));
  }

  public void cacheUnhealthyAddress(ClientAddress address) {
    if (address == null) {
      LOGGER.warn("client address is null, skip caching unhealthy address");
      return;
    }

    String key = address.clientAddressKey(dimension);

    long currMillis = System.currentTimeMillis();
    clientAddressMillisCache.put(key, currMillis);
    // The count starts at 1 and stops rising at 8, which caps the wait at 256 times 30 s.
    clientAddressXCache.compute(key, (k, v) -> {
      if (v == null) {
        return 1L;
      }

      if (v < INVALID_INCREASE_X) {
        v++;
      }

      return v;
    });
  }

  public void notifyHealthy(ClientAddress address) {
    if (address == null) {
      LOGGER.warn("client address is null, skip notifying");
      return;
    }

    String key = address.clientAddressKey(dimension);
    clientAddressMillisCache.remove(key);
    clientAddressXCache.remove(key);
  }

  public boolean isHealthy(ClientAddress address) {
    if (address == null) {
      LOGGER.warn("client address is null, skip checking address");
      return false;
    }

    long currMillis = System.currentTimeMillis();
    String key = address.clientAddressKey(dimension);

    Long cacheMillis = clientAddressMillisCache.get(key);
    Long x = clientAddressXCache.get(key);
    if (cacheMillis == null || x == null) {
      return true;
    }

    long millis = convertToMillis(x);

    // The address is healthy again once its back-off has elapsed. For example, a count of 1 waits
    // 60 s after the last failure and a count of 3 waits 240 s.
    return cacheMillis + millis <= currMillis;
  }

  private long convertToMillis(long increaseX) {
    long factor = (long) Math.pow(INVALID_INCREASE_BASE, increaseX);

    long seconds = factor * INTERVAL;

    return TimeUnit.MILLISECONDS.convert(seconds, TimeUnit.SECONDS);
  }
}
