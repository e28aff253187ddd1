/*
 * Contract for watching a key from a given revision and passing each change to a listener.
 */
package cse.common.datastore;

import java.util.function.Consumer;

public interface KVWatch{
    public void watch(String key, Consumer<KVWatchRespInfo> listener, long revision);
}
