package cse.config.server.validator;

import java.util.HashMap;
import java.util.Map;

public interface Validator {
  Map<String, Class<? extends Validator>> VALIDATORS = new HashMap<>();

  static Validator validator(ValidatorMeta meta) {
    Class<? extends Validator> validatorClz = VALIDATORS.getOrDefault(meta.getType(), DefaultValidator.class);
    try {
      return validatorClz.newInstance().init(meta);
    } catch (InstantiationException | IllegalAccessException e) {
      throw new IllegalStateException("validator instance fail");
    }
  }

  static void register(String type, Class<? extends Validator> validator) {
    VALIDATORS.put(type, validator);
  }
  
  boolean valid(String value);

  Validator init(ValidatorMeta meta);

  boolean selfValid();
}
