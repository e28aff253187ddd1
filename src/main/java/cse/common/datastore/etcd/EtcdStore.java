/*
 * Implements the key-value store on an etcd cluster through the jetcd client, turning each jetcd
 * CompletableFuture into a Vert.x Future. Every method follows one pattern: capture the caller's
 * Vert.x context, start the etcd request, and when it finishes hop back onto that context with
 * runOnContext, so the returned future completes on the caller's Vert.x thread. A failure fails
 * the future with the exception message only, whether it is thrown while the request is being
 * started or reported by etcd. The bean exists only when storage.mode is etcd or unset, and other
 * code selects it by the name etcdStore.
 */
package cse.common.datastore.etcd;

import com.coreos.jetcd.Client;
import com.coreos.jetcd.data.ByteSequence;
import com.coreos.jetcd.kv.DeleteResponse;
import com.coreos.jetcd.kv.GetResponse;
import com.coreos.jetcd.kv.PutResponse;
import com.coreos.jetcd.lease.LeaseGrantResponse;
import com.coreos.jetcd.options.DeleteOption;
import com.coreos.jetcd.options.GetOption;
import com.coreos.jetcd.options.PutOption;

import cse.common.datastore.KVStore;

import io.vertx.core.Context;
import io.vertx.core.Future;
import io.vertx.core.Vertx;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Component;

@Component(value = "etcdStore")
@ConditionalOnExpression("'${storage.mode:etcd}' == 'etcd'")
public class EtcdStore implements KVStore {
    @Autowired
    private Vertx vertx;

    @Autowired
    private Client etcdClient;

    /**
     * Reads one exact key. The future yields null when etcd returns no pair, and otherwise the
     * first pair's value decoded as UTF-8; for example, key "a" holding "1" gives "1".
     */
    @Override
    public Future<String> getValue(String key) {
        Future<String> future = Future.future();

        try {
            // The context is captured before the request starts because the jetcd callbacks run on
            // another thread, where getOrCreateContext would not return the caller's context.
            Context context = vertx.getOrCreateContext();
            CompletableFuture<GetResponse> getFuture = etcdClient
                    .getKVClient()
                    .get(ByteSequence.fromString(key));
            // thenAcceptAsync runs the callback on a pool thread, so the result is handed back
            // through runOnContext instead of completing the Vert.x future there.
            getFuture.thenAcceptAsync(response ->
                    context.runOnContext(action ->
                            future.complete(response.getCount() == 0
                                    ? null
                                    : response.getKvs().get(0).getValue().toStringUtf8())))
                    .exceptionally(throwable -> {
                        // Only the message is kept, so callers get a plain failure and cannot tell
                        // error types apart.
                        future.fail(throwable.getMessage());
                        return null;
                    });
        } catch (Exception e) {
            // Synchronous failures while building or sending the request also fail the future, so
            // the method never throws to its caller.
            future.fail(e.getMessage());
        }
        return future;
    }

    /**
     * Returns the values of every key that starts with the given text, in the order etcd returns
     * them. For example, "/svc/" with "/svc/a"="x" and "/svc/b"="y" gives ["x", "y"].
     */
    @Override
    public Future<List<String>> getValues(String key) {
        Future<List<String>> future = Future.future();
        ByteSequence byteKey = ByteSequence.fromString(key);

        try {
            Context context = vertx.getOrCreateContext();
            // Passing the key both as the range start and as the prefix option asks etcd for the
            // whole prefix range.
            CompletableFuture<GetResponse> getFuture = etcdClient
                    .getKVClient()
                    .get(byteKey, GetOption.newBuilder().withPrefix(byteKey).build());
            getFuture.thenAcceptAsync(response ->
                    context.runOnContext(action ->
                            future.complete(response.getKvs().stream()
                                    .map(n -> n.getValue().toStringUtf8())
                                    .collect(Collectors.toList()))))
                    .exceptionally(throwable -> {
                        future.fail(throwable.getMessage());
                        return null;
                    });
        } catch (Exception e) {
            future.fail(e.getMessage());
        }
        return future;
    }

    /**
     * Same prefix range as getValues, but keeps each key beside its value. For example, "/svc/"
     * gives {"/svc/a"="x", "/svc/b"="y"}, and an empty range gives an empty map.
     */
    @Override
    public Future<Map<String, String>> getKeyValues(String prefixKey) {
        Future<Map<String, String>> future = Future.future();
        ByteSequence byteKey = ByteSequence.fromString(prefixKey);

        try {
            Context context = vertx.getOrCreateContext();
            CompletableFuture<GetResponse> getFuture = etcdClient
                    .getKVClient()
                    .get(byteKey, GetOption.newBuilder().withPrefix(byteKey).build());
            getFuture.thenAcceptAsync(response ->
                    context.runOnContext(action ->
                            future.complete(response.getKvs().stream()
                                    .collect(Collectors.toMap(
                                            kv -> kv.getKey().toStringUtf8(),
                                            kv -> kv.getValue().toStringUtf8())))))
                    .exceptionally(throwable -> {
                        future.fail(throwable.getMessage());
                        return null;
                    });
        } catch (Exception e) {
            future.fail(e.getMessage());
        }
        return future;
    }

