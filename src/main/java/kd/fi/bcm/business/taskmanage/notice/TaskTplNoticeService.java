/*
 * Builds and sends task notices through MessageServiceUtil.sendMessageByNotice. For a task record
 * it sends one message titled with the template name. For user task steps it sends one message per
 * step whose activity has notices on, titled with the activity name. Both paths build the content
 * with fill, which replaces {task}, then {activity}, then each {dimension number} in turn.
 */
package kd.fi.bcm.business.taskmanage.notice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.taskmanage.enums.TaskSwitchStatusEnum;
import kd.fi.bcm.business.taskmanage.model.TaskRecordModel;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateActModel;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateModel;
import kd.fi.bcm.business.taskmanage.model.UserTaskInfoModel;
import kd.fi.bcm.business.util.MessageServiceUtil;
import kd.fi.bcm.common.Tuple;

/**
 * Sends the notices of task records and activities: the content with its placeholders (see
 * TaskNoticeContentHelper) filled in, to the named users of the activity (receiver mode ASSIGN;
 * user groups are not expanded) or, by default, to the current user.
 */
public class TaskTplNoticeService {

    /** The record's start notice, when the record has notices switched on. */
    public static void sendMsgByTaskRecord(TaskRecordModel taskRecordModel, TaskTemplateModel taskTemplateModel) {
        // A null record sends nothing, and so does any record whose notice switch is not ENABLE.
        if (taskRecordModel == null || taskRecordModel.getNotice() != TaskSwitchStatusEnum.ENABLE) {
            return;
        }
        String content = taskRecordModel.getNoticeContent() == null ? "" : taskRecordModel.getNoticeContent().getLocaleValue();
        String title = taskTemplateModel == null ? "" : taskTemplateModel.getName();
        // No activity is passed here, so an {activity} placeholder stays in the record notice as
        // written.
        content = fill(content, taskTemplateModel, null, taskRecordModel.getFilterMemberInfo(true));
        MessageServiceUtil.sendMessageByNotice(title, content, currentUser());
    }

    /** The notices of the activities the steps belong to, for activities with notices switched on. */
    public static void sendMsgByUserTaskInfo(List<UserTaskInfoModel> usertaskinfoList) {
        if (usertaskinfoList == null) {
            return;
        }
        for (UserTaskInfoModel info : usertaskinfoList) {
            TaskTemplateActModel act = info.getActivityModel();
            // Steps whose activity is missing or has notices off are skipped without affecting the
            // remaining steps.
            if (act == null || !act.isNotice()) {
                continue;
            }
            // The step's user task, record and template are loaded in turn. A missing link leaves
            // tpl and the member map null, and fill then leaves their placeholders unreplaced.
            TaskRecordModel record = info.getUserTaskModel() == null ? null
                    : TaskRecordModel.dynObjToTaskRecordModel(info.getUserTaskModel().getTaskrecord());
            TaskTemplateModel tpl = record == null ? null : record.getTaskTemplateModel();
            String content = act.getNoticecontent() == null ? "" : act.getNoticecontent().getLocaleValue();
            content = fill(content, tpl, act, record == null ? null : record.getFilterMemberInfo(true));
            // ASSIGN sends only to the activity's USER entries; every other mode sends to the
            // current user.
            List<Long> users = act.getNoticedismode() == TaskTemplateModel.DismodeEnum.ASSIGN
                    ? act.getMsguserId(TaskTemplateModel.UserTypeEnum.USER) : currentUser();
            MessageServiceUtil.sendMessageByNotice(act.getActNameString(), content, users);
        }
    }

    private static List<Long> currentUser() {
        List<Long> users = new ArrayList<>(1);
        users.add(kd.bos.context.RequestContext.get().getCurrUserId());
        return users;
    }

    private static String fill(String content, TaskTemplateModel tpl, TaskTemplateActModel act,
            Map<String, Tuple<Long, String, String>> members) {
        // A null content becomes an empty string, so the result is never null.
        String s = content == null ? "" : content;
        if (tpl != null) {
            s = s.replace(TaskNoticeContentHelper.TASK, String.valueOf(tpl.getName()));
        }
        if (act != null) {
            s = s.replace(TaskNoticeContentHelper.ACTIVITY, act.getActNameString());
        }
        if (members != null) {
            for (Map.Entry<String, Tuple<Long, String, String>> e : members.entrySet()) {
                // A member's name (p3) is preferred over its number (p2). For key Year with number
                // N1 and no name, {Year} becomes N1; with neither, the placeholder is removed.
                String name = e.getValue().p3 != null ? e.getValue().p3 : e.getValue().p2;
                s = s.replace("{" + e.getKey() + "}", name == null ? "" : name);
            }
        }
        return s;
    }
}
