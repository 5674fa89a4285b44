package com.obbebex.ite.common.util;

public final class NullSafeHelper {

    private NullSafeHelper() {
    }

    /**
     * @return true if both are null or a equals b
     */
    public static boolean areEqual(final Object a, final Object b) {
        // Uses a's equals, so an asymmetric equals can answer differently for (a, b) and (b, a).
        return (a == null) ? (b == null) : a.equals(b);
    }
}
