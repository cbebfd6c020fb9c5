/*
 * Four period lengths, month to year, coded "1" to "4"; getEnum returns the constant for a code.
 */
package kd.fi.bcm.common.enums.integration;

public enum PeriodTypeEnum {
    MONTH("1", "月"),
    QUARTER("2", "季"),
    HALFYEAR("3", "半年"),
    YEAR("4", "年");

    public final String value;
    public final String name;

    PeriodTypeEnum(String value, String name) {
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
    public static PeriodTypeEnum getEnum(String value) {
        for (PeriodTypeEnum e : values()) {
            // The string must match exactly: "4" gives YEAR, while "04", " 4" or null give null.
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
