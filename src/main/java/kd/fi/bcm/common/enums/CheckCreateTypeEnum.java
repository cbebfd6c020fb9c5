/*
 * How a reconciliation record was created, by reconciliation or by reconciliation adjustment, as
 * text values "1" and "2" with names.
 */
package kd.fi.bcm.common.enums;

public enum CheckCreateTypeEnum {
    CHECK_CREATE("1", "对账生成"),
    CHECKADJUST_CREATE("2", "对账调整生成");

    public final String value;
    public final String name;

    CheckCreateTypeEnum(String value, String name) {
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
