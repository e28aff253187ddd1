/*
 * Helpers for reading client details from a Vert.x request and for judging response status codes.
 * getRemoteAddr picks the caller address from proxy headers in a fixed priority before falling
 * back to the socket peer. getRequestSourceType reads a gateway-set header, and succeeded
 * classifies a status code.
 */
package cse.common.https;

import cse.common.util.ParameterUtil;

import io.vertx.core.MultiMap;
import io.vertx.core.http.HttpServerRequest;

import org.springframework.util.StringUtils;

/**
 * Http Util
 */
@SuppressWarnings("WeakerAccess")
public final class HttpUtil {
  /**
   * 客户端请求头转发代理链的HEADER
   */
  public static final String FORWARDED_HEADER = "x-forwarded-for";
  /**
   * 客户端源地址HEADER
   */
  public static final String REAL_IP_HEADER = "x-real-ip";
  /**
   * 客户端源地址HEADER
   */
  public static final String CLIENT_ADDR_HEADER = "x-real-client-addr";
  /**
   * 网关定义的请求源HEADER
   */
  public static final String REQUEST_SOURCE_TYPE_HEADER = "x-request-source-type";

  private static final int STATUS_2XX = 200;
  private static final int STATUS_400 = 400;

  public static final int DEFAULT_MAX_HEADER_SIZE = 32768;

  public static final String METRIC_TRACKER = "x-metric-tracker";

  public static final String METRIC_SPAN_CONTEXT = "x-metric-span-context";

  private HttpUtil() {
  }

  /**
   * Get remote address
   *
   * @param req 请求内容
   * @return remote address, 高优：x-forwarded-for -> x-real-ip -> x-real-client-addr, 低优：HttpServerRequest.remoteAddress
   */
  public static String getRemoteAddr(HttpServerRequest req) {
    //X-Forwarded-For（获取用户真实IP的关键）
    String remoteAddress = ContextUtil.getHeader(req.headers(), FORWARDED_HEADER, "");
    // Only when X-Forwarded-For is empty do the lower-priority headers apply, and their values are
    // returned as they are, without splitting.
    if (StringUtils.isEmpty(remoteAddress)) {
      remoteAddress = ContextUtil.getHeader(req.headers(), REAL_IP_HEADER, "");
      if (StringUtils.isEmpty(remoteAddress)) {
        remoteAddress = ContextUtil.getHeader(req.headers(), CLIENT_ADDR_HEADER, "");
        if (StringUtils.isEmpty(remoteAddress)) {
          //最后尝试通过Socket获取
          remoteAddress = req.remoteAddress() == null ? null : req.remoteAddress().host();
        }
      }
      return remoteAddress;
    }
    // Keeps the first element that ParameterUtil.splitList produces; if splitting throws,
    // including on an empty result where index 0 fails, the unsplit header value is returned.
    try {
      //X-Forwarded-For经过的服务器越多，该值就越多，越靠前的是用户真实的IP
      remoteAddress = ParameterUtil.splitList(remoteAddress)[0];
    } catch (Exception ignored) {
    }

    return remoteAddress;
  }

  public static String getRequestSourceType(MultiMap headers) {
    // Uses null rather than an empty string as the fallback value for this header.
    return ContextUtil.getHeader(headers, REQUEST_SOURCE_TYPE_HEADER, null);
  }

  public static boolean succeeded(int statusCode) {
    // Treats 2xx and 3xx as success: 200, 204 and 302 pass, while 199 and 400 fail.
    return statusCode >= STATUS_2XX && statusCode < STATUS_400;
  }
}
