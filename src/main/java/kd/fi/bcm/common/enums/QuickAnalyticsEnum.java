/*
 * Positions an item can take in a quick analysis layout (row, column or page), with integer codes
 * 1 to 3.
 */
package kd.fi.bcm.common.enums;

public enum QuickAnalyticsEnum {
    POS_IN_ROW(1, "行"),
    POS_IN_COL(2, "列"),
    POS_IN_PAGE(3, "页面");

    public final int value;
    public final String name;

    QuickAnalyticsEnum(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
