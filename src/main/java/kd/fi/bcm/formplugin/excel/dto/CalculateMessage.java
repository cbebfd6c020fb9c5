/*
 * Carries one calculation message as nine independent String fields: the entity name, the
 * template's classification, code and name, a cell position, the formula, a failure text, and who
 * ran it and when. Each field is null until set, and no setter checks or converts its input.
 */
package kd.fi.bcm.formplugin.excel.dto;

public class CalculateMessage {
    private String entityName;
    private String templateClassify;
    private String templateCode;
    private String templateName;
    private String cellPostion;
    private String formula;
    private String failedMessage;
    /**
     * User and time are kept as plain text rather than ids or Date values, so the time holds
     * whatever text the caller formatted, and any sorting or comparing by time is up to the
     * caller.
     */
    private String excuteUser;
    private String excuteTime;


    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getTemplateClassify() {
        return templateClassify;
    }

    public void setTemplateClassify(String templateClassify) {
        this.templateClassify = templateClassify;
    }

    public String getTemplateCode() {
        return templateCode;
    }

    public void setTemplateCode(String templateCode) {
        this.templateCode = templateCode;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getCellPostion() {
        return cellPostion;
    }

    public void setCellPostion(String cellPostion) {
        this.cellPostion = cellPostion;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public String getFailedMessage() {
        return failedMessage;
    }

    public void setFailedMessage(String failedMessage) {
        this.failedMessage = failedMessage;
    }

    public String getExcuteUser() {
        return excuteUser;
    }

    public void setExcuteUser(String excuteUser) {
        this.excuteUser = excuteUser;
    }

    public String getExcuteTime() {
        return excuteTime;
    }

    public void setExcuteTime(String excuteTime) {
        this.excuteTime = excuteTime;
    }
}
