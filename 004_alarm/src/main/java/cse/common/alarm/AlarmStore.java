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

public final class AlarmStore {
    private AlarmStore() {
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(AlarmStore.class);

    private static final Map<String, JsonObject> ALARM_CACHE = new ConcurrentHashMap<>();

    private static final Map<String, JsonObject> ALARM_HISTORY = new ConcurrentHashMap<>();

    public static void putAlarm(String key, JsonObject alarm) {
        if (ALARM_HISTORY.containsKey(key) || ALARM_CACHE.containsKey(key)) {
            return;
        }
        LOGGER.warn("{}", alarm);
        ALARM_HISTORY.remove("clear-" + key);
        ALARM_CACHE.put(key, alarm);
    }

    public static void pullClearAlmForInit(String key, JsonObject clearAlarm) {
        LOGGER.info("{}", clearAlarm);
        ALARM_CACHE.put("clear-" + key, clearAlarm);
    }

    public static Collection<JsonObject> pullAlarm() {
        Collection<JsonObject> alarms = new ArrayList<>(ALARM_CACHE.values());
        ALARM_CACHE.clear();
        return alarms;
    }

    public static void clearAlarm(String key, JsonObject clearAlarm) {
        ALARM_CACHE.remove(key);
        if (!ALARM_HISTORY.containsKey("clear-" + key)) {
            LOGGER.info("{}", clearAlarm);
            ALARM_HISTORY.remove(key);
            ALARM_CACHE.put("clear-" + key, clearAlarm);
        }
    }

    public static void clearHistory() {
        ALARM_HISTORY.clear();
    }

    public static void recordHistory(Collection<JsonObject> alarms, Predicate<JsonObject> typePredicate,
            Function<JsonObject, String> keyGetter) {
        alarms.forEach(alarm -> {
            if (typePredicate.test(alarm)) {
                ALARM_HISTORY.put(keyGetter.apply(alarm), alarm);
            } else {
                ALARM_HISTORY.put("clear-" + keyGetter.apply(alarm), alarm);
            }
        });
    }

    public static void putAlarms(Collection<JsonObject> alarms, Predicate<JsonObject> typePredicate,
            Function<JsonObject, String> keyGetter) {
        alarms.forEach(alarm -> {
            if (typePredicate.test(alarm)) {
                ALARM_CACHE.put(keyGetter.apply(alarm), alarm);
            } else {
                ALARM_CACHE.put("clear-" + keyGetter.apply(alarm), alarm);
            }
        });
    }
}
