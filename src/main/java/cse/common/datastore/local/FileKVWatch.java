/*
 * Delivers FileCache changes to registered watchers as jetcd WatchEvents. watch stores one
 * consumer per key. dispatchEvent builds an event from the key and the new and previous values,
 * then passes it to every consumer whose key is a prefix of the changed key.
 */
package cse.common.datastore.local;

import com.coreos.jetcd.data.KeyValue;
import com.coreos.jetcd.watch.WatchEvent;
import com.google.protobuf.ByteString;

import cse.common.datastore.KVWatch;
import cse.common.datastore.KVWatchRespInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnExpression("'${storage.mode}' == 'file'")
public class FileKVWatch implements KVWatch {
    @Override
    public void watch(String key, Consumer<KVWatchRespInfo> func, long revision) {
        // The revision is not used, so watching starts with the next change.
        register(key, func);
    }

    private Map<String, Consumer<KVWatchRespInfo>> eventRegistry = new HashMap<>();
    private void register(String key, Consumer<KVWatchRespInfo> func) {
        // A second watch on the same key replaces the first consumer.
        eventRegistry.put(key, func);
    }

    public void dispatchEvent(String key, String value, String prevValue, WatchEvent.EventType eventType) {
        WatchEvent event = makeEvent(key, value, prevValue, eventType);
        eventRegistry.forEach((k, v) -> {
            // A consumer registered on "/a" receives changes to "/a" and "/a/b", and each gets its
            // own response object.
            if (key.startsWith(k) && v != null) {
                KVWatchRespInfo respInfo = new FileKVWatchRespInfo();
                respInfo.setInit(null, event);
                v.accept(respInfo);
            }
        });
    }

    private WatchEvent makeEvent(String key, String value, String prevValue, WatchEvent.EventType eventType) {
        return new WatchEvent(kv(key, value), kv(key, prevValue), eventType);
    }

    private KeyValue kv(@Nonnull String key, String value) {
        com.coreos.jetcd.api.KeyValue.Builder builder = com.coreos.jetcd.api.KeyValue.getDefaultInstance().toBuilder();
        builder.setKey(ByteString.copyFromUtf8(key));
        // A null value, as in a DELETE, leaves the protobuf value unset, which reads as an empty
        // string.
        if (value != null) {
            builder.setValue(ByteString.copyFromUtf8(value));
        }
        return new KeyValue(builder.build());
    }
}
