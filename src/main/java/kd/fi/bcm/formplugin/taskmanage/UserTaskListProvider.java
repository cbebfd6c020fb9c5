/*
 * Fills the display columns of a page of user task rows: consolidation scheme name, display
 * status, activity name, completion progress, and reported and committed ratios. getData fetches
 * the page from the base provider and, when a member property is present, calls
 * buildUsertaskListData. That method adds the display properties and loads the task record of the
 * first row, using it for every row. It then gathers shared lookups into an info map through
 * getUsertaskListShowInfo and fills each row through buildUsertaskData. The three map-key
 * constants are the contract between the map's producer and its consumer.
 */
package kd.fi.bcm.formplugin.taskmanage;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.taskmanage.enums.TaskActivityTypeEnum;
import kd.fi.bcm.business.taskmanage.enums.TaskStatusEnum;
import kd.fi.bcm.business.taskmanage.helper.TaskRecordServiceHelper;
import kd.fi.bcm.business.taskmanage.helper.UserTaskHelper;
import kd.fi.bcm.business.taskmanage.model.TaskRecordModel;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateActModel;
import kd.fi.bcm.business.taskmanage.status.AbstractStatus;
import kd.fi.bcm.business.taskmanage.status.OperateStatus;
import kd.fi.bcm.business.taskmanage.status.StatusContext;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskCommonHelper;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskOperateHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 报表填报
 **/
public class UserTaskListProvider extends ListDataProvider {

    /**
     * Keys into the info map; getUsertaskListShowInfo writes all three and buildUsertaskData casts
     * them back to their typed maps.
     */
    public static final String REPORTPROGRESS_MAP = "reportProgressMap";

    public static final String ACT_MAP = "actMap";

    public static final String SHOWSTATUS_MAP = "showStatusMap";

    /**
     * The alias member as member_id supplies the member_id field that buildUsertaskListData reads
     * for the scheme lookup.
     */
    public static final String ListSelectFields = "id,member,activity,status,finishnum,totalnum,dimensiontype,member as member_id";

    public static final String TASKNAME = "taskname";

    public static final String SHOWSTATUS = "showstatus";

    public static final String ACTIVITYNAME = "activityname";

    public static final String PROGRESSBAR = "progressbar";

    public static final String REPORTCOMPLETE = "reportcomplete";

    public static final String REPORTCOMMIT = "reportcommit";

    /**
     * Display properties appended to each row type; the defaults "0" and "-" stay visible whenever
     * buildUsertaskData returns before setting a column.
     */
    private static List<DynamicSimpleProperty> showProps = Lists.newArrayList(
            new DynamicSimpleProperty(TASKNAME, String.class, ""),
            new DynamicSimpleProperty(SHOWSTATUS, String.class, ""),
            new DynamicSimpleProperty(ACTIVITYNAME, String.class, ""),
            new DynamicSimpleProperty(PROGRESSBAR, String.class, "0"),
            new DynamicSimpleProperty(REPORTCOMPLETE, String.class, "-"),
            new DynamicSimpleProperty(REPORTCOMMIT, String.class, "-")
    );


    @Override
    public DynamicObjectCollection getData(int start, int limit) {

        DynamicObjectCollection rows = super.getData(start, limit);
        // Rows without a member property are returned unchanged, because the build step reads each
        // row's member_id and entity member.
        IDataEntityProperty p = rows.getDynamicObjectType().getProperties().stream()
                .filter(e -> Objects.equals("member", e.getName())).findFirst().orElseGet(() -> null);
        if (null == p) {
            return rows;
        }
        // 组装tasklist展示数据
        buildUsertaskListData(rows);
        return rows;
    }

