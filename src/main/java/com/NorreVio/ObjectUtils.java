package com.NorreVio;

final class ObjectUtils {
    private ObjectUtils() {
    }

    /**
     * Null-safe equals: two nulls are equal.
     */
    static boolean areEqual(Object a, Object b) {
        return (a == null) ? (b == null) : a.equals(b);
    }
}
