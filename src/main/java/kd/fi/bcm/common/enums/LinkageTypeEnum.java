/*
 * Codes for which side of a linkage is meant: all (0), the source (1) or the target (2), with
 * display names.
 */
package kd.fi.bcm.common.enums;

public enum LinkageTypeEnum {
    ALL("0", "全部"),
    SOURCE("1", "源"),
    TARGET("2", "目标");

    public final String index;
    public final String name;

    LinkageTypeEnum(String index, String name) {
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
