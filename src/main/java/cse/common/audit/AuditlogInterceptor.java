/*
 * Mounts the injected audit handler on every route; the class exists only when the auth mode is
 * not none.
 */
package cse.common.audit;

import cse.common.http.server.Dispatcher;

import io.vertx.ext.web.Router;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Component;

@Component("AuditlogInterceptor")
@ConditionalOnExpression("'${cse.server.authmode}' != 'none'")
public class AuditlogInterceptor implements Dispatcher {

  @Autowired(required = false)
  private AuditlogHandler auditlog;

  @Override
  public void init(Router router) {
    // Without an AuditlogHandler bean nothing is mounted, so requests skip auditing entirely.
    if (auditlog == null) {
      return;
    }

    router.route().handler(auditlog);
  }

  @Override
  public int order() {
    return 500;
  }
}
