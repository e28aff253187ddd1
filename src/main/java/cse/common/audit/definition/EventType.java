package cse.common.audit.definition;

/**
 * EventType, The type of event been audit
 * 
 */
public enum EventType {
	/**
	 * Reordering these constants changes their ordinal() values and natural ordering.
	 */
	OPERATION, SYSTEM, SECURITY
}
