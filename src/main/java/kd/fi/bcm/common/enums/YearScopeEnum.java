package kd.fi.bcm.common.enums;

public enum YearScopeEnum {
    // the values the effective-period readers give them (EffectiveYearPeriodUtil.getRowMap: "2" that year only, "3" that
    // year and the years before it, "4" that year and the years after it, named as the formula import names them; the
    // template import: "1" all years)
    THISYEAR("2", "ThisYear", "本年"),
    ALLYEAR("1", "AllYear", "所有年"),
    BEFOREYEAR("3", "BeforeYear", "已选及之前财年"),
    AFTERYEAR("4", "AfterYear", "已选及之后财年");

    public final String value;
    public final String number;
    public final String name;

    YearScopeEnum(String value, String number, String name) {
        this.value = value;
        this.number = number;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    /** The constant whose value is the given one; null when none is. */
    public static YearScopeEnum getEnumByType(String value) {
        for (YearScopeEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
