package cse.config.server.dao;

import cse.common.datastore.Environment;
import cse.common.datastore.KVStore;
import cse.common.identity.Identity;
import cse.config.server.items.ItemUtil;

import io.vertx.core.CompositeFuture;
import io.vertx.core.Future;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Each dimension's items are stored as one JSON object under a single key built by
 * ItemUtil.joinKey.
 */
@Component
public class ItemsDaoImpl implements ItemsDao{

    private static final Logger LOGGER = LoggerFactory.getLogger(ItemsDaoImpl.class);

    private static final String ITEM_KEY = "/config_center/items/";

    @Autowired
    private KVStore kvstore;

    /**
     * True only when paas.deployType is exactly "physical-engine". The flag is passed to key
     * building.
     */
    @Value("#{'${paas.deployType}' == 'physical-engine' ? true : false}")
    private boolean isPhysicalDeploy;

    /**
     * All expands to every regular environment, any other non-regular value reads the Empty
     * environment, and a regular one is used as is. One read is made per dimension and environment
     * pair, so 2 dimensions with 3 regular environments under All make 6 reads.
     */
    @Override
    public Future<Map<String, JsonObject>> getItemsWithVersion(RoutingContext context, Identity identity, List<String> dimensions, String environment,
                                                               boolean needVersionInfo) {
        Future<Map<String, JsonObject>> future = Future.future();
        Environment env = Environment.parse(environment);
        List<Environment> environmentList = new ArrayList<>();
        if (Environment.All.equals(env)) {
            environmentList.addAll(Environment.regularEnvironments());
        } else if (!env.isRegular()) {
            environmentList.add(Environment.Empty);
        } else {
            environmentList.add(env);
        }
        List<Future> futures = new ArrayList<>();
        doGetAndParseItems(context, identity, dimensions, env, environmentList, futures, needVersionInfo);
        CompositeFuture.all(futures)
            .setHandler(ar -> {
                if (ar.failed()) {
                    future.fail(ar.cause());
                } else {
                    Map<String, JsonObject> items = new LinkedHashMap<>();
                    // Keys that do not exist yield null and are skipped. The LinkedHashMap keeps
                    // the order of the futures, dimension first and then environment, and a
                    // repeated dimension lets the later entry win.
                    ar.result().list().forEach(item -> {
                        if (item != null) {
                            items.put(((AbstractMap.SimpleEntry<String, JsonObject>) item).getKey(), ((AbstractMap.SimpleEntry<String, JsonObject>) item).getValue());
                        }
                    });
                    future.complete(items);
                }
            });
        return future;
    }

    /**
     * Appends one future per dimension and environment pair to futures. Under All, result keys are
     * prefixed with the environment so that environments do not overwrite one another.
     */
    private void doGetAndParseItems(RoutingContext context, Identity identity, List<String> dimensions, Environment env, List<Environment> environmentList,
                                    List<Future> futures, boolean needVersionInfo) {
        if (needVersionInfo) {
            dimensions.forEach(dimension -> environmentList.forEach(e -> {
                String sKey =
                    ItemUtil.joinKey(identity.getDomain(), identity.getProject(), e, dimension, ITEM_KEY, isPhysicalDeploy);
                futures.add(kvstore.getValueAndModVersion(context, sKey)
                    .map(val -> {
                        if (val == null) {
                            return null;
                        }
                        String dimensionKey = dimension;
                        // The stored value must have the form config#version. Splitting on the
                        // last '#' keeps any '#' inside the config, so "{\"a\":\"x#y\"}#42" gives
                        // config {"a":"x#y"} and version 42.
                        int index = val.lastIndexOf("#");
                        String config = val.substring(0, index);
                        String version = val.substring(index + 1);
                        JsonObject jo = new JsonObject();
                        // The config is kept as a raw string here, not parsed into JSON.
                        jo.put("config", config);
                        jo.put("version", version);
                        if (Environment.All.equals(env)) {
                            dimensionKey = ItemUtil.joinEnvDimension(":", e, dimension);
                        }
                        return new AbstractMap.SimpleEntry<>(dimensionKey, jo);
                    }));
            }));
        } else {
            dimensions.forEach(dimension -> environmentList.forEach(e -> {
                String sKey = ItemUtil.joinKey(identity.getDomain(), identity.getProject(), e, dimension, ITEM_KEY, isPhysicalDeploy);
                futures.add(kvstore.getValue(context, sKey)
                    .map(val -> {
                        if (val == null) {
                            return null;
                        }
                        String dimensionKey = dimension;
                        if (Environment.All.equals(env)) {
                            dimensionKey = ItemUtil.joinEnvDimension(":", e, dimension);
                        }
                        // The value must parse as a JSON object. Otherwise this future fails, and
                        // with it the whole CompositeFuture.
                        return new AbstractMap.SimpleEntry<>(dimensionKey, new JsonObject(val));
                    }));
            }));
        }
    }

