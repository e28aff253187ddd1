package cse.common.audit.definition;

/**
 * LogSeverity represent log level
 * 
 * <p>
 * {@link #INFO}(1), <br/>
 * {@link #WARN}(2), <br/>
 * {@link #RISK}(3);
 * 
 */
public enum LogSeverity {
	INFO(1),
	WARN(2),
	RISK(3);

	private int intValue;

	private LogSeverity(int value) {
		this.intValue = value;
	}

	public int getIntValue() {
		return intValue;
	}

	/**
	 * Looks up by position, so 1 is INFO and 3 is RISK. Any value outside 1..3 throws
	 * ArrayIndexOutOfBoundsException, and reordering the constants changes the mapping.
	 */
	public static LogSeverity getLogSeverity(int i) {
		return LogSeverity.values()[i - 1];
	}
}
