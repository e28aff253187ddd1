/*
 * Checked exception carrying only a message, so callers must declare or catch it.
 */
package cse.common.util;

/**
 * 非法输入
 */
public class IllegalInputException extends Exception {
    private static final long serialVersionUID = -3146296420539578152L;

    public IllegalInputException(String message) {
        super(message);
    }
}
