/*
 * Checks that a value is a non-negative decimal integer within optional inclusive min and max
 * bounds taken from metadata.
 */
package cse.config.server.validator;

import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

@Component
public class IntValidator implements Validator {
    static {
        ValidatorManager.register("int", IntValidator.class);
    }

    /**
     * No sign and no leading zeros: "0" and "42" pass, while "007", "-5" and "+3" fail.
     */
    private static final Predicate<String> PREDICATE = Pattern.compile("^(0|[1-9]|[1-9][0-9]+)$").asPredicate();

    private Number min;

    private Number max;

    @Override
    public boolean valid(String value) {
        if (!PREDICATE.test(value)) {
            return false;
        }

        int val = 0;
        try {
            // The pattern sets no length limit, so "2147483648" passes it but overflows int here
            // and is rejected.
            val = Integer.parseInt(value);
        } catch (NumberFormatException ex) {
            return false;
        }
        // Bounds are truncated by intValue, so a min of 1.5 still accepts 1.
        return (min == null || val >= min.intValue()) && (max == null || val <= max.intValue());
    }

    @Override
    public Validator init(ValidatorMeta meta) {
        this.min = meta.getMin();
        this.max = meta.getMax();
        return this;
    }

    @Override
    public boolean selfValid() {
        return min == null || max == null || min.intValue() <= max.intValue();
    }
}
