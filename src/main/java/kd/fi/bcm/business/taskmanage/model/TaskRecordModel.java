package kd.fi.bcm.business.taskmanage.model;

import kd.fi.bcm.business.taskmanage.enums.TaskRecordStartModeEnum;
import kd.fi.bcm.business.taskmanage.enums.TaskSwitchStatusEnum;

import java.util.Date;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.Tuple;

public class TaskRecordModel {
    private Long taskTemplateId;
    private Object taskTemplateModel;
    private Object id;
    private long modelId;
    private List<TaskRecordModelFilterMemEntry> taskRecordModelFilterMemEntry;
    private TaskSwitchStatusEnum notice = TaskSwitchStatusEnum.DISABLE;
    private String messageNoticeMode;
    private Object permClass;
    private TaskRecordStartModeEnum startMode;
    private TaskSwitchStatusEnum forceClose = TaskSwitchStatusEnum.DISABLE;
    private Date beginTime;
    private Date endTime;
    private boolean noticeContent;
    private List<Object> taskRecordModelActTplEntry;
    private int totalnum;
    private String scheduleId;
    private Object taskRecordStatus;

    public static TaskRecordModel dynObjToTaskRecordModel(Long taskRecordId) {
        // PENDING formplugin/taskmanage/UserTaskListPlugin.java:491; formplugin/taskmanage/UserTaskListPlugin.java:801
        return null;
    }

    public Long getTaskTemplateId() {
        return taskTemplateId;
    }

    public Object getTaskTemplateModel() {
        return taskTemplateModel;
    }

    public Object getId() {
        return id;
    }

    public Map<String, Tuple<Long, String, String>> getFilterMemberInfo(boolean flag) {
        // PENDING formplugin/taskmanage/UserTaskListPlugin.java:878; formplugin/taskmanage/UserTaskListProvider.java:198
        return null;
    }

    public long getModelId() {
        return modelId;
    }

    public List<TaskRecordModelFilterMemEntry> getTaskRecordModelFilterMemEntry() {
        return taskRecordModelFilterMemEntry;
    }

    /** Takes the switch's value. */
    public void setNotice(String notice) {
        this.notice = TaskSwitchStatusEnum.getEnumByValue(notice);
    }

    public void setMessageNoticeMode(String text) {
        this.messageNoticeMode = text;
    }

    public void setPermClass(Object value) {
        this.permClass = value;
    }

    /** Takes the start mode's value. */
    public void setStartMode(String startMode) {
        this.startMode = TaskRecordStartModeEnum.getEnumByValue(startMode);
    }

    /** Takes the switch's value. */
    public void setForceClose(String forceClose) {
        this.forceClose = TaskSwitchStatusEnum.getEnumByValue(forceClose);
    }

    public void setBeginTime(Date begintime) {
        this.beginTime = begintime;
    }

    public void setEndTime(Date endtime) {
        this.endTime = endtime;
    }

    public TaskSwitchStatusEnum getNotice() {
        return notice;
    }

    public String getMessageNoticeMode() {
        return messageNoticeMode;
    }

    public boolean getNoticeContent() {
        return noticeContent;
    }

    public List<Object> getTaskRecordModelActTplEntry() {
        return taskRecordModelActTplEntry;
    }

    public static TaskRecordModel dynObjToTaskRecordModel(long taskRecordModelId) {
        // PENDING formplugin/taskmanage/TaskRecordCreatePlugin.java:808
        return null;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public void setTaskTemplateId(Long value) {
        this.taskTemplateId = value;
    }

    public TaskRecordStartModeEnum getStartMode() {
        return startMode;
    }

    public TaskSwitchStatusEnum getForceClose() {
        return forceClose;
    }

    public void setTotalnum(int index) {
        this.totalnum = index;
    }

    public Date getBeginTime() {
        return beginTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setScheduleId(String scheduleId) {
        this.scheduleId = scheduleId;
    }

    public DynamicObject genDynamicObject() {
        // PENDING formplugin/taskmanage/TaskRecordCreatePlugin.java:947
        return null;
    }

    public String getScheduleId() {
        return scheduleId;
    }

    public Object getTaskRecordStatus() {
        return taskRecordStatus;
    }

    public void setNoticeContent(Object value) {
        // PENDING formplugin/taskmanage/TaskRecordCreatePlugin.java:219
    }

    public void setTaskRecordStatus(String value) {
        // PENDING formplugin/taskmanage/TaskRecordCreatePlugin.java:852; formplugin/taskmanage/TaskRecordCreatePlugin.java:855
    }

}
