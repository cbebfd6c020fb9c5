package kd.fi.bcm.business.taskmanage.enums;

/** How a task record starts: right away, at a scheduled time, or by hand. */
public enum TaskRecordStartModeEnum {
    RIGHT_NOW("1"), SCHEDULE_PLAN("2"), MANUAL("3");

    private final String value;

    TaskRecordStartModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The mode with the given value; null when there is none. */
    public static TaskRecordStartModeEnum getEnumByValue(String value) {
        for (TaskRecordStartModeEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
