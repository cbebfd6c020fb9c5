/*
 * Codes eleven operations on a dimension member as strings "1" to "11", each with a display name.
 * Because the codes are text, "10" and "11" sort before "2" when compared as strings.
 */
package kd.fi.bcm.common.enums.log;

public enum DimMemberOperateTypeEnum {
    NEW("1", "新增"),
    EDIT("2", "修改"),
    DELETE("3", "删除"),
    NEW_SHARE("4", "新增共享"),
    DELETE_SHARE("5", "删除共享"),
    CUT("6", "剪切"),
    UP("7", "上移"),
    DOWN("8", "下移"),
    IMPORT_EDIT("9", "导入修改"),
    SYSTEM_IMPORT("10", "系统导入"),
    BASE_DATA_IMPORT("11", "基础资料导入");

    public final String value;
    public final String name;

    DimMemberOperateTypeEnum(String value, String name) {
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
