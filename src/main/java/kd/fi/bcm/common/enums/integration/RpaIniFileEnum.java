package kd.fi.bcm.common.enums.integration;

public enum RpaIniFileEnum {
    ENTERPRISECODE("enterpriseCode", "企业代码"),
    REPORTTYPECODE("reportTypeCode", "报表类型代码"),
    YEAR("year", "年度"),
    PERIOD("period", "期间");

    public final String code;
    public final String name;

    RpaIniFileEnum(String code, String name) {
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
        for (RpaIniFileEnum e : values()) {
            if (e.code.equals(code)) {
                return e.name;
            }
        }
        return null;
    }

    /** The constant whose code is the given one; null when none is. */
    public static RpaIniFileEnum getRpaIniFileEnumByNumber(String code) {
        for (RpaIniFileEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
