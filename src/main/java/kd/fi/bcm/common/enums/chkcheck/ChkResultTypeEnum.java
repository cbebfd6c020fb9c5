/*
 * Codes check results as pass (1), fail (2) or forced pass (3); there is no code 0.
 */
package kd.fi.bcm.common.enums.chkcheck;

public enum ChkResultTypeEnum {
    PASS(1, "通过"),
    UNPASS(2, "不通过"),
    FORCEPASS(3, "强制通过");

    public final int index;
    public final String name;

    ChkResultTypeEnum(int index, String name) {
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
