/*
 * Wraps a Vert.x HttpClient so every request it creates becomes a CseHttpClientRequest paired with
 * a fresh HttpRequestContext. Overloads taking a response handler notify the context through
 * onResponse before the caller's handler runs; close passes straight to the wrapped client.
 */
package cse.common.http;

import io.vertx.core.Handler;
import io.vertx.core.http.HttpClient;
import io.vertx.core.http.HttpClientRequest;
import io.vertx.core.http.HttpClientResponse;
import io.vertx.core.http.HttpMethod;

import java.util.function.Function;

public class CseHttpClient {
    private HttpClient delegate;

    public CseHttpClient(HttpClient client) {
        this.delegate = client;
    }

    private HttpClientRequestExt wrapRequest(HttpClientRequest request) {
        HttpRequestContext context = HttpRequestContext.build();
        return new CseHttpClientRequest(request, context);
    }

    /**
     * The context is built before the request so the response lambda can capture it.
     */
    private HttpClientRequestExt wrapRequest(Function<HttpRequestContext, HttpClientRequest> requestFunc) {
        HttpRequestContext context = HttpRequestContext.build();
        return new CseHttpClientRequest(requestFunc.apply(context), context);
    }

    public void close() {
        delegate.close();
    }

    public HttpClientRequestExt request(HttpMethod method, String requestURI) {
        return wrapRequest(delegate.request(method, requestURI));
    }

    public HttpClientRequestExt request(HttpMethod method, int port, String host, String requestURI) {
        return wrapRequest(ctx ->
                delegate.request(method, port, host, requestURI));
    }

    public HttpClientRequestExt request(HttpMethod method, int port, String host, String requestURI, Handler<HttpClientResponse> responseHandler) {
        return wrapRequest(ctx ->
                delegate.request(method, port, host, requestURI, rsp -> {
                    // The context is updated first, so it already holds the response when the
                    // caller's handler runs.
                    ctx.onResponse(rsp);
                    responseHandler.handle(rsp);
                }));
    }

    public HttpClientRequestExt request(HttpMethod method, String requestURI, Handler<HttpClientResponse> responseHandler) {
        return wrapRequest(ctx ->
                delegate.request(method, requestURI, rsp -> {
                    ctx.onResponse(rsp);
                    responseHandler.handle(rsp);
                }));
    }

}
