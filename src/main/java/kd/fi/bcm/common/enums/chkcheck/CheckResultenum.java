/*
 * Codes the outcome of a check: no formula (0), passed (1), failed (2), reminder (3) or complete
 * (4).
 */
package kd.fi.bcm.common.enums.chkcheck;

public enum CheckResultenum {
    NOFORMULA(0, "无公式"),
    SUCCESS(1, "通过"),
    FAIL(2, "不通过"),
    REMIND(3, "提醒"),
    COMPLETE(4, "完成");

    public final int index;
    public final String name;

    CheckResultenum(int index, String name) {
        this.index = index;
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }
}
