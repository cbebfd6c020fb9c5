package kd.fi.bcm.business.taskmanage.helper;

import kd.fi.bcm.business.taskmanage.enums.TaskReocrdStatusEnum;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.taskmanage.model.TaskRecordModel;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateModel;
import kd.fi.bcm.common.Tuple;
import org.apache.commons.collections4.map.MultiKeyMap;

public class TaskRecordServiceHelper {

    public static List<Long> getRangeOrgIdsByDisDim(TaskTemplateModel taskTemplateModel) {
        // PENDING formplugin/taskmanage/TaskRecordCreateTplDistribPlugin.java:201; formplugin/taskmanage/TaskRecordCreatePlugin.java:869
        return null;
    }

    public static Map<Long, Tuple<Integer, Integer, Integer>> getUserTaskReportProgress(TaskRecordModel taskRecord, Map<Long,Long> usertaskAndOrgIds) {
        // PENDING formplugin/taskmanage/UserTaskListProvider.java:189; formplugin/AppHome/TaskProgressPlugin.java:321
        return null;
    }

    public static boolean existDimByMergeTask(long modelId, Map<String,Long> dimMap) {
        // PENDING formplugin/taskmanage/TaskRecordCreatePlugin.java:505
        return false;
    }

    public static void deleteDisList(String text) {
        // PENDING formplugin/taskmanage/TaskRecordCreatePlugin.java:703; formplugin/taskmanage/TaskRecordCreatePlugin.java:1164
    }

    public static void createDisList(TaskTemplateModel taskTemplateModel, String text) {
        // PENDING formplugin/taskmanage/TaskRecordCreatePlugin.java:705
    }

    public static Set<Long> filterTemplateByScenario(long modelId, List<Long> pagememberSceneids, Collection<Long> collection) {
        // PENDING formplugin/taskmanage/TaskRecordCreatePlugin.java:738
        return null;
    }

    public static Dimension getDimensionByTaskTemplate(TaskTemplateModel taskTemplateModel) {
        // PENDING formplugin/taskmanage/TaskRecordCreatePlugin.java:919; formplugin/taskmanage/TaskRecordCreateTplCheckPlugin.java:147
        return null;
    }

    public static TaskRecordModel beginRecord(Long taskRecordId, boolean flag) {
        // PENDING formplugin/taskmanage/helper/TaskScheduleHelper.java:307
        return null;
    }

    public static MultiKeyMap getActCyclableByRecord(Set<Long> taskrecordIds) {
        // PENDING formplugin/taskmanage/UserTaskTreePlugin.java:222
        return null;
    }

    public static void resetTaskRecord(Set<Long> selectRows) {
        // PENDING formplugin/taskmanage/TaskRecordListPlugin.java:304
    }

    public static Set<String> deleteTaskRecord(Set<Long> selectRows) {
        // PENDING formplugin/taskmanage/TaskRecordListPlugin.java:312
        return null;
    }

    public static DynamicObject[] loadTaskRecords(Set<Long> selectRows) {
        // PENDING formplugin/taskmanage/TaskRecordListPlugin.java:355
        return null;
    }

    public static void modifyTaskRecordStatus(TaskReocrdStatusEnum statusEnum, DynamicObject[] records) {
        // PENDING formplugin/taskmanage/TaskRecordListPlugin.java:320
    }

    public static Map<Long, Boolean> getOrgDisReportCommitStatusMap(long id, long id2, long id3, long id4, Set<Long> set) {
        // PENDING formplugin/mergecontrol/MergeOneConfirmPlugin.java:162
        return null;
    }

}
