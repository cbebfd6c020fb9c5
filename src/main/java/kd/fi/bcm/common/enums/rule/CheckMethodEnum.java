package kd.fi.bcm.common.enums.rule;

public enum CheckMethodEnum {
    EQUAL("1", "=", "等于"),
    INCLUDE("2", "in", "包含"),
    NOT_INCLUDE("3", "not in", "不包含"),
    DETAIL("4", "detail", "明细"),
    NOT_DETAIL("5", "not detail", "非明细");

    public final String value;
    public final String express;
    public final String name;

    CheckMethodEnum(String value, String express, String name) {
        this.value = value;
        this.express = express;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getExpress() {
        return express;
    }

    public String getName() {
        return name;
    }

    /** The constant whose express is the given one; null when none is. */
    public static CheckMethodEnum getEnumByExpress(String express) {
        for (CheckMethodEnum e : values()) {
            if (e.express.equals(express)) {
                return e;
            }
        }
        return null;
    }

    /** The constant whose value is the given one; null when none is. */
    public static CheckMethodEnum getEnumByValue(String value) {
        for (CheckMethodEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
