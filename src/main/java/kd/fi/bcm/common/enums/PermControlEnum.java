/*
 * Two levels of control over a permission, manage and use, stored as the text codes "1" and "2".
 */
package kd.fi.bcm.common.enums;

public enum PermControlEnum {
    MANAGE("1", "管理"),
    USE("2", "使用");

    public final String value;
    public final String name;

    PermControlEnum(String value, String name) {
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
