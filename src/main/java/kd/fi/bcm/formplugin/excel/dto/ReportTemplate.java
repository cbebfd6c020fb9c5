/*
 * Carries one report template's descriptive and state data as a plain mutable bean: identity and
 * catalog, enabled state and validity dates, a numeric type code, page and value-filter dimension
 * lists, and data-collection progress fields. Every field is read and written through a matching
 * getter and setter with no checks or conversion, so a new instance reports id 0, type 0, status
 * false and null for every object field until the caller fills them in. Lists and dates are stored
 * and returned by reference, so the caller and the template share the same objects.
 */
package kd.fi.bcm.formplugin.excel.dto;

import java.util.Date;
import java.util.List;

public class ReportTemplate {


    private long id; // 模版显示的id
    private String number;  // 模版编号
    private String name;  // 模版名称
    // 模版分类
    private String templateCatalogName;
    /**
     * Kept alongside templateCatalogName with nothing linking the two; setting one never updates
     * the other.
     */
    private long templateCatalogId;
    // 启用状态 true 启用  false 未启用
    private boolean status;
    private long versionNumber;
    private int usage;
    // 生效日期
    private Date effectiveDate;
    // 失效日期
    private Date expiringDate;
    private Date modifyTime;
    // 0普通模板
    //1公式模板
    //2分配模板
    //3多维模板
    //4筛选模板
    //5采集模板
    private int templateType;
    //分页维度
    private List<Dimension> pagedimension;
    //值筛选维度
    private List<Dimension> filterDimension;
    // 是否自动计算分析
    private boolean isAutoCalculate;
    // 采集单据状态
    private String flowStatus;
    //数据收集状态:  0： 未开始 1： 进行中 2： 已结束
    private int executeStatus;
    //数据收集责任人
    private String collectModifier;
    //数据收集最新日期
    private Date collectTime;

    //是否只读
    private boolean isReadonly;
    private boolean isSaveByDim;


    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTemplateCatalogName() {
        return templateCatalogName;
    }

    public void setTemplateCatalogName(String templateCatalogName) {
        this.templateCatalogName = templateCatalogName;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public long getVersionNumber() {
        return versionNumber;
    }

    public void setVersionNumber(long versionNumber) {
        this.versionNumber = versionNumber;
    }

    public int getUsage() {
        return usage;
    }

    public void setUsage(int usage) {
        this.usage = usage;
    }

    public Date getEffectiveDate() {
        return effectiveDate;
    }

    public void setEffectiveDate(Date effectiveDate) {
        this.effectiveDate = effectiveDate;
    }

    public Date getExpiringDate() {
        return expiringDate;
    }

    public void setExpiringDate(Date expiringDate) {
        this.expiringDate = expiringDate;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    /**
     * Returns the raw code with no range check, so values outside 0 to 5 pass through unchanged,
     * and a template whose type was never set reads as 0.
     */
    public int getTemplateType() {
        return templateType;
    }

    public void setTemplateType(int templateType) {
        this.templateType = templateType;
    }

    /**
     * Returns the stored list itself, or null if it was never set; adding to or removing from it
     * changes this template's page dimensions without calling the setter.
     */
    public List<Dimension> getPagedimension() {
        return pagedimension;
    }

    public void setPagedimension(List<Dimension> pagedimension) {
        this.pagedimension = pagedimension;
    }

    /**
     * The field carries an is prefix but the accessors do not, so bean-style tools that go by
     * getter and setter names see a property called autoCalculate.
     */
    public boolean isAutoCalculate() {
        return isAutoCalculate;
    }

    public void setAutoCalculate(boolean autoCalculate) {
        isAutoCalculate = autoCalculate;
    }

    public String getCollectModifier() {
        return collectModifier;
    }

    public void setCollectModifier(String collectModifier) {
        this.collectModifier = collectModifier;
    }

    public Date getCollectTime() {
        return collectTime;
    }

    public void setCollectTime(Date collectTime) {
        this.collectTime = collectTime;
    }

    /**
     * An instance whose collection status was never set reports 0, which on the field's own scale
     * reads as not started.
     */
    public int getExecuteStatus() {
        return executeStatus;
    }

    public void setExecuteStatus(int executeStatus) {
        this.executeStatus = executeStatus;
    }

    public String getFlowStatus() {
        return flowStatus;
    }

    public void setFlowStatus(String flowStatus) {
        this.flowStatus = flowStatus;
    }

    /**
     * As with autoCalculate, tools that go by accessor names see this as a property called
     * readonly, not isReadonly.
     */
    public boolean isReadonly() {
        return isReadonly;
    }

    public void setReadonly(boolean readonly) {
        isReadonly = readonly;
    }

    /**
     * Accessor naming makes the bean property saveByDim; the field defaults to false until set.
     */
    public boolean isSaveByDim() {
        return isSaveByDim;
    }

    public void setSaveByDim(boolean saveByDim) {
        isSaveByDim = saveByDim;
    }

    public long getTemplateCatalogId() {
        return templateCatalogId;
    }

    public void setTemplateCatalogId(long templateCatalogId) {
        this.templateCatalogId = templateCatalogId;
    }

    /**
     * Kept apart from the page dimension list; either list may be null while the other is set.
     */
    public List<Dimension> getFilterDimension() {
        return filterDimension;
    }

    public void setFilterDimension(List<Dimension> filterDimension) {
        this.filterDimension = filterDimension;
    }


}
