package kd.fi.bcm.common.enums.template;

public enum CycleTableTaskEnum {
    ALL("0", "全部"),
    ONLYREJECT("1", "仅退回");

    public final String code;
    public final String name;

    CycleTableTaskEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /** The constant whose code is the given one, its name; null when none is. */
    public static String getName(String code) {
        for (CycleTableTaskEnum e : values()) {
            if (e.code.equals(code)) {
                return e.name;
            }
        }
        return null;
    }
}
