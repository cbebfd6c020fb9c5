/*
 * Extends the standard list data provider for task records by adding four display-only string
 * columns to each fetched page: filter members, permission class, and, when showProgress is set, a
 * progress text and a progress bar. For each page it loads the task record models and the
 * permission classes for the page's ids in bulk, then fills the columns row by row.
 */
package kd.fi.bcm.formplugin.taskmanage;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.mvc.list.ListDataProvider;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.taskmanage.enums.TaskReocrdStatusEnum;
import kd.fi.bcm.business.taskmanage.helper.UserTaskHelper;
import kd.fi.bcm.business.taskmanage.model.TaskRecordModel;
import kd.fi.bcm.business.taskmanage.model.TaskRecordModelFilterMemEntry;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskCommonHelper;

/**
 * 任务业务模型—数据源提供器
 */
public class TaskRecordListProvider extends ListDataProvider {

    private static final String FILTERMEMBER = "filtermember";
    private static final String PERMCLASS = "permclass";
    private static final String PROGRESS = "progress";
    private static final String PROGRESSBAR = "progressbar";

    private Long modelId;
    private boolean showProgress;

    /**
     * Extra columns added to the row type of each page. They start as empty strings and are filled
     * per row in getData.
     */
    private List<DynamicSimpleProperty> showProps = Lists.newArrayList(
            new DynamicSimpleProperty(FILTERMEMBER, String.class, ""),
            new DynamicSimpleProperty(PERMCLASS, String.class, ""),
            new DynamicSimpleProperty(PROGRESS, String.class, ""),
            new DynamicSimpleProperty(PROGRESSBAR, String.class, ""));

    public TaskRecordListProvider(Long modelId, boolean showProgress) {
        super();
        this.modelId = modelId;
        this.showProgress = showProgress;
    }

    @Override
    public DynamicObjectCollection getData(int offset, int limit) {
        DynamicObjectCollection rows = super.getData(offset, limit);
        // An empty page returns at once and skips the bulk loads.
        if (rows.isEmpty()) return rows;
        // 加载记录model
        Set<Long> recordIdSet = rows.stream().map(e -> (Long) e.getPkValue()).collect(Collectors.toSet());
        List<TaskRecordModel> recordList = TaskRecordModel
                .dynObjToTaskRecordModel(UserTaskHelper.loadTaskRecordList(recordIdSet));
        // Keys the models by record id; Collectors.toMap throws IllegalStateException if two
        // models share an id.
        Map<Long, TaskRecordModel> recordMap = recordList.stream()
                .collect(Collectors.toMap(e -> e.getId(), e -> e));
        // 加载记录权限类
        Map<Long, DynamicObject> permClassMap = PermClassEntityHelper.batchGetPermissionClassByEntityAndId(modelId,
                "bcm_taskrecord", recordIdSet);

        // 添加属性
        showProps.forEach(e -> rows.getDynamicObjectType().getProperties().add(e));
        for (DynamicObject row : rows) {
            Long recordId = (Long) row.getPkValue();
            // 设置进度
            if (this.showProgress) {
                Pair<Integer, Integer> process = Pair.onePair(row.getInt("finishnum"), row.getInt("totalnum"));
                // Progress is shown only when the record is not complete and its total is nonzero,
                // which also guards the division. Example: finishnum 3 and totalnum 8 give 3*100/8
                // = 37 by integer division, shown as "37% 3/8".
                if (!Objects.equals(TaskReocrdStatusEnum.COMPLETE.getValue(), row.getString("status"))
                        && process.p2 != 0) {
                    row.set(PROGRESS, String.format("%s %s/%s", process.p1 * 100 / process.p2 + "\045", process.p1, process.p2));
                    row.set(PROGRESSBAR, TaskCommonHelper.convertProgress(process));
                }
            }
            // 设置过滤条件
            TaskRecordModel recordModel = recordMap.get(recordId);
            // Rows with no loaded model keep the default values for the filter member and
            // permission class columns.
            if (null == recordModel) continue;
            List<String> members = new ArrayList<>();
            for (TaskRecordModelFilterMemEntry member : recordModel.getTaskRecordModelFilterMemEntry()) {
                IDNumberTreeNode memberNode = MemberReader.findMemberById(modelId, member.getDimensionMembermodel(),
                        member.getMemberId());
                // Members not found in the model are skipped, and the names found are joined with
                // a full-width comma.
                if (null != memberNode) members.add(memberNode.getName());
            }
            row.set(FILTERMEMBER, String.join("，", members));
            // 设置权限类
            DynamicObject permDyn = permClassMap.get(recordId);
            // A row with no permission class gets null here instead of the empty default.
            row.set(PERMCLASS, null != permDyn ? permDyn.getString("permclass.number") : null);
        }
        // 设置全部行数
        this.getQueryResult().setDataCount(this.getRealCount());
        return rows;
    }

}
