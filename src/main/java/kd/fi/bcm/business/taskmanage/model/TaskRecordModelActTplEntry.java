package kd.fi.bcm.business.taskmanage.model;

import kd.bos.dataentity.entity.DynamicObject;


public class TaskRecordModelActTplEntry {
    private Long activityId;
    private Long templateId;
    private boolean cycleTable;

    public void setActivityId(Long activityId) {
        this.activityId = activityId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public void setCycleTable(boolean isCycleTable) {
        this.cycleTable = isCycleTable;
    }

    public TaskRecordModelActTplEntry(DynamicObject dynamicObject) {
        // PENDING ctor formplugin/taskmanage/TaskRecordCreatePlugin.java:344
    }

}
