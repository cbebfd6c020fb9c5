/*
 * Maps month numbers 1 to 12 to English month names and formats a month and a day as text.
 */
package kd.fi.bcm.common.enums;

public enum PeriodLangENEnum {
    /**
     * Placeholder for index 0 with empty text; the lookup below skips it, so index 0 gives "" just
     * as an unknown index does.
     */
    Text(0, ""),
    Jan(1, "January"),
    Feb(2, "February"),
    Mar(3, "March"),
    Apr(4, "April"),
    May(5, "May"),
    Jun(6, "June"),
    Jul(7, "July"),
    Aug(8, "August"),
    Sep(9, "September"),
    Oct(10, "October"),
    Nov(11, "November"),
    Dec(12, "December");

    public final int index;
    public final String text;

    PeriodLangENEnum(int index, String text) {
        this.index = index;
        this.text = text;
    }

    public int getIndex() {
        return index;
    }

    public String getText() {
        return text;
    }

    /** The month's name in English; "" for an index outside 1-12. */
    public static String getMouthByIndex(int index) {
        for (PeriodLangENEnum e : values()) {
            if (e.index == index && e != Text) {
                return e.text;
            }
        }
        return "";
    }

    /** The date as "Month day", e.g. "January 5". */
    public static String getMouthDayByIndex(int month, int day) {
        // There is no check on day, and getMouthDayByIndex(13, 5) gives " 5" with a leading space,
        // since the month part is empty.
        return getMouthByIndex(month) + " " + day;
    }
}
