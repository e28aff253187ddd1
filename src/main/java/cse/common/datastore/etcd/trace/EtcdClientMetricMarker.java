/*
 * Traces etcd client calls with Brave. For an etcd request context, it opens a span under the
 * trace context stored as "x-metric-span-context" and records the send through an HTTP client
 * handler built on EtcdTraceAdapter. It then returns a tracker that closes the span with the
 * response or error. afterPropertiesSet builds the injector, handler and tracer, so it has to run
 * before start.
 */
package cse.common.datastore.etcd.trace;

import brave.Span;
import brave.http.HttpClientAdapter;
import brave.http.HttpClientHandler;
import brave.http.HttpTracing;
import brave.propagation.TraceContext;

import cse.common.http.ClientMetricMarker;
import cse.common.http.ClientTracker;
import cse.common.http.HttpRequestContext;
import cse.common.metric.zipkin.ClientTracer;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("EtcdMetricMarker")
public class EtcdClientMetricMarker implements ClientMetricMarker, InitializingBean {

    @Autowired
    protected HttpTracing httpTracing;

    private ClientTracer<EtcdClientReq, EtcdClientResp> etcdTracker;

    private TraceContext.Injector<EtcdClientReq> injector;


    private HttpClientHandler<EtcdClientReq, EtcdClientResp> etcdHandler;

    @Override
    public ClientTracker<EtcdClientResp> start(HttpRequestContext context) {
        // Other context types are not traced, and callers get null instead of a tracker.
        if (!(context instanceof EtcdRequestContext)) {
            return null;
        }

        EtcdRequestContext etcdContext = (EtcdRequestContext) context;

        //start new span
        TraceContext parent = etcdContext.get("x-metric-span-context");
        Span span = etcdTracker.nextSpan(parent, etcdContext.getEtcdReq());
        //set timestamp info based on rpc
        etcdHandler.handleSend(injector, etcdContext.getEtcdReq(),
                span);
        // The span stays open until this tracker is called with the response or error.
        return (response, error) -> {
            etcdHandler.handleReceive(response, error, span);
        };
    }


    @Override
    public void afterPropertiesSet() throws Exception {
        // The setter writes nothing, so handleSend carries no trace headers with the etcd request.
        this.injector =
                httpTracing.tracing().propagation().injector((req, key, value) -> {
                });
        HttpClientAdapter<EtcdClientReq, EtcdClientResp> adapter = new EtcdTraceAdapter();
        etcdHandler = HttpClientHandler.create(httpTracing, adapter);
        etcdTracker = new ClientTracer<>(httpTracing, adapter);
    }

}
