package kd.fi.bcm.business.taskmanage.model;


public class TaskRecordTplModel {
    private Object templateNumber;
    private Object templateName;
    private Object textname;
    private Object range;
    private String template;
    private Long entity;
    private Long modelId;
    private Object type;
    private long propertyvalue;
    private long activity;

    public Object getTemplateNumber() {
        return templateNumber;
    }

    public Object getTemplateName() {
        return templateName;
    }

    public Object getTextname() {
        return textname;
    }

    public Object getRange() {
        return range;
    }

    public String getTemplate() {
        return template;
    }

    public Long getEntity() {
        return entity;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public void setEntity(Long orgId) {
        this.entity = orgId;
    }

    public void setType(Object value) {
        this.type = value;
    }

    public void setPropertyvalue(long id) {
        this.propertyvalue = id;
    }

    public void setActivity(long id) {
        this.activity = id;
    }

    public long getActivity() {
        return activity;
    }

    public Object genDynamicObject() {
        // PENDING formplugin/taskmanage/TaskRecordCreatePlugin.java:935
        return null;
    }

    public void setTemplate(long id) {
        // PENDING formplugin/taskmanage/TaskRecordCreateTplDistribPlugin.java:232
    }

    public void setTemplateNumber(String text) {
        // PENDING formplugin/taskmanage/TaskRecordCreateTplDistribPlugin.java:233
    }

    public void setTemplateName(String text) {
        // PENDING formplugin/taskmanage/TaskRecordCreateTplDistribPlugin.java:234
    }

    public void setTextname(String text) {
        // PENDING formplugin/taskmanage/TaskRecordCreateTplDistribPlugin.java:239
    }

    public void setRange(String text) {
        // PENDING formplugin/taskmanage/TaskRecordCreateTplDistribPlugin.java:237
    }

}
