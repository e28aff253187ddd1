/*
 * Accepts values up to the metadata length in characters, inclusive; a length of zero or below
 * marks the validator as misconfigured.
 */
package cse.config.server.validator;

import org.springframework.stereotype.Component;

@Component
public class StringValidator implements Validator {

    static {
        ValidatorManager.register("string", StringValidator.class);
    }

    private int length;

    @Override
    public boolean valid(String value) {
        // length() counts UTF-16 units, so a character outside the basic plane counts as two.
        return value.length() <= length;
    }

    @Override
    public Validator init(ValidatorMeta meta) {
        this.length = meta.getLength();
        return this;
    }

    @Override
    public boolean selfValid() {
        return length > 0;
    }
}
