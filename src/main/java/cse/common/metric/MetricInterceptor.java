/*
 * Adds a route handler for every request that starts one tracker per injected ServerMetricMarker
 * and then passes the request on; when the response body ends, each tracker receives the final
 * status code.
 */
package cse.common.metric;

import cse.common.http.server.Dispatcher;

import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MetricInterceptor implements Dispatcher {

  @Autowired
  private List<ServerMetricMarker> markers;

  @Override
  public void init(Router router) {
    router.route().handler(context -> {
      List<Tracker> trackers = markers.stream().map(marker -> marker.start(context))
          .collect(Collectors.toList());
      // Registered before next() so the callback is in place before later handlers write and end
      // the response.
      context.addBodyEndHandler(v -> trackers.stream()
          .forEach(tracker -> tracker.complete(context.response().getStatusCode())));
      context.next();
    });
  }

  @Override
  public int order() {
    return 200;
  }

}
