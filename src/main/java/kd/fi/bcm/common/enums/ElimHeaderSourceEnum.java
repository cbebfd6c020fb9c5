/*
 * Codes for where the header of an elimination comes from: entered by hand, shared, or created by
 * source or shared linkage.
 */
package kd.fi.bcm.common.enums;

public enum ElimHeaderSourceEnum {
    MANUAL("0", "手工"),
    SHARE("1", "共享"),
    SOURCE_LINKAGE("2", "源联动"),
    SHARE_LINKAGE("3", "共享联动");

    public final String value;
    public final String name;

    ElimHeaderSourceEnum(String value, String name) {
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
