package kd.fi.bcm.common.enums;

import java.util.ArrayList;
import java.util.List;

public enum PermSourceEnum {
    USER_MEMBER(1, "用户成员分配"),
    GROUP_MEMBER(2, "用户组成员分配"),
    USER_PERMCLASS(4, "用户权限类"),
    GROUP_PERMCLASS(8, "用户组权限类");

    public final int value;
    public final String name;

    PermSourceEnum(int value, String name) {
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
    public static PermSourceEnum getByValue(Integer value) {
        for (PermSourceEnum e : values()) {
            if (value != null && value.equals(e.value)) {
                return e;
            }
        }
        return null;
    }

    /** The sources combined: each source is one bit of the value. */
    public static Integer addPermSource(Integer sources, PermSourceEnum source) {
        int value = source == null ? 0 : source.value;
        return sources == null ? Integer.valueOf(value) : Integer.valueOf(sources | value);
    }

    /** Every combined value that includes the source (all combinations when the source is null). */
    public static List<Integer> allPermSource(PermSourceEnum source) {
        int all = 0;
        for (PermSourceEnum e : values()) {
            all |= e.value;
        }
        List<Integer> list = new ArrayList<>();
        for (int v = 1; v <= all; v++) {
            if (source == null || (v & source.value) != 0) {
                list.add(v);
            }
        }
        return list;
    }
}
