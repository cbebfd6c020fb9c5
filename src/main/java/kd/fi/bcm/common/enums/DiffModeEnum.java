package kd.fi.bcm.common.enums;

import java.util.Arrays;
import java.util.List;

public enum DiffModeEnum {
    BIG(1, "大于"),
    SMALL(2, "小于"),
    // the template and record pages read 3 as manual (its elimination amounts typed) and 4 as the custom formula
    MANUAL(3, "手工"),
    CUSTOM(4, "自定义"),
    ZERO(5, "等于零"),
    CREDIT(6, "贷方"),
    DEBIT(7, "借方"),
    DIRECT(8, "方向"),
    ABSBIG(9, "绝对值大于"),
    ABSSMALL(10, "绝对值小于");

    public final int value;
    public final String name;

    DiffModeEnum(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public static DiffModeEnum getEnum(int value) {
        for (DiffModeEnum e : values()) {
            if (e.value == value) {
                return e;
            }
        }
        return null;
    }

    /** The name of the mode with the value; "" for an unknown value. */
    public static String getEnumName(int value) {
        DiffModeEnum e = getEnum(value);
        return e == null ? "" : e.name;
    }

    /** The modes whose difference is taken in account order. */
    public static List<Integer> accountOrderDiffTypes() {
        return Arrays.asList(CREDIT.value, DEBIT.value, DIRECT.value);
    }
}
