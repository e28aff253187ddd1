/*
 * Implements KVStore for file storage mode by delegating to FileCache and wrapping each result in
 * an already succeeded Future.
 */
package cse.common.datastore.local;

import cse.common.datastore.KVStore;

import io.vertx.core.Future;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * 本地文件 key value 操作实现类
 */
@Component
@ConditionalOnExpression("'${storage.mode}' == 'file'")
public class FileKVStore implements KVStore {
    @Autowired
    private FileCache cache;


    @Override
    public Future<String> getValue(String key) {
        return Future.succeededFuture(cache.get(key));
    }

    @Override
    public Future<String> getValueAndModVersion(String key) {
        return Future.succeededFuture(cache.getWithRevision(key));
    }

    @Override
    public Future<String> delete(String key) {
        String removedVal = cache.remove(key);
        // Returns the key when a non-empty value was removed and null otherwise, so an empty
        // stored value counts as not deleted.
        return Future.succeededFuture(StringUtils.isEmpty(removedVal) ? null : key);
    }

    @Override
    public Future<String> put(String key, String value) {
        return Future.succeededFuture(cache.put(key, value));
    }

    @Override
    public Future<String> putWithTTL(String key, String value, int ttl) {
        // The ttl is not applied: the value is stored without a revision suffix, and nothing here
        // expires it.
        return Future.succeededFuture(cache.putWithNoRevision(key, value));
    }

    @Override
    public Future<List<String>> getValues(String prefixKey) {
        // Values come back with revision suffixes stripped, in the map's iteration order.
        return Future.succeededFuture(new ArrayList<>(cache.find(prefixKey).values()));
    }

    @Override
    public Future<Map<String, String>> getKeyValues(String prefixKey) {
        return Future.succeededFuture(cache.find(prefixKey));
    }

    @Override
    public Future<String> deleteByKeyPrefix(String prefixKey) {
        Map<String, String> result = cache.find(prefixKey);
        // Each key is removed separately, so watchers receive one DELETE event per matched key.
        // The result is the prefix when anything matched, else null.
        result.forEach((k, v) -> cache.remove(k));
        return Future.succeededFuture(result.isEmpty() ? null : prefixKey);
    }
}
