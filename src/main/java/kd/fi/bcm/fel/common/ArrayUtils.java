/*
 * Treats a null array and a zero-length array alike as empty, so callers need no separate null
 * check.
 */
package kd.fi.bcm.fel.common;

/**
 * Null-safe array checks.
 */
public class ArrayUtils {

    private ArrayUtils() {
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isNotEmpty(Object[] array) {
        return !isEmpty(array);
    }
}
