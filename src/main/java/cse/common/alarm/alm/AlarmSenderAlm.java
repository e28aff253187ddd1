/*
 * Active in alm mode, it pulls pending alarms and posts them through ALMClient. On success they go
 * into send history so repeats are suppressed; on failure they go back into the cache for the next
 * tick.
 */
package cse.common.alarm.alm;

import cse.common.alarm.AlarmSender;
import cse.common.alarm.AlarmStore;

import io.vertx.core.json.JsonObject;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnExpression("'${alarm.mode}' == 'alm'")
public class AlarmSenderAlm implements AlarmSender {
  @Autowired
  private ALMClient client;

  public void send() {
    Collection<JsonObject> alarms = AlarmStore.pullAlarm();
    if (!alarms.isEmpty()) {
      client.sendAlarms(alarms).setHandler(ar -> {
        if (ar.succeeded()) {
          // Entries with notificationType 2 are clears and get the "clear-" key prefix, and the
          // key is the alarm's alarmId field as text.
          AlarmStore.recordHistory(alarms, alarm -> alarm.getInteger("notificationType", 1) != 2, alarm -> String.valueOf(alarm.getInteger("alarmId")));
        } else {
          AlarmStore.putAlarms(alarms, alarm -> alarm.getInteger("notificationType", 1) != 2, alarm -> String.valueOf(alarm.getInteger("alarmId")));
        }
      });
    }
  }
}
