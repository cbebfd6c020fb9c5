/*
 * Where something sits in a grid: on a row, on a column or at their cross, with integer codes 1 to
 * 3 and short English names.
 */
package kd.fi.bcm.common.enums;

public enum PositionTypeEnum {
    ONROW(1, "row"),
    ONCOL(2, "col"),
    ONCROSS(3, "cross");

    public final int value;
    public final String name;

    PositionTypeEnum(int value, String name) {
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
    public static PositionTypeEnum getPositionTypeByVal(int value) {
        for (PositionTypeEnum e : values()) {
            // A linear scan, in which any value outside 1 to 3, including 0, gives null.
            if (e.value == value) {
                return e;
            }
        }
        return null;
    }
}
