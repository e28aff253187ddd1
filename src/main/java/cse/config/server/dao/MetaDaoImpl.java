/*
 * Keeps metadata objects per domain, project, environment and dimension in a key-value store and
 * puts a fixed shared set, loaded once from a classpath properties file when the bean starts,
 * under every read. getMetas returns the shared set followed by the stored dimension object, and
 * getValidInfo merges them and decodes each entry into a ValidatorMeta. Writes read the object at
 * the connectKey key, change it and store it back.
 */
package cse.config.server.dao;

import cse.common.datastore.KVStore;
import cse.common.identity.Identity;
import cse.config.multidimen.DimensionUtil;
import cse.config.server.validator.ValidatorMeta;

import io.vertx.core.Future;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class MetaDaoImpl implements MetaDao, InitializingBean {
  private static final String META_KEY = "/config_center/meta/";
  private static final String SHARED_META_KEY = "shared:metaconfig";
  /**
   * Filled only in afterPropertiesSet; getMetas hands out a deep copy, so changes to its result do
   * not reach this object.
   */
  private JsonObject sharedMeta = new JsonObject();

  @Autowired
  private KVStore kvstore;

  /**
   * True only when paas.deployType is physical-engine; connectKey then uses default for both
   * domain and project.
   */
  @Value("#{'${paas.deployType}' == 'physical-engine' ? true : false}")
  private boolean isPhysicalDeploy;

  @Override
  public Future<Map<String, JsonObject>> getMetas(RoutingContext context, Identity identity,
      String dimension, String environment) {
    String senvironment = environment == null ? "production" : environment;
    // An invalid dimension fails the future before any store read.
    if (!DimensionUtil.validate(dimension))  {
      return Future.failedFuture("dimension invalid");
    }
    // Insertion order matters: the shared set goes first so that getValidInfo merges the dimension
    // object over it.
    Map<String, JsonObject> metas = new LinkedHashMap<>();
    metas.put(SHARED_META_KEY, sharedMeta.copy());
    String sKey = connectKey(dimension, identity.getDomain(), identity.getProject(), senvironment);
    return kvstore.getValue(context, sKey)
        .map(val -> {
          if (val != null) {
            metas.put(dimension, new JsonObject(val));
          }
          return metas;
        });
  }

  @Override
  public Future<String> updateMeta(RoutingContext context, Identity identity, String dimension,
      JsonObject meta, String environment) {
    String senvironment = environment == null ? "production" : environment;
    String sKey = connectKey(dimension, identity.getDomain(), identity.getProject(), senvironment);
    return kvstore.getValue(context, sKey)
        .map(val -> {
          // Shallow merge: each top-level key in meta replaces the stored value whole, and stored
          // keys absent from meta are kept.
          JsonObject mItems = val == null ? new JsonObject() : new JsonObject(val);
          return mItems.mergeIn(meta);
        })
        .compose(mItems -> kvstore.put(context, sKey, mItems.toString()));
  }

  @Override
  public void afterPropertiesSet() throws Exception {
    Properties properties = new Properties();
    InputStream stream = null;
    try {
      // The resource must be present: a missing file yields a null stream, load then throws, and
      // the bean fails to start.
      stream = getClass().getClassLoader().getResourceAsStream("META-INF/shared-metaconfig.properties");
      properties.load(stream);
      properties.forEach(
          (key, value) -> {
            // Keys starting with example. are skipped; every other value must be JSON object text
            // or the JsonObject constructor throws.
            if (!key.toString().startsWith("example.")) {
              sharedMeta.put(key.toString(), new JsonObject(value.toString()));
            }
          });
    } finally {
      if (stream != null) {
        stream.close();
      }
    }
  }

  @Override
  public Future<Map<String, ValidatorMeta>> getValidInfo(RoutingContext context,
      Identity identity, String validType, String environment) {
    return getMetas(context, identity, validType, environment)
        .map(metas ->
            metas.values().stream()
                .reduce(new JsonObject(), (result, m) -> result.mergeIn(m)).stream()
                .collect(Collectors.toMap(meta -> meta.getKey(),
                    meta -> Json.decodeValue(meta.getValue().toString(), ValidatorMeta.class))));
  }

  public Future<String> deleteMeta(RoutingContext context, Identity identity, String dimension, JsonArray keys,
      String environment) {
    String senvironment = environment == null ? "production" : environment;
    String sKey = connectKey(dimension, identity.getDomain(), identity.getProject(), senvironment);
    return kvstore.getValue(context, sKey).map(
        val -> (val == null) ? new JsonObject() : new JsonObject(val))
        .compose(items -> {
          // Every key is checked before any is removed, so one missing key fails the whole call
          // and nothing is written.
          Map<String, String> emptyKeys = new LinkedHashMap<>();
          keys.stream().forEach(key -> {
            if (!items.containsKey((String) key)) {
              emptyKeys.put((String) key, key.toString());
            }
          });
          if (emptyKeys.size() != 0) {
            return Future.failedFuture("Part key does not exist");
          }
          keys.stream().forEach(key -> {
            items.remove((String) key);
          });
          // Removing the last key deletes the entry instead of storing an empty object.
          if (items.size() == 0) {
            return kvstore.delete(context, sKey);
          } else {
            return kvstore.put(context, sKey, items.toString());
          }
        });
  }

  private String connectKey(String dimension, String sdomain, String sproject, String senvironment) {
    if (this.isPhysicalDeploy) {
      sdomain = "default";
      sproject = "default";
    }
    // Example: domain d, project p, environment test, dimension app gives
    // /config_center/meta/d/p/test/app; with production it is /config_center/meta/d/p/app.
    return senvironment.equals("production") ? META_KEY + sdomain + "/" + sproject + "/" + dimension
        : META_KEY + sdomain + "/" + sproject + "/" + senvironment + "/" + dimension;
  }
}
