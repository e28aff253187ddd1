/*
 * Static registry that maps watch keys to the websockets that receive change events. register and
 * unRegister derive one key per dimension unfolded from the requested dimension. Each key combines
 * that dimension with the caller's domain, project and environment, which are read from the socket
 * headers, so one socket can sit under several keys. getWatchers serves the per-key lookup in
 * WatchAtcion, and getAllWatchers gathers every socket once.
 */
package cse.config.server.watcher;

import cse.common.datastore.Environment;
import cse.common.https.ContextUtil;
import cse.common.identity.Identity;
import cse.common.util.IllegalInputException;
import cse.config.multidimen.DimensionUtil;
import cse.config.server.items.ItemUtil;

import io.vertx.core.MultiMap;
import io.vertx.core.http.ServerWebSocket;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * watcher缓存池
 */
public final class WatcherPool {

  private static final Logger LOGGER = LoggerFactory.getLogger(WatcherPool.class);

  /**
   * The lists are copy-on-write, so WatchAtcion can iterate a key's list in parallel while sockets
   * are added or removed.
   */
  private static Map<String, List<ServerWebSocket>> watchers = new ConcurrentHashMap<>();

  private WatcherPool() {
  }

  public static void register(String dimension, ServerWebSocket ws, boolean isPhysicalDeploy) {
    try {
      // All keys are computed before any socket is added, so a parse failure registers nothing and
      // the socket is rejected.
      socketKey(dimension, ws.headers(), isPhysicalDeploy).forEach(key -> {
        List<ServerWebSocket> serviceWatchers = watchers.get(key);
        if (serviceWatchers == null) {
          serviceWatchers = new CopyOnWriteArrayList<>();
          watchers.put(key, serviceWatchers);
        }
        serviceWatchers.add(ws);
      });
    } catch (IllegalInputException e) {
      LOGGER.error("watcher {} register fail, reason: {}", ws.remoteAddress(), e.getMessage());
      ws.reject();
    }
  }

  private static List<String> socketKey(String dimension, MultiMap headers, boolean isPhysicalDeploy)
      throws IllegalInputException {
    Identity identity = Identity.create(headers);
    Environment env = Environment.parse(ContextUtil.getEnvironment(headers));
    return DimensionUtil.unfold(dimension).stream()
        .map(d -> ItemUtil.joinKey(identity.getDomain(), identity.getProject(), env, d, "", isPhysicalDeploy))
        .collect(Collectors.toList());
  }

  public static void unRegister(String dimension, ServerWebSocket ws, boolean isPhysicalDeploy) {
    try {
      // A list left empty stays in the map, and getWatchers then returns it as it is.
      socketKey(dimension, ws.headers(), isPhysicalDeploy).forEach(key -> {
        if (watchers.containsKey(key)) {
          watchers.get(key).remove(ws);
        }
      });
    } catch (IllegalInputException e) {
      LOGGER.error("watcher {} unRegister fail, reason: {}", ws.remoteAddress(), e.getMessage());
    }
  }

  public static List<ServerWebSocket> getWatchers(String wKey) {
    List<ServerWebSocket> keyWatchers = watchers.get(wKey);
    // Returns the stored list itself, not a copy; an unknown key gives an empty immutable list.
    return keyWatchers == null ? Collections.emptyList() : keyWatchers;
  }

  public static Set<ServerWebSocket> getAllWatchers() {
    Set<ServerWebSocket> allWatchers = new HashSet<ServerWebSocket>();
    // The set removes duplicates, because a socket registered under several keys appears in
    // several lists.
    watchers.values().stream().forEach(keyWatchers -> allWatchers.addAll(keyWatchers));
    return allWatchers;
  }
}
