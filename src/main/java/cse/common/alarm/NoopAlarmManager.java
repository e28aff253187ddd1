/*
 * Active when alarm.mode is "none". Every add, clear and init call is ignored, so this manager
 * puts nothing into AlarmStore.
 */
package cse.common.alarm;

import io.vertx.core.json.JsonObject;

import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnExpression("'${alarm.mode}' == 'none'")
public class NoopAlarmManager implements AlarmManager {

  @Override
  public void addAlarm(
      String alarmID, Integer perceivedSeverity, String resourceId, String detail) {
    // ignore
  }

  @Override
  public void clearAlarm(String alarmId, String resourceId) {
    // ignore
  }

  @Override
  public void clearAlmsForInit(JsonObject alarmTpls) {
    // ignore
  }
}
