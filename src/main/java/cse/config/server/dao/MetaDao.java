/*
 * Reads per-dimension metadata together with shared metadata, merges updates in, deletes keys, and
 * turns metadata into ValidatorMeta entries for validation.
 */
package cse.config.server.dao;

import cse.common.identity.Identity;
import cse.config.server.validator.ValidatorMeta;

import io.vertx.core.Future;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.util.Map;

public interface MetaDao {
  Future<Map<String, JsonObject>> getMetas(RoutingContext context, Identity identity,
      String dimension, String environment);

  Future<String> updateMeta(RoutingContext context, Identity identity, String dimension,
      JsonObject items, String environment);

  /**
   * In MetaDaoImpl, validType is used as the dimension whose metadata is merged over the shared
   * set.
   */
  Future<Map<String, ValidatorMeta>> getValidInfo(RoutingContext context, Identity identity,
      String validType, String environment);

  Future<String> deleteMeta(RoutingContext context, Identity identity, String dimension,
      JsonArray items, String environment);
}
