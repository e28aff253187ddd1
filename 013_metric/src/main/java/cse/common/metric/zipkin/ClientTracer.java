package cse.common.metric.zipkin;

import brave.Span;
import brave.Tracer;
import brave.http.HttpAdapter;
import brave.http.HttpClientAdapter;
import brave.http.HttpTracing;
import brave.propagation.TraceContext;
import brave.sampler.Sampler;

public class ClientTracer<Req, Resp> {
  final Tracer tracer;
  final Sampler sampler;
  final HttpAdapter<Req, Resp> adapter;

  public ClientTracer(HttpTracing httpTracing, HttpClientAdapter<Req, Resp> adapter) {
    this.tracer = httpTracing.tracing().tracer();
    this.sampler = httpTracing.tracing().sampler();
    this.adapter = adapter;
  }

  public Span nextSpan(TraceContext parent, Req req) {
    if (parent != null) {
      return tracer.newChild(parent);
    } else {
      return tracer.withSampler(sampler).newTrace();
    }
  }
}
