/*
 * Builds the Brave tracing beans. The Tracing bean tags spans with this service's name, host and
 * port, samples new traces at the configured rate and sends finished spans to the injected
 * reporter. HttpTracing adds the injected server and client parsers on top of it. The trace
 * context holder supplied here never holds a current span, so parent spans have to be passed
 * explicitly instead of being found through thread-local state.
 */
package cse.common.metric.zipkin;

import brave.Tracing;
import brave.http.HttpClientParser;
import brave.http.HttpServerParser;
import brave.http.HttpTracing;
import brave.propagation.CurrentTraceContext;
import brave.propagation.TraceContext;
import brave.sampler.Sampler;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import zipkin2.Endpoint;
import zipkin2.Span;
import zipkin2.reporter.Reporter;

@Configuration
public class MetricAutoConfiguration {
  @Value("${cse.service-name:CSE}")
  private String serviceName;

  @Autowired
  private Reporter<Span> reporter;

  /**
   * Fraction of new traces that are sampled, 0.5 by default; Sampler.create accepts only values
   * from 0 to 1.
   */
  @Value("${cse.server.tracing.sample_rate:0.5}")
  private float rate;

  @Value("${cse.server.host:127.0.0.1}")
  private String host;

  @Value("${cse.server.port:0}")
  private Integer port;

  @Autowired
  private HttpServerParser serverParser;

  @Autowired
  private HttpClientParser clientParser;

  @Bean
  Tracing tracing(CurrentTraceContext currentTraceContext) {
    Endpoint endpoint = Endpoint.newBuilder().serviceName(serviceName).ip(host).port(port).build();
    return Tracing.newBuilder().localEndpoint(endpoint).currentTraceContext(currentTraceContext)
        .traceId128Bit(true)
        .sampler(Sampler.create(this.rate))
        .spanReporter(this.reporter).build();
  }

  @Bean
  CurrentTraceContext currentTraceContext() {
    // get always returns null and every scope does nothing, which is why the client marker takes
    // its parent from the request context.
    return new CurrentTraceContext() {

      @Override
      public TraceContext get() {
        return null;
      }

      @Override
      public Scope newScope(TraceContext currentSpan) {
        return () -> {};
      }
    };
  }

  @Bean
  HttpTracing httpTracing(Tracing tracing) {
    return HttpTracing.newBuilder(tracing)
        .serverParser(this.serverParser)
        .clientParser(this.clientParser).build();
  }
}
