package kd.fi.bcm.business.taskmanage.status;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.taskmanage.enums.TaskOperateMsgEnum;
import kd.fi.bcm.business.taskmanage.model.UserTaskInfoModel;
import kd.fi.bcm.common.model.ResultBox;

/**
 * The outcome of finishing or cancelling user task steps: the steps that changed, the new status,
 * the current activity, an operation description for the log, and the tips (why a step could not
 * be changed) and errors (from a tied business operation).
 */
public class TaskOperateResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /** One message of the result. */
    public static class Msg implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String message;

        public Msg(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    /** Tips and errors of the operation; it succeeded when there are neither. */
    public static class Result implements Serializable {
        private static final long serialVersionUID = 1L;
        private final List<Msg> tipList = new ArrayList<>();
        private final List<Msg> errorList = new ArrayList<>();

        public List<Msg> getTipList() {
            return tipList;
        }

        public List<Msg> getErrorList() {
            return errorList;
        }

        public boolean isError() {
            return !errorList.isEmpty();
        }

        public boolean isSuccess() {
            return tipList.isEmpty() && errorList.isEmpty();
        }
    }

    private final Result result = new Result();
    private TaskOperateMsgEnum msgEnum;
    private String operDescriotion;
    private List<UserTaskInfoModel> successList = new ArrayList<>();
    private String newRecordStatus;
    private Long curActivityId;
    private ResultBox lastStatusResult;
    private String operName;

    public static TaskOperateResult of() {
        return new TaskOperateResult();
    }

    /** Records a tip of the operation (the last one added is getMsgEnum) with its values. */
    public void add(TaskOperateMsgEnum msg, Object... args) {
        this.msgEnum = msg;
        result.tipList.add(new Msg(msg.getMsg(args)));
    }

    public List<String> getMessages() {
        List<String> list = new ArrayList<>();
        for (Msg m : result.tipList) {
            list.add(m.getMessage());
        }
        for (Msg m : result.errorList) {
            list.add(m.getMessage());
        }
        return list;
    }

    public Result getResult() {
        return result;
    }

    public TaskOperateMsgEnum getMsgEnum() {
        return msgEnum;
    }

    public String getOperDescriotion() {
        return operDescriotion;
    }

    public void setOperDescriotion(String operDescriotion) {
        this.operDescriotion = operDescriotion;
    }

    public List<UserTaskInfoModel> getSuccessList() {
        return successList;
    }

    public void setSuccessList(List<UserTaskInfoModel> successList) {
        this.successList = successList;
    }

    public String getNewRecordStatus() {
        return newRecordStatus;
    }

    public void setNewRecordStatus(String newUsertaskStatus) {
        this.newRecordStatus = newUsertaskStatus;
    }

    public Long getCurActivityId() {
        return curActivityId;
    }

    public void setCurActivityId(Long curActivityId) {
        this.curActivityId = curActivityId;
    }

    public ResultBox getLastStatusResult() {
        return lastStatusResult;
    }

    /** The result of the last tied business operation; its errors become errors of this result. */
    public void setLastStatusResult(ResultBox statusResult) {
        this.lastStatusResult = statusResult;
        if (statusResult != null && statusResult.isError()) {
            result.errorList.add(new Msg(statusResult.getMessageText()));
        }
    }

    public String getOperName() {
        return operName;
    }

    public void setOperName(Object name) {
        this.operName = name == null ? null : name.toString();
    }
}
