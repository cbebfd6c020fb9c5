package kd.fi.bcm.business.taskmanage.status;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.taskmanage.enums.TaskActivityTypeEnum;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateActModel;
import kd.fi.bcm.common.Tuple;

/**
 * What a user task step's status is judged on: the model and the record's fixed members
 * (scenario, year, period) as a FixedItem, the org, the activity and the step's stored status,
 * the orgs of the page grouped by activity kind, and (with cache on) results kept between steps.
 */
public class StatusContext {

    private boolean cache;
    private long modelId;
    private long entityMemberId;
    private FixedItem fixedItem;
    private Map<String, Tuple<Long, String, String>> filterMembers = new HashMap<>(8);
    private Map<TaskActivityTypeEnum, Set<Long>> orgIds = new HashMap<>(8);
    private TaskTemplateActModel act;
    private String actStatus;
    private Long userTaskInfoId;
    private final Map<String, Object> cached = new HashMap<>(16);

    public void setCache(boolean cache) {
        this.cache = cache;
        if (!cache) {
            cached.clear();
        }
    }

    public boolean isCache() {
        return cache;
    }

    public Map<String, Object> getCached() {
        return cached;
    }

    /** The activity being judged and its step's stored status (null when unknown). */
    public void init(TaskTemplateActModel act, String actStatus) {
        this.act = act;
        this.actStatus = actStatus;
    }

    public TaskTemplateActModel getAct() {
        return act;
    }

    public String getActStatus() {
        return actStatus;
    }

    public long getEntityMemberId() {
        return entityMemberId;
    }

    public void setEntityMemberId(long id) {
        this.entityMemberId = id;
    }

    public long getModelId() {
        return modelId;
    }

    public FixedItem getFixedItem() {
        return fixedItem;
    }

    public Map<String, Tuple<Long, String, String>> getFilterMembers() {
        return filterMembers;
    }

    /** The record's fixed members (dimension number -> id, number, name); model number and org are optional. */
    public void setFilterMembers(long modelId, Map<String, Tuple<Long, String, String>> filterMembers, String modelNumber, SimpleItem orgItem) {
        this.modelId = modelId;
        this.filterMembers = filterMembers == null ? new HashMap<>(8) : filterMembers;
        SimpleItem model = SimpleItem.newOne(modelId, modelNumber);
        SimpleItem scenario = item("Scenario");
        SimpleItem year = item("Year");
        SimpleItem period = item("Period");
        this.fixedItem = orgItem == null ? FixedItem.newOne(model, scenario, year, period)
                : FixedItem.newOne(model, scenario, year, period, orgItem);
    }

    public void setFilterMembers(Long modelId, Map<String, Tuple<Long, String, String>> filterMembers, String modelNumber, SimpleItem orgItem) {
        setFilterMembers(modelId == null ? 0L : modelId.longValue(), filterMembers, modelNumber, orgItem);
    }

    private SimpleItem item(String dimNumber) {
        Tuple<Long, String, String> t = filterMembers.get(dimNumber);
        return t == null ? SimpleItem.newOne(0L, null) : SimpleItem.newOne(t.p1, t.p2);
    }

    public Map<TaskActivityTypeEnum, Set<Long>> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(Map<TaskActivityTypeEnum, Set<Long>> orgIds) {
        this.orgIds = orgIds == null ? new HashMap<>(8) : orgIds;
    }

    public Long getUserTaskInfoId() {
        return userTaskInfoId;
    }

    public void setUserTaskInfoId(Long id) {
        this.userTaskInfoId = id;
    }
}
