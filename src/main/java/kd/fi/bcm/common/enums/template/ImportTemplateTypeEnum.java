/*
 * Four import template choices, each with a string value from "0" to "3" and a display name.
 */
package kd.fi.bcm.common.enums.template;

public enum ImportTemplateTypeEnum {
    NO("0", "不导入"),
    COMMON("1", "通用模板"),
    OLD("2", "旧模板"),
    NEW("3", "新模板");

    public final String value;
    public final String name;

    ImportTemplateTypeEnum(String value, String name) {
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
