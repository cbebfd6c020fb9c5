/*
 * Data permission levels with integer codes, which run opposite to access: 1 is read-write, 2
 * read-only and 3 none.
 */
package kd.fi.bcm.common.enums;

public enum PermEnum {
    NOPERM(3, "无权限"),
    READONLY(2, "只读"),
    READWRITE(1, "读写");

    public final int value;
    public final String name;

    PermEnum(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
