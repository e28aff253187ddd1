/*
 * Drains pending alarms from AlarmStore, splits them by notificationType into an "alarm" batch and
 * a "clear" batch, and posts each non-empty batch through BuildAlarmClient. The outcome of each
 * post decides where its entries go. On success they are written to history; on failure they are
 * put back in the store, to be pulled again by a later send. Both paths use the same predicate
 * (not a clear) and key (alarmId as text).
 */
package cse.common.alarm.bulid;

import cse.common.alarm.AlarmSender;
import cse.common.alarm.AlarmStore;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnExpression("'${alarm.mode}' == 'build'")
public class BuildAlarmSender implements AlarmSender {
    @Autowired
    private BuildAlarmClient client;

    @Override
    public void send() {
        Collection<JsonObject> alarms = pullAlarmForBuild(AlarmStore.pullAlarm());
        alarms.forEach((alarm) -> {
            JsonArray almarray = alarm.getJsonArray("values");
            if (!almarray.isEmpty()) {
                // put replaces values with the array's JSON text, so the body looks like
                // {"type":"clear","values":"[{...}]"}; almarray was read first and still holds the
                // entries for the callback.
                client.sendAlarms(alarm.put("values", almarray.toString())).setHandler(ar -> {
                    // Each element is re-parsed from its string form into a new JsonObject.
                    Collection<JsonObject> subalarms = getSubAlarms(almarray);
                    if (ar.succeeded()) {
                        // Key is the alarmId as a string, which becomes "null" when the field is
                        // absent.
                        AlarmStore.recordHistory(subalarms,
                            (subalarm) -> subalarm.getInteger("notificationType", 1) != 2,
                            (subalarm) -> String.valueOf(subalarm.getInteger("alarmId")));
                    } else {
                        // The failed entries go back to the store so the next send pulls and
                        // retries them.
                        AlarmStore.putAlarms(subalarms,
                            (subalarm) -> subalarm.getInteger("notificationType", 1) != 2,
                            (subalarm) -> String.valueOf(subalarm.getInteger("alarmId")));
                    }
                });
            }
        });
    }

    private Collection<JsonObject> getSubAlarms(JsonArray almarray) {
        Collection<JsonObject> subalarms = new ArrayList<>();
        almarray.stream().forEach(alarm -> subalarms.add(new JsonObject(alarm.toString())));
        return subalarms;
    }

    /**
     * Always returns two batches, alarm then clear; either may be empty, and send skips empty
     * ones. An entry without notificationType counts as a raised alarm.
     */
    private Collection<JsonObject> pullAlarmForBuild(Collection<JsonObject> alarms) {
        Collection<JsonObject> allAlarm = new ArrayList<>();
        allAlarm.add(new JsonObject().put("type", "alarm")
            .put("values", alarms.stream()
                .filter((alarm) -> alarm.getInteger("notificationType", 1) != 2)
                .collect(Collectors.toList())));
        allAlarm.add(new JsonObject().put("type", "clear")
            .put("values", alarms.stream()
                .filter((alarm) -> alarm.getInteger("notificationType", 1) == 2)
                .collect(Collectors.toList())));
        return allAlarm;
    }
}
