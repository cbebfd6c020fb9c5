/*
 * Codes how a check record reached its total (summed, eliminated automatically, or eliminated by
 * hand) as text "0" to "2", with a reverse lookup.
 */
package kd.fi.bcm.common.enums.check;

public enum CheckSumStatusEnum {
    SUM("0", "汇总"),
    AUTO("1", "自动抵销"),
    MANUAL("2", "手工抵销");

    public final String value;
    public final String name;

    CheckSumStatusEnum(String value, String name) {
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
    public static CheckSumStatusEnum getEnumByValue(String value) {
        for (CheckSumStatusEnum e : values()) {
            // The match is exact and case-sensitive; null returns null.
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
