/*
 * Holds alarms in two static concurrent maps shared by all managers and senders. ALARM_CACHE
 * queues raise and clear notifications that are waiting to be sent, and ALARM_HISTORY records what
 * has been sent. Raise entries are keyed by alarm id and clear entries by "clear-" plus that id,
 * so both can exist at once. Managers put entries in; senders pull them and then either record
 * history on success or put them back on failure, and a timer empties the history periodically.
 */
package cse.common.alarm;

import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 告警存储类 */
public final class AlarmStore {

  private static final Logger LOGGER = LoggerFactory.getLogger(AlarmStore.class);

  private static final Map<String, JsonObject> ALARM_CACHE = new ConcurrentHashMap<>();

  private static final Map<String, JsonObject> ALARM_HISTORY = new ConcurrentHashMap<>();

  private AlarmStore() {}

  // 产生或重复产生不清除的告警(最终返回未清除的产生忽略)
  public static void putAlarm(String key, JsonObject alarm) {
    // Duplicate raises are dropped if the alarm is already queued or has been sent since the last
    // history wipe. For example, adding alarm 2042 twice within one period logs and queues it only
    // once. Removing the sent clear from history lets a later clear be queued again.
    if (!ALARM_HISTORY.containsKey(key) && !ALARM_CACHE.containsKey(key)) {
      LOGGER.warn("{}", alarm);
      ALARM_HISTORY.remove("clear-" + key);
      ALARM_CACHE.put(key, alarm);
    }
  }

  // 初始化不需要历史记录，直接取
  public static void putClearAlmForInit(String key, JsonObject clearAlarm) {
    LOGGER.info("{}", clearAlarm);
    ALARM_CACHE.put("clear-" + key, clearAlarm);
  }

  // 取告警并清空缓存，要求线程安全
  public static Collection<JsonObject> pullAlarm() {
    Collection<JsonObject> alarms = new ArrayList<>();
    // 逐个取出，取值与清空之间放入的告警留在缓存中
    ALARM_CACHE.forEach((key, alarm) -> {
      // The two-argument remove succeeds only if the key still maps to this same object, so an
      // entry replaced in the meantime stays for the next pull.
      if (ALARM_CACHE.remove(key, alarm)) {
        alarms.add(alarm);
      }
    });
    return alarms;
  }

  // 清除告警时清除缓存中的产生告警，并且在发送历史中不存在清除的情况下加入缓存
  public static void clearAlarm(String key, JsonObject clearAlarm) {
    // The pending raise is dropped even when the clear itself is suppressed because a clear was
    // already sent.
    ALARM_CACHE.remove(key);
    if (!ALARM_HISTORY.containsKey("clear-" + key)) {
      LOGGER.info("{}", clearAlarm);
      ALARM_HISTORY.remove(key);
      ALARM_CACHE.put("clear-" + key, clearAlarm);
    }
  }

  // 清空发送历史，要求线程安全(1* 10*60*1000)
  public static void clearHistory() {
    ALARM_HISTORY.clear();
  }

  // 发送告警成功，记录发送历史
  public static void recordHistory(
      Collection<JsonObject> alarms,
      Predicate<JsonObject> typePredicate,
      Function<JsonObject, String> keyGetter) {
    alarms.forEach(
        alarm -> {
          if (typePredicate.test(alarm)) {
            // raise req
            ALARM_HISTORY.put(keyGetter.apply(alarm), alarm);
          } else {
            // clear req
            ALARM_HISTORY.put("clear-" + keyGetter.apply(alarm), alarm);
          }
        });
  }

  // 发送告警失败，放回缓存中
  public static void putAlarms(
      Collection<JsonObject> alarms,
      Predicate<JsonObject> typePredicate,
      Function<JsonObject, String> keyGetter) {
    alarms.forEach(
        alarm -> {
          if (typePredicate.test(alarm)) {
            // raise req
            ALARM_CACHE.put(keyGetter.apply(alarm), alarm);
          } else {
            // clear req
            ALARM_CACHE.put("clear-" + keyGetter.apply(alarm), alarm);
          }
        });
  }
}
