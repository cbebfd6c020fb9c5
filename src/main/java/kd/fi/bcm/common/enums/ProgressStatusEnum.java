/*
 * States of a long-running job, from running through success or failure to termination requested
 * ("3") and terminated ("4"), as text codes.
 */
package kd.fi.bcm.common.enums;

public enum ProgressStatusEnum {
    PROCESSING("0", "执行中"),
    SUCCESS("1", "成功"),
    FAIL("2", "失败"),
    TERMING("3", "终止中"),
    TERMINATION("4", "已终止");

    public final String code;
    public final String text;

    ProgressStatusEnum(String code, String text) {
        this.code = code;
        this.text = text;
    }

    public String getCode() {
        return code;
    }

    public String getText() {
        return text;
    }
}
