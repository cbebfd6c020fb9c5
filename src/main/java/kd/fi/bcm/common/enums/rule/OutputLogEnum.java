package kd.fi.bcm.common.enums.rule;

public enum OutputLogEnum {
    NONE("0", "none", "不输出"),
    ALL("1", "all", "全部输出"),
    FAIL("2", "fail", "失败时输出");

    public final String type;
    public final String engDesc;
    public final String name;

    OutputLogEnum(String type, String engDesc, String name) {
        this.type = type;
        this.engDesc = engDesc;
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public String getEngDesc() {
        return engDesc;
    }

    public String getName() {
        return name;
    }

    /** The constant whose engDesc is the given one; null when none is. */
    public static OutputLogEnum getEnumByengDesc(String engDesc) {
        for (OutputLogEnum e : values()) {
            if (e.engDesc.equalsIgnoreCase(engDesc)) {
                return e;
            }
        }
        return null;
    }

    /** The constant whose type is the given one; null when none is. */
    public static OutputLogEnum getEnumByType(String type) {
        for (OutputLogEnum e : values()) {
            if (e.type.equals(type)) {
                return e;
            }
        }
        return null;
    }
}
