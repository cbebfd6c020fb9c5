/*
 * Defines the two copy modes, cover "1" and append "2". getCopyWayEnumBy maps a stored value back
 * to its constant.
 */
package kd.fi.bcm.common.enums.invest;

public enum InvCopyWayEnum {
    COVER("1", "覆盖"),
    APPEND("2", "追加");

    public final String value;
    public final String desc;

    InvCopyWayEnum(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public String getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    /** The constant whose value is the given one; null when none is. */
    public static InvCopyWayEnum getCopyWayEnumBy(String value) {
        for (InvCopyWayEnum e : values()) {
            // A null or unknown value never matches, so the loop falls through to null.
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Mirrors getDesc().
     */
    public String desc() {
        return desc;
    }
}
