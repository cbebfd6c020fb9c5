package kd.fi.bcm.business.taskmanage.enums;

/** Status of a task record: suspended (not started or paused), running, complete. */
public enum TaskReocrdStatusEnum {
    SUSPEND("0", "暂停"), RUNNING("1", "运行中"), COMPLETE("2", "已完成");

    private final String value;

    private final String name;

    TaskReocrdStatusEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    /** The constant with the value; null when none has it. */
    public static TaskReocrdStatusEnum getEnumByValue(String value) {
        for (TaskReocrdStatusEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }

    public String getValue() {
        return value;
    }
    public String getName() {
        return kd.bos.dataentity.resource.ResManager.loadKDString(name, "TaskReocrdStatusEnum_" + name(), "fi-bcm-business");
    }

}
