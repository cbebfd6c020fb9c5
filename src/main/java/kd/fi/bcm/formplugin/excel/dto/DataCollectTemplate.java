/*
 * Groups the report templates for one organisation, identified by entityId, number and name, with
 * the time, modifier and status of its last collection. The templates list is the only nested
 * structure and is created empty. A fresh object can therefore be filled through
 * getTemplates().add without any setter call.
 */
package kd.fi.bcm.formplugin.excel.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** An organisation with the report templates whose data it can collect, and the last collection (time, by whom, status). */
public class DataCollectTemplate implements Serializable {

    private static final long serialVersionUID = 1L;

    private String entityNumber;
    private String entityName;
    private long entityId;
    /**
     * Null until set. The Date reference is stored and returned as is.
     */
    private Date collectTime;
    private String collectModifier;
    private String executeStatus;
    /**
     * Starts as an empty list with room for 16 entries. setTemplates replaces it with the caller's
     * list, which may be null, and getTemplates returns the live list rather than a copy.
     */
    private List<ReportTemplate> templates = new ArrayList<>(16);

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public long getEntityId() {
        return entityId;
    }

    public void setEntityId(long entityId) {
        this.entityId = entityId;
    }

    public Date getCollectTime() {
        return collectTime;
    }

    public void setCollectTime(Date collectTime) {
        this.collectTime = collectTime;
    }

    public String getCollectModifier() {
        return collectModifier;
    }

    public void setCollectModifier(String collectModifier) {
        this.collectModifier = collectModifier;
    }

    public String getExecuteStatus() {
        return executeStatus;
    }

    public void setExecuteStatus(String executeStatus) {
        this.executeStatus = executeStatus;
    }

    public List<ReportTemplate> getTemplates() {
        return templates;
    }

    public void setTemplates(List<ReportTemplate> templates) {
        this.templates = templates;
    }
}
