/*
 * Codes for the current year (0) or the previous year (1), with helpers that give the calendar
 * year as text.
 */
package kd.fi.bcm.common.enums;

public enum FyEnum {
    CURRENT("0", "本年"),
    PRE("1", "上年");

    public final String index;
    public final String name;

    FyEnum(String index, String name) {
        this.index = index;
        this.name = name;
    }

    public String getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    /**
     * Reads the system clock in the default time zone on each call, so the result changes at the
     * turn of the year.
     */
    public static String getCurrentYearStr() {
        return String.valueOf(java.time.Year.now().getValue());
    }

    public static String getLastYearStr() {
        return String.valueOf(java.time.Year.now().getValue() - 1);
    }
}
