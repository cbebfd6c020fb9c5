/*
 * Marks a result status. SUCCESS is "0" and FAIL is "1", unlike InvCaseHandleRunStatusEnum, which
 * uses "1" and "2".
 */
package kd.fi.bcm.common.enums.status;

public enum ResultStatusEnum {
    SUCCESS("0", "成功"),
    FAIL("1", "失败");

    public final String code;
    public final String name;

    ResultStatusEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
