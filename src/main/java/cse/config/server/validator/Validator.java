/*
 * Per-type check of string values, configured from ValidatorMeta.
 */
package cse.config.server.validator;

public interface Validator {
    boolean valid(String value);

    Validator init(ValidatorMeta meta);

    boolean selfValid();
}
