package kd.fi.bcm.common.util;

import java.util.function.Supplier;

/**
 * Checks that throw the exception the caller supplies when they fail.
 */
public class KDAssert {

    private KDAssert() {
    }

    public static void assertTrue(boolean condition, Supplier<? extends RuntimeException> exception) {
        if (!condition) {
            throw exception.get();
        }
    }

    public static void assertFalse(boolean condition, Supplier<? extends RuntimeException> exception) {
        assertTrue(!condition, exception);
    }
}
