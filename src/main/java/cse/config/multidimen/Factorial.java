/*
 * Computes n! as a BigInteger and caches each result whose index is below the WeakArray's length.
 * A later call resumes from the largest cached factorial rather than multiplying up from 1.
 */
package cse.config.multidimen;

import java.math.BigInteger;

public final class Factorial {
    private static final WeakArray<BigInteger> RESULTS = new WeakArray<>(1024);

    private Factorial() {
    }

    public static BigInteger of(int number) {
        if (number < 0) {
            throw new IllegalArgumentException();
        }
        BigInteger result = null;
        // start from the largest cached factorial not above number
        int index = Math.min(RESULTS.length() - 1, number);
        // If nothing is cached, the index ends at 1 and the result starts at ONE. For example,
        // of(4) multiplies 2, 3 and 4 to give 24, and of(0) or of(1) returns 1.
        for (; index > 1; index--) {
            result = RESULTS.get(index);
            if (result != null) {
                break;
            }
        }
        if (result == null) {
            result = BigInteger.ONE;
        }
        for (int i = index + 1; i <= number; i++) {
            result = result.multiply(BigInteger.valueOf(i));
            // Values past the array's length are still computed but are not stored.
            if (i < RESULTS.length()) {
                RESULTS.set(i, result);
            }
        }
        return result;
    }
}
