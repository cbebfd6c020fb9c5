package kd.fi.bcm.business.taskmanage.model;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * One template distribution exception of a task record (bcm_taskrecordtpl): for an activity, the
 * report template (or cycle table, by type) that is distributed to an org and the orgs its range
 * covers, instead of the template's default distribution.
 */
public class TaskRecordTplModel implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String ENTITY = "bcm_taskrecordtpl";

    private Long modelId;
    private Long taskRecordId;
    private long activity;
    private Long template;
    private String templateNumber;
    private String templateName;
    private String type;
    private Long entity;
    private String textname;
    private String range;
    private long propertyvalue;

    /** A copy of the row (same template, activity, range; the org may then be changed). */
    public static TaskRecordTplModel clone(TaskRecordTplModel item) {
        TaskRecordTplModel c = new TaskRecordTplModel();
        c.modelId = item.modelId;
        c.taskRecordId = item.taskRecordId;
        c.activity = item.activity;
        c.template = item.template;
        c.templateNumber = item.templateNumber;
        c.templateName = item.templateName;
        c.type = item.type;
        c.entity = item.entity;
        c.textname = item.textname;
        c.range = item.range;
        c.propertyvalue = item.propertyvalue;
        return c;
    }

    /** The row to save. */
    public DynamicObject genDynamicObject() {
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        dy.set("model", modelId);
        if (dy.getDataEntityType().getProperty("taskrecord") != null) {
            dy.set("taskrecord", taskRecordId);
        }
        dy.set("activity", activity);
        dy.set("template", template);
        dy.set("type", type);
        dy.set("entity", entity);
        dy.set("range", range);
        dy.set("propertyvalue", propertyvalue);
        return dy;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getTaskRecordId() {
        return taskRecordId;
    }

    public void setTaskRecordId(Long taskRecordId) {
        this.taskRecordId = taskRecordId;
    }

    public long getActivity() {
        return activity;
    }

    public void setActivity(long id) {
        this.activity = id;
    }

    public Long getTemplate() {
        return template;
    }

    public void setTemplate(long id) {
        this.template = id;
    }

    public String getTemplateNumber() {
        return templateNumber;
    }

    public void setTemplateNumber(String templateNumber) {
        this.templateNumber = templateNumber;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    /** bcm_templateentity for report templates, bcm_cycletable for cycle tables. */
    public String getType() {
        return type;
    }

    public void setType(Object value) {
        this.type = value == null ? null : value.toString();
    }

    public Long getEntity() {
        return entity;
    }

    public void setEntity(Long orgId) {
        this.entity = orgId;
    }

    public String getTextname() {
        return textname;
    }

    public void setTextname(String textname) {
        this.textname = textname;
    }

    /** The member range (RangeEnum value as text) of the org the template goes to. */
    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
    }

    public long getPropertyvalue() {
        return propertyvalue;
    }

    public void setPropertyvalue(long id) {
        this.propertyvalue = id;
    }
}
