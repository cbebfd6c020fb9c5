package kd.fi.bcm.business.adjust.model;

import java.util.Date;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.template.model.DynaEntityObject;

public class AdjustModel extends DynaEntityObject {
    private long modelId;
    private List<CommDimensionEntry> commDimensionEntries;
    private long scenarioId;
    private long yearId;
    private long periodId;
    private long audittrail;
    private List<SpreadDimensionEntry> spreadDimensionEntries;
    private String process;
    private long checkrecordId;
    private Object templatecatalog;
    private String multiplecurrency;
    private long mergeId;
    private String entrySource;
    private boolean mergeinspread;
    private String sourceType;
    private String bussnesstype;
    private String spreadJson;
    private long cvtBeforeCurrencyId;
    private String status;
    private String data;
    private String linkCreateType;
    private long linkagelinksourceId;
    private long reviewerId;
    private Date reviewTime;
    private long ratifierId;
    private Date ratifyTime;
    private long callBackerId;
    private Date callBackTime;
    private long cancelSubmitterId;
    private Date cancelSubmitTime;
    private long modifierId;
    private Date modifyTime;
    private boolean rADJ;
    private String modifyStatus;
    private int balancetype;
    private String checkStatus;
    private long submitterId;
    private Date submitTime;
    private int journaltype;
    private String inputMode;
    private String description;
    private String isContinuous;
    private String updatecycle;
    private long belongOrg;
    private Long templateId;
    private Date createTime;
    private long creatorId;

    public AdjustModel() {
    }

    public DynamicObject genDynamicObject() {
        // TODO behaviour
        return null;
    }

    public long getAudittrail() {
        return audittrail;
    }

    public int getBalancetype() {
        return balancetype;
    }

    public long getBelongOrg() {
        return belongOrg;
    }

    public String getBussnesstype() {
        return bussnesstype;
    }

    public long getCheckrecordId() {
        return checkrecordId;
    }

    public List<CommDimensionEntry> getCommDimensionEntries() {
        return commDimensionEntries;
    }

    public long getCvtBeforeCurrencyId() {
        return cvtBeforeCurrencyId;
    }

    public String getData() {
        return data;
    }

    public String getDescription() {
        return description;
    }

    public String getEntrySource() {
        return entrySource;
    }

    public int getJournaltype() {
        return journaltype;
    }

    public String getLinkCreateType() {
        return linkCreateType;
    }

    public long getLinkagelinksourceId() {
        return linkagelinksourceId;
    }

    public long getMergeId() {
        return mergeId;
    }

    public long getModelId() {
        return modelId;
    }

    public String getMultiplecurrency() {
        return multiplecurrency;
    }

    public long getPeriodId() {
        return periodId;
    }

    public String getProcess() {
        return process;
    }

    public long getScenarioId() {
        return scenarioId;
    }

    public String getSourceType() {
        return sourceType;
    }

    public List<SpreadDimensionEntry> getSpreadDimensionEntries() {
        return spreadDimensionEntries;
    }

    public String getSpreadJson() {
        return spreadJson;
    }

    public String getStatus() {
        return status;
    }

    public Object getTemplatecatalog() {
        return templatecatalog;
    }

    public String getUpdatecycle() {
        return updatecycle;
    }

    public long getYearId() {
        return yearId;
    }

    public boolean isMergeinspread() {
        return mergeinspread;
    }

    public boolean isRADJ() {
        return rADJ;
    }

    public void loadDynaObj2Model(DynamicObject arg0) {
        // Copies a stored adjustment (bcm_rptadjust) into the model: its id, number, name, dimensions
        // (ids of the referenced members), kinds, texts and the user/time of each step. Fields the row lacks stay as they are.
        if (arg0 == null) {
            return;
        }
        setId(idOf(arg0, "id"));
        setNumber(textOf(arg0, "number"));
        if (has(arg0, "name")) {
            setName(textOf(arg0, "name"));
        }
        setDataEntityNumber(arg0.getDataEntityType().getName());
        if (has(arg0, "permclass")) {
            setPermClass(arg0.get("permclass"));
        }
        setModelId(idOf(arg0, "model"));
        setScenarioId(idOf(arg0, "scenario"));
        setYearId(idOf(arg0, "year"));
        setPeriodId(idOf(arg0, "period"));
        setAudittrail(idOf(arg0, "audittrail"));
        setMergeId(idOf(arg0, "entity"));
        setBelongOrg(idOf(arg0, "belongorg"));
        setCvtBeforeCurrencyId(idOf(arg0, "cvtbeforecurrency"));
        setLinkagelinksourceId(idOf(arg0, "linkagelinksource"));
        if (has(arg0, "template")) {
            setTemplateId(idOf(arg0, "template"));
        }
        if (has(arg0, "templatecatalog")) {
            setTemplatecatalog(arg0.get("templatecatalog"));
        }
        Object process = has(arg0, "process") ? arg0.get("process") : null;
        setProcess(process instanceof DynamicObject ? ((DynamicObject) process).getString("number") : textOf(arg0, "process"));
        setMultiplecurrency(textOf(arg0, "multiplecurrency"));
        setEntrySource(textOf(arg0, "entrysource"));
        setSourceType(textOf(arg0, "sourcetype"));
        setBussnesstype(textOf(arg0, "bussnesstype"));
        setSpreadJson(textOf(arg0, "spreadjson"));
        setStatus(textOf(arg0, "status"));
        setData(textOf(arg0, "data"));
        setLinkCreateType(textOf(arg0, "linkcreatetype"));
        setCheckStatus(textOf(arg0, "checkstatus"));
        setModifyStatus(textOf(arg0, "modifystatus"));
        setInputMode(textOf(arg0, "inputmode"));
        setDescription(textOf(arg0, "description"));
        setIsContinuous(textOf(arg0, "iscontinuous"));
        setUpdatecycle(textOf(arg0, "updatecycle"));
        setBalancetype((int) idOf(arg0, "balancetype"));
        setJournaltype((int) idOf(arg0, "journaltype"));
        setCreatorId(idOf(arg0, "creator"));
        setCreateTime(dateOf(arg0, "createtime"));
        setModifierId(idOf(arg0, "modifier"));
        setModifyTime(dateOf(arg0, "modifytime"));
        setSubmitterId(idOf(arg0, "submitter"));
        setSubmitTime(dateOf(arg0, "submittime"));
        setReviewerId(idOf(arg0, "reviewer"));
        setReviewTime(dateOf(arg0, "reviewtime"));
        setRatifierId(idOf(arg0, "ratifier"));
        setRatifyTime(dateOf(arg0, "ratifytime"));
        setCallBackerId(idOf(arg0, "callbacker"));
        setCallBackTime(dateOf(arg0, "callbacktime"));
        setCancelSubmitterId(idOf(arg0, "cancelsubmitter"));
        setCancelSubmitTime(dateOf(arg0, "cancelsubmittime"));
    }

