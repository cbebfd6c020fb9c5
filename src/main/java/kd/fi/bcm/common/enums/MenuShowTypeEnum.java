/*
 * Codes for how a menu shows members: number and name (0), number only (1) or name only (2).
 */
package kd.fi.bcm.common.enums;

public enum MenuShowTypeEnum {
    NUMBERNDNAME("0", "编码和名称"),
    NUMBER("1", "编码"),
    NAME("2", "名称");

    public final String value;
    public final String name;

    MenuShowTypeEnum(String value, String name) {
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
