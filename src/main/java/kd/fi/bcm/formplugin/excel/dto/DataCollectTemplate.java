package kd.fi.bcm.formplugin.excel.dto;

// AUTO-SKELETON
import java.io.Serializable;

public class DataCollectTemplate implements Serializable {

    private static final long serialVersionUID = 1L;
    private String entityNumber;
    private String entityName;
    private long entityId;
    private java.util.Date collectTime;
    private String collectModifier;
    private String executeStatus;

    public void setEntityNumber(String p0) {
        this.entityNumber = p0;
    }

    public void setEntityName(String p0) {
        this.entityName = p0;
    }

    public void setEntityId(long p0) {
        this.entityId = p0;
    }

    public java.util.List getTemplates() {
        return null;
    }

    public long getEntityId() {
        return entityId;
    }

    public void setCollectTime(java.util.Date p0) {
        this.collectTime = p0;
    }

    public void setCollectModifier(String p0) {
        this.collectModifier = p0;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setExecuteStatus(String p0) {
        this.executeStatus = p0;
    }
}
