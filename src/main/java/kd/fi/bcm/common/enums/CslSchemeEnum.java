/*
 * Preset consolidation schemes, the default scheme and the default rate organization, each with a
 * number equal to its constant name and a display name.
 */
package kd.fi.bcm.common.enums;

public enum CslSchemeEnum {
    Default("Default", "默认合并体系"),
    DefaultRate("DefaultRate", "默认汇率组织");

    public final String number;
    public final String name;

    CslSchemeEnum(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
