/*
 * Tells whether an extended merge keeps the organisation: KEEPENTITY is "1" and UNKEEPENTITY is
 * "0".
 */
package kd.fi.bcm.common.enums.report;

public enum ExtMergeEnum {
    KEEPENTITY("1", "保留组织"),
    UNKEEPENTITY("0", "不保留组织");

    public final String type;
    public final String name;

    ExtMergeEnum(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }
}
