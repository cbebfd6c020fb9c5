/*
 * Three check states coded 0, 1 and 2; getEnum maps a possibly null Integer code back to its
 * constant.
 */
package kd.fi.bcm.common.enums.integration;

public enum CheckStatusEnum {
    READY(0, "待检查"),
    SUCCESS(1, "检查通过"),
    FAIL(2, "检查不通过");

    public final int value;
    public final String name;

    CheckStatusEnum(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /** The constant whose value is the given one; null when none is. */
    public static CheckStatusEnum getEnum(Integer value) {
        for (CheckStatusEnum e : values()) {
            // The null check runs first, so a null code returns null instead of throwing; equals
            // compares against the boxed e.value, so Integer 2 finds FAIL.
            if (value != null && value.equals(e.value)) {
                return e;
            }
        }
        return null;
    }
}
