/*
 * Carries one distribution row of a task template: dimension id, member id, property value and
 * range, read from an entryentity_disdim row. TaskTemplateModel builds these entries when it loads
 * a template and writes them back in genDynamicObject.
 */
package kd.fi.bcm.business.taskmanage.model;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One distribution row of a task template (entryentity_disdim): the distribution dimension, a
 * member (or custom property value) and its range.
 */
public class TaskTemplateDisdimEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private long disdimensionid;
    private long memberid;
    private long propertyvalue;
    private int range;

    public TaskTemplateDisdimEntry() {
    }

    /**
     * The row must not be null; unlike the activity template entry, this constructor has no null
     * guard.
     */
    public TaskTemplateDisdimEntry(DynamicObject row) {
        this.disdimensionid = TaskModelValues.toLong(row.get("disdimensionid"));
        this.memberid = TaskModelValues.toLong(row.get("memberid"));
        this.propertyvalue = TaskModelValues.toLong(row.get("propertyvalue"));
        Object r = row.get("range");
        // A missing or empty range defaults to 10; any other value must parse as an int, so "20"
        // gives 20 and non-numeric text throws NumberFormatException.
        this.range = r == null || r.toString().isEmpty() ? 10 : Integer.parseInt(r.toString());
    }

    public long getDisdimensionid() {
        return disdimensionid;
    }

    public long getMemberid() {
        return memberid;
    }

    public long getPropertyvalue() {
        return propertyvalue;
    }

    public int getRange() {
        return range;
    }
}
