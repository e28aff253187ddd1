/*
 * Checks each collected metric map against SLA limits on latency, TPS and success rate, and raises
 * or clears one overload alarm. Checking is skipped, leaving any existing alarm in place, when no
 * requests were counted or the busiest entry is below the request threshold. The alarm is cleared
 * only when every check passes.
 */
package cse.common.metric.prometheus;

import cse.common.alarm.AlarmManager;
import cse.common.metric.sla.MetricExporter;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class SLAAlarmChecker implements MetricExporter {
    public static final String SERVER_OVERLOAD = "2018";

    @Value("${cse.server.sla.duration:2.0}")
    private double duration;

    @Value("${cse.server.sla.tps:20000.0}")
    private double tps;

    @Value("${cse.server.sla.successRate:95.0}")
    private double successRate;

    @Value("${cse.server.sla.requestThreshold:20.0}")
    private double requestThreshold;

    @Autowired
    private AlarmManager alarmMgr;

    @Override
    public void handle(Map<String, Map<String, Double>> metrics) {
        boolean hit = false;
        Map<String, Double> reqTotalMap = metrics.get("http_request_total");
        if (reqTotalMap.isEmpty()) {
            return;
        }

        // Takes the largest value, which is the total entry whenever one exists, since it is a sum
        // of non-negative counts.
        double total = reqTotalMap.values().stream().max(Double::compare).get();
        if (total < requestThreshold) {
            return;
        }

        // anyMatch stops at the first offending label, so each check adds at most one alarm; the
        // non-short-circuit |= still runs all three checks.
        hit |= metrics.get("http_request_durations_seconds").entrySet().stream().anyMatch(item -> {
            // Durations are in seconds, so the default limit of 2.0 means two seconds.
            if (item.getValue() > duration) {
                alarmMgr.addAlarm(SERVER_OVERLOAD, String.format("%s 请求时间超过阈值##%s request duration over threshold",
                        item.getKey(), item.getKey()));
                return true;
            }

            return false;
        });

        hit |= metrics.get("http_tps").entrySet().stream().anyMatch(item -> {
            if (item.getValue() > tps) {
                alarmMgr.addAlarm(SERVER_OVERLOAD,
                        String.format("%s 请求TPS超过阈值##%s requesttps over threshold", item.getKey(), item.getKey()));
                return true;
            }

            return false;
        });

        hit |= metrics.get("http_successRate").entrySet().stream().anyMatch(item -> {
            if (item.getValue() < successRate) {
                alarmMgr.addAlarm(SERVER_OVERLOAD, String.format("%s 请求成功率低于阈值##%s requestsuccessRate below threshold",
                        item.getKey(), item.getKey()));
                return true;
            }

            return false;
        });

        if (hit) {
            return;
        }

        alarmMgr.clearAlarm(SERVER_OVERLOAD);
    }

    @Override
    public boolean ready() {
        return true;
    }
}
