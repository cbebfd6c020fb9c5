/*
 * Decimal places for currency amounts, as the values "0" to "4", each with a name for its scale.
 */
package kd.fi.bcm.common.enums;

public enum CurrencyScaleEnum {
    ZEROSCALE("0", "整数"),
    ONESCALE("1", "一位小数"),
    TWOSCALE("2", "两位小数"),
    THREESCALE("3", "三位小数"),
    FOURSCALE("4", "四位小数");

    public final String value;
    public final String name;

    CurrencyScaleEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /** The constant whose value is the given one; null when none is. */
    public static CurrencyScaleEnum value(String value) {
        // This is a lookup by stored value, separate from the generated valueOf. For example,
        // value("2") gives TWOSCALE and value("5") gives null.
        for (CurrencyScaleEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
