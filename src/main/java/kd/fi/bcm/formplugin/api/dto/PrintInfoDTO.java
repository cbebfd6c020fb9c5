/*
 * Bundles the organisation, template and optional report ids with a report flag and a data object
 * for printing. getKey joins the three ids into one string, so it can serve as a grouping or
 * lookup key.
 */
package kd.fi.bcm.formplugin.api.dto;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;

import org.apache.commons.lang3.StringUtils;

public class PrintInfoDTO {

    private Long orgId;

    private Long templateId;

    private Long reportId;

    private Boolean isSaveByDim;

    /**
     * Unlike the other Boolean fields, which start as null, this one defaults to false.
     */
    private Boolean isFloat = false;

    public Boolean isFloat() {
        return isFloat;
    }

    public void setFloat(Boolean aFloat) {
        isFloat = aFloat;
    }

    /**
     * A Boolean that may be null after the no-argument constructor, so unboxing the result of
     * isReport() can throw a NullPointerException.
     */
    private Boolean isReport;
    private DynamicObject dynamicObject;

    public PrintInfoDTO() {
    }

    public PrintInfoDTO(Long orgId, Long templateId, Boolean isReport, DynamicObject dynamicObject) {
        // Uses 0L as the report id when none is given, so getKey still has three parts, for
        // example "1_2_0".
        this(orgId, templateId, 0L, isReport, dynamicObject);

    }

    public PrintInfoDTO(Long orgId, Long templateId, Long reportId, Boolean isReport, DynamicObject dynamicObject) {
        this.orgId = orgId;
        this.templateId = templateId;
        this.reportId = reportId;
        this.isReport = isReport;
        this.dynamicObject = dynamicObject;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public Boolean isSaveByDim() {
        return isSaveByDim;
    }

    public void setIsSaveByDim(Boolean saveByDim) {
        isSaveByDim = saveByDim;
    }

    public Boolean isReport() {
        return isReport;
    }

    /**
     * Takes a primitive boolean, so this setter can never store null, while the constructors can.
     */
    public void setIsReport(boolean report) {
        isReport = report;
    }

    public DynamicObject getDynamicObject() {
        return dynamicObject;
    }

    public void setDynamicObject(DynamicObject dynamicObject) {
        this.dynamicObject = dynamicObject;
    }

    /**
     * Joins the ids with "_", so orgId 10, templateId 20, reportId 30 give "10_20_30";
     * commons-lang treats a null id as empty, so a null reportId gives "10_20_".
     */
    public String getKey() {
        return StringUtils.join(Arrays.asList(orgId, templateId, reportId), "_");
    }
}
