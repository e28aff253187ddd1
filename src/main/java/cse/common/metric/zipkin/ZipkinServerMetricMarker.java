/*
 * Traces incoming Vert.x web requests with Brave. start reads trace headers from the request and
 * begins a server span. It stores the span's context in the routing context under the key the
 * client marker reads, so outgoing calls made while handling the request join the same trace. The
 * returned tracker ends the span with the response and any failure, then removes the stored
 * context.
 */
package cse.common.metric.zipkin;

import brave.Span;
import brave.http.HttpServerHandler;
import brave.http.HttpTracing;
import brave.propagation.TraceContext;

import cse.common.metric.ServerMetricMarker;
import cse.common.metric.Tracker;

import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.ext.web.RoutingContext;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ZipkinServerMetricMarker implements ServerMetricMarker, InitializingBean {

  @Autowired
  private HttpTracing httpTracing;

  private TraceContext.Extractor<HttpServerRequest> extractor;

  private HttpServerHandler<HttpServerRequest, HttpServerResponse> handler;

  @Override
  public Tracker start(RoutingContext context) {
    Span span = handler.handleReceive(extractor, context.request());
    context.put("x-metric-span-context", span.context());
    // The status argument is ignored; the outcome comes from the response and the routing
    // context's failure.
    return status -> {
      handler.handleSend(context.response(), context.failure(), span);
      // Removal after finishing stops later client calls on this context from using an ended span
      // as their parent.
      context.remove("x-metric-span-context");
    };
  }

  @Override
  public void afterPropertiesSet() throws Exception {
    extractor = this.httpTracing.tracing().propagation().extractor((carrier, key) -> {
      return carrier.getHeader(key);
    });
    handler = HttpServerHandler.create(httpTracing, new ServerAdapter());
  }
}
