/*
 * Six collection states coded 0 to 5 in declaration order, with getEnum turning a boxed code back
 * into its constant.
 */
package kd.fi.bcm.common.enums.integration;

public enum CollectStatusEnum {
    READY(0, "待采集"),
    LINEUP(1, "排队中"),
    RUNNING(2, "采集中"),
    SUCCESS(3, "成功"),
    FAIL(4, "失败"),
    COMPLETE(5, "完成");

    public final int value;
    public final String name;

    CollectStatusEnum(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /** The constant whose value is the given one; null when none is. */
    public static CollectStatusEnum getEnum(Integer value) {
        for (CollectStatusEnum e : values()) {
            // A null code, or one outside 0 to 5 such as 6, fails every comparison and yields
            // null.
            if (value != null && value.equals(e.value)) {
                return e;
            }
        }
        return null;
    }
}
