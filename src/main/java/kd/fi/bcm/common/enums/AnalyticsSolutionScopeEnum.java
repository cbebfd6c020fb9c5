package kd.fi.bcm.common.enums;

import java.util.Arrays;
import java.util.List;

public enum AnalyticsSolutionScopeEnum {
    PRIVATE(0, "个人"),
    PUBLIC(1, "公共"),
    PERM_CLASS(2, "权限类");

    public final int key;
    public final String name;

    AnalyticsSolutionScopeEnum(int key, String name) {
        this.key = key;
        this.name = name;
    }

    public int getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    /** The constant whose key is the given one, its name; null when none is. */
    public static String getNameByKey(int key) {
        for (AnalyticsSolutionScopeEnum e : values()) {
            if (e.key == key) {
                return e.name;
            }
        }
        return null;
    }

    /** The scope keys of solutions that others may see. */
    public static List<Integer> getScopValues() {
        return Arrays.asList(PUBLIC.key, PERM_CLASS.key);
    }
}
