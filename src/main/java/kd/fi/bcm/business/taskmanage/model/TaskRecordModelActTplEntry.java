package kd.fi.bcm.business.taskmanage.model;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/** A report template (or cycle table) an activity of a task record covers (entry row: activity, template, iscycletable). */
public class TaskRecordModelActTplEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long activityId;
    private Long templateId;
    private boolean cycleTable;

    /** Reads an entry row; null starts an empty entry. */
    public TaskRecordModelActTplEntry(DynamicObject row) {
        if (row != null) {
            this.activityId = TaskModelValues.toLong(row.get("activity"));
            this.templateId = TaskModelValues.toLong(row.get("template"));
            this.cycleTable = TaskModelValues.has(row, "iscycletable") && TaskModelValues.toBool(row.get("iscycletable"));
        }
    }

    public Long getActivityId() {
        return activityId;
    }

    public void setActivityId(Long activityId) {
        this.activityId = activityId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public boolean isCycleTable() {
        return cycleTable;
    }

    public void setCycleTable(boolean isCycleTable) {
        this.cycleTable = isCycleTable;
    }
}
