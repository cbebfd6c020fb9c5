package kd.fi.bcm.business.util;

import java.util.regex.Pattern;

/**
 * The rule for numbers (codes) of the application's data: only ASCII digits, letters, dots,
 * hyphens and underscores; not starting with a dot, hyphen or underscore; no two dots in a row.
 */
public class BCMNumberRule {

    private static final Pattern ALLOWED = Pattern.compile("^[0-9A-Za-z][0-9A-Za-z._-]*$");

    private BCMNumberRule() {
    }

    /** Whether the number follows the rule; null or empty does not. */
    public static boolean checkNumber(String number) {
        return number != null && ALLOWED.matcher(number).matches() && !number.contains("..");
    }
}
