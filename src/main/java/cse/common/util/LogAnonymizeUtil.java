/*
 * Masks values for logging by keeping a short prefix.
 */
package cse.common.util;

/**
 * 日志脱敏
 */
public final class LogAnonymizeUtil {
    private static final int KEEP_LENGTH = 3;

    private LogAnonymizeUtil() {
    }

    /**
     * 只保留前几位，其余以 * 代替
     *
     * @param sensitive 敏感信息
     * @return 脱敏后的信息
     */
    public static String anonymizeUtil(String sensitive) {
        // Null and short values give *** alone: abc gives *** while abcd gives abc***.
        if (sensitive == null || sensitive.length() <= KEEP_LENGTH) {
            return "***";
        }
        return sensitive.substring(0, KEEP_LENGTH) + "***";
    }
}
