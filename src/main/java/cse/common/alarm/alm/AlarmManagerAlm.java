/*
 * Alarm manager for alm mode that builds notifications from templates keyed by alarm id, loaded
 * from META-INF/alarm_template.json. At startup it loads the templates, sets the subnet string and
 * queues a clear for each template, so stale alarms are cleared on the first send. addAlarm and
 * clearAlarm copy a template, stamp it with the instance, host, time and subnet, and hand the
 * result to AlarmStore. Ids with no template are ignored.
 */
package cse.common.alarm.alm;

import cse.common.alarm.AlarmManager;
import cse.common.alarm.AlarmStore;
import cse.common.alarm.FileReadCommonUtil;

import io.vertx.core.json.JsonObject;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnExpression("'${alarm.mode}' == 'alm'")
public class AlarmManagerAlm implements AlarmManager, InitializingBean {
  private static final String NE_DN = System.getenv("HOSTNAME") == null ? "CSE" : System.getenv("HOSTNAME");
  private static final String NAMESPACE = System.getenv("NAMESPACE") == null ? "manage" : System.getenv("NAMESPACE");

  /**
   * notificationType 2 marks a clear, and AlarmSenderAlm's predicates treat any other value, or a
   * missing one, as a raise.
   */
  private static final int CLEAR_NOTIFY_TYPE = 2;

  private JsonObject alarmTpls;

  @Value("${paas.alarmobj}")
  private String alarmobj;

  private String alarmsub;

  public void addAlarm(String alarmID, Integer perceivedSeverity, String resourceId, String detail) {
    // resourceId is not used here; the template is looked up by alarm id only.
    JsonObject alarmTpl = alarmTpls.getJsonObject(alarmID);
    if (alarmTpl == null) {
      return;
    }
    JsonObject alarm = alarmTpl.copy()
        .put("objectInstance", alarmobj)
        .put("detailedInformation", detail)
        .put("eventTime", System.currentTimeMillis())
        .put("neDN", NE_DN)
        .put("subnet", alarmsub);

    // Without an explicit severity, the template's own perceivedSeverity is kept if it has one.
    if (perceivedSeverity != null) {
      alarm.put("perceivedSeverity", perceivedSeverity);
    }
    AlarmStore.putAlarm(alarmID, alarm);
  }

  public void clearAlarm(String alarmId, String resourceId) {
    JsonObject alarmTpl = alarmTpls.getJsonObject(alarmId);
    if (alarmTpl == null) {
      return;
    }
    JsonObject clearAlarm = getClearAlm(alarmTpl);
    AlarmStore.clearAlarm(alarmId, clearAlarm);
  }

  private JsonObject getClearAlm(JsonObject alarmTpl) {
    long current = System.currentTimeMillis();
    return alarmTpl.copy()
        .put("objectInstance", alarmobj)
        .put("neDN", NE_DN)
        .put("detailedInformation", "n/a")
        .put("notificationType", CLEAR_NOTIFY_TYPE)
        .put("eventTime", current)
        .put("clearedClass", 1)
        .put("clearedTime", current)
        .put("subnet", alarmsub);
  }

  @Override
  public void afterPropertiesSet() throws Exception {
    JsonObject json = FileReadCommonUtil.fileStreamProcess("META-INF/alarm_template.json");
    if (null == json) {
      alarmTpls = new JsonObject();
    } else {
      alarmTpls = json;
      // For example, namespace manage and host CSE give Pod/Container:namespace=manage;name=CSE.
      alarmsub = "Pod/Container:namespace=" + NAMESPACE + ";name=" + NE_DN;
      clearAlmsForInit(alarmTpls);
    }
  }

  @Override
  public void clearAlmsForInit(JsonObject alarmTpls) {
    alarmTpls.forEach(entry -> {
      String alarmID = entry.getKey();
      JsonObject clearAlarm = getClearAlm((JsonObject) entry.getValue());
      AlarmStore.putClearAlmForInit(alarmID, clearAlarm);
    });
  }
}
