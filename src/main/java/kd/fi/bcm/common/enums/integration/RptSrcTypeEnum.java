/*
 * Two report source types, single "1" and merged "2", with getEnum resolving a code to its
 * constant.
 */
package kd.fi.bcm.common.enums.integration;

public enum RptSrcTypeEnum {
    SINGLE("1", "单体报表"),
    MERGE("2", "合并报表");

    public final String value;
    public final String name;

    RptSrcTypeEnum(String value, String name) {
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
    public static RptSrcTypeEnum getEnum(String value) {
        for (RptSrcTypeEnum e : values()) {
            // Only "1" or "2" match; any other string or null returns null rather than a default.
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
