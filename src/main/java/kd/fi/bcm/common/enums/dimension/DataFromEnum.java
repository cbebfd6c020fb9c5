/*
 * Three data origins, each with a string value from "0" to "2" and a display name; callers match
 * on value themselves, as no lookup exists.
 */
package kd.fi.bcm.common.enums.dimension;

public enum DataFromEnum {
    NULL("0", "无"),
    IMPORT("1", "导入"),
    INTEGRATION("2", "集成");

    public final String value;
    public final String name;

    DataFromEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
