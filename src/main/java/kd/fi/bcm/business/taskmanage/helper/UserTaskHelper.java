package kd.fi.bcm.business.taskmanage.helper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateActModel;
import kd.fi.bcm.common.Pair;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.taskmanage.model.TaskRecordModel;
import kd.fi.bcm.business.taskmanage.model.UserTaskInfoModel;
import kd.fi.bcm.business.taskmanage.model.UserTaskModel;

public class UserTaskHelper {

    public static Object loadTaskRecordList(Set<Long> recordIdSet) {
        // PENDING formplugin/taskmanage/TaskRecordListProvider.java:60
        return null;
    }

    public static boolean userTaskFinish(Long usertaskId, List<UserTaskInfoModel> usertaskinfoList) {
        // PENDING formplugin/taskmanage/helper/TaskOperateHelper.java:182
        return false;
    }

    public static List<UserTaskInfoModel> loadUserTaskInfo(Long usertaskId, Object value) {
        // PENDING formplugin/taskmanage/helper/TaskOperateHelper.java:291
        return null;
    }

    public static Set<Long> getTaskRecordIdByDataSet(Long modelId, Map<String,Long> dimF7IdMap) {
        // PENDING formplugin/taskmanage/UserTaskTreePlugin.java:193
        return null;
    }

    public static List<UserTaskModel> loadUserTask(Long modelId, Set<Long> orgIds, Set<Long> taskrecordIds) {
        // PENDING formplugin/taskmanage/UserTaskTreePlugin.java:199
        return null;
    }

    public static Map<Long, TaskRecordModel> loadTaskRecordMap(Set<Long> taskrecordIds) {
        // PENDING formplugin/taskmanage/UserTaskTreePlugin.java:211
        return null;
    }

    public static List<UserTaskInfoModel> loadUserTaskInfo(Set<Long> userTaskIds, Object value, boolean flag) {
        // PENDING formplugin/taskmanage/UserTaskTreePlugin.java:212
        return null;
    }

    public static QFilter getUsertaskinfoFilter(Long usertaskId) {
        // PENDING formplugin/taskmanage/UserTaskInfoListPlugin.java:242
        return null;
    }

    public static Map<String, Integer> getTaskRecordStatusCount(Long value) {
        // PENDING formplugin/AppHome/TaskProgressPlugin.java:129
        return null;
    }

    public static List<TaskRecordModel> loadTaskRecordByDataSet(Long modelId, Map<String,Long> dimMap) {
        // PENDING formplugin/AppHome/TaskProgressPlugin.java:190
        return null;
    }

    public static TaskRecordModel loadTaskRecord(Long taskRecordId) {
        // PENDING formplugin/AppHome/TaskProgressPlugin.java:212; formplugin/AppHome/TaskProgressPlugin.java:227
        return null;
    }

    public static Object queryUserTaskList(QFilter qFilter, String text, String text2) {
        // PENDING formplugin/taskmanage/UserTaskListPlugin.java:868
        return null;
    }

    public static Map<Long, TaskTemplateActModel> queryActivityMap(Set<Long> set) {
        // PENDING formplugin/taskmanage/UserTaskListProvider.java:191
        return null;
    }

    public static Map<Long, String> queryUserTaskInfoStatus(DynamicObjectCollection rows) {
        // PENDING formplugin/taskmanage/UserTaskListProvider.java:193
        return null;
    }

    public static List<UserTaskInfoModel> nextUserTaskInfo(Object id, int executeseq) {
        // PENDING formplugin/taskmanage/helper/TaskOperateHelper.java:213
        return null;
    }

    public static Pair<Integer,Integer> getUserTaskFinishProgress(Object id) {
        // PENDING formplugin/taskmanage/helper/TaskOperateHelper.java:451
        return null;
    }

    public static Pair<Integer,Integer> getTaskRecordFinishProgress(Object taskrecord) {
        // PENDING formplugin/taskmanage/helper/TaskOperateHelper.java:470
        return null;
    }

}
