/*
 * Holds the two outcomes of handling an investment case: SUCCESS is "1" and FAIL is "2", each with
 * a display name.
 */
package kd.fi.bcm.common.enums.invest;

public enum InvCaseHandleRunStatusEnum {
    SUCCESS("1", "成功"),
    FAIL("2", "失败");

    public final String index;
    public final String name;

    InvCaseHandleRunStatusEnum(String index, String name) {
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
