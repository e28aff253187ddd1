/*
 * A pass-through audit handler active when audit.mode is none: it records nothing and hands each
 * request straight to the next route handler.
 */
package cse.common.audit;

import io.vertx.ext.web.RoutingContext;

import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnExpression("'${audit.mode}' == 'none'")
@ConditionalOnBean(name = "AuditlogInterceptor")
public class NoneAuditlogHandler implements AuditlogHandler {
  @Override
  public void handle(RoutingContext context) {
    context.next();
  }
}
