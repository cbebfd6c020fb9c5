/*
 * Compares values through Objects.equals, so two nulls are equal and null never equals a non-null
 * value.
 */
package kd.fi.bcm.fel.common;

import java.util.Objects;

/**
 * Null-safe object comparison.
 */
public class ObjectUtils {

    private ObjectUtils() {
    }

    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean notEqual(Object a, Object b) {
        return !Objects.equals(a, b);
    }
}
