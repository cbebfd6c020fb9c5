package kd.fi.bcm.business.taskmanage.status;

import kd.fi.bcm.business.taskmanage.enums.TaskOperateMsgEnum;

import kd.fi.bcm.common.model.ResultBox;

import java.util.List;
import kd.fi.bcm.business.taskmanage.model.UserTaskInfoModel;

public class TaskOperateResult {
    private String operDescriotion;
    private List<UserTaskInfoModel> successList;
    private String newRecordStatus;
    private Long curActivityId;
    private Object result;
    private TaskOperateMsgEnum msgEnum;
    private final java.util.List<String> messages = new java.util.ArrayList<>();
    private Object lastStatusResult;
    private Object operName;

    public static TaskOperateResult of() {
        // PENDING formplugin/taskmanage/helper/TaskOperateHelper.java:77; formplugin/taskmanage/helper/TaskOperateHelper.java:100
        return null;
    }

    public String getOperDescriotion() {
        return operDescriotion;
    }

    public List<UserTaskInfoModel> getSuccessList() {
        return successList;
    }

    public void setNewRecordStatus(String newUsertaskStatus) {
        this.newRecordStatus = newUsertaskStatus;
    }

    public void setCurActivityId(Long curActivityId) {
        this.curActivityId = curActivityId;
    }

    public void setOperDescriotion(String text) {
        this.operDescriotion = text;
    }

    public Object getResult() {
        return result;
    }

    public void setSuccessList(List<UserTaskInfoModel> list) {
        this.successList = list;
    }

    public TaskOperateMsgEnum getMsgEnum() {
        return msgEnum;
    }

    public Object getLastStatusResult() {
        return lastStatusResult;
    }

    public Object getOperName() {
        return operName;
    }

    public Long getCurActivityId() {
        return curActivityId;
    }

    public String getNewRecordStatus() {
        return newRecordStatus;
    }

    /** Records a message of the operation (the last one added is getMsgEnum) with its values. */
    public void add(TaskOperateMsgEnum msg, Object... args) {
        this.msgEnum = msg;
        messages.add(msg.getMsg(args));
    }

    public java.util.List<String> getMessages() {
        return messages;
    }


    public void setLastStatusResult(ResultBox statusResult) {
        // PENDING formplugin/taskmanage/helper/TaskOperateHelper.java:353; formplugin/taskmanage/helper/TaskOperateHelper.java:397
    }

    public void setOperName(Object name) {
        // PENDING formplugin/taskmanage/helper/TaskOperateHelper.java:354; formplugin/taskmanage/helper/TaskOperateHelper.java:398
    }

}
