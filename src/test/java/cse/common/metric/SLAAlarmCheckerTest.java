/*
 * Drives SLAAlarmChecker with hand-built metric maps and a stub alarm manager that records each
 * add and clear as a string in calls, then asserts on that log. JUnit makes a new test instance
 * per method, so calls starts empty in each test.
 */
package cse.common.metric;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cse.common.alarm.AlarmManager;
import cse.common.metric.prometheus.SLAAlarmChecker;

import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

class SLAAlarmCheckerTest {
    private final List<String> calls = new ArrayList<>();

    private SLAAlarmChecker checker() {
        SLAAlarmChecker checker = new SLAAlarmChecker();
        // Thresholds go straight into private fields, and the test numbers sit around them:
        // duration 2, tps 100, success rate 95, request floor 20.
        ReflectionTestUtils.setField(checker, "duration", 2.0);
        ReflectionTestUtils.setField(checker, "tps", 100.0);
        ReflectionTestUtils.setField(checker, "successRate", 95.0);
        ReflectionTestUtils.setField(checker, "requestThreshold", 20.0);
        ReflectionTestUtils.setField(checker, "alarmMgr", new AlarmManager() {
            @Override
            public void addAlarm(String alarmID, Integer perceivedSeverity, String resourceId, String detail) {
                calls.add("add " + alarmID + " " + detail);
            }

            @Override
            public void clearAlarm(String alarmId, String resourceId) {
                calls.add("clear " + alarmId);
            }

            @Override
            public void clearAlmsForInit(JsonObject alarmTpls) {
            }
        });
        return checker;
    }

    /**
     * Every metric maps the single series name items to its value, which is why each alarm detail
     * starts with items.
     */
    private static Map<String, Map<String, Double>> metrics(double requests, double seconds, double tps, double rate) {
        Map<String, Map<String, Double>> metrics = new HashMap<>();
        metrics.put("http_request_total", single(requests));
        metrics.put("http_request_durations_seconds", single(seconds));
        metrics.put("http_tps", single(tps));
        metrics.put("http_successRate", single(rate));
        return metrics;
    }

    private static Map<String, Double> single(double value) {
        Map<String, Double> map = new HashMap<>();
        map.put("items", value);
        return map;
    }

    @Test
    void belowRequestThresholdNothingIsJudged() {
        // 19 requests is under the floor of 20, so even duration 9, tps 999 and rate 0 must raise
        // nothing.
        checker().handle(metrics(19, 9, 999, 0));
        assertEquals(0, calls.size());
    }

    @Test
    void eachBrokenThresholdRaisesOverloadAndAHealthyIntervalClearsIt() {
        SLAAlarmChecker checker = checker();
        // Each of the first three intervals breaks exactly one threshold: 2.5 over 2, 101 over
        // 100, 94 under 95. The fourth is within all limits and expects a single clear.
        checker.handle(metrics(50, 2.5, 1, 100));
        checker.handle(metrics(50, 0.1, 101, 100));
        checker.handle(metrics(50, 0.1, 1, 94));
        checker.handle(metrics(50, 0.1, 1, 100));
        // All three kinds share alarm id 2018, and each raise is logged even while the alarm is
        // already raised.
        assertEquals(4, calls.size());
        assertEquals("add 2018 items 请求时间超过阈值##items request duration over threshold", calls.get(0));
        assertEquals("add 2018 items 请求TPS超过阈值##items requesttps over threshold", calls.get(1));
        assertEquals("add 2018 items 请求成功率低于阈值##items requestsuccessRate below threshold", calls.get(2));
        assertEquals("clear 2018", calls.get(3));
    }
}
