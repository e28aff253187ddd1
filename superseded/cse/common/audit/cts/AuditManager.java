/*
 * Indexes each injected Auditor's templates by resource type once properties are set. It turns a
 * request marked with an audit object into an AuditRecord through the matching template.
 */
package cse.common.audit.cts;

import cse.common.audit.cts.definition.AuditRecord;

import io.vertx.ext.web.RoutingContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public final class AuditManager implements InitializingBean {
  private static final Logger LOGGER = LoggerFactory.getLogger(AuditManager.class);

  private AuditManager() {
  }

  private Map<String, AuditTemplate> templateMap = new HashMap<>();

  @Autowired(required = false)
  private List<Auditor> auditors;

  /**
   * Returns null without logging when the request has no resource type; logs and returns null when
   * no template is registered for that type.
   */
  public AuditRecord forAuditRecord(RoutingContext context) {
    String resourceType = AuditTemplate.resourceType(context);
    if (StringUtils.isEmpty(resourceType)) {
      return null;
    }

    AuditTemplate template = templateMap.get(resourceType);
    if (template == null) {
      LOGGER.error("not match audit resource: {}", resourceType);
      return null;
    }

    return template.apply(context);
  }

  /**
   * 注册资源审计
   */
  @Override
  public void afterPropertiesSet() throws Exception {
    if (auditors == null) {
      return;
    }

    // Templates that share a resource type overwrite each other, so the last one registered wins.
    auditors.forEach((auditor) -> {
      auditor.registerTemplates().forEach((template) -> {
        templateMap.put(template.getResourceType(), template);
      });
    });
  }
}
