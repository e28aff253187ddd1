/*
 * Declares an asynchronous key-value store in which each operation returns a Vert.x Future. Each
 * overload that takes a RoutingContext is a default method that ignores the context and calls the
 * key-only form. An implementation must therefore supply the eight key-only methods, and it may
 * override the context overloads to use request data.
 */
package cse.common.datastore;

import io.vertx.core.Future;
import io.vertx.ext.web.RoutingContext;

import java.util.List;
import java.util.Map;

public interface KVStore {

    Future<String> getValue(String key);

    Future<String> getValueAndModVersion(String key);

    Future<String> delete(String key);

    Future<String> put(String key, String value);

    Future<String> putWithTTL(String key, String value, int ttl);

    Future<List<String>> getValues(String key);

    Future<Map<String, String>> getKeyValues(String prefixKey);

    Future<String> deleteByKeyPrefix(String keyPrefix);

    /**
     * Every default below follows this pattern: the context argument is dropped and the call is
     * delegated unchanged.
     */
    default Future<String> getValueAndModVersion(RoutingContext context, String key) {
        return this.getValueAndModVersion(key);
    }

    default Future<String> getValue(RoutingContext context, String key) {
        return this.getValue(key);
    }

    default Future<String> delete(RoutingContext context, String key) {
        return this.delete(key);
    }

    default Future<String> put(RoutingContext context, String key, String value) {
        return this.put(key, value);
    }

    default Future<String> putWithTTL(RoutingContext context, String key, String value, int ttl) {
        return this.putWithTTL(key, value, ttl);
    }

    default Future<List<String>> getValues(RoutingContext context, String key) {
        return this.getValues(key);
    }

    default Future<Map<String, String>> getKeyValues(RoutingContext context, String prefixKey) {
        return this.getKeyValues(prefixKey);
    }

    default Future<String> deleteByKeyPrefix(RoutingContext context, String keyPrefix) {
        return this.deleteByKeyPrefix(keyPrefix);
    }
}
