/*
 * Confirmation statuses of a check, as ints 0 to 2. getEnumNotThrow returns null for an unknown
 * value; getEnum builds on it and throws instead.
 */
package kd.fi.bcm.common.enums;

public enum CheckStatusEnum {
    READY(0, "待确认"),
    UNCONFIRM(1, "未确认"),
    CONFIRMED(2, "已确认");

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
    public static CheckStatusEnum getEnumNotThrow(int value) {
        for (CheckStatusEnum e : values()) {
            if (e.value == value) {
                return e;
            }
        }
        return null;
    }

    public static CheckStatusEnum getEnum(int value) {
        CheckStatusEnum e = getEnumNotThrow(value);
        // For example, getEnum(3) finds no constant and fails with an IllegalArgumentException
        // naming the value, so callers of getEnum need no null check.
        if (e == null) {
            throw new IllegalArgumentException("no check status " + value);
        }
        return e;
    }
}
