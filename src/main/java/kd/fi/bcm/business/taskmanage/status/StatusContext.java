package kd.fi.bcm.business.taskmanage.status;

import java.util.Map;
import java.util.Set;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.taskmanage.enums.TaskActivityTypeEnum;
import kd.fi.bcm.common.Tuple;

import kd.fi.bcm.business.taskmanage.model.TaskTemplateActModel;

public class StatusContext {
    private boolean cache;
    private long entityMemberId;
    private Object fixedItem;

    public void setCache(boolean flag) {
        this.cache = flag;
    }

    public void init(TaskTemplateActModel act, String actStatus) {
        // PENDING formplugin/taskmanage/UserTaskListProvider.java:219
    }

    public void setEntityMemberId(long id) {
        this.entityMemberId = id;
    }

    public long getEntityMemberId() {
        return entityMemberId;
    }

    public Object getFixedItem() {
        return fixedItem;
    }

    public void setFilterMembers(long modelId, Map<String,Tuple<Long,String,String>> map, Object value, Object value2) {
        // PENDING formplugin/taskmanage/UserTaskListProvider.java:198
    }

    public void setOrgIds(Map<TaskActivityTypeEnum,Set<Long>> map) {
        // PENDING formplugin/taskmanage/UserTaskListProvider.java:199
    }

    public void setUserTaskInfoId(Long id) {
        // PENDING formplugin/taskmanage/helper/TaskOperateHelper.java:349; formplugin/taskmanage/helper/TaskOperateHelper.java:393
    }

    public void setFilterMembers(Long modelId, Map<String,Tuple<Long,String,String>> map, String modelNumber, SimpleItem orgItem) {
        // PENDING formplugin/taskmanage/helper/TaskOperateHelper.java:540
    }

}
