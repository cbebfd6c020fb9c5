package kd.fi.bcm.fel.common;

import java.math.BigDecimal;

/**
 * Number checks of texts.
 */
public class NumberUtil {

    private NumberUtil() {
    }

    /** Whether the text is a decimal number (sign, digits, point, exponent). */
    public static boolean isNumeric(String s) {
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
}
