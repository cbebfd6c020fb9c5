/*
 * Separates direct shareholding ratios "1" from indirect ones "2", each with a display name.
 */
package kd.fi.bcm.common.enums.invest;

public enum SharescaleTypeEnum {
    direct("1", "直接持股比例"),
    indirect("2", "间接持股比例");

    public final String index;
    public final String name;

    SharescaleTypeEnum(String index, String name) {
        this.index = index;
        this.name = name;
    }

    public String getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }
}
