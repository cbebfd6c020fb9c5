package kd.fi.bcm.common;

/**
 * Separator characters used when joining numbers and names.
 */
public class SystemSeparatorChar {

    /** Separates the numbers of a member's long number (e.g. "root!parent!member"). */
    public static final Character LONGNUMBER_SEPARAROT = '!';
    /** Separates joined key parts. */
    public static final Character S_SPLIT = '|';
    /** Separates a dimension number from a member number. */
    public static final Character COLON_SPLIT = ':';
    /** Opens the number after a name: "name(number)". */
    public static final Character NAME_AND_NUMBER = '(';
    /** Closes the number after a name. */
    public static final Character ADJUST_ACCOUNT = ')';

    private SystemSeparatorChar() {
    }
}
