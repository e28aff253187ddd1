/*
 * Called by MetricInterceptor with the response status code when the response body ends.
 */
package cse.common.metric;

public interface Tracker {

  void complete(int statusCode);
}
