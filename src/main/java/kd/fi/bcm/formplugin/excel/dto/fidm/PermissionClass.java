/*
 * Serializable holder for one permission class row: its id, number, remark, last modifier and
 * modify time, plus a flag for the current user, each field read and written only through its
 * plain getter and setter.
 */
package kd.fi.bcm.formplugin.excel.dto.fidm;

import java.io.Serializable;
import java.util.Date;

/** A permission class and whether the user has the right to it. */
public class PermissionClass implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Stays 0 until setId is called.
     */
    private long id;
    private String number;
    private String remark;
    private String modifier;
    /**
     * The setter and getter hand over the same Date object, so changing that object elsewhere also
     * changes this row.
     */
    private Date modifyTime;
    /**
     * Defaults to false, so a row built without setHasRight reads as having no right.
     */
    private boolean hasRight;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getModifier() {
        return modifier;
    }

    public void setModifier(String modifier) {
        this.modifier = modifier;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public boolean isHasRight() {
        return hasRight;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }
}
