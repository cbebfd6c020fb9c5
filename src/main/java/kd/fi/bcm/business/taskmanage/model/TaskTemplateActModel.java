package kd.fi.bcm.business.taskmanage.model;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.fi.bcm.business.taskmanage.enums.TaskActivityEnum;
import kd.fi.bcm.business.taskmanage.enums.TaskActivityTypeEnum;
import kd.fi.bcm.business.taskmanage.enums.TaskRelaOperEnum;

public class TaskTemplateActModel {
    private long id;
    private long taskTemplateId;
    private Object actNameString;
    private TaskActivityTypeEnum actType;
    private OrmLocaleValue actName;
    private Object description;
    private boolean applydetail;
    private boolean applymerge;
    private Object isdependlast;
    private TaskRelaOperEnum relevantop = TaskRelaOperEnum.NULL;
    private Object paramlock;
    private boolean notice;
    private boolean noticedismode;
    private Object messagechannel;
    private OrmLocaleValue noticecontent;
    private boolean report;
    private List<TaskTemplateActTplEntry> taskTemplateActTpl;
    private Object isApplydetail;
    private Object isApplymerge;
    private Object isNotice;
    private List<Object> taskTemplateActMsg;
    private boolean cycletable;

    public TaskTemplateActModel(TaskTemplateModel taskTemplateModel) {
        // taskTemplateModel
    }

    public static TaskTemplateActModel getDefaultModel(TaskActivityEnum e) {
        // PENDING formplugin/taskmanage/TaskTemplateEditPlugin.java:517
        return null;
    }

    public void setId(long activityId) {
        this.id = activityId;
    }

    public void setTaskTemplateId(long taskTemplateId) {
        this.taskTemplateId = taskTemplateId;
    }

    public Object genDynamicObject(AtomicInteger incrementer) {
        // PENDING formplugin/taskmanage/TaskTemplateEditPlugin.java:520
        return null;
    }

    public Object getActNameString() {
        return actNameString;
    }

    public TaskActivityTypeEnum getActType() {
        return actType;
    }

    public long getId() {
        return id;
    }

    public OrmLocaleValue getActName() {
        return actName;
    }

    public Object getDescription() {
        return description;
    }

    public boolean isApplydetail() {
        return applydetail;
    }

    public boolean isApplymerge() {
        return applymerge;
    }

    public Object getIsdependlast() {
        return isdependlast;
    }

    public TaskRelaOperEnum getRelevantop() {
        return relevantop;
    }

    public Object getParamlock() {
        return paramlock;
    }

    public boolean isNotice() {
        return notice;
    }

    public boolean getNoticedismode() {
        return noticedismode;
    }

    public Object getMessagechannel() {
        return messagechannel;
    }

    public OrmLocaleValue getNoticecontent() {
        return noticecontent;
    }

    public boolean isReport() {
        return report;
    }

    public void setActName(OrmLocaleValue value) {
        this.actName = value;
    }

    public void setDescription(Object value) {
        this.description = value;
    }

    public void setActType(TaskActivityTypeEnum actType) {
        this.actType = actType;
    }

    public List<TaskTemplateActTplEntry> getTaskTemplateActTpl() {
        return taskTemplateActTpl;
    }

    public void setIsApplydetail(Object value) {
        this.isApplydetail = value;
    }

    public void setIsApplymerge(Object value) {
        this.isApplymerge = value;
    }

    public void setIsdependlast(Object value) {
        this.isdependlast = value;
    }

    /** Takes the operation or its code. */
    public void setRelevantop(Object value) {
        this.relevantop = value instanceof TaskRelaOperEnum ? (TaskRelaOperEnum) value
                : TaskRelaOperEnum.getEnumByCode(value == null ? null : String.valueOf(value));
    }

    public void setParamlock(Object value) {
        this.paramlock = value;
    }

    public void setIsNotice(Object value) {
        this.isNotice = value;
    }

    public void setNoticedismode(boolean value) {
        this.noticedismode = value;
    }

    public void setMessagechannel(Object value) {
        this.messagechannel = value;
    }

    public void setNoticecontent(OrmLocaleValue value) {
        this.noticecontent = value;
    }

    public List<Object> getTaskTemplateActMsg() {
        return taskTemplateActMsg;
    }

    public boolean isCycletable() {
        return cycletable;
    }

}
