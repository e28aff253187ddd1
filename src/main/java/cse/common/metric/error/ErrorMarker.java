/*
 * Raises an alarm for each request that ends in a server error. start captures the request URI
 * when the request begins and returns a tracker that, given the final status, adds the alarm for
 * any status of 500 or above.
 */
package cse.common.metric.error;

import cse.common.alarm.AlarmManager;
import cse.common.metric.ServerMetricMarker;
import cse.common.metric.Tracker;

import io.netty.handler.codec.http.HttpResponseStatus;
import io.vertx.ext.web.RoutingContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ErrorMarker implements ServerMetricMarker {
    public static final String SERVER_ERROR = "2041";

    @Autowired
    private AlarmManager alarmMgr;

    @Override
    public Tracker start(RoutingContext context) {
        String uri = context.request().uri();
        return status -> {
            if (internalError(status)) {
                alarmMgr.addAlarm(SERVER_ERROR, String.format("请求%s发生服务内部异常##request %s internal server error", uri, uri));
            }
        };
    }

    private boolean internalError(int status) {
        return status >= HttpResponseStatus.INTERNAL_SERVER_ERROR.code();
    }
}
