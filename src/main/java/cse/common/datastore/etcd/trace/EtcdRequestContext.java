/*
 * Request context for traced etcd calls, carrying the request and response wrappers that
 * EtcdClientMetricMarker and callers fill in.
 */
package cse.common.datastore.etcd.trace;

import cse.common.http.HttpRequestContext;

import io.vertx.ext.web.RoutingContext;

import java.util.Objects;

public final class EtcdRequestContext extends HttpRequestContext {
    private EtcdClientReq etcdReq;

    private EtcdClientResp etcdResp;

    private EtcdRequestContext() {
    }

    public static EtcdRequestContext build() {
        return new EtcdRequestContext();
    }

    public static EtcdRequestContext build(RoutingContext context) {
        EtcdRequestContext ctx = new EtcdRequestContext();
        // A null routing context yields a context with no parent span context set.
        if (Objects.nonNull(context)) {
            ctx.set("x-metric-span-context", context.data().get("x-metric-span-context"));
        }
        return ctx;
    }

    public void onRequest(EtcdClientReq request) {
        this.etcdReq = request;
    }

    public void onResponse(EtcdClientResp response) {
        this.etcdResp = response;
        // Copies the failure into the inherited cause field, so a successful response sets it to
        // null.
        this.cause = response.getCause();
    }

    public EtcdClientReq getEtcdReq() {
        return etcdReq;
    }

    public EtcdClientResp getEtcdResp() {
        return etcdResp;
    }
}
