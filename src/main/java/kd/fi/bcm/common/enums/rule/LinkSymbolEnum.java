package kd.fi.bcm.common.enums.rule;

public enum LinkSymbolEnum {
    EMPTY("", "none", "无"),
    AND("1", "and", "并且"),
    OR("2", "or", "或者");

    public final String value;
    public final String engDes;
    public final String name;

    LinkSymbolEnum(String value, String engDes, String name) {
        this.value = value;
        this.engDes = engDes;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getEngDes() {
        return engDes;
    }

    public String getName() {
        return name;
    }

    /** The constant whose engDes is the given one; null when none is. */
    public static LinkSymbolEnum getEnumByEngDes(String engDes) {
        for (LinkSymbolEnum e : values()) {
            if (e.engDes.equalsIgnoreCase(engDes)) {
                return e;
            }
        }
        return null;
    }

    /** The constant whose value is the given one; null when none is. */
    public static LinkSymbolEnum getEnumByValue(String value) {
        for (LinkSymbolEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
