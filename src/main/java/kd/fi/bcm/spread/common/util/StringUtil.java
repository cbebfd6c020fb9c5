package kd.fi.bcm.spread.common.util;

/**
 * Text checks used by the spread code.
 */
public class StringUtil {

    private StringUtil() {
    }

    /** Null, empty or only white space. */
    public static boolean isEmptyString(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Whether the text is a number (digits with an optional sign and decimal point). */
    public static boolean checkNumber(String s) {
        return s != null && s.trim().matches("[-+]?\\d+(\\.\\d+)?");
    }
}
