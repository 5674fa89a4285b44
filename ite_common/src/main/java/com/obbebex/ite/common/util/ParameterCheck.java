package com.obbebex.ite.common.util;

public final class ParameterCheck {

    private ParameterCheck() {
    }

    /**
     * @throws IllegalArgumentException if value is null; the message names the parameter
     */
    public static void checkNull(final Object value, final String name) {
        if (value == null) {
            // Throws IllegalArgumentException, not NullPointerException, so callers catching one
            // will not see the other.
            throw new IllegalArgumentException("Parameter '" + name + "' must not be null");
        }
    }
}
