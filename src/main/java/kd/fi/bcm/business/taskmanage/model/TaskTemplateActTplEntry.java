/*
 * Holds one template row of an activity: its position, the template id and number, and whether it
 * is a cycle table. The values are read from a DynamicObject row or filled in through setters. A
 * null row leaves seq at 0, the id and number null, and cycletable false.
 */
package kd.fi.bcm.business.taskmanage.model;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/** A report template (or cycle table) an activity covers (activity entry row: templateid, templatenumber, iscycletable, seq). */
public class TaskTemplateActTplEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private int seq;
    private Long templateid;
    private String templatenumber;
    private boolean cycletable;

    /** Reads an activity template row; null starts an empty entry. */
    public TaskTemplateActTplEntry(DynamicObject row) {
        if (row != null) {
            // seq is read only when TaskModelValues.has accepts the field; otherwise it stays 0.
            this.seq = TaskModelValues.has(row, "seq") ? row.getInt("seq") : 0;
            this.templateid = TaskModelValues.toLong(row.get("templateid"));
            this.templatenumber = row.getString("templatenumber");
            // The && short-circuits, so iscycletable is converted only when the field is present;
            // otherwise the entry is not a cycle table.
            this.cycletable = TaskModelValues.has(row, "iscycletable") && TaskModelValues.toBool(row.get("iscycletable"));
        }
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int index) {
        this.seq = index;
    }

    public Long getTemplateid() {
        return templateid;
    }

    public void setTemplateid(Long value) {
        this.templateid = value;
    }

    public String getTemplatenumber() {
        return templatenumber;
    }

    public void setTemplatenumber(String templatenumber) {
        this.templatenumber = templatenumber;
    }

    public void setIsCycletable(Boolean value) {
        // A null Boolean counts as false, because Boolean.TRUE.equals(null) is false.
        this.cycletable = Boolean.TRUE.equals(value);
    }

    public boolean isCycletable() {
        return cycletable;
    }
}
