/*
 * Reads identity and tenant values from the headers of a Vert.x request, either from a
 * RoutingContext or directly from a MultiMap. Each overload ends in the four-argument getHeader.
 * That method substitutes a default when the map is null or the value is empty, and it can
 * Base64-decode the value as UTF-8. The named accessors bind one header constant each, and a few
 * add lowercasing or presence checks. The enterprise project list is read and written as a
 * multi-valued header rather than a single string.
 */
package cse.common.https;

import static cse.common.https.CseHeader.*;

import cse.common.identity.EnterpriseProject;
import cse.common.identity.EnterpriseProjectList;
import cse.common.identity.Identity;

import io.vertx.core.MultiMap;
import io.vertx.ext.web.RoutingContext;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public final class ContextUtil {

  private static final Logger LOGGER = LoggerFactory.getLogger(ContextUtil.class);

  /**
   * The class has only static members, so the private constructor blocks instantiation.
   */
  private ContextUtil() {

  }

  /**
   * Unlike the String-key overload below, this dereferences the context directly, so the context
   * must be non-null.
   */
  public static String getHeader(RoutingContext context, Header header){
    return getHeader(context.request().headers(), header);
  }

  public static String getHeader(MultiMap headers, Header header){
    return getHeader(headers, header.key(), header.defaultVal());
  }

  public static String getHeader(MultiMap headers, Header header, boolean tryBase64){
    return getHeader(headers, header.key(), header.defaultVal(), tryBase64);
  }

  /**
   * With a null default, a header that is missing or empty yields null.
   */
  public static String getHeader(RoutingContext context, String key){
    return getHeader(context, key, null);
  }

  public static String getHeader(RoutingContext context, String key, String defaultVal){
    if(context == null){
      return defaultVal;
    }
    return getHeader(context.request().headers(), key, defaultVal);
  }

  /**
   * StringUtils.isEmpty treats null and "" alike, so both return defaultVal, and the default is
   * never Base64-decoded.
   */
  public static String getHeader(MultiMap headers, String key, String defaultVal, boolean tryBase64){
    if(headers == null){
      return defaultVal;
    }
    // When the key is repeated, MultiMap.get returns only the first value.
    String val = headers.get(key);
    if(StringUtils.isEmpty(val)){
      return defaultVal;
    }

    // Any value that happens to be valid Base64 is decoded: "YWJj" becomes "abc", and a plain
    // "abcd" becomes other bytes rather than staying as sent.
    if(tryBase64) {
      try {
        return new String(Base64.getDecoder().decode(val), StandardCharsets.UTF_8);
      } catch (Throwable e) {
        LOGGER.debug("Failed to base64 dec/{}", val);
        return val;
      }
    }else {
      return val;
    }
  }

  public static String getHeader(MultiMap headers, String key, String defaultVal){
    return getHeader(headers, key, defaultVal, false);
  }

  public static String getDomain(MultiMap headers){
    return getDomain(headers, false);
  }

  public static String getDomain(RoutingContext context){
    return getDomain(context, false);
  }

  public static String getDomain(RoutingContext context, boolean convertToLowerCase){
    return getDomain(context.request().headers(), convertToLowerCase);
  }

  public static String getDomain(MultiMap headers, boolean convertToLowerCase){
    String domain = getHeader(headers, DOMAIN_NAME);
    if(convertToLowerCase) {
      // Lowercasing uses the JVM default locale, so the result follows the server's locale
      // settings.
      domain = domain.toLowerCase(Locale.getDefault());
    }
    return domain;
  }

  public static String getDomainId(MultiMap headers){
    return getHeader(headers, DOMAIN_ID);
  }

  public static String getToken(MultiMap headers){
    return getHeader(headers, TOKEN);
  }

  public static String getToken(RoutingContext context){
    return getToken(context.request().headers());
  }

  public static String getProjectName(MultiMap headers){
    return getHeader(headers, PROJECT_NAME);
  }

  public static String getProjectName(RoutingContext context){
    return getProjectName(context.request().headers());
  }

  public static String getProjectId(MultiMap headers){
    return getHeader(headers, PROJECT_ID);
  }

  public static String getProjectId(RoutingContext context){
    return getProjectId(context.request().headers());
  }

  public static String getUserId(MultiMap headers){
    return getHeader(headers, USER_ID);
  }

  public static String getUserId(RoutingContext context){
    return getUserId(context.request().headers());
  }

  public static String getUserName(MultiMap headers){
    return getHeader(headers, USER_NAME);
  }

  public static String getUserName(RoutingContext context){
    return getUserName(context.request().headers());
  }

  public static String getEnvironment(MultiMap headers){
    return getHeader(headers, ENVIRONMENT);
  }

  public static String getEnvironment(RoutingContext context){
    return getEnvironment(context.request().headers());
  }

  public static String getCSEEngineId(MultiMap headers){
    return getHeader(headers, ENGINE_ID);
  }

  /**
   * The check runs after the header's default has been substituted, so the header's default value
   * also counts here.
   */
  public static boolean containsCSEEngineId(MultiMap headers){
    return !StringUtils.isEmpty(getCSEEngineId(headers));
  }

  public static String getEnterpriseProjectId(MultiMap headers){
    return getHeader(headers, ENTERPRISE_PROJECT_ID);
  }

  public static String getEnterpriseProjectName(MultiMap headers){
    // Of all the accessors, only the enterprise project name is read with Base64 decoding enabled.
    return getHeader(headers, ENTERPRISE_PROJECT_NAME, true);
  }

  public static String getEnterpriseProjectId(RoutingContext context){
    return getEnterpriseProjectId(context.request().headers());
  }

  public static String getPdpRole(MultiMap headers){
    return getHeader(headers, PDP_ROLE);
  }

  public static boolean hasPdpRole(MultiMap headers){
    return !StringUtils.isEmpty(getPdpRole(headers));
  }

  public static String getEpsRole(MultiMap headers){
    return getHeader(headers, EPS_ROLE);
  }

  public static boolean hasEpsRole(MultiMap headers){
    return !StringUtils.isEmpty(getEpsRole(headers));
  }

  /**
   * No null check is made here, so headers must be non-null; getAll returns every value sent under
   * the repeated key.
   */
  public static List<String> getEpsList(MultiMap headers){
    List<String> epsList = headers.getAll(EPS_LIST.key());
    if(epsList == null || epsList.isEmpty()){
      // When no values are present, Identity.DEFAULT_EPS_LIST itself is returned rather than a
      // copy.
      return Identity.DEFAULT_EPS_LIST;
    }
    // The values are copied into a new ArrayList, so changes by the caller do not reach the header
    // map.
    return new ArrayList<>(epsList);
  }

  /**
   * A null list, or a null project collection, leaves the headers unchanged.
   */
  public static void setEpsList(MultiMap headers, EnterpriseProjectList epsList){
    if(epsList == null){
      return;
    }
    String key = EPS_LIST.key();

    if(epsList.getEnterpriseProjects() == null){
      return;
    }

    List<String> epsIds = epsList.getEnterpriseProjects().stream().map(
        EnterpriseProject::getId).collect(Collectors.toList());

    // add appends each id as a separate value and keeps any existing ones, so repeated calls pile
    // up ids.
    headers.add(key, epsIds);
  }

  /**
   * Returns the roles exactly as stored in one header value, with no splitting into separate
   * roles.
   */
  public static String getUserRoles(MultiMap headers){
    return getHeader(headers, USER_ROLES);
  }
}
