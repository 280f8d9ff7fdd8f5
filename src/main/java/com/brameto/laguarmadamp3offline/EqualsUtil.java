/*
 * Two nulls count as equal; otherwise the first argument's own equals method decides.
 */
package com.brameto.laguarmadamp3offline;

/**
 * Null-safe equality for field-by-field comparisons.
 */
public final class EqualsUtil {
    private EqualsUtil() {
    }

    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
