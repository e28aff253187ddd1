/*
 * Registered as notAllowConfig, it fails every value whatever the metadata, yet always reports
 * itself as well configured, so any value of this type is refused.
 */
package cse.config.server.validator;

import org.springframework.stereotype.Component;

/**
 * Rejects every value.
 */
@Component
public class NotAllowConfigValidator implements Validator {

    static {
        ValidatorManager.register("notAllowConfig", NotAllowConfigValidator.class);
    }

    @Override
    public boolean valid(String value) {
        return false;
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
