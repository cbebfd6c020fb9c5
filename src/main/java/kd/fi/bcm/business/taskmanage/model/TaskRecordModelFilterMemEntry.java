package kd.fi.bcm.business.taskmanage.model;

import kd.bos.dataentity.entity.DynamicObject;


public class TaskRecordModelFilterMemEntry {
    private String dimensionMembermodel;
    private Long memberId;
    private Long dimensionId;
    private String dimensionNumber;

    public String getDimensionMembermodel() {
        return dimensionMembermodel;
    }

    public Long getMemberId() {
        return memberId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setMemberId(Long value) {
        this.memberId = value;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }


    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public TaskRecordModelFilterMemEntry(DynamicObject dynamicObject) {
        // PENDING ctor formplugin/taskmanage/TaskRecordCreatePlugin.java:569
    }

    public void setId(Object id) {
        // PENDING formplugin/taskmanage/TaskRecordCreatePlugin.java:572
    }

}
