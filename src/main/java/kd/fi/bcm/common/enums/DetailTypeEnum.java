/*
 * Codes for the kind of a detail record (other, template assignment, member permission), each a
 * text value with a display name.
 */
package kd.fi.bcm.common.enums;

public enum DetailTypeEnum {
    OTHERS("0", "其他"),
    TEMPLATEDIS("1", "模板分配"),
    MEMBERPERM("2", "成员权限");

    public final String value;
    public final String name;

    DetailTypeEnum(String value, String name) {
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
