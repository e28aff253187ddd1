/*
 * Accepts only the words true or false in any letter case, so "TRUE" passes while "yes" or "1"
 * fails; it ignores metadata and always reports itself as well formed.
 */
package cse.config.server.validator;

import org.springframework.stereotype.Component;

@Component
public class BooleanValidator implements Validator {
    static {
        ValidatorManager.register("boolean", BooleanValidator.class);
    }

    @Override
    public boolean valid(String value) {
        return "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value);
    }

    @Override
    public Validator init(ValidatorMeta meta) {
        return this;
    }

    @Override
    public boolean selfValid() {
        return true;
    }
}
