/*
 * Three display modes, number, name, or number and name, each coded as a string "0" to "2" with a
 * display name.
 */
package kd.fi.bcm.common.enums.innertrade;

public enum IntrDimDisplayModeEnum {
    NUMBER("0", "编码"),
    NAME("1", "名称"),
    NUMBERANDNAME("2", "编码和名称");

    public final String value;
    public final String name;

    IntrDimDisplayModeEnum(String value, String name) {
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
