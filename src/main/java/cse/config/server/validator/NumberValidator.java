/*
 * Validates non-negative decimals for both the float and double types, picking float or double
 * arithmetic from the metadata type and applying optional inclusive min and max bounds.
 */
package cse.config.server.validator;

import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

@Component
public class NumberValidator implements Validator {
    static {
        ValidatorManager.register("float", NumberValidator.class);
        ValidatorManager.register("double", NumberValidator.class);
    }

    /**
     * At most three fraction digits and no sign or exponent: "3.142" passes, while "3.1416", "-1"
     * and "1e3" fail.
     */
    private static final Predicate<String> PREDICATE = Pattern
            .compile("^(0|[1-9]|[1-9][0-9]+)(\\.[0-9]{1,3})?$").asPredicate();

    private String type;

    private Number min;

    private Number max;

    @Override
    public boolean valid(String value) {
        if (!PREDICATE.test(value)) {
            return false;
        }
        try {
            // Any type other than "float" takes the double branch.
            if (type.equals("float")) {
                float val = Float.valueOf(value);
                // Value and bounds are both rounded to float first, so a value just below a bound
                // can compare equal to it and pass.
                return !(min != null && val < min.floatValue() ||
                        max != null && val > max.floatValue());
            } else {
                double val = Double.valueOf(value);
                return (min == null || val >= min
                        .doubleValue()) &&
                        (max == null || val <= max
                                .doubleValue());
            }
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    @Override
    public Validator init(ValidatorMeta meta) {
        this.type = meta.getType();
        this.min = meta.getMin();
        this.max = meta.getMax();
        return this;
    }

    @Override
    public boolean selfValid() {
        // Bounds are compared as doubles whichever type was configured.
        return min == null || max == null || min.doubleValue() <= max.doubleValue();
    }
}
