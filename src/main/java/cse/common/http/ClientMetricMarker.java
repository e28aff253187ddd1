/*
 * Starts a tracker for one request from its request context.
 */
package cse.common.http;

public interface ClientMetricMarker {
    <Resp> ClientTracker<Resp> start(HttpRequestContext ctx);
}
