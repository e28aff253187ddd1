/*
 * Shared constants: REST base paths, key prefixes, dimension names and limit values for service
 * config. REST_PATH_V3 holds a :project_id route parameter, while DEFAULT_REST_PATH_V3 has the
 * same path with that segment as literal text.
 */
package cse.config.server;

public final class Constants {
  private Constants() {
  }

  public static final String REST_PATH = "/configuration/v2";

  public static final String REST_PATH_V3 = "/v3/:project_id/configuration";

  public static final String DEFAULT_REST_PATH_V3 = "/v3/project_id/configuration";

  public static final String CONFIG_KEY = "/config_center";

  /**
   * Resolves to "/config_center/items".
   */
  public static final String WATCH_KEY = CONFIG_KEY + "/items";

  public static final String APPLICATION = "application";

  public static final String VERSION = "v3";

  public static final String DIMENSION_REQUIRED = "service";

  public static final String DIMENSION_APP = "app";

  public static final String AUDIT_LOGGER_CONTENT = "audit_log_content";

  public static final String SERVICE_CONFIG = "serviceconfig";

  public static final String BUSINESS_VERSION_DEFAULT = "default";

  /**
   * The default of 1000 lies between the minimum of 0 and the maximum of 100000.
   */
  public static final int SERVICE_CONFIG_DEFAULT_LIMIT = 1000;

  public static final int SERVICE_CONFIG_MAX_LIMIT = 100000;

  public static final int SERVICE_CONFIG_MIN_LIMIT = 0;
}
