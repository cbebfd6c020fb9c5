/*
 * Two task states, UNDO and COMPLETE, each holding the same code in both oIndex and index.
 */
package kd.fi.bcm.common.enums;

public enum TaskStatusEnum {
    UNDO("0", "0", "未完成"),
    COMPLETE("1", "1", "已完成");

    public final String oIndex;
    public final String index;
    public final String name;

    TaskStatusEnum(String oIndex, String index, String name) {
        this.oIndex = oIndex;
        this.index = index;
        this.name = name;
    }

    public String getOIndex() {
        return oIndex;
    }

    public String getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    /** The constant whose oIndex is the given one; null when none is. */
    public static TaskStatusEnum getTaskStatus(String oIndex) {
        for (TaskStatusEnum e : values()) {
            // The lookup matches oIndex, but since index holds the same value here, a lookup by
            // index would find the same constant.
            if (e.oIndex.equals(oIndex)) {
                return e;
            }
        }
        return null;
    }
}
