package cse.common.https;

import static cse.common.https.CseHeader.DOMAIN_ID;
import static cse.common.https.CseHeader.DOMAIN_NAME;
import static cse.common.https.CseHeader.ENGINE_ID;
import static cse.common.https.CseHeader.ENTERPRISE_PROJECT_ID;
import static cse.common.https.CseHeader.ENTERPRISE_PROJECT_NAME;
import static cse.common.https.CseHeader.ENVIRONMENT;
import static cse.common.https.CseHeader.EPS_ROLE;
import static cse.common.https.CseHeader.PDP_ROLE;
import static cse.common.https.CseHeader.PROJECT_ID;
import static cse.common.https.CseHeader.PROJECT_NAME;
import static cse.common.https.CseHeader.TOKEN;
import static cse.common.https.CseHeader.USER_ID;
import static cse.common.https.CseHeader.USER_NAME;
import static cse.common.https.CseHeader.USER_ROLES;

import cse.common.https.CseHeader.Header;

import io.vertx.core.MultiMap;
import io.vertx.ext.web.RoutingContext;

import java.util.Locale;

import org.springframework.util.StringUtils;

/**
 * 上下文，读取HTTP请求上下文（request header）
 */
public final class ContextUtil {
  private ContextUtil() {
  }

  public static String getHeader(RoutingContext context, Header header) {
    return getHeader(context.request().headers(), header);
  }

  public static String getHeader(MultiMap headers, Header header) {
    return getHeader(headers, header.key(), header.defaultVal());
  }

  public static String getHeader(RoutingContext context, String key) {
    return getHeader(context, key, null);
  }

  public static String getHeader(RoutingContext context, String key, String defaultVal) {
    if (context == null) {
      return defaultVal;
    }
    return getHeader(context.request().headers(), key, defaultVal);
  }

  public static String getHeader(MultiMap headers, String key, String defaultVal) {
    if (headers == null) {
      return defaultVal;
    }
    String val = headers.get(key);
    if (StringUtils.isEmpty(val)) {
      return defaultVal;
    }
    return val;
  }

  public static String getDomain(MultiMap headers) {
    return getDomain(headers, false);
  }

  public static String getDomain(RoutingContext context) {
    return getDomain(context, false);
  }

  public static String getDomain(RoutingContext context, boolean convertToLowerCase) {
    return getDomain(context.request().headers(), convertToLowerCase);
  }

  public static String getDomain(MultiMap headers, boolean convertToLowerCase) {
    String domain = ContextUtil.getHeader(headers, DOMAIN_NAME);
    if (convertToLowerCase) {
      domain = domain.toLowerCase(Locale.getDefault());
    }
    return domain;
  }

  public static String getDomainId(MultiMap headers) {
    return getHeader(headers, DOMAIN_ID);
  }

  public static String getToken(MultiMap headers) {
    return getHeader(headers, TOKEN);
  }

  public static String getToken(RoutingContext context) {
    return getToken(context.request().headers());
  }

  public static String getProjectName(MultiMap headers) {
    return getHeader(headers, PROJECT_NAME);
  }

  public static String getProjectName(RoutingContext context) {
    return getProjectName(context.request().headers());
  }

  public static String getProjectId(MultiMap headers) {
    return getHeader(headers, PROJECT_ID);
  }

  public static String getProjectId(RoutingContext context) {
    return getProjectId(context.request().headers());
  }

  public static String getUserId(MultiMap headers) {
    return getHeader(headers, USER_ID);
  }

  public static String getUserId(RoutingContext context) {
    return getUserId(context.request().headers());
  }

  public static String getUserName(MultiMap headers) {
    return getHeader(headers, USER_NAME);
  }

  public static String getUserName(RoutingContext context) {
    return getUserName(context.request().headers());
  }

  public static String getEnvironment(MultiMap headers) {
    return getHeader(headers, ENVIRONMENT);
  }

  public static String getEnvironment(RoutingContext context) {
    return getEnvironment(context.request().headers());
  }

  public static String getCSEEngineId(MultiMap headers) {
    return getHeader(headers, ENGINE_ID);
  }

  public static boolean containsCSEEngineId(MultiMap headers) {
    return !StringUtils.isEmpty(getCSEEngineId(headers));
  }

  public static String getEnterpriseProjectId(MultiMap headers) {
    return getHeader(headers, ENTERPRISE_PROJECT_ID);
  }

  public static String getEnterpriseProjectName(MultiMap headers) {
    return getHeader(headers, ENTERPRISE_PROJECT_NAME);
  }

  public static String getEnterpriseProjectId(RoutingContext context) {
    return getEnterpriseProjectId(context.request().headers());
  }

  public static String getPdpRole(MultiMap headers) {
    return getHeader(headers, PDP_ROLE);
  }

  public static boolean hasPdpRole(MultiMap headers) {
    return !StringUtils.isEmpty(getPdpRole(headers));
  }

  public static String getEpsRole(MultiMap headers) {
    return getHeader(headers, EPS_ROLE);
  }

  public static boolean hasEpsRole(MultiMap headers) {
    return !StringUtils.isEmpty(getEpsRole(headers));
  }

  public static String getUserRoles(MultiMap headers) {
    return getHeader(headers, USER_ROLES);
  }
}
