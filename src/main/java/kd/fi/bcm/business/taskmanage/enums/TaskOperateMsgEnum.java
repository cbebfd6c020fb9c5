package kd.fi.bcm.business.taskmanage.enums;

import kd.bos.dataentity.resource.ResManager;

/** Messages of task operations; %s stands for the member or activity named in the message. */
public enum TaskOperateMsgEnum {
    NO_PERM("“%s”无权限操作该任务。", "TaskOperateMsgEnum_0"),
    FINISHED("任务已完成。", "TaskOperateMsgEnum_1"),
    NEED_FINISH_BEFORE("请先完成前置活动“%s”。", "TaskOperateMsgEnum_2"),
    CANCELED("任务已取消完成。", "TaskOperateMsgEnum_3"),
    NO_LAST_FINISH("后续活动“%s”已完成，不能取消。", "TaskOperateMsgEnum_4");

    private final String msg;
    private final String resKey;

    TaskOperateMsgEnum(String msg, String resKey) {
        this.msg = msg;
        this.resKey = resKey;
    }

    /** The message with the given values filled in. */
    public String getMsg(Object... args) {
        String text = ResManager.loadKDString(msg, resKey, "fi-bcm-business");
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
