/*
 * Contract for raising and clearing alarms by template id. The shorter overloads pass null for a
 * missing severity, resource id or detail and delegate to the four-argument addAlarm, and
 * clearAlarm(id) passes a null resource id.
 */
package cse.common.alarm;

import io.vertx.core.json.JsonObject;

public interface AlarmManager {
  default void addAlarm(String alarmID) {
    this.addAlarm(alarmID, null, null, null);
  }

  default void addAlarm(String alarmID, String detail) {
    this.addAlarm(alarmID, null, null, detail);
  }

  default void addAlarm(String alarmID, Integer perceivedSeverity, String detail) {
    this.addAlarm(alarmID, perceivedSeverity, null, detail);
  }

  default void addAlarm(String alarmID, String resourceId, String detail) {
    this.addAlarm(alarmID, null, resourceId, detail);
  }

  void addAlarm(String alarmID, Integer perceivedSeverity, String resourceId, String detail);

  default void clearAlarm(String alarmID) {
    this.clearAlarm(alarmID, null);
  }

  void clearAlarm(String alarmId, String resourceId);

  void clearAlmsForInit(JsonObject alarmTpls);
}
