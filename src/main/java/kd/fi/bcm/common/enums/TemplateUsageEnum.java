/*
 * Codes whether a template is for compiling data ("1") or for querying ("2"), each with a Chinese
 * display name.
 */
package kd.fi.bcm.common.enums;

public enum TemplateUsageEnum {
    FORWEAVE("1", "编制"),
    FORQUERY("2", "查询");

    public final String value;
    public final String name;

    TemplateUsageEnum(String value, String name) {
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
