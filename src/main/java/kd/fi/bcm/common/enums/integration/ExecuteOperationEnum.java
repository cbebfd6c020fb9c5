/*
 * Three operations, collect, check and both, each keyed by a lower-case string value; getEnum
 * resolves a value back to its constant.
 */
package kd.fi.bcm.common.enums.integration;

public enum ExecuteOperationEnum {
    COLLECT("collect", "采集"),
    CHECK("check", "检查"),
    COLLECT_CHECK("collectcheck", "采集并检查");

    public final String value;
    public final String name;

    ExecuteOperationEnum(String value, String name) {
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
    public static ExecuteOperationEnum getEnum(String value) {
        for (ExecuteOperationEnum e : values()) {
            // Case-sensitive: "collectcheck" gives COLLECT_CHECK, but "Collect" gives null, as
            // does a null value.
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
