/*
 * Rewrites governance configuration keys so they are scoped to one service. A dimension of the
 * form service@app#version is split into three parts. Any key starting with one of five cse
 * prefixes gets '.service:version:app' inserted right after that prefix, and keys matching none
 * are dropped from the output. addDelKeys does this for a list of key names, addModifyItems does
 * it for an object and keeps each value, and mesherDimension swaps the service part for 'mesher'.
 */
package cse.config.server.integration;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

/**
 * mesher related support
 */
public final class Mesher {
  private static final String LOADBALANCE = "cse.loadbalance";

  private static final String FLOWCONTROL = "cse.flowcontrol";

  private static final String CIRCUIT_BREAKER = "cse.circuitBreaker";

  private static final String FALLBACK_POLICY = "cse.fallbackpolicy";

  private static final String FALLBACK = "cse.fallback";

  private Mesher() {
  }

  public static JsonArray addDelKeys(JsonArray del, String dimension) {
    // The dimension needs at least one '@' and one '#', otherwise the index lookup throws
    // ArrayIndexOutOfBoundsException.
    String serviceName = dimension.split("@")[0];
    String app = dimension.split("@")[1].split("#")[0];
    String version = dimension.split("#")[1];
    // Example: orders@shop#1.0 gives ".orders:1.0:shop", so cse.flowcontrol.qps becomes
    // cse.flowcontrol.orders:1.0:shop.qps.
    String dsInsert = "." + serviceName + ":" + version + ":" + app;
    JsonArray addKeys = new JsonArray();
    // The fallbackpolicy test must stay ahead of fallback, because cse.fallbackpolicy also starts
    // with cse.fallback and would otherwise get the insert after 'cse.fallback'.
    del.stream().forEach(key -> {
      if (key.toString().startsWith(LOADBALANCE)) {
        // String.replace substitutes every occurrence of the prefix in the key, not only the
        // leading one.
        addKeys.add(key.toString().replace(LOADBALANCE, LOADBALANCE + dsInsert));
      } else if (key.toString().startsWith(FLOWCONTROL)) {
        addKeys.add(key.toString().replace(FLOWCONTROL, FLOWCONTROL + dsInsert));
      } else if (key.toString().startsWith(CIRCUIT_BREAKER)) {
        addKeys.add(key.toString().replace(CIRCUIT_BREAKER, CIRCUIT_BREAKER + dsInsert));
      } else if (key.toString().startsWith(FALLBACK_POLICY)) {
        addKeys.add(key.toString().replace(FALLBACK_POLICY, FALLBACK_POLICY + dsInsert));
      } else if (key.toString().startsWith(FALLBACK)) {
        addKeys.add(key.toString().replace(FALLBACK, FALLBACK + dsInsert));
      }
    });
    return addKeys;
  }

  /**
   * Keeps the part after the first '@' and drops the service name, so orders@shop#1.0 becomes
   * mesher@shop#1.0.
   */
  public static String mesherDimension(String dimension) {
    return "mesher" + "@" + dimension.split("@")[1];
  }

  /**
   * Applies the same prefix rewrite as addDelKeys to object keys, copying each kept entry's value
   * unchanged.
   */
  public static JsonObject addModifyItems(JsonObject modify, String dimension) {
    String serviceName = dimension.split("@")[0];
    String app = dimension.split("@")[1].split("#")[0];
    String version = dimension.split("#")[1];
    String dsInsert = "." + serviceName + ":" + version + ":" + app;
    JsonObject addItems = new JsonObject();
    modify.stream().forEach(item -> {
      if (item.getKey().startsWith(LOADBALANCE)) {
        addItems.put(item.getKey().replace(LOADBALANCE, LOADBALANCE + dsInsert), item.getValue());
      } else if (item.getKey().startsWith(FLOWCONTROL)) {
        addItems.put(item.getKey().replace(FLOWCONTROL, FLOWCONTROL + dsInsert), item.getValue());
      } else if (item.getKey().startsWith(CIRCUIT_BREAKER)) {
        addItems.put(item.getKey().replace(CIRCUIT_BREAKER, CIRCUIT_BREAKER + dsInsert), item.getValue());
      }else  if(item.getKey().startsWith(FALLBACK_POLICY)){
        addItems.put(item.getKey().replace(FALLBACK_POLICY, FALLBACK_POLICY + dsInsert), item.getValue());
      } else if (item.getKey().startsWith(FALLBACK)) {
        addItems.put(item.getKey().replace(FALLBACK, FALLBACK + dsInsert), item.getValue());
      }
    });
    return addItems;
  }
}
