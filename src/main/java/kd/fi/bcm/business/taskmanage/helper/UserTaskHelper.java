package kd.fi.bcm.business.taskmanage.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.taskmanage.enums.TaskStatusEnum;
import kd.fi.bcm.business.taskmanage.model.TaskRecordModel;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateActModel;
import kd.fi.bcm.business.taskmanage.model.UserTaskInfoModel;
import kd.fi.bcm.business.taskmanage.model.UserTaskModel;
import kd.fi.bcm.common.Pair;

/**
 * Reads user tasks (bcm_usertask: taskrecord, member, activity, status, totalnum, finishnum) and
 * their activity steps (bcm_usertaskinfo: usertask, activity, executeseq, status) and the task
 * records they belong to.
 */
public class UserTaskHelper {

    private static final String INFO_FIELDS = "id,usertask,activity,executeseq,status";

    /** The task records (bcm_taskrecord, with entries) with these ids. */
    public static DynamicObject[] loadTaskRecordList(Set<Long> recordIdSet) {
        return BusinessDataServiceHelper.load(recordIdSet.toArray(),
                kd.bos.entity.EntityMetadataCache.getDataEntityType(TaskRecordModel.ENTITY));
    }

    public static TaskRecordModel loadTaskRecord(Long taskRecordId) {
        return TaskRecordModel.dynObjToTaskRecordModel(taskRecordId);
    }

    /** Record id -> record, for the ids. */
    public static Map<Long, TaskRecordModel> loadTaskRecordMap(Set<Long> taskrecordIds) {
        Map<Long, TaskRecordModel> map = new LinkedHashMap<>(16);
        if (taskrecordIds == null || taskrecordIds.isEmpty()) {
            return map;
        }
        for (TaskRecordModel m : TaskRecordModel.dynObjToTaskRecordModel(loadTaskRecordList(taskrecordIds))) {
            map.put(m.getId(), m);
        }
        return map;
    }

    /**
     * Whether the user task is complete once the given steps are finished: every other step of it
     * is already finished.
     */
    public static boolean userTaskFinish(Long usertaskId, List<UserTaskInfoModel> justFinished) {
        Set<Long> done = new LinkedHashSet<>();
        for (UserTaskInfoModel m : justFinished) {
            done.add(m.getId());
        }
        for (UserTaskInfoModel m : loadUserTaskInfo(usertaskId, null)) {
            if (!done.contains(m.getId()) && !Objects.equals(TaskStatusEnum.FINISH.getCode(), m.getStatus())) {
                return false;
            }
        }
        return true;
    }

    /** Whether the task record is complete once the user task is: every other user task of it is finished. */
    public static boolean taskRecordFinish(Long usertaskId, Long taskRecordId) {
        for (DynamicObject row : QueryServiceHelper.query(UserTaskModel.ENTITY, "id,status",
                new QFilter[]{new QFilter("taskrecord", "=", taskRecordId)})) {
            if (row.getLong("id") != usertaskId && !Objects.equals(TaskStatusEnum.FINISH.getCode(), row.getString("status"))) {
                return false;
            }
        }
        return true;
    }

    /** The steps of the user task in execution order, up to and including executeseq upTo (all when null). */
    public static List<UserTaskInfoModel> loadUserTaskInfo(Long usertaskId, Integer upTo) {
        QFilter f = new QFilter("usertask", "=", usertaskId);
        if (upTo != null) {
            f.and(new QFilter("executeseq", "<=", upTo));
        }
        return toInfos(QueryServiceHelper.query(UserTaskInfoModel.ENTITY, INFO_FIELDS, new QFilter[]{f}, "executeseq"));
    }

