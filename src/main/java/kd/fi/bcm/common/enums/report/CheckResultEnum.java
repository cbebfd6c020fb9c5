/*
 * Records a check outcome: pass "1", fail "2" or other "3".
 */
package kd.fi.bcm.common.enums.report;

public enum CheckResultEnum {
    SUCCESS("1", "通过"),
    FAIL("2", "不通过"),
    OTHER("3", "其他");

    public final String index;
    public final String name;

    CheckResultEnum(String index, String name) {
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
