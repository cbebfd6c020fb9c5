/*
 * Codes what started a check: the check report ("1"), a recheck ("2") or intelligent scheduling
 * ("3").
 */
package kd.fi.bcm.common.enums.chkcheck;

public enum ChkSourceEnum {
    CHECK_REPORT("1", "勾稽报告"),
    RECHECK_REPORT("2", "重新检查"),
    INTELLIGENT_SCHEDULE("3", "智能调度");

    public final String value;
    public final String name;

    ChkSourceEnum(String value, String name) {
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
