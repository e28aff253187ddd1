/*
 * Sends one synchronous HTTP request through Apache HttpClient and returns the outcome as a
 * loosely typed map. The get, post and put wrappers pass a lowercase method name to handle. handle
 * builds the request, copies the caller's headers onto it and executes it on the client
 * CommonHttpsClient returns for the given sslRoot. It then collects the status, headers and body
 * text.
 */
package cse.common.https;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

/**
 * 请求HTTP
 */
public final class HttpsClientUtil {

  private HttpsClientUtil() {
  }

  /**
   * Result keys are "statusCode" (Integer), "headers" (Header[]) and, only when the response has
   * an entity, "responseContent" (String decoded as UTF-8), so callers must cast values and check
   * that last key for null.
   */
  public static Map<String, Object> handle(String method, String url, Map<String, String> headers,
      String body, String sslRoot) throws ParseException, IOException {
    Map<String, Object> result = new HashMap<>();
    HttpResponse response;
    HttpRequestBase request = buildRequest(url, method, body);

    if (headers != null) {
      for (Map.Entry<String, String> entry : headers.entrySet()) {
        // Headers are appended in map iteration order; a null map sends the request with no extra
        // headers.
        request.addHeader(entry.getKey(), entry.getValue());
      }
    }

    response = CommonHttpsClient.getHttpClient(sslRoot).execute(request);
    int statusCode = response.getStatusLine().getStatusCode();
    result.put("statusCode", statusCode);

    Header[] responseHeaders = response.getAllHeaders();
    result.put("headers", responseHeaders);

    HttpEntity entity = response.getEntity();
    String responseContent = "";
    if (entity != null) {
      responseContent = EntityUtils.toString(entity, "UTF-8");
      result.put("responseContent", responseContent);
    }

    // Releases the entity's stream so the connection can be returned; it does nothing for a null
    // entity.
    EntityUtils.consumeQuietly(entity);

    return result;
  }

  private static HttpRequestBase buildRequest(String url, String method, String body)
      throws UnsupportedEncodingException {
    // Method names match case-sensitively: "GET" or "delete" reach the default branch and throw
    // IllegalArgumentException, and a null method throws NullPointerException from the string
    // switch.
    switch (method) {
      case "get":
        return new HttpGet(url);

      case "post":
        HttpPost httpPost = new HttpPost(url);
        // A null body leaves the request without an entity; a non-null body is sent as UTF-8 text.
        httpPost.setEntity(body == null ? null : new StringEntity(body, StandardCharsets.UTF_8));
        return httpPost;

      case "put":
        HttpPut httpPut = new HttpPut(url);
        httpPut.setEntity(body == null ? null : new StringEntity(body, StandardCharsets.UTF_8));
        return httpPut;

      default:
        throw new IllegalArgumentException("not impleted method" + method);
    }
  }

  public static Map<String, Object> get(String url, Map<String, String> headers, String sslRoot)
      throws ParseException, IOException {
    // The empty body passed here is never used, because the "get" branch builds an HttpGet with no
    // entity.
    return handle("get", url, headers, "", sslRoot);
  }

  public static Map<String, Object> post(String url, Map<String, String> headers, String body,
      String sslRoot) throws ParseException, IOException {
    return handle("post", url, headers, body, sslRoot);
  }

  public static Map<String, Object> put(String url, Map<String, String> headers, String body,
      String sslRoot) throws ParseException, IOException {
    return handle("put", url, headers, body, sslRoot);
  }

}
