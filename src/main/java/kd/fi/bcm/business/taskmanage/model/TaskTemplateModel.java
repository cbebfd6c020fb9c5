package kd.fi.bcm.business.taskmanage.model;



import java.util.Date;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;

public class TaskTemplateModel {
    public static final String TypeEnum = "typeenum";
    public static final String EnableEnum = "enableenum";
    public static final String UserTypeEnum = "usertypeenum";
    public static final String DismodeEnum = "dismodeenum";
    private Object disdimensionentity;
    private String number;
    private Object name;
    private List<TaskTemplateActModel> taskTemplateAct;
    private boolean enable;
    private boolean reportTask;
    private long modifierId;
    private List<Object> taskTemplateScene;
    private long id;
    private Object comeFrom;
    private boolean type;
    private List<TaskTemplateFilterdim> taskTemplateFilterdim;
    private List<TaskTemplateDisdimEntry> taskTemplateDisdim;

    public Object getDisdimensionentity() {
        return disdimensionentity;
    }

    public String getNumber() {
        return number;
    }

    public Object getName() {
        return name;
    }

    public List<TaskTemplateActModel> getTaskTemplateAct() {
        return taskTemplateAct;
    }

    public void setTaskTemplateAct(List<TaskTemplateActModel> actCache) {
        this.taskTemplateAct = actCache;
    }

    public static TaskTemplateModel dynToModel(Long value) {
        // PENDING formplugin/taskmanage/TaskTemplateConfigPlugin.java:343
        return null;
    }

    public boolean isEnable() {
        return enable;
    }

    public boolean isReportTask() {
        return reportTask;
    }

    public void setModifierId(long userId) {
        this.modifierId = userId;
    }

    public DynamicObject genDynamicObject() {
        // PENDING formplugin/taskmanage/TaskTemplateConfigPlugin.java:779; formplugin/taskmanage/TaskRecordCreatePlugin.java:846
        return null;
    }

    public List<DynamicObject> genActDynamicObject() {
        // PENDING formplugin/taskmanage/TaskTemplateConfigPlugin.java:780; formplugin/taskmanage/TaskRecordCreatePlugin.java:847
        return null;
    }

    public List<Object> getTaskTemplateScene() {
        return taskTemplateScene;
    }

    public long getId() {
        return id;
    }

    public Object getComeFrom() {
        return comeFrom;
    }

    public boolean getType() {
        return type;
    }

    public List<TaskTemplateFilterdim> getTaskTemplateFilterdim() {
        return taskTemplateFilterdim;
    }

    public List<TaskTemplateDisdimEntry> getTaskTemplateDisdim() {
        return taskTemplateDisdim;
    }

    public void setModifyTime(Date date) {
        // PENDING formplugin/taskmanage/TaskTemplateConfigPlugin.java:778
    }

}
