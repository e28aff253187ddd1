/*
 * Keeps audit context values per thread so code running later on the same thread can read what
 * earlier code set. Each static get and set pair is backed by its own ThreadLocal, so values are
 * never visible to other threads. clear removes five of the seven values and leaves the project id
 * and name in place.
 */
package cse.common.audit.definition;

public final class AuditDetail {
	private static final ThreadLocal<String> DETAIL = new ThreadLocal<String>();
	private static final ThreadLocal<String> USERID = new ThreadLocal<String>();
	private static final ThreadLocal<String> TERMINAL = new ThreadLocal<String>();
	private static final ThreadLocal<String> DOMAINID = new ThreadLocal<String>();
	private static final ThreadLocal<String> PROJECTID = new ThreadLocal<String>();
	/**
	 * Project id and name are not touched by clear, so on a reused thread they persist until set
	 * again.
	 */
	private static final ThreadLocal<String> PROJECTNAME = new ThreadLocal<String>();
	private static final ThreadLocal<AuditResult> RESULT = new ThreadLocal<AuditResult>();

	private AuditDetail() {
	}

	public static String getDetail() {
		return DETAIL.get();
	}

	public static void setDetail(String detail) {
		DETAIL.set(detail);
	}

	public static AuditResult getResult() {
		return RESULT.get();
	}

	public static void setResult(AuditResult auditResult) {
		RESULT.set(auditResult);
	}

	public static String getUserId() {
		return USERID.get();
	}

	public static void setUserId(String userId) {
		USERID.set(userId);
	}

	public static String getTerminal() {
		return TERMINAL.get();
	}

	public static void setTerminal(String terminal) {
		TERMINAL.set(terminal);
	}

	public static String getDomainId() {
		return DOMAINID.get();
	}

	public static void setDomainId(String domainId) {
		DOMAINID.set(domainId);
	}

	public static String getProjectId() {
		return PROJECTID.get();
	}

	public static void setProjectId(String projectId) {
		PROJECTID.set(projectId);
	}

	public static String getProjectName() {
		return PROJECTNAME.get();
	}

	public static void setProjectName(String projectName) {
		PROJECTNAME.set(projectName);
	}

	/**
	 * Clean up; project id and name are kept
	 */
	public static void clear() {
		// remove drops this thread's entry, so later get calls on the same thread return null for
		// these five values; PROJECTID and PROJECTNAME keep their earlier values.
		DETAIL.remove();
		RESULT.remove();
		USERID.remove();
		TERMINAL.remove();
		DOMAINID.remove();
	}
}
