package kd.fi.bcm.business.taskmanage.notice;

import java.util.List;
import kd.bos.form.field.ComboItem;
import kd.fi.bcm.common.Pair;

public class TaskNoticeContentHelper {

    public static Pair<List<ComboItem>, String> getNoticeDim(Long modelId, boolean flag) {
        // PENDING formplugin/taskmanage/TaskTemplateConfigPlugin.java:147; formplugin/taskmanage/TaskRecordCreatePlugin.java:1109
        return null;
    }

}
