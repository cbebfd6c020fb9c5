package kd.fi.bcm.formplugin.excel.dto;

// AUTO-SKELETON
import java.io.Serializable;

public class YearCarryTemplate implements Serializable {

    private static final long serialVersionUID = 1L;
    private Long orgId;
    private String orgNumber;
    private String orgName;
    private Long scenarioId;
    private String scenarioName;
    private String carryStatus;
    private String carryContent;

    public Long getOrgId() {
        return orgId;
    }

    public java.util.List getTemplates() {
        return null;
    }

    public void setOrgNumber(String p0) {
        this.orgNumber = p0;
    }

    public void setOrgName(String p0) {
        this.orgName = p0;
    }

    public void setOrgId(Long p0) {
        this.orgId = p0;
    }

    public void setScenarioId(Long p0) {
        this.scenarioId = p0;
    }

    public void setScenarioName(String p0) {
        this.scenarioName = p0;
    }

    public void setCarryStatus(String p0) {
        this.carryStatus = p0;
    }

    public String getScenarioName() {
        return scenarioName;
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setCarryContent(String p0) {
        this.carryContent = p0;
    }
}
