/*
 * Reads and writes configuration items per domain, project, dimension and environment, all
 * asynchronously through Vert.x futures; ItemsDaoImpl implements it on a key-value store.
 */
package cse.config.server.dao;

import cse.common.identity.Identity;

import io.vertx.core.Future;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.util.List;
import java.util.Map;

public interface ItemsDao {

  Future<Map<String, JsonObject>> getItems(RoutingContext context, Identity identity,
      List<String> dimensions, String environment);

  /**
   * When needVersionInfo is true, ItemsDaoImpl maps each dimension to an object holding the raw
   * config string and its version instead of the parsed config.
   */
  Future<Map<String, JsonObject>> getItemsWithVersion(RoutingContext context,
      Identity identity, List<String> dimensions, String environment, boolean needVersionInfo);

  Future<String> updateItem(RoutingContext context, Identity identity, String dimension,
      JsonObject items, String environment);

  Future<String> deleteItem(RoutingContext context, Identity identity, String dimension,
      JsonArray items, boolean flush, String environment);

  Future<String> deleteAndUpdateItem(RoutingContext context, Identity identity, String dimension,
      JsonArray keys, JsonObject modifyItems, String environment);

  /**
   * Sums over the caller's whole domain, not one project; getAllCountUsage sums over every domain.
   */
  Future<Integer> getCountUsage(RoutingContext context, Identity identity);

  Future<Integer> getAllCountUsage(RoutingContext context);

  Future<String> cleanup(RoutingContext context, Identity identity, String projectIdFromBody);
}
