/*
 * Logs each finished span as text after converting it to the older Zipkin span model. It keeps
 * only the core annotations, sorted, and fills a missing timestamp or duration from them. It also
 * clears the endpoint on every binary annotation before building the span and logging it at info
 * level.
 */
package cse.common.metric.zipkin;

import brave.internal.V2SpanConverter;

import java.util.Collection;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import zipkin.Annotation;
import zipkin.Constants;

import zipkin2.Span;
import zipkin2.reporter.Reporter;

@Component
public class TraceRepoter implements Reporter<Span> {
  private static final Logger LOGGER = LoggerFactory.getLogger(TraceRepoter.class);

  @Override
  public void report(Span span) {
    zipkin.Span rpcSpan = V2SpanConverter.toSpan(span);
    Collection<Annotation> annotations =
        rpcSpan.annotations.stream()
            .filter(ann -> Constants.CORE_ANNOTATIONS.contains(ann.value))
            .sorted()
            .collect(Collectors.toList());
    Long timestamp = rpcSpan.timestamp;
    Long duration = rpcSpan.duration;
    if (timestamp == null || duration == null) {
      Annotation[] annotationsList = annotations.toArray(new Annotation[annotations.size()]);
      int size = annotationsList.length;
      if (size > 0) {
        if (timestamp == null) {
          timestamp = annotationsList[0].timestamp;
        }
        if (duration == null) {
          // Example: core annotations at 100 and 350 with no timestamp give a timestamp of 100 and
          // a duration of 250; if only the duration is missing, it is measured from the span's own
          // timestamp.
          duration = annotationsList[size - 1].timestamp - timestamp;
        }
      } else {
        if (timestamp == null) {
          // With no core annotations, any missing value becomes zero, so the logged span never
          // carries a null timestamp or duration.
          timestamp = 0L;
        }
        if (duration == null) {
          duration = 0L;
        }
      }
    }
    LOGGER.info(rpcSpan
        .toBuilder()
        .timestamp(timestamp)
        .duration(duration)
        .annotations(annotations)
        .binaryAnnotations(rpcSpan.binaryAnnotations
            .stream()
            .map(bin -> bin.toBuilder()
                .endpoint(null)
                .build())
            .collect(Collectors.toList()))
        .build()
        .toString());
  }
}
