/*
 * Pairs one organisation with one scenario and lists the report templates tied to them, along with
 * carryStatus and carryContent texts. The keys are boxed Long, so an unset organisation or
 * scenario is null rather than 0. The templates list starts empty, so callers can add to
 * getTemplates() directly without calling the setter.
 */
package kd.fi.bcm.formplugin.excel.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** An organisation and scenario with the report templates whose data the year-end carry-over moves, and its carry status. */
public class YearCarryTemplate implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long orgId;
    private String orgNumber;
    private String orgName;
    private Long scenarioId;
    private String scenarioName;
    /**
     * Free text. Nothing here limits it to a fixed set of status values.
     */
    private String carryStatus;
    private String carryContent;
    /**
     * Starts with room for 16 entries. setTemplates replaces it with the caller's list, which may
     * be null, and the getter returns the live list.
     */
    private List<ReportTemplate> templates = new ArrayList<>(16);

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public Long getScenarioId() {
        return scenarioId;
    }

    public void setScenarioId(Long scenarioId) {
        this.scenarioId = scenarioId;
    }

    public String getScenarioName() {
        return scenarioName;
    }

    public void setScenarioName(String scenarioName) {
        this.scenarioName = scenarioName;
    }

    public String getCarryStatus() {
        return carryStatus;
    }

    public void setCarryStatus(String carryStatus) {
        this.carryStatus = carryStatus;
    }

    public String getCarryContent() {
        return carryContent;
    }

    public void setCarryContent(String carryContent) {
        this.carryContent = carryContent;
    }

    public List<ReportTemplate> getTemplates() {
        return templates;
    }

    public void setTemplates(List<ReportTemplate> templates) {
        this.templates = templates;
    }
}
