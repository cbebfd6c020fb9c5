/*
 * Conditions a rule check can test, coded as text, with "2" declared before "1", so values() order
 * differs from code order.
 */
package kd.fi.bcm.common.enums;

public enum RuleCheckConditionEnum {
    AGG_ORPT("2", "汇总方式"),
    STORAGE_TYPE("1", "存储类型");

    public final String val;
    public final String name;

    RuleCheckConditionEnum(String val, String name) {
        this.val = val;
        this.name = name;
    }

    public String getVal() {
        return val;
    }

    public String getName() {
        return name;
    }
}