    @Override
    public Future<Map<String, JsonObject>> getItems(RoutingContext context, Identity identity, List<String> dimensions, String environment) {
        return getItemsWithVersion(context, identity, dimensions, environment, false);
    }

    @Override
    public Future<String> updateItem(RoutingContext context, Identity identity, String dimension,
        JsonObject items, String environment) {

        String sKey = ItemUtil.joinKey(identity.getDomain(), identity.getProject(),
            Environment.parse(environment), dimension, ITEM_KEY, isPhysicalDeploy);

        // Read, merge, then write: incoming keys overwrite stored ones, other stored keys are
        // kept, and an absent key starts from an empty object.
        return kvstore.getValue(context, sKey).map(val -> {
            JsonObject mItems = val == null ? new JsonObject() : new JsonObject(val);
            return mItems.mergeIn(items);
        }).compose(mItems -> kvstore.put(context, sKey, mItems.toString()));
    }

    @Override
    public Future<Integer> getCountUsage(RoutingContext context, Identity identity) {
        // Counts item keys across all projects of the domain, or of "default" in a physical
        // deployment. Values that are not JSON objects are logged and skipped, so stored objects
        // with 3 and 2 keys give 5.
        String dKey = ITEM_KEY + (isPhysicalDeploy ? "default" : identity.getDomain()) + "/";
        return kvstore.getValues(context, dKey)
            .map(list -> {
                Integer count = 0;
                for (int i = 0; i < list.size(); i++) {
                    String item = list.get(i);
                    try {
                        count += new JsonObject(item).size();
                    } catch (Exception e) {
                        LOGGER.warn("item {} is not Json Object, so skip it!", item);
                    }

                }
                return count;
            });
    }

    @Override
    public Future<Integer> getAllCountUsage(RoutingContext context) {
        // Counts across every domain. Unlike getCountUsage, a single non-object value fails the
        // whole count.
        return kvstore.getValues(context, ITEM_KEY)
            .map(list -> {
                Integer count = 0;
                for (int i = 0; i < list.size(); i++) {
                    count += new JsonObject(list.get(i)).size();
                }
                return count;
            });
    }

    @Override
    public Future<String> deleteItem(RoutingContext context, Identity identity, String dimension,
        JsonArray keys, boolean flush, String environment) {

        String sKey = ItemUtil.joinKey(identity.getDomain(), identity.getProject(),
            Environment.parse(environment), dimension, ITEM_KEY, isPhysicalDeploy);

        // flush removes the whole dimension key and ignores keys.
        if (flush) {
            return kvstore.delete(context, sKey);
        }

        return kvstore.getValue(context, sKey)
            .map(val -> val == null ? new JsonObject() : new JsonObject(val))
            .compose(items -> {
                // Every requested key must exist. If any is missing, nothing is changed and the
                // call fails with "Part key does not exist".
                Map<String, String> missingKeys = new LinkedHashMap<>();
                keys.stream().forEach(key -> {
                    if (!items.containsKey((String) key)) {
                        missingKeys.put((String) key, key.toString());
                    }
                });

                if (missingKeys.size() != 0) {
                    return Future.failedFuture("Part key does not exist");
                }

                keys.stream().forEach(key -> items.remove((String) key));

                // A dimension left with no keys is deleted rather than stored as an empty object.
                if (items.size() == 0) {
                    return kvstore.delete(context, sKey);
                }

                return kvstore.put(context, sKey, items.toString());

            });
    }

    /**
     * Keys are removed first and modifyItems merged after, so a key named in both ends with its
     * new value. Keys that do not exist are ignored here, unlike in deleteItem.
     */
    @Override
    public Future<String> deleteAndUpdateItem(RoutingContext context, Identity identity, String dimension, JsonArray keys, JsonObject modifyItems, String environment) {
        String sKey = ItemUtil.joinKey(identity.getDomain(), identity.getProject(),
            Environment.parse(environment), dimension, ITEM_KEY, isPhysicalDeploy);

        return kvstore.getValue(context, sKey)
            .map(val -> val == null ? new JsonObject() : new JsonObject(val))
            .compose(items -> {
                keys.stream().forEach(key -> items.remove((String) key));
                items.mergeIn(modifyItems);
                if (items.size() == 0) {
                    return kvstore.delete(context, sKey);
                }

                return kvstore.put(context, sKey, items.toString());
            });
    }

    @Override
    public Future<String> cleanup(RoutingContext context, Identity identity, String projectIdFromBody) {
        // The projectId in the body must equal the caller's. A null body value fails as well.
        if (!identity.getProjectId().equals(projectIdFromBody)) {
            return Future.failedFuture("ProjectId Invalid");
        }

        // The trailing "/" keeps project p1 from also matching p10. The domain and project are
        // used as given, with no "default" substitution.
        String sKey = ITEM_KEY + identity.getDomain() + "/" + identity.getProject() + "/";
        return kvstore.deleteByKeyPrefix(context, sKey);
    }
}
