/*
 * Drains pending alarms from AlarmStore and hands them straight to recordHistory, with no network
 * call here. The predicate treats entries whose op_type is "firing", or absent, as firing, and
 * each entry is keyed by its "id" field.
 */
package cse.common.alarm.consumer;

import cse.common.alarm.AlarmSender;
import cse.common.alarm.AlarmStore;

import io.vertx.core.json.JsonObject;

import java.util.Collection;

import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnExpression("'${alarm.mode}' == 'consumer'")
public class ConsumerAlarmSender implements AlarmSender {

    @Override
    public void send() {
        Collection<JsonObject> alarms = AlarmStore.pullAlarm();
        // recordHistory is skipped when nothing was pending.
        if (!alarms.isEmpty()) {
            AlarmStore.recordHistory(alarms,
                (alarm) -> "firing".equals(alarm.getString("op_type", "firing")),
                (alarm) -> alarm.getString("id"));
        }
    }
}
