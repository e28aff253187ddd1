/*
 * Builds etcd key paths for config items, joining the item key, the tenant parts and the dimension
 * with "/".
 */
package cse.config.server.items;

import cse.common.datastore.Environment;
import cse.common.util.ParameterUtil;

public final class ItemUtil {
  private ItemUtil() {

  }

  /**
   * The environment goes in front of the dimension only when it is regular and not
   * Environment.Empty; otherwise the dimension is used alone.
   */
  public static String joinEnvDimension(String separator, Environment environment, String dimension) {
    if (environment.isRegular() && !Environment.Empty.equals(environment)) {
      return ParameterUtil.combine(separator, environment, dimension);
    } else {
      return dimension;
    }
  }

  // This method joins keys to create a key in etcd.
  public static String joinKey(String domain, String project, Environment environment, String dimension,
      String itemKey, boolean isPhysicalDeploy) {
    String separator = "/";
    // Physical deployments replace domain and project with "default", so every tenant shares the
    // same key path.
    if (isPhysicalDeploy) {
      return ParameterUtil.combine(separator, itemKey, "default", "default",
          joinEnvDimension(separator, environment, dimension));
    } else {
      return ParameterUtil.combine(separator, itemKey, domain, project,
          joinEnvDimension(separator, environment, dimension));
    }
  }
}
