/*
 * Three operations, convert, export and execute all, keyed by lower-case string values and paired
 * with display names.
 */
package kd.fi.bcm.common.enums.integration.di;

public enum DIOperationEnum {
    OpConvert("convert", "转换"),
    OpExport("export", "导出"),
    OpExecuteAll("executeall", "全部执行");

    public final String value;
    public final String name;

    DIOperationEnum(String value, String name) {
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
