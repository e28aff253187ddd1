/*
 * A PolicyHandler marked as the primary Spring bean, relying wholly on the interface's default
 * registration and matching.
 */
package cse.common.auth.policy;

import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Primary
@Component
public final class DefaultPolicyHandlerImpl implements PolicyHandler {
  private DefaultPolicyHandlerImpl() {
  }

  public static final Class<?> DEFAULT_POLICY = DefaultPolicyHandlerImpl.class;
}
