package kd.fi.bcm.common.enums.integration;

public enum ISImpModeEnum {
    MERGEIMPORT("0", "合并导入"),
    REPLACEIMPORT("1", "替换导入");

    public final String code;
    public final String name;

    ISImpModeEnum(String code, String name) {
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
    public static String getNameByCode(String code) {
        for (ISImpModeEnum e : values()) {
            if (e.code.equals(code)) {
                return e.name;
            }
        }
        return null;
    }
}
