package kd.fi.bcm.business.taskmanage.model;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The member a task record fixes on one filter dimension (entry row: dimension, member); the
 * dimension's number and member tree entity are looked up from bcm_dimension when needed.
 */
public class TaskRecordModelFilterMemEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private Long dimensionId;
    private Long memberId;
    private String dimensionNumber;
    private String dimensionMembermodel;

    /** Reads an entry row; null starts an empty entry. */
    public TaskRecordModelFilterMemEntry(DynamicObject row) {
        if (row != null) {
            this.dimensionId = TaskModelValues.toLong(row.get("dimension"));
            this.memberId = TaskModelValues.toLong(row.get("member"));
        }
    }

    /** The task record the entry belongs to. */
    public Long getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id == null ? null : TaskModelValues.toLong(id);
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
        this.dimensionNumber = null;
        this.dimensionMembermodel = null;
    }

    public Long getMemberId() {
        return memberId;
    }

    public void setMemberId(Long value) {
        this.memberId = value;
    }

    public String getDimensionNumber() {
        loadDimension();
        return dimensionNumber;
    }

    /** The dimension's member tree entity (e.g. bcm_scenemembertree). */
    public String getDimensionMembermodel() {
        loadDimension();
        return dimensionMembermodel;
    }

    private void loadDimension() {
        if (dimensionNumber != null || dimensionId == null || dimensionId == 0L) {
            return;
        }
        DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "number,membermodel",
                new QFilter[]{new QFilter("id", "=", dimensionId)});
        if (dim != null) {
            dimensionNumber = dim.getString("number");
            dimensionMembermodel = dim.getString("membermodel");
        }
    }
}
