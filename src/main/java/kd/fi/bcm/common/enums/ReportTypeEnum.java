/*
 * Kinds of organization and equity-change reports with text codes "1" to "5", plus a lenient
 * lookup and a strict one that throws.
 */
package kd.fi.bcm.common.enums;

public enum ReportTypeEnum {
    ORGTABLE("1", "组织架构表"),
    ORGCHART("2", "组织架构图"),
    YEAR("3", "年度股权变动表"),
    MONTH("4", "月度股权变动表"),
    ALL("5", "全部股权变动表");

    public final String value;
    public final String name;

    ReportTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /** The constant whose value is the given one; null when none is. */
    public static ReportTypeEnum getReportTypeEnumNotThrowEx(String value) {
        for (ReportTypeEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }

    /**
     * This strict variant of the lookup raises IllegalArgumentException on an unknown or null
     * value, with the value in its message, e.g. "no report type 9".
     */
    public static ReportTypeEnum getReportTypeEnum(String value) {
        ReportTypeEnum e = getReportTypeEnumNotThrowEx(value);
        if (e == null) {
            throw new IllegalArgumentException("no report type " + value);
        }
        return e;
    }
}
