package cse.common.audit.definition;

/**
 * AuditResult Audit Result
 * 
 */
public enum AuditResult {
	/**
	 * Held per thread via AuditDetail.setResult; null there means no result set yet.
	 */
	SUCCESS, FAIL, PART_SUCCESS
}
