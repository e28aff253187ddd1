/*
 * Turns alarm ids into full OC alarm objects built from JSON templates and puts them in AlarmStore
 * for a sender to pick up. At startup, afterPropertiesSet loads the templates from
 * META-INF/alarm_oc_template.json and queues a clear alarm for every template through
 * clearAlmsForInit. addAlarm and clearAlarm copy the template for an id, fill in time, resource,
 * additional text and cause via getAlarmField, and store the result under ocAlarmKey. A raise and
 * its clear for the same id and resource therefore share one key. Ids without a template are
 * ignored.
 */
package cse.common.alarm.oc;

import cse.common.alarm.AlarmManager;
import cse.common.alarm.AlarmStore;
import cse.common.alarm.FileReadCommonUtil;
import cse.common.identity.EngineIdentity;

import io.vertx.core.json.JsonObject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.stream.Collectors;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * ALARM元件入口
 */
@Component
@ConditionalOnExpression("'${alarm.mode}' == 'oc'")
public class OCAlarmManager implements AlarmManager, InitializingBean {

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance.
     */
    private static final ThreadLocal<DateFormat> TIME_FORMAT = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));

    /**
     * Category value that marks a clear notification; raised alarms keep the template's category.
     */
    private static final String CLEAR_NOTIFY_TYPE = "2";

    /**
     * Maps each alarm id to its template object; it is empty when the template file yields null,
     * and then every add and clear returns early.
     */
    private JsonObject alarmTpls;

    //节点信息
    @Value("${HOSTING_HOSTNAME:${HOSTING_SERVER_IP:${NETWORK_DEFAULT_IP:null}}}")
    private String nodeInfo;

    @Autowired(required = false)
    private EngineIdentity engineIdentity;

    /**
     * For example, ("1001", "r1") gives "1001:r1", while an empty or null resourceId gives just
     * "1001"; OCAlarmSender builds keys with the same method.
     */
    static String ocAlarmKey(String alarmId, String resourceId) {
        if (StringUtils.isEmpty(resourceId)) {
            return alarmId;
        }
        return alarmId + ":" + resourceId;
    }

    /**
     * perceivedSeverity replaces the template severity only when non-null, and detail ends up in
     * cause as detail:<text>.
     */
    @Override
    public void addAlarm(String alarmId, Integer perceivedSeverity, String resourceId, String detail) {
        JsonObject alarmTpl = alarmTpls.getJsonObject(alarmId);
        if (alarmTpl == null) {
            return;
        }
        JsonObject alarm = alarmTpl.copy();
        alarm.put("occurtime", timeFormat())
                .put("resourceid", getAlarmField(alarm, "resourceid", resourceId))
                .put("additional", getAlarmField(alarm, "additional"))
                .put("cause", getAlarmField(alarm, "cause", detail))
        ;
        if (null != perceivedSeverity) {
            alarm.put("severity", perceivedSeverity);
        }
        // The key uses the resolved resourceid rather than the argument, so a null argument still
        // keys by engine id or template value.
        AlarmStore.putAlarm(ocAlarmKey(alarmId, alarm.getString("resourceid")), alarm);
    }

    @Override
    public void clearAlarm(String alarmId, String resourceId) {
        JsonObject alarmTpl = alarmTpls.getJsonObject(alarmId);
        if (alarmTpl == null) {
            return;
        }
        // Resolved with the same rule as in addAlarm, so the clear lands on the same key as the
        // raise.
        resourceId = getAlarmField(alarmTpl, "resourceid", resourceId);
        JsonObject clearAlarm = getClearAlm(alarmTpl, resourceId);
        AlarmStore.clearAlarm(ocAlarmKey(alarmId, resourceId), clearAlarm);
    }

    /**
     * Builds a clear copy of the template with category "2", cleartype "0", and occurtime and
     * cleartime both set to now; its cause carries only engine identity fields and no detail.
     */
    private JsonObject getClearAlm(JsonObject alarmTpl, String resourceId) {
        String current = timeFormat();
        JsonObject clearAlarm = alarmTpl.copy();
        clearAlarm.put("category", CLEAR_NOTIFY_TYPE)
                .put("occurtime", current)
                .put("cleartype", "0")
                .put("cleartime", current)
                .put("resourceid", resourceId)
                .put("cause", getAlarmField(alarmTpl, "cause"))
                .put("additional", getAlarmField(alarmTpl, "additional"));
        return clearAlarm;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // A null result leaves an empty template set and skips the startup clears.
        JsonObject json = FileReadCommonUtil.fileStreamProcess("META-INF/alarm_oc_template.json");
        if (null == json) {
            this.alarmTpls = new JsonObject();
        } else {
            this.alarmTpls = json;
            clearAlmsForInit(alarmTpls);
        }
        // An empty property value becomes the literal "null", the same as the final fallback of
        // the @Value chain.
        if (StringUtils.isEmpty(nodeInfo)) {
            this.nodeInfo = "null";
        }
    }

    @Override
    public void clearAlmsForInit(JsonObject alarmTpls) {
        // Each template gets a clear alarm keyed the way addAlarm keys it when called without a
        // resourceId.
        alarmTpls.forEach(entry -> {
            String alarmId = entry.getKey();
            JsonObject alarmTpl = (JsonObject) entry.getValue();
            String resourceId = getAlarmField(alarmTpl, "resourceid");
            JsonObject clearAlarm = getClearAlm(alarmTpl, resourceId);
            AlarmStore.putClearAlmForInit(ocAlarmKey(alarmId, resourceId), clearAlarm);
        });
    }

    /**
     * Shifts local time back by the zone and DST offsets so the formatted string shows UTC; at
     * UTC+8 without DST, 10:00 local time formats as 02:00:00.
     */
    private static String timeFormat() {
        Calendar calendar = Calendar.getInstance();
        int zoneOffset = calendar.get(Calendar.ZONE_OFFSET), dstOffset = calendar.get(Calendar.DST_OFFSET);
        calendar.add(Calendar.MILLISECOND, -(zoneOffset + dstOffset));
        return TIME_FORMAT.get().format(calendar.getTime());
    }

    /**
     * Resolves one field from the template value and an optional args[0], switching on the field
     * name.
     */
    private String getAlarmField(JsonObject alarm, String field, String... args) {
        String originVal = alarm.getString(field, ""), val = "";
        switch (field) {
            case "resourceid":
                // A non-empty args[0] wins; otherwise the engine id is used if an EngineIdentity
                // bean exists, else the template value.
                if (args == null || args.length <= 0 || StringUtils.isEmpty(args[0])) {
                    val = engineIdentity == null ? originVal : engineIdentity.getEngineId();
                } else {
                    val = args[0];
                }
                break;
            case "additional":
                // Fills the ${nodeInfo} and ${engineInfo} placeholders; without an EngineIdentity
                // the engine placeholder is simply removed.
                val = originVal.replace("${nodeInfo}", nodeInfo);
                val = engineIdentity == null ?
                        val.replace("${engineInfo}", "") : val.replace("${engineInfo}", engineIdentity.simpleInfo());
                break;
            case "cause":
                // The template's cause is ignored: the result is EngineIdentity's fields as
                // converted by JsonObject.mapFrom, plus detail, joined as key:value pairs with
                // commas. With no identity it is "detail:disk full", and it is "" when both are
                // absent.
                JsonObject cause = new JsonObject();
                if (null != engineIdentity) {
                    cause.mergeIn(JsonObject.mapFrom(engineIdentity));
                }
                if (null != args && args.length > 0 && !StringUtils.isEmpty(args[0])) {
                    cause.put("detail", args[0]);
                }
                if (!cause.isEmpty()) {
                    val = cause.stream().map((entry) -> entry.getKey() + ":" + entry.getValue()).collect(Collectors.joining(","));
                }
                break;
            default:
                // Other fields keep the template value, or "" when the template lacks the field.
                val = originVal;
                break;
        }
        return val;
    }

}
