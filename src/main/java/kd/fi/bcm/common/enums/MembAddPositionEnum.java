/*
 * Where a new member is added relative to the selected one: as a direct child (0) or as a sibling
 * (1). getVal and getValue return the same number.
 */
package kd.fi.bcm.common.enums;

public enum MembAddPositionEnum {
    DirectChild(0, "直接下级"),
    Brother(1, "同级");

    public final int value;
    public final String name;

    MembAddPositionEnum(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    public int getVal() {
        return value;
    }

    public String getName() {
        return name;
    }

    /** The constant whose value is the given one; null when none is. */
    public static MembAddPositionEnum getMembAddPositionEnumByVal(int value) {
        // Exact match on value; any number other than 0 or 1 gives null.
        for (MembAddPositionEnum e : values()) {
            if (e.value == value) {
                return e;
            }
        }
        return null;
    }
}
