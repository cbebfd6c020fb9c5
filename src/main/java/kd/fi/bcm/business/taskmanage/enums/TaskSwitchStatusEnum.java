package kd.fi.bcm.business.taskmanage.enums;

/** An on/off switch of a task record (notice, forced close). */
public enum TaskSwitchStatusEnum {
    ENABLE("1"), DISABLE("0");

    private final String value;

    TaskSwitchStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The switch with the given value; DISABLE for anything else. */
    public static TaskSwitchStatusEnum getEnumByValue(String value) {
        return ENABLE.value.equals(value) ? ENABLE : DISABLE;
    }
}
