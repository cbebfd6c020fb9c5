/*
 * Keys the two tabs of the report's left tree, template and entity.
 */
package kd.fi.bcm.common.enums.report;

public enum ReportLeftTreeTabEnum {
    TEMPLATE("template", "模板"),
    ENTITY("entity", "组织");

    public final String key;
    public final String name;

    ReportLeftTreeTabEnum(String key, String name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }
}
