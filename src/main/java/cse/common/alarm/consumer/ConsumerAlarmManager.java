/*
 * Consumer-mode counterpart of the build manager: copies templates from alarm_template.json into
 * firing and resolved records and queues them in AlarmStore. Records carry source_tag, details and
 * start/end timestamps, and op_type "resolved" marks a clear. Severities 1–3 become named levels.
 * Stored records are wrapped in JsonObjectEx, whose text form is produced through the Alarm class.
 * At init every template is stamped with a scope array and a clear is queued for each.
 */
package cse.common.alarm.consumer;

import cse.common.alarm.AlarmManager;
import cse.common.alarm.AlarmStore;
import cse.common.alarm.FileReadCommonUtil;

import io.vertx.core.json.Json;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnExpression("'${alarm.mode}' == 'consumer'")
public class ConsumerAlarmManager implements AlarmManager, InitializingBean {

    /**
     * ConsumerAlarmSender counts an entry as firing only when op_type is "firing" or absent, so
     * this value marks a clear.
     */
    private static final String CLEAR_NOTIFY_TYPE = "resolved";

    // 告警模板，具体的告警详情与对象要从告警模板中复制而来
    private JsonObject alarmTpls;

    @Value("${paas.alarmobj}")
    private String alarmobj;

    /**
     * Defaults to "hispace" when paas.scope is unset.
     */
    @Value("${paas.scope:hispace}")
    private String scope;

    @Override
    public void addAlarm(String alarmID, Integer perceivedSeverity, String resourceId,
        String detail) {
        JsonObject alarmTpl = alarmTpls.getJsonObject(alarmID);
        if (alarmTpl == null) {
            return;
        }
        // After init the template already holds scope, so each copy carries it too.
        JsonObject alarm = alarmTpl.copy().put("source_tag", alarmobj).put("details", detail)
            .put("start_timestamp", System.currentTimeMillis());

        if (perceivedSeverity != null) {
            // For example 3 gives minor; any value outside 1–3 falls back to major.
            alarm.put("level", SeverityLevel.getSeverityLevelByValue(perceivedSeverity));
        }

        // alarm is a plain JsonObject, so its toString is ordinary JSON and the wrapper holds the
        // same fields.
        AlarmStore.putAlarm(alarmID, new JsonObjectEx(alarm.toString()));
    }

    @Override
    public void clearAlarm(String alarmId, String resourceId) {
        JsonObject alarmTpl = alarmTpls.getJsonObject(alarmId);
        if (alarmTpl == null) {
            return;
        }
        JsonObject clearAlarm = getClearAlm(alarmTpl);
        AlarmStore.clearAlarm(alarmId, clearAlarm);
    }

    /**
     * No details are added to a clear; start_timestamp and end_timestamp come from one clock read
     * and are equal.
     */
    private JsonObject getClearAlm(JsonObject alarmTpl) {
        long current = System.currentTimeMillis();
        return alarmTpl.copy().put("source_tag", alarmobj).put("op_type", CLEAR_NOTIFY_TYPE)
            .put("start_timestamp", current).put("end_timestamp", current);
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        JsonObject json = FileReadCommonUtil.fileStreamProcess("alarm_template.json");
        if (null == json) {
            // 获取告警模板失败时使用空模板，不会产生告警
            alarmTpls = new JsonObject();
        } else {
            alarmTpls = json;
            // 在模块初始化时为所有告警做一次清除
            clearAlmsForInit(alarmTpls);
        }
    }

    enum SeverityLevel {
        /**
         * The constructor discards its arguments, so the labels have no effect; only the constant
         * names and the mapping below matter.
         */
        critical(1, ""), major(2, ""), minor(3, "");

        private SeverityLevel(int value, String label) {
        }

        public static SeverityLevel getSeverityLevelByValue(int value) {
            if (1 == value) {
                return critical;
            }
            if (2 == value) {
                return major;
            }
            if (3 == value) {
                return minor;
            }
            return major;
        }
    }

    @Override
    public void clearAlmsForInit(JsonObject alarmTpls) {
        alarmTpls.forEach((entry) -> {
                String alarmID = entry.getKey();
                // 保证推送告警时，scope参数为new JsonArray().add(scope)
                ((JsonObject) entry.getValue()).put("scope", new JsonArray().add(scope));
                JsonObject clearAlarm = getClearAlm((JsonObject) entry.getValue());
                AlarmStore.putClearAlmForInit(alarmID, new JsonObjectEx(clearAlarm.toString()));
            });
    }

    protected static class JsonObjectEx extends JsonObject {
        private JsonObjectEx(String json) {
            super(json);
        }

        @Override
        public String toString() {
            // Serializes by round-tripping the JSON text through the Alarm class, so the output
            // follows how Alarm maps the fields rather than the raw map.
            Alarm alarm = Json.decodeValue(super.toString(), Alarm.class);
            return Json.encode(alarm);
        }
    }
}
