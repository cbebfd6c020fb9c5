package kd.fi.bcm.business.taskmanage.model;


public class UserTaskInfoModel {
    private int executeseq;
    private Long usertask;
    private Object activityModel;
    private Object userTaskModel;
    private Long activity;
    private Long id;
    private String status;

    public void setExecuteseq(int executeSeq) {
        this.executeseq = executeSeq;
    }

    public Object genDynamicObject() {
        // PENDING formplugin/taskmanage/TaskRecordCreatePlugin.java:905
        return null;
    }

    public static UserTaskInfoModel dynToModel(Long usertaskinfoId) {
        // PENDING formplugin/taskmanage/helper/TaskOperateHelper.java:79; formplugin/taskmanage/helper/TaskOperateHelper.java:103
        return null;
    }

    public Long getUsertask() {
        return usertask;
    }

    public Object getActivityModel() {
        return activityModel;
    }

    public Object getUserTaskModel() {
        return userTaskModel;
    }

    public Long getActivity() {
        return activity;
    }

    public int getExecuteseq() {
        return executeseq;
    }

    public Long getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String newStatus) {
        this.status = newStatus;
    }

    public void setUsertask(Object id) {
        // PENDING formplugin/taskmanage/TaskRecordCreatePlugin.java:892
    }

    public void setActivity(long id) {
        // PENDING formplugin/taskmanage/TaskRecordCreatePlugin.java:893
    }

}
