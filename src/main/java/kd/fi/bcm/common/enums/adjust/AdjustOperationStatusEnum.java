/*
 * Maps the three outcomes of an adjustment operation (success, failure, completion) to integer
 * codes 1 to 3; name and text hold the same label in every constant.
 */
package kd.fi.bcm.common.enums.adjust;

public enum AdjustOperationStatusEnum {
    SUCCESSSTATUS(1, "成功", "成功"),
    ERRORSTATUS(2, "失败", "失败"),
    COMPLETEDSTATUS(3, "完成", "完成");

    public final int status;
    public final String name;
    public final String text;

    AdjustOperationStatusEnum(int status, String name, String text) {
        this.status = status;
        this.name = name;
        this.text = text;
    }

    public int getStatus() {
        return status;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }

    /** The constant whose status is the given one; null when none is. */
    public static AdjustOperationStatusEnum getStatusByIndex(int status) {
        // Scans the three constants linearly; a code such as 0 or 4 returns null.
        for (AdjustOperationStatusEnum e : values()) {
            if (e.status == status) {
                return e;
            }
        }
        return null;
    }
}
