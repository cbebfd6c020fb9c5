package kd.fi.bcm.business.adjust.model;

import com.alibaba.fastjson.JSONObject;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.papertemplate.PaperTemplateCatalog;

public class RptAdjustTemplateModel {
    private String bussnesstype;
    private String process;
    private int journaltype;
    private Long modelId;
    private String status;
    private String name;
    private String number;
    private String linkCreateType;
    private int balancetype;
    private long group;
    private JSONObject permClass;
    private Object templateType;
    private PaperTemplateCatalog templateCatalog;
    private String multiplecurrency;
    private long cvtBeforeCurrencyId;
    private Map<String,Object> tmplScene;
    private String effectiveText;
    private Map<String,Set<Long>> effectiveData;
    private String data;
    private long adjustCatalogId;
    private String description;
    private List<SpreadDimensionEntry> spreadDimensionEntries;
    private List<CommDimensionEntry> commDimensionEntries;
    private String spreadJson;
    private long id;
    private Object scenarioId;
    private long creatorId;
    private Date createTime;

    public RptAdjustTemplateModel() {
    }

    public DynamicObject genDynamicObject() {
        // TODO behaviour
        return null;
    }

    public long getAdjustCatalogId() {
        return adjustCatalogId;
    }

    public int getBalancetype() {
        return balancetype;
    }

    public String getBussnesstype() {
        return bussnesstype;
    }

    public List<CommDimensionEntry> getCommDimensionEntries() {
        return commDimensionEntries;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public long getCreatorId() {
        return creatorId;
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

    public Map<String,Set<Long>> getEffectiveData() {
        return effectiveData;
    }

    public String getEffectiveText() {
        return effectiveText;
    }

    public long getGroup() {
        return group;
    }

    public long getId() {
        return id;
    }

    public int getJournaltype() {
        return journaltype;
    }

    public String getLinkCreateType() {
        return linkCreateType;
    }

    public Long getModelId() {
        return modelId;
    }

    public String getMultiplecurrency() {
        return multiplecurrency;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public JSONObject getPermClass() {
        return permClass;
    }

    public String getProcess() {
        return process;
    }

    public Object getScenarioId() {
        return scenarioId;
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

    public PaperTemplateCatalog getTemplateCatalog() {
        return templateCatalog;
    }

    public Map<String,Object> getTmplScene() {
        return tmplScene;
    }

    public void loadDynaObj2Model(DynamicObject arg0) {
        // TODO behaviour
    }

    public void setAdjustCatalogId(long adjustCatalogId) {
        this.adjustCatalogId = adjustCatalogId;
    }

    public void setBalancetype(int balancetype) {
        this.balancetype = balancetype;
    }

    public void setBussnesstype(String bussnesstype) {
        this.bussnesstype = bussnesstype;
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

    public void setEffectiveData(Map<String,Set<Long>> effectiveData) {
        this.effectiveData = effectiveData;
    }

    public void setEffectiveText(String effectiveText) {
        this.effectiveText = effectiveText;
    }

    public void setGroup(long group) {
        this.group = group;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setJournaltype(int journaltype) {
        this.journaltype = journaltype;
    }

    public void setLinkCreateType(String linkCreateType) {
        this.linkCreateType = linkCreateType;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public void setMultiplecurrency(String multiplecurrency) {
        this.multiplecurrency = multiplecurrency;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setPermClass(JSONObject permClass) {
        this.permClass = permClass;
    }

    public void setProcess(String process) {
        this.process = process;
    }

    public void setSpreadJson(String spreadJson) {
        this.spreadJson = spreadJson;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTemplateCatalog(PaperTemplateCatalog templateCatalog) {
        this.templateCatalog = templateCatalog;
    }

    public void setTemplateType(Object templateType) {
        this.templateType = templateType;
    }

    public void setTmplScene(Map<String,Object> tmplScene) {
        this.tmplScene = tmplScene;
    }
}
