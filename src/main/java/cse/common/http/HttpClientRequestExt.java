/*
 * Adds to Vert.x HttpClientRequest a fluent way to register request lifecycle listeners.
 */
package cse.common.http;

import io.vertx.core.http.HttpClientRequest;

import java.util.function.BiConsumer;

public interface HttpClientRequestExt extends HttpClientRequest {

    HttpClientRequestExt addEventAware(BiConsumer<HttpRequestContext, HttpRequestContext.Event> aware);

}
