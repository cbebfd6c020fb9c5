package kd.fi.bcm.common.enums.integration;

public enum JqReportTypeEnum {
    MONTH(1, "月报"),
    QUARTER(2, "季报"),
    HALFYEAR(3, "半年报"),
    YEAR(4, "年报");

    public final Integer code;
    public final String name;

    JqReportTypeEnum(Integer code, String name) {
        this.code = code;
        this.name = name;
    }

    public Integer getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /** The constant whose name is the given one, its code; null when none is. */
    public static Integer getCodeByName(String name) {
        for (JqReportTypeEnum e : values()) {
            if (e.name.equals(name)) {
                return e.code;
            }
        }
        return null;
    }
}
