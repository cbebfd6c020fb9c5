/*
 * Channels a message can be sent through, each a one-digit type with a display name.
 */
package kd.fi.bcm.common.enums;

public enum MessageTypeEnum {
    MSG_YZJ("1", "消息通知"),
    MSG_EMAIL("2", "邮件"),
    MSG_SHORT("3", "短信"),
    MSG_SYS("4", "系统消息");

    public final String type;
    public final String name;

    MessageTypeEnum(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    /** The constant whose type is the given one; null when none is. */
    public static MessageTypeEnum searchByType(String type) {
        // Exact match on type; "4" gives MSG_SYS, and an unknown type or null gives null.
        for (MessageTypeEnum e : values()) {
            if (e.type.equals(type)) {
                return e;
            }
        }
        return null;
    }
}
