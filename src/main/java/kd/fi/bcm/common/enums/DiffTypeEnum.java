/*
 * Codes for whether a difference was found automatically (1) or entered by hand (2), each with a
 * display name.
 */
package kd.fi.bcm.common.enums;

public enum DiffTypeEnum {
    AUTO(1, "自动差异"),
    MANUAL(2, "手工差异");

    public final int value;
    public final String name;

    DiffTypeEnum(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public static DiffTypeEnum getEnum(int value) {
        for (DiffTypeEnum e : values()) {
            if (e.value == value) {
                return e;
            }
        }
        // Unknown values are rejected rather than mapped to null: getEnum(3) throws
        // IllegalArgumentException, so callers need no null check.
        throw new IllegalArgumentException("no difference type " + value);
    }
}
