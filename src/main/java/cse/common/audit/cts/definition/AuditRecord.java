/*
 * Holds six resource and trace strings for an audit record. The public constructor writes null or
 * empty arguments as the literal text "null" and lowercases the resource type. build copies a
 * record and turns each "null" back into an empty string. Both paths go through setUp, which first
 * normalizes all arguments and then assigns them to the fields by position.
 */
package cse.common.audit.cts.definition;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.springframework.util.StringUtils;

public class AuditRecord {
	protected String resourceType;
	protected String resourceName;
	protected String resourceId;
	protected String traceName;
	protected String traceRating;
	protected String resourceUrl;

	/**
	 * Private, so within this class it is reached only through build, which fills the fields right
	 * after through setUp.
	 */
	private AuditRecord() {
	}

	/**
	 * Empty values are stored as "null". Use {@link AuditRecord#build} to turn
	 * them back into empty strings.
	 *
	 * @param resourceType
	 * @param resourceName
	 * @param resourceId
	 * @param traceName
	 * @param traceRating
	 * @param resourceUrl
	 */
	public AuditRecord(String resourceType, String resourceName, String resourceId, String traceName, String traceRating, String resourceUrl) {
		// With ignoreEmpty false, null or "" becomes "null". For example ("VM", "", "id1",
		// "start", "normal", null) is stored as "vm", "null", "id1", "start", "normal", "null".
		setUp(false, resourceType, resourceName, resourceId, traceName, traceRating, resourceUrl);
	}

	public static AuditRecord build(AuditRecord source) {
		AuditRecord auditRecord = new AuditRecord();
		// With ignoreEmpty true, each field equal to "null" becomes "" and other values pass
		// through unchanged, so the record above copies to a resourceName and resourceUrl of "".
		auditRecord.setUp(true, source.resourceType, source.resourceName, source.resourceId, source.traceName, source.traceRating, source.resourceUrl);
		return auditRecord;
	}

	/**
	 * Arguments are positional: type, name, id, trace name, rating, url. Fewer than six throws
	 * ArrayIndexOutOfBoundsException, and any extra ones are ignored.
	 */
	protected void setUp(boolean ignoreEmpty, String... args) {
		args = Arrays.stream(args).map(arg -> {
			if (ignoreEmpty && "null".equals(arg)) {
				return "";
			}
			if (!ignoreEmpty && StringUtils.isEmpty(arg)) {
				return "null";
			}
			return arg;
		}).collect(Collectors.toList()).toArray(new String[args.length]);
		int index = 0;
		resourceType = args[index++].toLowerCase();
		resourceName = args[index++];
		resourceId = args[index++];
		traceName = args[index++];
		traceRating = args[index++];
		resourceUrl = args[index];
	}

	public String getResourceType() {
		return resourceType;
	}

	public String getResourceName() {
		return resourceName;
	}

	public String getResourceId() {
		return resourceId;
	}

	public String getTraceName() {
		return traceName;
	}

	public String getTraceRating() {
		return traceRating;
	}

	public String getResourceUrl() {
		return resourceUrl;
	}
}
