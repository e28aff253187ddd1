/*
 * Chooses the span for an outgoing HTTP request. With a parent context it makes a child span;
 * otherwise it starts a new trace, using the client sampler's decision for the request.
 */
package cse.common.metric.zipkin;

import brave.Span;
import brave.Tracer;
import brave.http.HttpAdapter;
import brave.http.HttpClientAdapter;
import brave.http.HttpSampler;
import brave.http.HttpTracing;
import brave.propagation.SamplingFlags;
import brave.propagation.TraceContext;

public class ClientTracer<Req, Resp> {
  final Tracer tracer;

  final HttpSampler sampler;

  final HttpAdapter<Req, Resp> adapter;

  public ClientTracer(HttpTracing httpTracing, HttpClientAdapter<Req, Resp> adapter) {
    this.tracer = httpTracing.tracing().tracer();
    this.sampler = httpTracing.clientSampler();
    this.adapter = adapter;
  }

  public Span nextSpan(TraceContext parent, Req req) {
    if (parent != null) {
      return tracer.newChild(parent);
    }
    Boolean sampled = sampler.trySample(this.adapter, req);
    // A null decision means the HTTP sampler has no opinion, so the tracer's own sampler decides.
    if (sampled == null) {
      return tracer.newTrace();
    }
    return tracer.newTrace(sampled ? SamplingFlags.SAMPLED : SamplingFlags.NOT_SAMPLED);
  }
}
