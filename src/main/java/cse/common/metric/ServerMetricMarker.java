/*
 * Starts measuring one server request and returns the tracker that later receives its status code.
 */
package cse.common.metric;

import io.vertx.ext.web.RoutingContext;

public interface ServerMetricMarker {

  Tracker start(RoutingContext context);
}
