/*
 * Drains pending alarms from AlarmStore on each send call and uploads them through OCALMClient.
 * doSend walks the iterator recursively from each result handler, so one upload finishes before
 * the next starts. A success goes to AlarmStore.recordHistory and a failure back to
 * AlarmStore.putAlarms. Both calls get a predicate that is true for items whose category (default
 * "1") is not "2", and keys built by OCAlarmManager.ocAlarmKey.
 */
package cse.common.alarm.oc;

import cse.common.alarm.AlarmSender;
import cse.common.alarm.AlarmStore;

import io.vertx.core.json.JsonObject;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Component;

/**
 * oc mode scheduled alarm sender
 */
@Component
@ConditionalOnExpression("'${alarm.mode}' == 'oc'")
public class OCAlarmSender implements AlarmSender {
    @Autowired
    private OCALMClient client;

    @Override
    public void send() {
        Collection<JsonObject> alarms = AlarmStore.pullAlarm();
        // When nothing was pulled, no request is made.
        if (alarms.isEmpty()) {
            return;
        }
        doSend(alarms.iterator());
    }

    // Sends the alarms one after another; failed ones go back into the cache for the next round
    private void doSend(Iterator<JsonObject> iter) {
        if (!iter.hasNext()) {
            return;
        }
        JsonObject alarm = iter.next();
        client.sendAlarm(alarm).setHandler(ar -> {
            if (ar.succeeded()) {
                AlarmStore.recordHistory(Collections.singletonList(alarm),
                        item -> !"2"
                                .equals(item.getString("category",
                                        "1")),
                        item -> OCAlarmManager.ocAlarmKey(item.getString("alarmid"),
                                item.getString("resourceid")));
            } else {
                AlarmStore.putAlarms(Collections.singletonList(alarm),
                        item -> !"2"
                                .equals(item.getString("category",
                                        "1")),
                        item -> OCAlarmManager.ocAlarmKey(item.getString("alarmid"),
                                item.getString("resourceid")));
            }
            // Called whether or not this upload succeeded, so one failure does not stop the
            // remaining alarms.
            doSend(iter);
        });
    }
}
