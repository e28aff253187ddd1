/*
 * Traces outgoing Vert.x HTTP client requests with Brave. Setup runs after injection and builds a
 * header injector, a client handler and a client tracer that share one adapter. Each start picks a
 * span, writes the trace headers onto the request and records the send. The returned tracker
 * finishes that span with the response or error.
 */
package cse.common.metric.zipkin;

import brave.Span;
import brave.http.HttpClientAdapter;
import brave.http.HttpClientHandler;
import brave.http.HttpTracing;
import brave.propagation.TraceContext;

import cse.common.http.ClientMetricMarker;
import cse.common.http.ClientTracker;
import cse.common.http.HttpRequestContext;

import io.vertx.core.http.HttpClientRequest;
import io.vertx.core.http.HttpClientResponse;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component(value = "ZipkinMetricMarker")
public class ZipkinClientMetricMarker implements ClientMetricMarker, InitializingBean {

  @Autowired
  private HttpTracing httpTracing;

  private ClientTracer<HttpClientRequest, HttpClientResponse> tracer;

  private TraceContext.Injector<HttpClientRequest> injector;

  private HttpClientHandler<HttpClientRequest, HttpClientResponse> handler;

  @Override
  public ClientTracker<HttpClientResponse> start(HttpRequestContext context) {
    // The key is the one the server marker stores; a null parent starts a new trace instead of a
    // child span.
    Span span = tracer.nextSpan(context.get("x-metric-span-context"), context.getRequest());
    handler.handleSend(injector, context.getRequest(), span);
    // The span is captured by the tracker, so calling it is what finishes and reports the span.
    return (response, error) -> handler.handleReceive(response, error, span);
  }

  @Override
  public void afterPropertiesSet() throws Exception {
    injector = this.httpTracing.tracing().propagation()
        .injector((carrier, key, value) -> carrier.putHeader(key, value));
    HttpClientAdapter<HttpClientRequest, HttpClientResponse> adapter = new ClientAdapter();
    handler = HttpClientHandler.create(httpTracing, adapter);
    tracer = new ClientTracer<>(this.httpTracing, adapter);
  }

}
