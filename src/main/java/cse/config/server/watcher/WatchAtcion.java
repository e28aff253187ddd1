/*
 * Turns each key-value watch event into a string map of revision index, action, key and value,
 * then sends it as JSON text to the websockets that WatcherPool holds for that event's key. The
 * pool key must be read from the raw key before the key field is shortened.
 */
package cse.config.server.watcher;

import cse.common.datastore.KVWatchRespInfo;

import io.vertx.core.json.Json;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 配置变更watch kv回调
 */
public class WatchAtcion {

  private static final String ACTION_UPDATE = "UPDATE";

  private static final String ACTION_CREATE = "CREATE";

  private static final String ACTION_DELETE = "DELETE";

  private static final int SPLIT_COUNT = 6;

  private static final int DIMENSION_INDEX = 5;

  private static final Logger LOGGER = LoggerFactory.getLogger(WatchAtcion.class);

  public void fireOnAction(KVWatchRespInfo kvWatchEvent) {
    Map<String, String> action = buildAction(kvWatchEvent);
    LOGGER.debug("watch action {} fire", action.toString());
    // Drops the prefix and the slash after it, so "/config_center/items/a/b" gives "a/b".
    String wKey = action.get("key").substring("/config_center/items".length() + 1);
    // With limit 6 the split stops after the fifth slash, so "/config_center/items/d/p/x/y" sends
    // "x/y" as the key.
    action.put("key", action.get("key").split("/", SPLIT_COUNT)[DIMENSION_INDEX]);
    WatcherPool.getWatchers(wKey).parallelStream().forEach(ws -> ws.writeFinalTextFrame(Json.encode(action)));
  }

  public Map<String, String> buildAction(KVWatchRespInfo kvWatchEvent) {
    Map<String, String> watchAction = new HashMap<>();
    watchAction.put("index", String.valueOf(kvWatchEvent.getRevision()));
    if ("PUT".equals(kvWatchEvent.getEventType())) {
      watchAction.put("action", ACTION_UPDATE);
      // A PUT whose previous value is empty is reported as CREATE; any other PUT is reported as
      // UPDATE.
      if (kvWatchEvent.getPrevKV().equals("")) {
        watchAction.put("action", ACTION_CREATE);
      }
    } else {
      watchAction.put("action", ACTION_DELETE);
    }
    watchAction.put("key", kvWatchEvent.getKey());
    watchAction.put("value", kvWatchEvent.getValue());
    return watchAction;
  }
}
