/*
 * Results of checking a report adjustment: not checked, passed, failed, and failed but still
 * allowed to be submitted, coded "0" to "3".
 */
package kd.fi.bcm.common.enums;

public enum RptAdjustCheckStatusEnum {
    NOTCHECKED("0", "未校验"),
    SUCCESS("1", "校验通过"),
    FAIL("2", "校验不通过"),
    FAILCANCOMMIT("3", "校验不通过可提交");

    public final String status;
    public final String name;

    RptAdjustCheckStatusEnum(String status, String name) {
        this.status = status;
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public String getName() {
        return name;
    }
}