    /**
     * The steps of the user tasks in execution order, narrowed to one status when given; with
     * onlyCurrent, only each user task's step on its current activity.
     */
    public static List<UserTaskInfoModel> loadUserTaskInfo(Set<Long> userTaskIds, String status, boolean onlyCurrent) {
        QFilter f = new QFilter("usertask", "in", userTaskIds);
        if (status != null) {
            f.and(new QFilter("status", "=", status));
        }
        List<UserTaskInfoModel> all = toInfos(QueryServiceHelper.query(UserTaskInfoModel.ENTITY, INFO_FIELDS, new QFilter[]{f}, "usertask,executeseq"));
        if (!onlyCurrent) {
            return all;
        }
        Map<Long, Long> currentAct = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query(UserTaskModel.ENTITY, "id,activity", new QFilter[]{new QFilter("id", "in", userTaskIds)})) {
            currentAct.put(row.getLong("id"), row.getLong("activity"));
        }
        all.removeIf(m -> !Objects.equals(currentAct.get(m.getUsertask()), m.getActivity()));
        return all;
    }

    /** The steps after executeseq, in execution order. */
    public static List<UserTaskInfoModel> nextUserTaskInfo(Object usertaskId, int executeseq) {
        return toInfos(QueryServiceHelper.query(UserTaskInfoModel.ENTITY, INFO_FIELDS, new QFilter[]{
                new QFilter("usertask", "=", usertaskId), new QFilter("executeseq", ">", executeseq)}, "executeseq"));
    }

    private static List<UserTaskInfoModel> toInfos(DynamicObjectCollection rows) {
        List<UserTaskInfoModel> list = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            UserTaskInfoModel m = UserTaskInfoModel.dynToModel(row.getLong("id"));
            if (m != null) {
                list.add(m);
            }
        }
        return list;
    }

    public static QFilter getUsertaskinfoFilter(Long usertaskId) {
        return new QFilter("usertask", "=", usertaskId);
    }

    /** (finished steps, all steps) of the user task. */
    public static Pair<Integer, Integer> getUserTaskFinishProgress(Object usertaskId) {
        int finished = 0;
        int total = 0;
        for (DynamicObject row : QueryServiceHelper.query(UserTaskInfoModel.ENTITY, "id,status",
                new QFilter[]{new QFilter("usertask", "=", usertaskId)})) {
            total++;
            if (TaskStatusEnum.FINISH.getCode().equals(row.getString("status"))) {
                finished++;
            }
        }
        return Pair.onePair(finished, total);
    }

    /** (finished user tasks, all user tasks) of the task record. */
    public static Pair<Integer, Integer> getTaskRecordFinishProgress(Object taskrecord) {
        int finished = 0;
        int total = 0;
        for (DynamicObject row : QueryServiceHelper.query(UserTaskModel.ENTITY, "id,status",
                new QFilter[]{new QFilter("taskrecord", "=", taskrecord)})) {
            total++;
            if (TaskStatusEnum.FINISH.getCode().equals(row.getString("status"))) {
                finished++;
            }
        }
        return Pair.onePair(finished, total);
    }

    /** User task status code -> count, for the user tasks of the task record. */
    public static Map<String, Integer> getTaskRecordStatusCount(Long taskRecordId) {
        Map<String, Integer> map = new LinkedHashMap<>(4);
        for (TaskStatusEnum e : TaskStatusEnum.values()) {
            map.put(e.getCode(), 0);
        }
        for (DynamicObject row : QueryServiceHelper.query(UserTaskModel.ENTITY, "id,status",
                new QFilter[]{new QFilter("taskrecord", "=", taskRecordId)})) {
            map.merge(row.getString("status"), 1, Integer::sum);
        }
        return map;
    }

    /**
     * The model's task records whose fixed filter members are exactly the given ones (dimension
     * number -> member id); dimensions given as 0 or null are not compared.
     */
    public static List<TaskRecordModel> loadTaskRecordByDataSet(Long modelId, Map<String, Long> dimMap) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(TaskRecordModel.ENTITY, "id", new QFilter[]{new QFilter("model", "=", modelId)})) {
            ids.add(row.getLong("id"));
        }
        List<TaskRecordModel> list = new ArrayList<>();
        if (ids.isEmpty()) {
            return list;
        }
        for (TaskRecordModel m : TaskRecordModel.dynObjToTaskRecordModel(loadTaskRecordList(ids))) {
            Map<String, kd.fi.bcm.common.Tuple<Long, String, String>> members = m.getFilterMemberInfo(false);
            boolean match = true;
            for (Map.Entry<String, Long> e : dimMap.entrySet()) {
                if (e.getValue() == null || e.getValue() == 0L) {
                    continue;
                }
                kd.fi.bcm.common.Tuple<Long, String, String> t = members.get(e.getKey());
                if (t == null || !Objects.equals(t.p1, e.getValue())) {
                    match = false;
                    break;
                }
            }
            if (match) {
                list.add(m);
            }
        }
        return list;
    }

    /** The ids of loadTaskRecordByDataSet. */
    public static Set<Long> getTaskRecordIdByDataSet(Long modelId, Map<String, Long> dimF7IdMap) {
        Set<Long> ids = new LinkedHashSet<>();
        for (TaskRecordModel m : loadTaskRecordByDataSet(modelId, dimF7IdMap)) {
            ids.add(m.getId());
        }
        return ids;
    }

    /** The user tasks of the records on the orgs. */
    public static List<UserTaskModel> loadUserTask(Long modelId, Set<Long> orgIds, Set<Long> taskrecordIds) {
        List<UserTaskModel> list = new ArrayList<>();
        if (orgIds == null || orgIds.isEmpty() || taskrecordIds == null || taskrecordIds.isEmpty()) {
            return list;
        }
        for (DynamicObject row : QueryServiceHelper.query(UserTaskModel.ENTITY, "id", new QFilter[]{
                new QFilter("taskrecord", "in", taskrecordIds), new QFilter("member", "in", orgIds)})) {
            UserTaskModel m = UserTaskModel.dynToModel(row.getLong("id"));
            if (m != null) {
                list.add(m);
            }
        }
        return list;
    }

    public static DynamicObjectCollection queryUserTaskList(QFilter qFilter, String selectFields, String orderBy) {
        return QueryServiceHelper.query(UserTaskModel.ENTITY, selectFields, new QFilter[]{qFilter}, orderBy);
    }

    /** Activity id -> template activity, for the ids. */
    public static Map<Long, TaskTemplateActModel> queryActivityMap(Set<Long> activityIds) {
        Map<Long, TaskTemplateActModel> map = new HashMap<>(16);
        for (Long id : activityIds) {
            if (id == null || id == 0L || map.containsKey(id)) {
                continue;
            }
            UserTaskInfoModel probe = new UserTaskInfoModel();
            probe.setActivity(id);
            TaskTemplateActModel act = probe.getActivityModel();
            if (act != null) {
                map.put(id, act);
            }
        }
        return map;
    }

    /** User task id -> status of its step on its current activity, for the user task rows (id, activity). */
    public static Map<Long, String> queryUserTaskInfoStatus(DynamicObjectCollection rows) {
        Map<Long, Long> current = new HashMap<>(rows.size() * 2);
        for (DynamicObject row : rows) {
            current.put(row.getLong("id"), row.getLong("activity"));
        }
        Map<Long, String> map = new HashMap<>(rows.size() * 2);
        if (current.isEmpty()) {
            return map;
        }
        for (DynamicObject info : QueryServiceHelper.query(UserTaskInfoModel.ENTITY, "usertask,activity,status",
                new QFilter[]{new QFilter("usertask", "in", current.keySet())})) {
            if (Objects.equals(current.get(info.getLong("usertask")), info.getLong("activity"))) {
                map.put(info.getLong("usertask"), info.getString("status"));
            }
        }
        return map;
    }
}
