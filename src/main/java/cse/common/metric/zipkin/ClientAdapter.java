/*
 * Lets brave's client tracing read method, path, URL, headers and status from Vert.x client
 * requests and responses.
 */
package cse.common.metric.zipkin;

import brave.http.HttpClientAdapter;

import io.vertx.core.http.HttpClientRequest;
import io.vertx.core.http.HttpClientResponse;

/**
 * brave 读取 Vert.x 客户端请求与应答
 */
public class ClientAdapter extends HttpClientAdapter<HttpClientRequest, HttpClientResponse> {
  @Override
  public String method(HttpClientRequest request) {
    // The enum name, such as GET.
    return request.method().name();
  }

  @Override
  public String path(HttpClientRequest request) {
    return request.path();
  }

  @Override
  public String url(HttpClientRequest request) {
    return request.absoluteURI();
  }

  @Override
  public String requestHeader(HttpClientRequest request, String name) {
    return request.headers().get(name);
  }

  @Override
  public Integer statusCode(HttpClientResponse response) {
    // A null response yields a null status instead of a NullPointerException.
    return response == null ? null : response.statusCode();
  }
}
