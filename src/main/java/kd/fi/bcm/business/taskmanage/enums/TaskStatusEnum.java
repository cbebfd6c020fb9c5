package kd.fi.bcm.business.taskmanage.enums;

import kd.bos.dataentity.resource.ResManager;

/** Status of a user task and of its activities: ready, in process, finished. */
public enum TaskStatusEnum {
    READY("0", "就绪", "TaskStatusEnum_0"),
    PROCESSING("1", "进行中", "TaskStatusEnum_1"),
    FINISH("2", "已完成", "TaskStatusEnum_2");

    private final String code;
    private final String name;
    private final String resKey;

    TaskStatusEnum(String code, String name, String resKey) {
        this.code = code;
        this.name = name;
        this.resKey = resKey;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return ResManager.loadKDString(name, resKey, "fi-bcm-business");
    }

    /** The status with the given code; null when there is none. */
    public static TaskStatusEnum getEnumByCode(String code) {
        for (TaskStatusEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
    /** The chart color of the status with the display name: ready orange, in progress blue, finished green (the palette of the merge status chart); unknown names grey. */
    public static String getStatusColor(String statusName) {
        if (READY.getName().equals(statusName)) {
            return "#FF991C";
        }
        if (PROCESSING.getName().equals(statusName)) {
            return "#5582F3";
        }
        if (FINISH.getName().equals(statusName)) {
            return "#1BA854";
        }
        return "#D9D9D9";
    }

}
