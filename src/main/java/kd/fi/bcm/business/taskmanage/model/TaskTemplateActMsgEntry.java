package kd.fi.bcm.business.taskmanage.model;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/** A user or user group an activity's notices go to (activity entry row: usertype, user). */
public class TaskTemplateActMsgEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private TaskTemplateModel.UserTypeEnum usertype = TaskTemplateModel.UserTypeEnum.USER;
    private Long user;

    /** Reads a notice-user row; null starts an empty entry. */
    public TaskTemplateActMsgEntry(DynamicObject row) {
        if (row != null) {
            setUsertype(row.getString("usertype"));
            this.user = TaskModelValues.toLong(row.get("user"));
        }
    }

    public TaskTemplateModel.UserTypeEnum getUsertype() {
        return usertype;
    }

    /** Takes the user type's code. */
    public void setUsertype(String code) {
        this.usertype = TaskTemplateModel.UserTypeEnum.getEnumByCode(code);
    }

    public Long getUser() {
        return user;
    }

    public void setUser(long id) {
        this.user = id;
    }

    public void setUser(Long user) {
        this.user = user;
    }
}
