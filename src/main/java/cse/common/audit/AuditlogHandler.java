/*
 * A Vert.x route handler type that AuditlogInterceptor mounts on every route.
 */
package cse.common.audit;

import io.vertx.core.Handler;
import io.vertx.ext.web.RoutingContext;

public interface AuditlogHandler extends Handler<RoutingContext> {
}
