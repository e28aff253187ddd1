/*
 * Defines named HTTP header constants, each pairing a header name with the value to fall back on
 * when that header is absent. Every constant is built once through Header.header when the class
 * loads, and callers read the pair back with key() and defaultVal().
 */
package cse.common.https;

import cse.common.identity.Identity;

/**
 * CSE Http协议头
 */
@SuppressWarnings("unused")
public final class CseHeader {
  //环境
  public static final Header ENVIRONMENT = Header.header("x-environment", "");
  //租户名
  public static final Header DOMAIN_NAME = Header.header("x-domain-name", "default");
  //租户ID
  public static final Header DOMAIN_ID = Header.header("x-domain-id", "default");
  //认证token
  public static final Header TOKEN = Header.header("x-auth-token", "");
  //项目ID
  public static final Header PROJECT_ID = Header.header("x-project-id", "default");
  //项目名
  public static final Header PROJECT_NAME = Header.header("x-project-name", "default");
  //用户ID
  public static final Header USER_ID = Header.header("x-user-id", "default");
  //用户名
  public static final Header USER_NAME = Header.header("x-user-name", "default");
  //实例ID，CSE服务ID
  public static final Header ENGINE_ID = Header.header("x-engine-id", "");
  //认证类型
  public static final Header ENGINE_AUTH_TYPE = Header.header("x-engine-authType", "IAM");
  //入口实例
  public static final Header ENTRYPOINT_ITEM = Header.header("x-entrypoint-item");
  //待转发的地址
  public static final Header SERVICE_ENDPOINT = Header.header("x-service-endpoint");

  /**
   * Unlike the other tenant and project fields, the enterprise project ID falls back to "0" rather
   * than "default".
   */
  public static final Header ENTERPRISE_PROJECT_ID = Header.header("x-enterprise-project-id", "0");

  public static final Header ENTERPRISE_PROJECT_NAME =
      Header.header("x-enterprise-project-name", "default");

  public static final Header PDP_ROLE = Header.header("x-pdp-role", "");

  public static final Header EPS_ROLE = Header.header("x-eps-role", "");

  /**
   * The fallback is the first entry of Identity.DEFAULT_EPS_LIST, read during class
   * initialization, so an empty list there makes loading CseHeader fail with an
   * IndexOutOfBoundsException.
   */
  public static final Header EPS_LIST = Header.header("x-eps-list", Identity.DEFAULT_EPS_LIST.get(0));

  public static final Header USER_ROLES = Header.header("x-user-roles", "");

  /**
   * Private constructor: the class only holds constants and is never instantiated.
   */
  private CseHeader() {
  }

  /**
   * 自定义Http Header
   */
  public static class Header {
    /**
     * Set only inside the header factory and never changed afterwards, since the class has no
     * setters.
     */
    private String name;
    private String defaultVal;

    /**
     * The one-argument form leaves the default null, as for ENTRYPOINT_ITEM and SERVICE_ENDPOINT,
     * so callers of defaultVal() must handle null for those.
     */
    public static Header header(String name) {
      return header(name, null);
    }

    /**
     * Creates a new instance on every call and equals is not overridden, so two headers with the
     * same name are distinct objects; compare them by key().
     */
    public static Header header(String name, String defaultVal) {
      Header header = new Header();
      header.name = name;
      header.defaultVal = defaultVal;
      return header;
    }

    public String key() {
      return name;
    }

    public String defaultVal() {
      return defaultVal;
    }
  }
}