    /**
     * 组装填报视图展示数据
     */
    public static void buildUsertaskListData(DynamicObjectCollection rows) {
        if (CollectionUtils.isEmpty(rows)) {
            return;
        }
        // When the list query did not select activity, the property is added with default 0 and
        // filled from bcm_usertask by row id; an id absent from the query result sets null.
        if (!rows.getDynamicObjectType().getProperties().containsKey("activity")) {
            rows.getDynamicObjectType().getProperties().add(new DynamicSimpleProperty("activity", Long.class, 0L));
            Map<Long, Long> activityIdMap = QueryServiceHelper.query("bcm_usertask", "id,activity",
                            new QFilter("id", "in", rows.stream().map(e -> e.getLong("id")).collect(Collectors.toList())).toArray()).
                    stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getLong("activity")));
            rows.forEach(e -> e.set("activity", activityIdMap.get(e.getLong("id"))));
        }
        // The display properties go onto the rows' shared type so the set calls that follow have
        // properties to write to.
        showProps.forEach(e -> rows.getDynamicObjectType().getProperties().add(e));
        // Rows are non-empty here due to the check above; only the first row's task record is
        // loaded, and its model id drives every lookup below.
        DynamicObject dyn = BusinessDataServiceHelper.loadSingle(rows.get(0).getLong("id"), "bcm_usertask");
        TaskRecordModel taskRecord = UserTaskHelper.loadTaskRecord(dyn.getLong("taskrecord.id"));
        Map<String, Object> infoMap = getUsertaskListShowInfo(rows, taskRecord);
        Map<Long, String> cslschemeNames = getCslschemeNames(taskRecord.getModelId());
        for (DynamicObject row : rows) {
            // The member id resolves to an entity member in the model, whose cslscheme.id is
            // looked up in the scheme id-to-name map; a miss leaves the task name null.
            String cslschemeName = cslschemeNames.get(MemberReader.findEntityMemberById(taskRecord.getModelId(), row.getLong("member_id"))
                    .getProperty("cslscheme.id"));
            row.set(TASKNAME, cslschemeName);
            // The same row is both source and target with an empty prefix, so plain column names
            // are written; other callers may write into a different row under prefixed names.
            buildUsertaskData(row, row, infoMap, "");
        }
    }

    /**
     * 构建用户任务明细展示数据
     */
    @SuppressWarnings("unchecked")
    public static void buildUsertaskData(DynamicObject row, DynamicObject usertaskDyn, Map<String, Object> infoMap, String fieldPre) {
        // Unchecked casts; the map must come from getUsertaskListShowInfo or these lookups fail or
        // return null.
        Map<Long, Tuple<Integer, Integer, Integer>> reportProgressMap = (Map<Long, Tuple<Integer, Integer, Integer>>) infoMap.get(REPORTPROGRESS_MAP);
        Map<Long, TaskTemplateActModel> actMap = (Map<Long, TaskTemplateActModel>) infoMap.get(ACT_MAP);
        Map<Long, String> showStatusMap = (Map<Long, String>) infoMap.get(SHOWSTATUS_MAP);

        Long usertaskId = usertaskDyn.getLong("id");
        // 任务完成进度
        row.set(fieldPre + PROGRESSBAR, TaskCommonHelper.convertProgress(Pair.onePair(usertaskDyn.getInt("finishnum"), usertaskDyn.getInt("totalnum"))));
        TaskTemplateActModel act = actMap.get(usertaskDyn.getLong("activity"));
        // With no activity model, the status shows the READY name, while activity name and report
        // columns keep their defaults.
        if (null == act) {
            // 任务未分派活动
            row.set(fieldPre + SHOWSTATUS, TaskStatusEnum.READY.getName());
            return;
        }
        // 任务状态、活动名称
        row.set(fieldPre + SHOWSTATUS, showStatusMap.get(usertaskId));
        row.set(fieldPre + ACTIVITYNAME, act.getActNameString());

        // 操作过程数据
        Tuple<Integer, Integer, Integer> reportPregress = reportProgressMap.get(usertaskId);
        // reportPregress.p1 数据总数
        if (null == reportPregress || reportPregress.p1 <= 0) {
            return;
        }
        row.set(fieldPre + REPORTCOMPLETE, TaskCommonHelper.convertProgress(Pair.onePair(reportPregress.p2, reportPregress.p1)));
        row.set(fieldPre + REPORTCOMMIT, TaskCommonHelper.convertProgress(Pair.onePair(reportPregress.p3, reportPregress.p1)));
    }

    /**
     * 按照任务数据不同类型区分
     */
    private static Map<TaskActivityTypeEnum, Set<Long>> getOrgIdsGroupByType(DynamicObjectCollection rows, Map<Long, TaskTemplateActModel> actMap) {
        // Entity member ids are grouped by the activity type of each row; rows whose activity has
        // no model are skipped, and duplicates collapse in each set.
        Map<TaskActivityTypeEnum, Set<Long>> map = new HashMap<>(8);
        for (DynamicObject row : rows) {
            TaskTemplateActModel act = actMap.get(row.getLong("activity"));
            if (null == act) {
                continue;
            }
            map.computeIfAbsent(act.getActType(), k -> new HashSet<>(rows.size())).add(TaskOperateHelper.getEntityMemberId(row));
        }
        return map;
    }

    /**
     * Builds the report progress, activity and display status maps in one pass over the rows;
     * toMap throws IllegalStateException if two rows share an id.
     */
    public static Map<String, Object> getUsertaskListShowInfo(DynamicObjectCollection rows, TaskRecordModel taskRecord) {
        Map<String, Object> infoMap = new HashMap<>(8);
        long modelId = taskRecord.getModelId();

        // <usertaskId, entitymemberId>
        Map<Long, Long> usertaskAndOrgIds = rows.stream().collect(Collectors.toMap(e ->
                e.getLong("id"), e -> TaskOperateHelper.getEntityMemberId(e)));

        // <usertaskId, Tuple<totalDataCount, reportedDataCount, commitedDataCount>>
        Map<Long, Tuple<Integer, Integer, Integer>> reportProgressMap = TaskRecordServiceHelper
                .getUserTaskReportProgress(taskRecord, usertaskAndOrgIds);
        // <actId, TaskTemplateActModel>
        Map<Long, TaskTemplateActModel> actMap = UserTaskHelper.queryActivityMap(rows.stream().map(o -> o.getLong("activity")).collect(Collectors.toSet()));
        // <usertaskId, infoStatus>
        Map<Long, String> actStatusMap = UserTaskHelper.queryUserTaskInfoStatus(rows);

        // 暂存<usertaskId, 展示状态>
        Map<Long, String> showStatusMap = new HashMap<>(rows.size());
        // One context is shared by all rows: model filters, org ids grouped by type and the cache
        // flag are set once, and only the per-row values change inside the loop.
        StatusContext ctx = new StatusContext();
        ctx.setFilterMembers(modelId, taskRecord.getFilterMemberInfo(false), null, null);
        ctx.setOrgIds(getOrgIdsGroupByType(rows, actMap));
        ctx.setCache(true);
        for (DynamicObject row : rows) {
            Long usertaskId = row.getLong("id");
            TaskTemplateActModel act = actMap.get(row.getLong("activity"));
            if (null == act) {
                continue;
            }
            // Finished tasks show the FINISH name directly and skip status evaluation; rows
            // without an activity model get no entry and fall to READY downstream.
            if (Objects.equals(TaskStatusEnum.FINISH.getCode(), row.getString("status"))) {
                showStatusMap.put(usertaskId, TaskStatusEnum.FINISH.getName());
                continue;
            }

            String actStatus = actStatusMap.get(usertaskId);
            // The row's entity member and activity state are set on the shared context right
            // before getInstance, so each status is derived from that row's values, not the
            // previous row's.
            ctx.setEntityMemberId(TaskOperateHelper.getEntityMemberId(row));
            ctx.init(act, actStatus);
            OperateStatus status = AbstractStatus.getInstance(ctx);
            showStatusMap.put(usertaskId, status.show());
        }
        infoMap.put(REPORTPROGRESS_MAP, reportProgressMap);
        infoMap.put(ACT_MAP, actMap);
        infoMap.put(SHOWSTATUS_MAP, showStatusMap);
        return infoMap;
    }

    /**
     * Maps scheme id to name for every bcm_cslscheme of the model; a repeated id would make toMap
     * throw.
     */
    private static Map<Long, String> getCslschemeNames(Long modelId) {
        DynamicObjectCollection list = QueryServiceHelper.query("bcm_cslscheme", "id,name",
                new QFilter("model", "=", modelId).toArray());
        return list.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getString("name")));
    }

}
