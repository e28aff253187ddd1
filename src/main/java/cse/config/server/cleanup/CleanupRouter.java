/*
 * Exposes project cleanup over HTTP: a DELETE route runs CleanupService.cleanup, and the audit
 * template that the service's record refers to by name is declared here.
 */
package cse.config.server.cleanup;

import cse.common.audit.cts.AuditTemplate;
import cse.common.audit.cts.Auditor;
import cse.common.http.server.Dispatcher;
import cse.config.server.DispatchOrder;

import io.vertx.ext.web.Router;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CleanupRouter implements Dispatcher, Auditor {
  /**
   * The handler takes the project id it checks from the request body, not from this path
   * parameter.
   */
  private static final String PATH = "/v3/:project_id/configuration/cleanup";

  @Autowired
  private CleanupService service;

  @Override
  public int order() {
    return DispatchOrder.CLEAN_UP;
  }

  @Override
  public void init(Router router) {
    router.delete(PATH).handler(service::cleanup);
  }

  @Override
  public List<AuditTemplate> registerTemplates() {
    // The name config_cleanup must match the one CleanupService passes to
    // AuditTemplate.recordBuilder.
    return Collections.singletonList(new AuditTemplate("config_cleanup", "{projectId}", "{projectId}",
        "", new String[][] {{"DELETE", "execute"}}));
  }
}
