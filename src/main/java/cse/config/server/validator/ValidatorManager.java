/*
 * Maps type names to validator classes, filled by each validator's static register call, and
 * builds a freshly initialized instance for each ValidatorMeta.
 */
package cse.config.server.validator;

import java.util.HashMap;
import java.util.Map;

public final class ValidatorManager {

    private static Map<String, Class<? extends Validator>> validators = new HashMap<>();

    private ValidatorManager() {
    }

    public static Validator validator(ValidatorMeta meta) {
        // A type with no registration, including one whose validator class has not been
        // initialized yet, falls back to DefaultValidator.
        Class<? extends Validator> validatorClz = validators.getOrDefault(meta.getType(), DefaultValidator.class);
        try {
            return validatorClz.newInstance().init(meta);
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException("validator instance fail");
        }
    }

    public static void register(String type, Class<? extends Validator> validator) {
        // Registering the same type twice keeps only the later class.
        validators.put(type, validator);
    }
}