    /**
     * Deletes one exact key. The future yields the key itself when etcd removed something and null
     * when the key did not exist, which lets callers tell the two cases apart.
     */
    @Override
    public Future<String> delete(String key) {
        Future<String> future = Future.future();

        try {
            Context context = vertx.getOrCreateContext();
            CompletableFuture<DeleteResponse> deleteFuture = etcdClient
                    .getKVClient()
                    .delete(ByteSequence.fromString(key));
            deleteFuture.thenAcceptAsync(response ->
                    context.runOnContext(action ->
                            future.complete(response.getDeleted() == 0
                                    ? null
                                    : key))
            )
                    .exceptionally(throwable -> {
                        future.fail(throwable.getMessage());
                        return null;
                    });
        } catch (Exception e) {
            future.fail(e.getMessage());
        }
        return future;
    }

    /**
     * withPrevKV makes etcd send back the overwritten pair, so the future yields the old value, or
     * null for a new key. For example, putting "2" on a key that held "1" yields "1".
     */
    @Override
    public Future<String> put(String key, String value) {
        Future<String> future = Future.future();
        try {
            Context context = vertx.getOrCreateContext();
            CompletableFuture<PutResponse> putFuture = etcdClient
                    .getKVClient()
                    .put(ByteSequence.fromString(key),
                            ByteSequence.fromString(value),
                            PutOption.newBuilder().withPrevKV().build());
            putFuture.thenAcceptAsync(response ->
                    context.runOnContext(action -> future.complete(response.hasPrevKv() ? response.getPrevKv()
                            .getValue().toStringUtf8() : null)))
                    .exceptionally(throwable -> {
                        future.fail(throwable.getMessage());
                        return null;
                    });
        } catch (Exception e) {
            future.fail(e.getMessage());
        }
        return future;
    }

    /**
     * Grants a fresh lease of ttl seconds for every call, then writes the pair attached to it.
     * Nothing here renews the lease, so the key is removed when the lease expires. Writing an
     * existing key moves it onto the new lease.
     */
    @Override
    public Future<String> putWithTTL(String key, String value, int ttl) {
        Future<String> future = Future.future();
        try {
            Context context = vertx.getOrCreateContext();
            CompletableFuture<LeaseGrantResponse> leaseFuture =
                    etcdClient.getLeaseClient().grant(ttl);
            // The put is started inside the lease callback because it needs the granted lease ID.
            // It runs on a pool thread, which is why the context captured above is still used to
            // complete the future.
            leaseFuture.thenAcceptAsync(leaseResponse -> {
                long leaseID = leaseResponse.getID();
                CompletableFuture<PutResponse> putFuture = etcdClient
                        .getKVClient()
                        .put(ByteSequence.fromString(key),
                                ByteSequence.fromString(value),
                                PutOption.newBuilder().withLeaseId(leaseID).withPrevKV().build());
                putFuture.thenAcceptAsync(response ->
                        context.runOnContext(action -> future.complete(response.hasPrevKv() ? response.getPrevKv()
                                .getValue().toStringUtf8() : null)))
                        .exceptionally(throwable -> {
                            // This handler covers a failed put. The outer exceptionally covers a
                            // failed lease grant, so both steps end in a failed future.
                            future.fail(throwable.getMessage());
                            return null;
                        });

            }).exceptionally(throwable -> {
                future.fail(throwable.getMessage());
                return null;
            });
        } catch (Exception e) {
            future.fail(e.getMessage());
        }
        return future;
    }

    /**
     * Removes every key that starts with the prefix. The future yields the prefix when at least
     * one key was deleted and null when none matched; for example, "/svc/" with three keys under
     * it yields "/svc/".
     */
    @Override
    public Future<String> deleteByKeyPrefix(String keyPrefix) {
        Future<String> future = Future.future();
        try {
            ByteSequence byteKeyPrefix = ByteSequence.fromString(keyPrefix);

            Context context = vertx.getOrCreateContext();

            CompletableFuture<DeleteResponse> deleteFuture = etcdClient
                    .getKVClient()
                    .delete(byteKeyPrefix, DeleteOption.newBuilder().withPrefix(byteKeyPrefix).build());
            deleteFuture.thenAcceptAsync(response ->
                    context.runOnContext(action ->
                            future.complete(response.getDeleted() == 0 ? null : keyPrefix))
            )
                    .exceptionally(throwable -> {
                        future.fail(throwable.getMessage());
                        return null;
                    });
        } catch (Exception e) {
            future.fail(e.getMessage());
        }
        return future;

    }

    /**
     * Yields the value and the key's modification revision joined by "#", such as "v1#42", or null
     * when the key is absent. The value may itself contain "#", so the revision is the text after
     * the last one.
     */
    @Override
    public Future<String> getValueAndModVersion(String key) {
        Future<String> future = Future.future();

        try {
            Context context = vertx.getOrCreateContext();
            CompletableFuture<GetResponse> getFuture = etcdClient
                    .getKVClient()
                    .get(ByteSequence.fromString(key));
            getFuture.thenAcceptAsync(response ->
                    context.runOnContext(action ->
                            future.complete(response.getCount() == 0
                                    ? null
                                    : response.getKvs().get(0).getValue().toStringUtf8() + "#" +
                                    response.getKvs().get(0).getModRevision())))
                    .exceptionally(throwable -> {
                        future.fail(throwable.getMessage());
                        return null;
                    });
        } catch (Exception e) {
            future.fail(e.getMessage());
        }
        return future;
    }

}
