/*
 * Lets each handler match a method and path against the policies registered for its class through
 * CommonPolicyManager.
 */
package cse.common.auth.policy;

import cse.common.auth.policy.model.Policies;
import cse.common.auth.policy.model.PolicyMeta;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface PolicyHandler {
  /**
   * Returns the runtime class, so policy lookup uses the implementing class and its registered
   * superclasses.
   */
  default Class<?> register() {
    return this.getClass();
  }

  Logger LOGGER = LoggerFactory.getLogger(PolicyHandler.class);

  default PolicyMeta match(String method, String path) {
    return CommonPolicyManager.doWithPolicies(this.register(), e -> e.match(method, path));
  }
}
