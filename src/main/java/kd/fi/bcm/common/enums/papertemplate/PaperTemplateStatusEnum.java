/*
 * ENABLE is "1" and DISABLE is "0", so the status value reads as a boolean flag stored as text.
 */
package kd.fi.bcm.common.enums.papertemplate;

public enum PaperTemplateStatusEnum {
    ENABLE("1", "启用"),
    DISABLE("0", "禁用");

    public final String statusValue;
    public final String name;

    PaperTemplateStatusEnum(String statusValue, String name) {
        this.statusValue = statusValue;
        this.name = name;
    }

    public String getStatusValue() {
        return statusValue;
    }

    public String getName() {
        return name;
    }
}
