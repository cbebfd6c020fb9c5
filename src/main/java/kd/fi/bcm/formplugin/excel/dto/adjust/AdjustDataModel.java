/*
 * Models one entry line of an adjustment document: its own id and the owning document's id, entry
 * numbering and grouping text, a source code, one DimMember per fixed dimension, a map of further
 * custom dimensions, and debit and credit amounts. Each fixed dimension has its own field and
 * accessor pair, whereas any other dimension goes into customDims under a string key, so code that
 * needs every member of a line must read both. All state is held as given, with no validation and
 * no balancing between debit and credit.
 */
package kd.fi.bcm.formplugin.excel.dto.adjust;

import java.math.BigDecimal;
import java.util.Map;

import kd.fi.bcm.formplugin.excel.dto.DimMember;

public class AdjustDataModel {

    /* 分录ID */
    private Long id;

    /* 单据ID */
    private Long adjustId;

    /* 录入编号*/
    private String seq;

    /*分组底稿号*/
    private String group;

    /*分录摘要*/
    private String description;

    /*录入来源 */
    private int entrySource;

    /*所属组织*/
    private DimMember mergeEntity;

    /*主体*/
    private DimMember entity;

    /*科目*/
    private DimMember account;

    /*年*/
    private DimMember year;

    /*期间*/
    private DimMember period;

    /*场景*/
    private DimMember scenario;

    /*流程*/
    private DimMember process;

    /*币别*/
    private DimMember currency;

    /*审计线索*/
    private DimMember audittrail;

    /*变动类型*/
    private DimMember changetype;

    /*内部公司*/
    private DimMember internalcompany;

    /* 会计准则 */
    private DimMember multigaap;

    /* 数据类型 */
    private DimMember datasort;

    /* 我的单位 */
    private DimMember mycompany;


    /**
     * Null until set; keys are strings chosen by the caller, and the map is held by reference, so
     * later edits by the caller show through this entry.
     */
    private Map<String,DimMember> customDims;

    /*借方金额*/
    private BigDecimal debit;

    /*贷方金额*/
    private BigDecimal credit;

    /**
     * A boxed Long that is null until set, so an entry without an id can be told apart from one
     * with id 0.
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getSeq() {
        return seq;
    }

    public void setSeq(String seq) {
        this.seq = seq;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }


    /**
     * A primitive int, so an unset entry reads 0 rather than null.
     */
    public int getEntrySource() {
        return entrySource;
    }

    public void setEntrySource(int entrySource) {
        this.entrySource = entrySource;
    }


    public DimMember getMergeEntity() {
        return mergeEntity;
    }

    public void setMergeEntity(DimMember mergeEntity) {
        this.mergeEntity = mergeEntity;
    }

    public DimMember getEntity() {
        return entity;
    }

    public void setEntity(DimMember entity) {
        this.entity = entity;
    }

    public DimMember getAccount() {
        return account;
    }

    public void setAccount(DimMember account) {
        this.account = account;
    }

    public DimMember getYear() {
        return year;
    }

    public void setYear(DimMember year) {
        this.year = year;
    }

    public DimMember getPeriod() {
        return period;
    }

    public void setPeriod(DimMember period) {
        this.period = period;
    }

    public DimMember getScenario() {
        return scenario;
    }

    public void setScenario(DimMember scenario) {
        this.scenario = scenario;
    }

    public DimMember getProcess() {
        return process;
    }

    public void setProcess(DimMember process) {
        this.process = process;
    }

    public DimMember getCurrency() {
        return currency;
    }

    public void setCurrency(DimMember currency) {
        this.currency = currency;
    }

    public DimMember getAudittrail() {
        return audittrail;
    }

    public void setAudittrail(DimMember audittrail) {
        this.audittrail = audittrail;
    }

    public DimMember getChangetype() {
        return changetype;
    }

    public void setChangetype(DimMember changetype) {
        this.changetype = changetype;
    }

    public DimMember getInternalcompany() {
        return internalcompany;
    }

    public void setInternalcompany(DimMember internalcompany) {
        this.internalcompany = internalcompany;
    }

    public DimMember getMultigaap() {
        return multigaap;
    }

    public void setMultigaap(DimMember multigaap) {
        this.multigaap = multigaap;
    }

    public DimMember getDatasort() {
        return datasort;
    }

    public void setDatasort(DimMember datasort) {
        this.datasort = datasort;
    }

    public DimMember getMycompany() {
        return mycompany;
    }

    public void setMycompany(DimMember mycompany) {
        this.mycompany = mycompany;
    }

    public Map<String, DimMember> getCustomDims() {
        return customDims;
    }

    public void setCustomDims(Map<String, DimMember> customDims) {
        this.customDims = customDims;
    }

    /**
     * Debit and credit are BigDecimal and both start null; neither defaults to zero, so a line
     * with only a debit set returns null from getCredit, and arithmetic on either must guard for
     * null first.
     */
    public BigDecimal getDebit() {
        return debit;
    }

    public void setDebit(BigDecimal debit) {
        this.debit = debit;
    }

    public BigDecimal getCredit() {
        return credit;
    }

    public void setCredit(BigDecimal credit) {
        this.credit = credit;
    }

    /**
     * Nothing here updates this value when the entry is placed in an AdjustOffsetModel's list; it
     * holds whatever the caller set.
     */
    public Long getAdjustId() {
        return adjustId;
    }

    public void setAdjustId(Long adjustId) {
        this.adjustId = adjustId;
    }
}
