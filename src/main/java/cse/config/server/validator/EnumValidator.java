/*
 * Accepts a value only when it exactly matches one of the options taken from metadata, with case
 * and spacing counting.
 */
package cse.config.server.validator;

import java.util.Arrays;

import org.springframework.stereotype.Component;

@Component
public class EnumValidator implements Validator {

    static {
        ValidatorManager.register("enum", EnumValidator.class);
    }

    private String[] options;

    @Override
    public boolean valid(String value) {
        return Arrays.asList(options).contains(value);
    }

    @Override
    public Validator init(ValidatorMeta meta) {
        this.options = meta.getOptions();
        return this;
    }

    @Override
    public boolean selfValid() {
        // With no options, no value could ever match, so the validator reports itself as
        // misconfigured.
        return options != null && options.length > 0;
    }
}