    private static boolean has(DynamicObject row, String field) {
        return row.get(field) != null;
    }

    private static long idOf(DynamicObject row, String field) {
        return has(row, field) ? row.getLong(field) : 0L;
    }

    private static String textOf(DynamicObject row, String field) {
        return has(row, field) ? String.valueOf(row.get(field)) : null;
    }

    private static java.util.Date dateOf(DynamicObject row, String field) {
        return has(row, field) && row.get(field) instanceof java.util.Date ? (java.util.Date) row.get(field) : null;
    }

    public void setAudittrail(long audittrail) {
        this.audittrail = audittrail;
    }

    public void setBalancetype(int balancetype) {
        this.balancetype = balancetype;
    }

    public void setBelongOrg(long belongOrg) {
        this.belongOrg = belongOrg;
    }

    public void setBussnesstype(String bussnesstype) {
        this.bussnesstype = bussnesstype;
    }

    public void setCallBackTime(Date callBackTime) {
        this.callBackTime = callBackTime;
    }

    public void setCallBackerId(long callBackerId) {
        this.callBackerId = callBackerId;
    }

    public void setCancelSubmitTime(Date cancelSubmitTime) {
        this.cancelSubmitTime = cancelSubmitTime;
    }

    public void setCancelSubmitterId(long cancelSubmitterId) {
        this.cancelSubmitterId = cancelSubmitterId;
    }

    public void setCheckStatus(String checkStatus) {
        this.checkStatus = checkStatus;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public void setCreatorId(long creatorId) {
        this.creatorId = creatorId;
    }

    public void setCvtBeforeCurrencyId(long cvtBeforeCurrencyId) {
        this.cvtBeforeCurrencyId = cvtBeforeCurrencyId;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setEntrySource(String entrySource) {
        this.entrySource = entrySource;
    }

    public void setInputMode(String inputMode) {
        this.inputMode = inputMode;
    }

    public void setIsContinuous(String isContinuous) {
        this.isContinuous = isContinuous;
    }

    public void setJournaltype(int journaltype) {
        this.journaltype = journaltype;
    }

    public void setLinkCreateType(String linkCreateType) {
        this.linkCreateType = linkCreateType;
    }

    public void setLinkagelinksourceId(long linkagelinksourceId) {
        this.linkagelinksourceId = linkagelinksourceId;
    }

    public void setMergeId(long mergeId) {
        this.mergeId = mergeId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public void setModifierId(long modifierId) {
        this.modifierId = modifierId;
    }

    public void setModifyStatus(String modifyStatus) {
        this.modifyStatus = modifyStatus;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public void setMultiplecurrency(String multiplecurrency) {
        this.multiplecurrency = multiplecurrency;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    public void setProcess(String process) {
        this.process = process;
    }

    public void setRatifierId(long ratifierId) {
        this.ratifierId = ratifierId;
    }

    public void setRatifyTime(Date ratifyTime) {
        this.ratifyTime = ratifyTime;
    }

    public void setReviewTime(Date reviewTime) {
        this.reviewTime = reviewTime;
    }

    public void setReviewerId(long reviewerId) {
        this.reviewerId = reviewerId;
    }

    public void setScenarioId(long scenarioId) {
        this.scenarioId = scenarioId;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public void setSpreadJson(String spreadJson) {
        this.spreadJson = spreadJson;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setSubmitTime(Date submitTime) {
        this.submitTime = submitTime;
    }

    public void setSubmitterId(long submitterId) {
        this.submitterId = submitterId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public void setTemplatecatalog(Object templatecatalog) {
        this.templatecatalog = templatecatalog;
    }

    public void setUpdatecycle(String updatecycle) {
        this.updatecycle = updatecycle;
    }

    public void setYearId(long yearId) {
        this.yearId = yearId;
    }
}
