/*
 * Loads every POLICY-INF/policies.xml found on the classpath once, in the static initializer, into
 * a list of compiled Policies and a set of all the actions they name. findAction maps an HTTP
 * method and path to an action by asking each Policies in load order, and falls back to "cse:*:*"
 * when none matches. The PDP request builders pair every enterprise project id with every
 * collected action, so the action set must be non-empty before they are called.
 */
package cse.common.auth.policy;

import cse.common.auth.policy.model.Policies;
import cse.common.util.XmlUtils;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public final class CommonPolicyManager {
  /**
   * All members are static, so the Spring component instance carries no state.
   */
  private CommonPolicyManager() {
  }

  private static final Logger LOGGER = LoggerFactory.getLogger(CommonPolicyManager.class);
  private static final List<Policies> POLICIES = new ArrayList<>();
  private static final Set<String> ACTIONS = new HashSet<>();

  static {
    LOGGER.info("start initializing {}", CommonPolicyManager.class);

    // Stays null if the resource lookup throws, which leaves both collections empty instead of
    // failing class loading.
    Enumeration<URL> urls = null;
    try {
      urls = CommonPolicyManager.class.getClassLoader()
          .getResources("POLICY-INF/policies.xml");
    } catch (Exception e) {
      LOGGER.error("open resources POLICY-INF/policies.xml failed", e);
    }
    while (urls != null && urls.hasMoreElements()) {
      URL url = urls.nextElement();
      try {
        Policies policies = XmlUtils.decodeXmlObject(url.openStream(), Policies.class);
        // A file that decodes to null goes to the catch below and is skipped, like any file that
        // fails to parse or compile; the other files still load.
        Objects.requireNonNull(policies);
        // makeUp must run before match is called; it also turns a missing policy list into an
        // empty one, so the forEach below always has a list to iterate.
        policies.makeUp();
        POLICIES.add(policies);
        // Actions from all files merge into one set, so an action named in several files or routes
        // is kept once.
        policies.getSubPolicies().forEach(pm -> ACTIONS.add(pm.getAction()));
      } catch (Exception e) {
        LOGGER.error(String.format("load resources %s failed", url.getFile()), e);
      }
    }
  }

  public static String findAction(String method, String path) {
    for (Policies p : POLICIES) {
      String action = p.match(method, path);
      if (action != null) {
        return action;
      }
    }
    return "cse:*:*";
  }

  public static List<JsonObject> buildPDPAuthRequestList(String ver, String token,
      List<String> epIds) {
    int epSize = epIds.size();
    int actionSize = ACTIONS.size();
    Assert.isTrue(actionSize != 0, "pdp action policy is not configured");
    if (epSize * ACTIONS.size() < 128) {
      return Collections.singletonList(buildPDPAuthRequest(ver, token, epIds));
    }
    // keep each request below 128 entries
    int segment = (128 / actionSize) - 1;
    // With more than 64 actions the division leaves zero or less, so each request then carries one
    // id paired with every action.
    if (segment < 1) {
      segment = 1;
    }
    List<JsonObject> result = new ArrayList<>();
    // Example: with 3 actions and 50 ids, the 150 entries exceed the limit; segment is 128 / 3 - 1
    // = 41, giving sublists [0,41) and [41,50) with 123 and 27 entries.
    for (int start = 0; start < epSize; start += segment) {
      int end = start + segment;
      if (end > epSize) {
        end = epSize;
      }
      result.add(buildPDPAuthRequest(ver, token, epIds.subList(start, end)));
    }
    return result;
  }

  public static JsonObject buildPDPAuthRequest(String ver, String token, List<String> epIds) {
    JsonObject auth = new JsonObject()
        .put("version", ver)
        .put("principal", new JsonObject()
            .put("user_token", token));
    JsonArray resources = new JsonArray();
    // Produces epIds.size() times the action count entries, each with id "epId:action" and a
    // resource naming the enterprise project; an empty epIds list gives an empty requests array.
    for (String epId : epIds) {
      JsonObject resource = new JsonObject()
          .put("enterprise_project_id", epId);
      for (String action : ACTIONS) {
        String id = epId + ":" + action;
        resources.add(new JsonObject()
            .put("id", id)
            .put("action", action)
            .put("resource", resource));
      }
    }
    auth.put("requests", resources);
    return auth;
  }
}
