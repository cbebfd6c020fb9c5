/*
 * Tells whether trimmed text parses as a BigDecimal, and whether that number is below zero.
 */
package kd.fi.bcm.common.util;

import java.math.BigDecimal;

/**
 * Number checks of texts.
 */
public class NumberUtils {

    private NumberUtils() {
    }

    /** Whether the text is a decimal number. */
    public static boolean isNumber(String s) {
        if (s == null || s.trim().isEmpty()) {
            return false;
        }
        try {
            new BigDecimal(s.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean isNegativeNumber(String s) {
        // Checking isNumber first keeps the second parse from throwing; "-0" has signum 0, so it
        // counts as not negative.
        return isNumber(s) && new BigDecimal(s.trim()).signum() < 0;
    }
}
