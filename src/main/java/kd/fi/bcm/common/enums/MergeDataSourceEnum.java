/*
 * Codes for where merge data comes from: consolidation with elimination (0) or consolidation
 * summary (1).
 */
package kd.fi.bcm.common.enums;

public enum MergeDataSourceEnum {
    CSTE("0", "合并抵销"),
    CS("1", "合并汇总");

    public final String index;
    public final String name;

    MergeDataSourceEnum(String index, String name) {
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
