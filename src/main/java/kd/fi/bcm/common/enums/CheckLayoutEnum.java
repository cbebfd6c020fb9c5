/*
 * Layout of a check, single row (USING, "0") or multi row (MULTI, "1"), with display names.
 */
package kd.fi.bcm.common.enums;

public enum CheckLayoutEnum {
    USING("0", "单行"),
    MULTI("1", "多行");

    public final String value;
    public final String name;

    CheckLayoutEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
