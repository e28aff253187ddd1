package cse.config.server.validator;

import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

@Component
public class NumberValidator implements Validator {
  static {
    Validator.register("float", NumberValidator.class);
    Validator.register("double", NumberValidator.class);
  }

  private static final Predicate<String> PREDICATE = Pattern.compile("^(0|[1-9]|[1-9][0-9]+)(\\.[0-9]{1,3})?$").asPredicate();

  private Number min;

  private Number max;

  private String type;

  @Override
  public boolean valid(String value) {
    if (!PREDICATE.test(value)) {
      return false;
    }

    try {
      if (type.equals("float")) {
        float val = Float.valueOf(value);
        return min != null && val >= min.floatValue() && max != null && val <= max.floatValue();
      } else {
        double val = Double.valueOf(value);
        return min.doubleValue() != 0.0 && val >= min.doubleValue()
            && max.doubleValue() != 0.0 && val <= max.doubleValue();
      }
    } catch (NumberFormatException e) {
      return false;
    }
  }

  @Override
  public Validator init(ValidatorMeta meta) {
    type = meta.getType();
    min = meta.getMin();
    max = meta.getMax();
    return this;
  }

  @Override
  public boolean selfValid() {
    return min == null || max == null || min.doubleValue() <= max.doubleValue();
  }
}
