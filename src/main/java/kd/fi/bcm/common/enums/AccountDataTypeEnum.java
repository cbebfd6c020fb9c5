/*
 * Lists the data types an account can hold, each pairing an int index with a display name. There
 * is no lookup by index.
 */
package kd.fi.bcm.common.enums;

public enum AccountDataTypeEnum {
    CURRENCY(1, "金额"),
    NUMBER(2, "数值"),
    TEXT(3, "文本"),
    DATE(4, "日期"),
    RATIO(5, "比例"),
    ENUM(6, "枚举");

    /**
     * Public and final, so callers can read index directly as well as through getIndex.
     */
    public final int index;
    public final String name;

    AccountDataTypeEnum(int index, String name) {
        this.index = index;
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }
}
