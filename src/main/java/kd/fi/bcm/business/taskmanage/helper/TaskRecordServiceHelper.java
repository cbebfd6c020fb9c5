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

    /**
     * The members the template's distribution rows cover (each member with its range), in the
     * template's distribution dimension, without repeats. Rows naming a custom property value
     * instead of a member are skipped: member ranges on property values are not supported.
     */
    public static List<Long> getRangeOrgIdsByDisDim(TaskTemplateModel taskTemplateModel) {
        java.util.LinkedHashSet<Long> ids = new java.util.LinkedHashSet<>(16);
        String entity = taskTemplateModel.getDisdimensionentity();
        if (entity == null || entity.isEmpty()) {
            return new java.util.ArrayList<>(ids);
        }
        String modelId = String.valueOf(taskTemplateModel.getModelId());
        for (kd.fi.bcm.business.taskmanage.model.TaskTemplateDisdimEntry e : taskTemplateModel.getTaskTemplateDisdim()) {
            if (e.getMemberid() != 0L) {
                ids.addAll(kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper.queryMemberIdsByRange(entity, e.getMemberid(), e.getRange(), modelId, null));
            }
        }
        return new java.util.ArrayList<>(ids);
    }

    /** The members an exception row's org and range cover in the dimension. */
    public static Set<Long> getRangeOrgIdsByDisDim(long modelId, Dimension dimension,
            kd.fi.bcm.business.taskmanage.model.TaskRecordTplModel item) {
        if (item.getEntity() == null || item.getEntity() == 0L) {
            return new java.util.LinkedHashSet<>(0);
        }
        String range = item.getRange();
        int r = range == null || range.trim().isEmpty() ? kd.fi.bcm.common.enums.RangeEnum.VALUE_10.getValue() : Integer.parseInt(range.trim());
        return kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper.queryMemberIdsByRange(dimension.getMembermodel(),
                item.getEntity(), r, String.valueOf(modelId), null);
    }

    /**
     * User task id -> (reports, reports being or done weaving, reports committed or audited) of its
     * org in bcm_reportentity, for the task record's model and its fixed scenario, year and period.
     */
    public static Map<Long, Tuple<Integer, Integer, Integer>> getUserTaskReportProgress(TaskRecordModel taskRecord, Map<Long,Long> usertaskAndOrgIds) {
        Map<Long, Tuple<Integer, Integer, Integer>> result = new java.util.HashMap<>(16);
        if (taskRecord == null || usertaskAndOrgIds == null || usertaskAndOrgIds.isEmpty()) {
            return result;
        }
        java.util.List<kd.bos.orm.query.QFilter> filters = new java.util.ArrayList<>();
        filters.add(new kd.bos.orm.query.QFilter("model", "=", taskRecord.getModelId()));
        filters.add(new kd.bos.orm.query.QFilter("entity", "in", new java.util.HashSet<>(usertaskAndOrgIds.values())));
        Map<String, Tuple<Long, String, String>> members = taskRecord.getFilterMemberInfo(true);
        String[][] dimFields = {{kd.fi.bcm.common.enums.DimTypesEnum.SCENARIO.getNumber(), "scene"},
                {kd.fi.bcm.common.enums.DimTypesEnum.YEAR.getNumber(), "fyear"},
                {kd.fi.bcm.common.enums.DimTypesEnum.PERIOD.getNumber(), "period"}};
        for (String[] df : dimFields) {
            Tuple<Long, String, String> m = members.get(df[0]);
            if (m != null && m.p1 != null && m.p1 != 0L) {
                filters.add(new kd.bos.orm.query.QFilter(df[1], "=", m.p1));
            }
        }
        String unweave = kd.fi.bcm.common.enums.ReportStatusEnum.UNWEAVE.status();
        String commit = kd.fi.bcm.common.enums.ReportStatusEnum.COMMIT.status();
        String complete = kd.fi.bcm.common.enums.ReportStatusEnum.COMPLETE.status();
        Map<Long, int[]> countsByOrg = new java.util.HashMap<>(16);
        for (DynamicObject report : kd.bos.servicehelper.QueryServiceHelper.query("bcm_reportentity", "entity,reportstatus",
                filters.toArray(new kd.bos.orm.query.QFilter[0]))) {
            int[] c = countsByOrg.computeIfAbsent(report.getLong("entity"), k -> new int[3]);
            String status = report.getString("reportstatus");
            c[0]++;
            if (status != null && !unweave.equals(status)) {
                c[1]++;
            }
            if (commit.equals(status) || complete.equals(status)) {
                c[2]++;
            }
        }
        usertaskAndOrgIds.forEach((userTask, org) -> {
            int[] c = org == null ? null : countsByOrg.get(org);
            result.put(userTask, c == null ? Tuple.create(0, 0, 0) : Tuple.create(c[0], c[1], c[2]));
        });
        return result;
    }

    /** Whether the model already has a merge task record fixed on the same members (dimension number -> member id). */
    public static boolean existDimByMergeTask(long modelId, Map<String, Long> dimMap) {
        for (TaskRecordModel r : UserTaskHelper.loadTaskRecordByDataSet(modelId, dimMap)) {
            TaskTemplateModel t = r.getTaskTemplateModel();
            if (t != null && t.getType() == TaskTemplateModel.TypeEnum.MERGE) {
                return true;
            }
        }
        return false;
    }

    /** Removes the temporary distribution list rows (bcm_taskcreate_dis) of the page group. */
    public static void deleteDisList(String groupId) {
        if (groupId == null || groupId.isEmpty()) {
            return;
        }
        kd.bos.servicehelper.operation.DeleteServiceHelper.delete("bcm_taskcreate_dis",
                new kd.bos.orm.query.QFilter[] { new kd.bos.orm.query.QFilter("groupid", "=", groupId) });
    }

    /**
     * Writes one temporary distribution list row (bcm_taskcreate_dis) of the page group for each member that
     * the template distributes to; the field createtime is chosen after the column fcreatetime that the
     * cleanup task reads.
     */
    public static void createDisList(TaskTemplateModel taskTemplateModel, String groupId) {
        List<Long> memberIds = getRangeOrgIdsByDisDim(taskTemplateModel);
        DynamicObject[] rows = new DynamicObject[memberIds.size()];
        java.util.Date now = new java.util.Date();
        for (int i = 0; i < rows.length; i++) {
            DynamicObject row = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("bcm_taskcreate_dis");
            row.set("groupid", groupId);
            row.set("member", memberIds.get(i));
            row.set("createtime", now);
            rows[i] = row;
        }
        kd.bos.servicehelper.operation.SaveServiceHelper.save(rows);
    }

    /**
     * The templates (of the ids) whose scenario range takes in at least one of the scenarios; with
     * no scenarios given, all of them.
     */
    public static Set<Long> filterTemplateByScenario(long modelId, List<Long> sceneIds, Collection<Long> templateIds) {
        Set<Long> result = new java.util.LinkedHashSet<>();
        if (templateIds == null) {
            return result;
        }
        if (sceneIds == null || sceneIds.isEmpty()) {
            result.addAll(templateIds);
            return result;
        }
        for (kd.fi.bcm.business.template.model.TemplateModel t : kd.fi.bcm.business.util.TemplateUtil.batchGetTemplateModel(
                new java.util.ArrayList<>(templateIds), modelId, true)) {
            for (Long scene : sceneIds) {
                if (kd.fi.bcm.business.util.TemplateRangeService.isInnerRange("bcm_scenemembertree", t, scene)) {
                    result.add(t.getId());
                    break;
                }
            }
        }
        return result;
    }

    /** Narrows a template filter to the model's templates usable in one of the scenarios (no narrowing without scenarios). */
    public static void filterTemplateByScenario(kd.bos.orm.query.QFilter filter, long modelId, List<Long> sceneIds) {
        if (sceneIds == null || sceneIds.isEmpty()) {
            return;
        }
        java.util.Set<Long> ids = new java.util.LinkedHashSet<>();
        for (DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_templateentity", "id",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", modelId)})) {
            ids.add(row.getLong("id"));
        }
        filter.and(new kd.bos.orm.query.QFilter("id", "in", filterTemplateByScenario(modelId, sceneIds, ids)));
    }

    /** The model's dimension whose member tree is the template's distribution entity; null when none. */
    public static Dimension getDimensionByTaskTemplate(TaskTemplateModel taskTemplateModel) {
        if (taskTemplateModel == null || taskTemplateModel.getDisdimensionentity() == null) {
            return null;
        }
        DynamicObject dim = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_dimension",
                "id,number,name,shortnumber,fieldmapped,membermodel,issysdimension,dseq",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", taskTemplateModel.getModelId()),
                        new kd.bos.orm.query.QFilter("membermodel", "=", taskTemplateModel.getDisdimensionentity())});
        return dim == null ? null : new Dimension(dim);
    }

    /**
     * Starts (begin) or ends a task record when its schedule fires: a begin run sets it running
     * with the current time as start; an end run marks it complete. Returns the record as saved.
     */
    public static TaskRecordModel beginRecord(Long taskRecordId, boolean begin) {
        DynamicObject dy = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(taskRecordId, TaskRecordModel.ENTITY);
        if (dy == null) {
            throw new kd.bos.exception.KDBizException(String.format(kd.bos.dataentity.resource.ResManager.loadKDString(
                    "任务记录“%s”不存在。", "TaskRecordServiceHelper_0", "fi-bcm-business", new Object[0]), taskRecordId));
        }
        if (begin) {
            dy.set("status", TaskReocrdStatusEnum.RUNNING.getValue());
            dy.set("begintime", new java.util.Date());
        } else {
            dy.set("status", TaskReocrdStatusEnum.COMPLETE.getValue());
        }
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{dy});
        return TaskRecordModel.dynObjToTaskRecordModel(taskRecordId);
    }

    /** (record id, activity id) -> whether that activity of the record covers cycle tables. */
    public static MultiKeyMap getActCyclableByRecord(Set<Long> taskrecordIds) {
        MultiKeyMap map = new MultiKeyMap();
        if (taskrecordIds == null || taskrecordIds.isEmpty()) {
            return map;
        }
        for (TaskRecordModel m : TaskRecordModel.dynObjToTaskRecordModel(UserTaskHelper.loadTaskRecordList(taskrecordIds))) {
            for (kd.fi.bcm.business.taskmanage.model.TaskRecordModelActTplEntry e : m.getTaskRecordModelActTplEntry()) {
                map.put(m.getId(), e.getActivityId(), e.isCycleTable());
            }
        }
        return map;
    }

    /**
     * Resets suspended task records to their start: every user task back to READY on its first
     * activity with no finished steps, every step back to READY (the first one PROCESSING).
     */
    public static void resetTaskRecord(Set<Long> selectRows) {
        kd.bos.servicehelper.QueryServiceHelper.query("bcm_usertask", "id", new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("taskrecord", "in", selectRows)}).forEach(row -> {
            long usertaskId = row.getLong("id");
            DynamicObject[] infos = kd.bos.servicehelper.BusinessDataServiceHelper.load("bcm_usertaskinfo", "id,activity,executeseq,status",
                    new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("usertask", "=", usertaskId)}, "executeseq");
            Long firstAct = null;
            for (int i = 0; i < infos.length; i++) {
                infos[i].set("status", i == 0 ? kd.fi.bcm.business.taskmanage.enums.TaskStatusEnum.PROCESSING.getCode()
                        : kd.fi.bcm.business.taskmanage.enums.TaskStatusEnum.READY.getCode());
                if (i == 0) {
                    firstAct = infos[i].getLong("activity");
                }
            }
            kd.bos.servicehelper.operation.SaveServiceHelper.save(infos);
            DynamicObject ut = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(usertaskId, "bcm_usertask", "id,activity,status,finishnum");
            if (ut != null) {
                ut.set("activity", firstAct);
                ut.set("status", infos.length == 0 ? kd.fi.bcm.business.taskmanage.enums.TaskStatusEnum.READY.getCode()
                        : kd.fi.bcm.business.taskmanage.enums.TaskStatusEnum.PROCESSING.getCode());
                ut.set("finishnum", 0);
                kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{ut});
            }
        });
        DynamicObject[] records = loadTaskRecords(selectRows);
        for (DynamicObject r : records) {
            r.set("finishnum", 0);
        }
        kd.bos.servicehelper.operation.SaveServiceHelper.save(records);
    }

    /** Deletes the task records with their user tasks and steps; returns the records' schedule ids. */
    public static Set<String> deleteTaskRecord(Set<Long> selectRows) {
        Set<String> scheduleIds = new java.util.HashSet<>();
        for (DynamicObject r : loadTaskRecords(selectRows)) {
            String sid = r.getString("scheduleid");
            if (sid != null && !sid.isEmpty()) {
                scheduleIds.add(sid);
            }
        }
        Set<Long> usertaskIds = new java.util.HashSet<>();
        kd.bos.servicehelper.QueryServiceHelper.query("bcm_usertask", "id", new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("taskrecord", "in", selectRows)}).forEach(row -> usertaskIds.add(row.getLong("id")));
        kd.bos.servicehelper.operation.DeleteServiceHelper.delete("bcm_usertaskinfo", new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("usertask", "in", usertaskIds)});
        kd.bos.servicehelper.operation.DeleteServiceHelper.delete("bcm_usertask", new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("taskrecord", "in", selectRows)});
        kd.bos.servicehelper.operation.DeleteServiceHelper.delete(TaskRecordModel.ENTITY, new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("id", "in", selectRows)});
        return scheduleIds;
    }

    /** The task records with these ids. */
    public static DynamicObject[] loadTaskRecords(Set<Long> selectRows) {
        return UserTaskHelper.loadTaskRecordList(selectRows);
    }

    /** Sets the records' status and saves them. */
    public static void modifyTaskRecordStatus(TaskReocrdStatusEnum statusEnum, DynamicObject[] records) {
        for (DynamicObject r : records) {
            r.set("status", statusEnum.getValue());
        }
        kd.bos.servicehelper.operation.SaveServiceHelper.save(records);
    }

    /**
     * Org id -> whether all its reports (bcm_reportentity) of the model, scenario, year and period
     * are committed or audited; an org without reports counts as committed.
     */
    public static Map<Long, Boolean> getOrgDisReportCommitStatusMap(long modelId, long scenarioId, long yearId, long periodId, Set<Long> orgIds) {
        Map<Long, Boolean> result = new java.util.HashMap<>(orgIds == null ? 0 : orgIds.size());
        if (orgIds == null || orgIds.isEmpty()) {
            return result;
        }
        for (Long org : orgIds) {
            result.put(org, Boolean.TRUE);
        }
        String commit = kd.fi.bcm.common.enums.ReportStatusEnum.COMMIT.status();
        String complete = kd.fi.bcm.common.enums.ReportStatusEnum.COMPLETE.status();
        for (DynamicObject report : kd.bos.servicehelper.QueryServiceHelper.query("bcm_reportentity", "entity,reportstatus",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", modelId),
                        new kd.bos.orm.query.QFilter("scene", "=", scenarioId), new kd.bos.orm.query.QFilter("fyear", "=", yearId),
                        new kd.bos.orm.query.QFilter("period", "=", periodId), new kd.bos.orm.query.QFilter("entity", "in", orgIds)})) {
            String status = report.getString("reportstatus");
            if (!commit.equals(status) && !complete.equals(status)) {
                result.put(report.getLong("entity"), Boolean.FALSE);
            }
        }
        return result;
    }


    /**
     * Org id -> the report templates (or, with cycleTables, the cycle tables) an activity of a
     * task record hands to that org: the activity's templates, where a template with distribution
     * exceptions (bcm_taskrecordtpl rows: entity with range) goes only to the orgs they cover.
     */
    public static Map<Long, List<Long>> getTaskRecordTemplateIds(long modelId, Set<Long> orgIds, Long taskRecordId,
            Long activityId, boolean cycleTables) {
        Map<Long, List<Long>> result = new java.util.HashMap<>(16);
        TaskRecordModel record = TaskRecordModel.dynObjToTaskRecordModel(taskRecordId);
        if (record == null || orgIds == null) {
            return result;
        }
        List<Long> templates = new java.util.ArrayList<>();
        for (kd.fi.bcm.business.taskmanage.model.TaskRecordModelActTplEntry e : record.getTaskRecordModelActTplEntry()) {
            if (java.util.Objects.equals(e.getActivityId(), activityId) && e.isCycleTable() == cycleTables) {
                templates.add(e.getTemplateId());
            }
        }
        Map<Long, Set<Long>> exceptionOrgs = new java.util.HashMap<>(16);
        java.util.List<kd.bos.orm.query.QFilter> filters = new java.util.ArrayList<>();
        filters.add(new kd.bos.orm.query.QFilter("activity", "=", activityId));
        filters.add(new kd.bos.orm.query.QFilter("template", "in", templates));
        if (kd.bos.entity.EntityMetadataCache.getDataEntityType(kd.fi.bcm.business.taskmanage.model.TaskRecordTplModel.ENTITY)
                .getProperty("taskrecord") != null) {
            filters.add(new kd.bos.orm.query.QFilter("taskrecord", "=", taskRecordId));
        }
        for (DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query(kd.fi.bcm.business.taskmanage.model.TaskRecordTplModel.ENTITY,
                "template,entity,range", filters.toArray(new kd.bos.orm.query.QFilter[0]))) {
            String range = row.getString("range");
            int r = range == null || range.trim().isEmpty() ? 10 : Integer.parseInt(range.trim());
            exceptionOrgs.computeIfAbsent(row.getLong("template"), k -> new java.util.HashSet<>()).addAll(
                    kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper.queryMemberIdsByRange("bcm_entitymembertree",
                            row.getLong("entity"), r, String.valueOf(modelId), null));
        }
        for (Long org : orgIds) {
            List<Long> list = new java.util.ArrayList<>();
            for (Long t : templates) {
                Set<Long> covered = exceptionOrgs.get(t);
                if (covered == null || covered.contains(org)) {
                    list.add(t);
                }
            }
            result.put(org, list);
        }
        return result;
    }
}
