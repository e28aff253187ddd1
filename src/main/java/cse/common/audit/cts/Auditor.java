/*
 * The contract for beans that supply audit templates, which AuditManager indexes by resource type.
 */
package cse.common.audit.cts;

import java.util.List;

public interface Auditor {
  List<AuditTemplate> registerTemplates();
}
