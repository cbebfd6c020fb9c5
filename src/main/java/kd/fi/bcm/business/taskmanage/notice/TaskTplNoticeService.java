package kd.fi.bcm.business.taskmanage.notice;

import java.util.List;
import kd.fi.bcm.business.taskmanage.model.TaskRecordModel;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateModel;
import kd.fi.bcm.business.taskmanage.model.UserTaskInfoModel;

public class TaskTplNoticeService {

    public static void sendMsgByTaskRecord(TaskRecordModel taskRecordModel, TaskTemplateModel taskTemplateModel) {
        // PENDING formplugin/taskmanage/TaskRecordCreatePlugin.java:988
    }

    public static void sendMsgByUserTaskInfo(List<UserTaskInfoModel> usertaskinfoList) {
        // PENDING formplugin/taskmanage/UserTaskInfoListPlugin.java:413
    }

}
