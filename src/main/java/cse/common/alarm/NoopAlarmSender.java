/*
 * Active when alarm.mode is "none". It drains AlarmStore and, instead of sending, logs any pulled
 * alarms at warn level wrapped in an "alarms" field; it records no history and puts nothing back.
 */
package cse.common.alarm;

import io.vertx.core.json.Json;
import io.vertx.core.json.JsonObject;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnExpression("'${alarm.mode}' == 'none'")
public class NoopAlarmSender implements AlarmSender {
  private static final Logger LOGGER = LoggerFactory.getLogger(NoopAlarmSender.class);

  public void send() {
    Collection<JsonObject> alarms = AlarmStore.pullAlarm();
    if (!alarms.isEmpty()) {
      LOGGER.warn("[noop] send alarms: {}", "{\"alarms\":\"" + Json.encode(alarms) + "\"}");
    }
  }
}
