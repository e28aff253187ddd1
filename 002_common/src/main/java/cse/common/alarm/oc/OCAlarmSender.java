package cse.common.alarm.oc;

import cse.common.alarm.AlarmSender;
import cse.common.alarm.AlarmStore;

import io.vertx.core.json.JsonObject;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Component;

/**
 * oc mode scheduled alarm sender
 */
@Component
@ConditionalOnExpression("'${alarm.mode}' == 'oc'")
public class OCAlarmSender implements AlarmSender {
    private static final Logger LOGGER = LoggerFactory.getLogger(OCAlarmSender.class);

    private static final int AWAIT_TIMEOUT = 2000;

    @Autowired
    private OCALMClient client;

    /**
     * Send alarms pulled from {@link AlarmStore}; record them in history on success,
     * put them back into the store on failure
     */
    @Override
    public void send() {
        Collection<JsonObject> alarms = AlarmStore.pullAlarm();
        if (!alarms.isEmpty()) {
            for (JsonObject alarm : alarms) {
                CountDownLatch latch = new CountDownLatch(1);
                client.sendAlarm(alarm).setHandler(ar -> {
                    if (ar.succeeded()) {
                        AlarmStore.recordHistory(Collections.singletonList(alarm), item -> !"2".equals(item.getString("category", "1")),
                                item -> OCAlarmManager.ocAlarmKey(item.getString("alarmid"), item.getString("resourceid")));
                    } else {
                        AlarmStore.putAlarms(Collections.singletonList(alarm), item -> !"2".equals(item.getString("category", "1")),
                                item -> OCAlarmManager.ocAlarmKey(item.getString("alarmid"), item.getString("resourceid")));
                    }
                    latch.countDown();
                });
                try {
                    latch.await(AWAIT_TIMEOUT, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    LOGGER.error("upload alarm wait fail!", e);
                }
            }
        }
    }
}
