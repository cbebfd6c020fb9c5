/*
 * Codes how adjustment data is sorted: default order ("0") or by group sequence number ("1").
 */
package kd.fi.bcm.common.enums.adjust;

public enum AdjustDataSortRuleEnum {
    DEFAULT_SORT("0", "默认"),
    GROUPSEQ_SORT("1", "按分组序号");

    public final String value;
    public final String name;

    AdjustDataSortRuleEnum(String value, String name) {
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
