/*
 * Two notification states, "0" for not notified and "1" for notified, each with a display name.
 */
package kd.fi.bcm.common.enums.integration;

public enum NoticeStatusEnum {
    NOT_NOTIFIED("0", "未通知"),
    NOTIFIED("1", "已通知");

    public final String value;
    public final String name;

    NoticeStatusEnum(String value, String name) {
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
