/*
 * Lists and refreshes registered server instances; the default overloads pass a null
 * RoutingContext so they can be called without a request.
 */
package cse.config.server.dao;

import io.vertx.core.Future;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.util.List;

public interface MemberDao {
  Future<List<JsonObject>> getMembers(RoutingContext context);

  Future<String> refreshInstance(RoutingContext context, JsonObject instance);

  default Future<List<JsonObject>> getMembers() {
    return getMembers(null);
  }

  default Future<String> refreshInstance(JsonObject instance) {
    return refreshInstance(null, instance);
  }
}
