package kd.fi.bcm.business.taskmanage.enums;

/** Status of a task record: suspended (not started or paused), running, complete. */
public enum TaskReocrdStatusEnum {
    SUSPEND("0"), RUNNING("1"), COMPLETE("2");

    private final String value;

    TaskReocrdStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
    public Object getName() {
        // PENDING formplugin/taskmanage/TaskRecordListPlugin.java:382; formplugin/taskmanage/TaskRecordListPlugin.java:395
        return null;
    }

}
