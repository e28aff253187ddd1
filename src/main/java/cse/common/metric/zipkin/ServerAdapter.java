/*
 * Lets brave's server tracing read method, path, URL, headers and status from Vert.x server
 * requests and responses.
 */
package cse.common.metric.zipkin;

import brave.http.HttpServerAdapter;

import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.http.HttpServerResponse;

/**
 * brave 读取 Vert.x 服务端请求与应答
 */
public class ServerAdapter extends HttpServerAdapter<HttpServerRequest, HttpServerResponse> {
  @Override
  public String method(HttpServerRequest request) {
    // rawMethod keeps the method text as received, so non-standard verbs are reported unchanged.
    return request.rawMethod();
  }

  @Override
  public String path(HttpServerRequest request) {
    return request.path();
  }

  @Override
  public String url(HttpServerRequest request) {
    return request.absoluteURI();
  }

  @Override
  public String requestHeader(HttpServerRequest request, String name) {
    return request.getHeader(name);
  }

  @Override
  public Integer statusCode(HttpServerResponse response) {
    // A null response yields a null status instead of a NullPointerException.
    return response == null ? null : response.getStatusCode();
  }
}
