package com.obbebex.ite.common.util;

import java.math.BigDecimal;

public final class StringHelper {

    private StringHelper() {
    }

    /**
     * Compares two values as decimal numbers, so "1.0" equals "1" and "1e2" equals "100". Values
     * that are not both decimal numbers are compared as text (after trimming).
     */
    public static boolean areNumbersEqual(final String a, final String b) {
        if (a == null || b == null) {
            // Only two nulls are equal; null never equals a number.
            return a == b;
        }
        try {
            // Uses compareTo, because BigDecimal equals also compares scale and would call 1.0 and
            // 1 different.
            return new BigDecimal(a.trim()).compareTo(new BigDecimal(b.trim())) == 0;
        } catch (final NumberFormatException e) {
            // Also reached when only one value is numeric, so "1" and "x" compare as text.
            return a.trim().equals(b.trim());
        }
    }
}
