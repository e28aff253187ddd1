/*
 * Keeps process-wide authentication caches: resolved token pairs keyed either by a hash of the raw
 * token or by an address/AK/project string, one internal token with a 30-minute life, and a count
 * of failed attempts per key. One scheduler thread sweeps expired token entries and resets the
 * failure counts every five minutes. Callers derive a key with getTokenKey, then use get/put for
 * resolved tokens, verifyErrorTime to shorten an entry's life, and cacheInvalid/validate to block
 * a key after three failures.
 */
package cse.common.auth;

import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

import cse.common.token.TokenHelper;
import cse.common.token.TokenPair;

import io.vertx.ext.web.impl.ConcurrentLRUCache;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public final class TokenPool {
  private TokenPool() {
  }

  private static final Logger LOGGER = LoggerFactory.getLogger(TokenPool.class);
  /**
   * Each value pairs a token with its add and expiry times. A ConcurrentHashMap lets the sweep
   * remove entries while request threads read and write.
   */
  private static final Map<String, Map.Entry<TokenPair, TimePair>> TOKEN_TIMECACHE = new ConcurrentHashMap<>();
  /**
   * One thread runs both scheduled tasks, so the two never overlap.
   */
  private static final ScheduledExecutorService TOKEN_EXPIRED_EXECUTOR = Executors.newScheduledThreadPool(1);
  private static final int EXPIRED_MILLISECOND_INTERNAL = 1800 * 1000;
  private static final int EXPIRED_MILLISECOND_FOR_VERIFY_ERROR = 300 * 1000;
  private static final int INTERVAL = 5;
  private static final int DELAY = 1;

  private static TokenPair internalToken;
  private static long internalTokenLastUpdateTime;
  private static HashFunction md5HashFunction = Hashing.md5();
  private static HashFunction sha256HashFunction = Hashing.sha256();

  private static final int INVALID_TOKEN_SIZE = 5000;
  /**
   * Maps a key to its failure count and holds at most 5000 keys, evicting the least recently used.
   */
  private static final ConcurrentLRUCache<String, Long> INVALID_TOKEN_CACHE = new ConcurrentLRUCache<>(INVALID_TOKEN_SIZE);
  private static final int MAX_INVALID_ATTEMPT = 3;
  private static final int INVALID_CACHE_CLEAR_INTERVAL = 5;

  static {
    // Runs first one minute after class loading, then five minutes after each run ends. It removes
    // token entries whose expiry has passed and then empties all failure counts, so a blocked key
    // is usable again within about five minutes.
    TOKEN_EXPIRED_EXECUTOR.scheduleWithFixedDelay(() -> {
      final long currentTime = System.currentTimeMillis();
      TOKEN_TIMECACHE.keySet().stream().filter(key -> {
        final TimePair timePair = TOKEN_TIMECACHE.get(key).getValue();
        return currentTime > timePair.expiredTime;
      }).forEach(TOKEN_TIMECACHE::remove);

      INVALID_TOKEN_CACHE.clear();
    }, DELAY, INTERVAL, TimeUnit.MINUTES);

    // Drops keys with fewer than three failures and keeps blocked ones. It collects the keys first
    // and removes them afterwards.
    TOKEN_EXPIRED_EXECUTOR.scheduleWithFixedDelay(() -> {
      final List<String> removeInvalidToken = new ArrayList<>();
      INVALID_TOKEN_CACHE.forEach((k, times) -> {
        if (times < MAX_INVALID_ATTEMPT) {
          removeInvalidToken.add(k);
        }
      });

      if (!removeInvalidToken.isEmpty()) {
        try {
          removeInvalidToken.forEach(INVALID_TOKEN_CACHE::remove);
        } catch (Exception e) {
          LOGGER.error("remove invalid token(s) from cache fail: {}", e.getMessage());
        }
        LOGGER.info("remove {} invalid token(s) from cache", removeInvalidToken.size());
      }
    }, INVALID_CACHE_CLEAR_INTERVAL, INVALID_CACHE_CLEAR_INTERVAL, TimeUnit.MINUTES);
  }

  public static String getTokenKey(String xAuthToken) {
    if (StringUtils.isEmpty(xAuthToken)) {
      return null;
    }
    // The bytes use the platform default charset. The key is the 32-character MD5 hex followed by
    // the 64-character SHA-256 hex, 96 characters in all.
    final byte[] tokenBytes = xAuthToken.getBytes();
    return md5HashFunction.newHasher().putBytes(tokenBytes).hash().toString()
        + sha256HashFunction.newHasher().putBytes(tokenBytes).hash().toString();
  }

  public static String getTokenKey(String remoteAddr, String ak, String shaAKSK, String project) {
    return remoteAddr + '@' + ak + '@' + shaAKSK + '@' + project;
  }

  public static TokenPair get(String tokenKey) {
    final Map.Entry<TokenPair, TimePair> tokenItem = TOKEN_TIMECACHE.get(tokenKey);
    return tokenItem == null ? null : tokenItem.getKey();
  }

  public static void put(final String tokenKey, final TokenPair token) {
    final Map.Entry<TokenPair, TimePair> tokenItem = new AbstractMap.SimpleEntry<>(
        token, new TimePair(System.currentTimeMillis()));
    TOKEN_TIMECACHE.put(tokenKey, tokenItem);
  }

  /**
   * Shortens the entry's life to five minutes from when it was put, not from now. Example: put at
   * t and called at t+400s gives expiredTime t+300s, so the next sweep removes it. The key must
   * already be cached, since the entry is read without a null check.
   */
  public static void verifyErrorTime(final String tokenKey) {
    final TimePair timePair = TOKEN_TIMECACHE.get(tokenKey).getValue();
    timePair.expiredTime = timePair.addTime + EXPIRED_MILLISECOND_FOR_VERIFY_ERROR;
  }

  public static String getInternalToken() {
    final TokenPair tp = getInternalTokenPair();
    if (tp != null) {
      return tp.getTokenStr();
    }
    return null;
  }

  public static TokenPair getInternalTokenPair() {
    // Before any putInternalToken the update time is 0, so this returns null. Otherwise the token
    // lives 30 minutes from its last put.
    if (System.currentTimeMillis() - internalTokenLastUpdateTime > EXPIRED_MILLISECOND_INTERNAL) {
      return null;
    }
    return internalToken;
  }

  static void putInternalToken(final TokenPair tokenPair) {
    internalToken = tokenPair;
    internalTokenLastUpdateTime = System.currentTimeMillis();
  }

  public static boolean validate(final String tokenKey) {
    Long times = INVALID_TOKEN_CACHE.get(tokenKey);
    // A key with no record or fewer than three failures passes. The third cacheInvalid call for a
    // key blocks it until a sweep clears the counts.
    return times == null || times < MAX_INVALID_ATTEMPT;
  }

  public static void cacheInvalid(final String remoteAddr, final String ak, final String shaAKSK, final String project) {
    LOGGER.info("put invalid token:{}/{}/{}", remoteAddr, TokenHelper.desensitize(ak), project);
    // The address and AK were already logged above with the AK desensitized, so the inner call
    // skips logging.
    cacheInvalid(getTokenKey(remoteAddr, ak, shaAKSK, project), false);
  }

  public static void cacheInvalid(final String tokenKey) {
    cacheInvalid(tokenKey, true);
  }

  public static void cacheInvalid(final String tokenKey, boolean log) {
    if (log) {
      LOGGER.info("put invalid token: {}", TokenHelper.desensitize(tokenKey));
    }
    Long times = INVALID_TOKEN_CACHE.get(tokenKey);
    if (times == null) {
      times = 0L;
    }
    // The first failure stores 1, and each later call adds one.
    INVALID_TOKEN_CACHE.put(tokenKey, ++times);
  }

  /**
   * Both times are epoch milliseconds. Expiry defaults to 30 minutes after addTime and only moves
   * through verifyErrorTime.
   */
  static final class TimePair {
    private long addTime;
    private long expiredTime;

    TimePair(final long addTime) {
      this.addTime = addTime;
      this.expiredTime = this.addTime + EXPIRED_MILLISECOND_INTERNAL;
    }

    public void setExpiredTime(long expiredTime) {
      this.expiredTime = expiredTime;
    }
  }
}
