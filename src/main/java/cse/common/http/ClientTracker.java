/*
 * Receives one request's outcome: a response, or a failure, with null for the other.
 */
package cse.common.http;

public interface ClientTracker<Resp> {
    void complete(Resp resp, Throwable failure);
}
