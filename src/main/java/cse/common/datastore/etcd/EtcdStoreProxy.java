/*
 * Acts as the primary KVStore bean whenever etcd storage is active, so injected stores reach etcd
 * through it and every call is measured. Each interface method forwards to a JDK dynamic proxy
 * whose handler is this object. The handler records the operation and key in an
 * EtcdRequestContext, calls the same method on the etcdStore bean, and wraps the returned future
 * so that its outcome is reported to the EtcdMetricMarker tracker. The proxy is built lazily and
 * kept in a static field.
 */
package cse.common.datastore.etcd;

import cse.common.datastore.KVStore;
import cse.common.datastore.etcd.trace.EtcdClientReq;
import cse.common.datastore.etcd.trace.EtcdClientResp;
import cse.common.datastore.etcd.trace.EtcdRequestContext;
import cse.common.http.ClientMetricMarker;
import cse.common.http.ClientTracker;

import io.vertx.core.Future;
import io.vertx.core.http.HttpMethod;
import io.vertx.ext.web.RoutingContext;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Component
@Primary
@ConditionalOnExpression("'${storage.mode:etcd}' == 'etcd'")
public class EtcdStoreProxy implements InvocationHandler, KVStore {

    @Autowired
    @Qualifier(value = "etcdStore")
    private KVStore kvStore;

    @Autowired
    @Qualifier(value = "EtcdMetricMarker")
    private ClientMetricMarker metricMarker;

    /**
     * Static, so it is shared by every instance of this class. Its handler is whichever instance
     * first called getInstance.
     */
    private static KVStore proxyInstance = null;

    /**
     * Synchronized so concurrent first calls build only one proxy. The proxy takes the interfaces
     * of the etcdStore bean's class, which is how it implements KVStore.
     */
    public synchronized KVStore getInstance() {
        if (proxyInstance == null) {
            Class<?> clazz = kvStore.getClass();
            proxyInstance = (KVStore) Proxy.newProxyInstance(
                    clazz.getClassLoader(),
                    clazz.getInterfaces(),
                    this);
        }
        return proxyInstance;
    }

    /**
     * Maps a KVStore call to an HTTP-style verb for tracing: getValue and getKeyValues map to GET,
     * putWithTTL maps to PUT, deleteByKeyPrefix maps to DELETE, and any other name falls back to
     * GET.
     */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        EtcdRequestContext ctx;
        HttpMethod httpMethod = HttpMethod.GET;
        // the request type is derived from the method naming convention
        String name = method.getName();
        if (name.startsWith("get")) {
            httpMethod = HttpMethod.GET;
        } else if (name.startsWith("put")) {
            httpMethod = HttpMethod.PUT;
        } else if (name.startsWith("delete")) {
            httpMethod = HttpMethod.DELETE;
        }

        // Overloads that take a RoutingContext tie the trace to that web request. The others start
        // a context of their own, with the key as the first argument.
        if (args[0] instanceof RoutingContext) {
            // the call carries a RoutingContext, so the key is the second argument
            ctx = preRequest((RoutingContext) args[0], httpMethod.name(), (String) args[1]);
        } else {
            ctx = preRequest(httpMethod.name(), (String) args[0]);
        }

        // Runs the real etcd call reflectively on the etcdStore bean, not on the proxy, which
        // avoids re-entering this handler. Every KVStore method shown returns a Future, so the
        // cast holds for them.
        return metricMark(ctx, (Future<?>) method.invoke(kvStore, args));
    }

    /**
     * This override and each one below only route through the proxy, so that every call passes
     * through invoke and gets traced.
     */
    @Override
    public Future<String> getValue(String key) {
        return getInstance().getValue(key);
    }

    @Override
    public Future<String> getValueAndModVersion(String key) {
        return getInstance().getValueAndModVersion(key);
    }

    @Override
    public Future<String> getValueAndModVersion(RoutingContext context, String key) {
        return getInstance().getValueAndModVersion(context, key);
    }

    @Override
    public Future<String> delete(String key) {
        return getInstance().delete(key);
    }

    @Override
    public Future<String> put(String key, String value) {
        return getInstance().put(key, value);
    }

    @Override
    public Future<String> putWithTTL(String key, String value, int ttl) {
        return getInstance().putWithTTL(key, value, ttl);
    }

    @Override
    public Future<List<String>> getValues(String key) {
        return getInstance().getValues(key);
    }

    @Override
    public Future<Map<String, String>> getKeyValues(String prefixKey) {
        return getInstance().getKeyValues(prefixKey);
    }

    @Override
    public Future<String> deleteByKeyPrefix(String keyPrefix) {
        return getInstance().deleteByKeyPrefix(keyPrefix);
    }

    @Override
    public Future<String> getValue(RoutingContext context, String key) {
        return getInstance().getValue(context, key);
    }

    @Override
    public Future<String> delete(RoutingContext context, String key) {
        return getInstance().delete(context, key);
    }

    @Override
    public Future<String> put(RoutingContext context, String key, String value) {
        return getInstance().put(context, key, value);
    }

    @Override
    public Future<String> putWithTTL(RoutingContext context, String key, String value, int ttl) {
        return getInstance().putWithTTL(context, key, value, ttl);
    }

    @Override
    public Future<List<String>> getValues(RoutingContext context, String key) {
        return getInstance().getValues(context, key);
    }

    @Override
    public Future<Map<String, String>> getKeyValues(RoutingContext context, String prefixKey) {
        return getInstance().getKeyValues(context, prefixKey);
    }

    @Override
    public Future<String> deleteByKeyPrefix(RoutingContext context, String keyPrefix) {
        return getInstance().deleteByKeyPrefix(context, keyPrefix);
    }

    private EtcdRequestContext preRequest(RoutingContext context, String method, String key) {
        EtcdRequestContext ctx = EtcdRequestContext.build(context);
        ctx.onRequest(EtcdClientReq.request(method, key));
        return ctx;
    }

    private EtcdRequestContext preRequest(String method, String key) {
        EtcdRequestContext ctx = EtcdRequestContext.build();
        ctx.onRequest(EtcdClientReq.request(method, key));
        return ctx;
    }

    /**
     * Starts the tracker before waiting, then returns a new future. The request context records
     * the outcome before the caller's future completes, and the tracker is closed in both
     * branches.
     */
    private <T> Future<T> metricMark(EtcdRequestContext ctx, Future<T> origin) {
        ClientTracker<EtcdClientResp> tracker = metricMarker.start(ctx);
        Future<T> future = Future.future();

        origin.setHandler(ar -> {
            if (ar.failed()) {
                ctx.onResponse(EtcdClientResp.fail(ar.cause()));
                future.fail(ar.cause());
            } else {
                ctx.onResponse(EtcdClientResp.succeed());
                future.complete(ar.result());
            }
            // Passes the recorded response and cause, so a failure is tracked along with its
            // cause.
            tracker.complete(ctx.getEtcdResp(), ctx.getCause());
        });
        return future;
    }
}
