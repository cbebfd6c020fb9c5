/*
 * Scope of a consolidation scheme, all or by permission class, as the values "0" and "1" with
 * names.
 */
package kd.fi.bcm.common.enums;

public enum CslSchemeScopeEnum {
    ALL("0", "全部"),
    PERMCLASS("1", "权限类");

    public final String value;
    public final String name;

    CslSchemeScopeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public static boolean isPermClassControl(String value) {
        // Calls equals on the constant's value, so a null argument gives false instead of an
        // exception.
        return PERMCLASS.value.equals(value);
    }
}
