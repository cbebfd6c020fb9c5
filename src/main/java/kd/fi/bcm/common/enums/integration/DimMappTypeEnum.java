/*
 * Six dimension mapping types, each with a string code "1" to "6" and a display name; lookups by
 * code are left to callers.
 */
package kd.fi.bcm.common.enums.integration;

public enum DimMappTypeEnum {
    SIMPLE("1", "简单映射"),
    COMBO("2", "组合映射"),
    SPECIAL("3", "特殊映射"),
    SINGLE("4", "单一映射"),
    TARGET_DEFAULT("5", "目标默认"),
    SRC_DEFAULT("6", "来源默认");

    public final String code;
    public final String name;

    DimMappTypeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
