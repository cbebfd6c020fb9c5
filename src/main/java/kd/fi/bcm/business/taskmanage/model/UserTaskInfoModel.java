package kd.fi.bcm.business.taskmanage.model;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * One activity step of a user task (bcm_usertaskinfo): the user task, the template activity, its
 * place in the execution order and its status. The user task and the activity are loaded on
 * demand.
 */
public class UserTaskInfoModel implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String ENTITY = "bcm_usertaskinfo";

    private Long id = kd.fi.bcm.common.util.GlobalIdUtil.genGlobalLongId();
    private Long usertask;
    private Long activity;
    private int executeseq;
    private String status;
    private transient UserTaskModel userTaskModel;
    private transient TaskTemplateActModel activityModel;

    /** The stored step; null when there is none. */
    public static UserTaskInfoModel dynToModel(Long usertaskinfoId) {
        if (usertaskinfoId == null || usertaskinfoId == 0L) {
            return null;
        }
        DynamicObject dy = BusinessDataServiceHelper.loadSingle(usertaskinfoId, ENTITY);
        if (dy == null) {
            return null;
        }
        UserTaskInfoModel m = new UserTaskInfoModel();
        m.id = dy.getLong("id");
        m.usertask = TaskModelValues.toLong(dy.get("usertask"));
        m.activity = TaskModelValues.toLong(dy.get("activity"));
        m.executeseq = dy.getInt("executeseq");
        m.status = TaskModelValues.toStr(dy.get("status"));
        return m;
    }

    /** The step row to save. */
    public DynamicObject genDynamicObject() {
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        dy.set("id", id);
        dy.set("usertask", usertask);
        dy.set("activity", activity);
        dy.set("executeseq", executeseq);
        dy.set("status", status);
        return dy;
    }

    public Long getId() {
        return id;
    }

    public Long getUsertask() {
        return usertask;
    }

    public void setUsertask(Object id) {
        this.usertask = TaskModelValues.toLong(id);
        this.userTaskModel = null;
    }

    public Long getActivity() {
        return activity;
    }

    public void setActivity(long id) {
        this.activity = id;
        this.activityModel = null;
    }

    public int getExecuteseq() {
        return executeseq;
    }

    public void setExecuteseq(int executeSeq) {
        this.executeseq = executeSeq;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String newStatus) {
        this.status = newStatus;
    }

    /** The user task this step belongs to. */
    public UserTaskModel getUserTaskModel() {
        if (userTaskModel == null) {
            userTaskModel = UserTaskModel.dynToModel(usertask);
        }
        return userTaskModel;
    }

    /** The template activity of this step; null when it no longer exists. */
    public TaskTemplateActModel getActivityModel() {
        if (activityModel == null && activity != null && activity != 0L) {
            DynamicObject dy = BusinessDataServiceHelper.loadSingle(activity, TaskTemplateActModel.ENTITY);
            if (dy != null) {
                activityModel = new TaskTemplateActModel(null, dy);
            }
        }
        return activityModel;
    }
}
