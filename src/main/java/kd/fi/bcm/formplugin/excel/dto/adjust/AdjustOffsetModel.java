/*
 * Models a whole adjustment document: header fields such as code, name, template code and several
 * integer type and status codes; the owning organisation and classification as both names and ids;
 * a list of AdjustDataModel entry lines; a map of DimMember values shared by the document; a list
 * of strings in spreadDims; and a query key. It is a plain bean whose setters store what they are
 * given. The header id and each entry's adjustId are separate fields, so keeping them consistent
 * is left to whoever fills the model.
 */
package kd.fi.bcm.formplugin.excel.dto.adjust;

import java.util.List;
import java.util.Map;

import kd.fi.bcm.formplugin.excel.dto.DimMember;

public class AdjustOffsetModel {

    // 单据编号
    private String code;

    // 名称
    private String name;

    // 报表模板编号
    private String templateCode;

    // 余额控制
    private int balanceCtrl;

    // 录入方法
    private String bussnessType;

    // 调整类型
    private int journalType;

    // 录入方式
    private int entrySource;

    // 单据类型
    private int sourceType;

    // 生成来源
    private String sourceCode;

    // 所属组织
    private String belongOrg;

    // 所属组织ID
    private Long belongOrgId;

    // 分类编号
    private String classificationNumber;

    // 分类名称
    private String classificationName;

    // 分类ID
    private Long classificationId;

    // 调整说明
    private String description;

    // 联动生成类型
    private int linkCreateType;

    // 审核状态
    private int status;

    /**
     * A boxed Long that is null until set; unboxing an unset id throws NullPointerException.
     */
    private Long id;

    /**
     * Null until setEntrys is called; the list given is stored as is, and getEntrys returns that
     * same list.
     */
    private List<AdjustDataModel> entrys;

    /**
     * Held apart from each entry's own DimMember fields; no code here copies these values into the
     * entries.
     */
    private Map<String, DimMember> commonDims;

    /**
     * Plain strings with no check that they match keys in commonDims.
     */
    private List<String> spreadDims;

    private String queryKey;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTemplateCode() {
        return templateCode;
    }

    public void setTemplateCode(String templateCode) {
        this.templateCode = templateCode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSourceCode() {
        return sourceCode;
    }

    public void setSourceCode(String sourceCode) {
        this.sourceCode = sourceCode;
    }

    public String getBelongOrg() {
        return belongOrg;
    }

    public void setBelongOrg(String belongOrg) {
        this.belongOrg = belongOrg;
    }

    public String getClassificationName() {
        return classificationName;
    }

    public void setClassificationName(String classificationName) {
        this.classificationName = classificationName;
    }

    public int getBalanceCtrl() {
        return balanceCtrl;
    }

    public void setBalanceCtrl(int balanceCtrl) {
        this.balanceCtrl = balanceCtrl;
    }

    /**
     * Unlike journalType and entrySource, this is a String, so an unset value is null rather than
     * 0.
     */
    public String getBussnessType() {
        return bussnessType;
    }

    public void setBussnessType(String bussnessType) {
        this.bussnessType = bussnessType;
    }

    public int getJournalType() {
        return journalType;
    }

    public void setJournalType(int journalType) {
        this.journalType = journalType;
    }

    public int getEntrySource() {
        return entrySource;
    }

    public void setEntrySource(int entrySource) {
        this.entrySource = entrySource;
    }

    public int getSourceType() {
        return sourceType;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    /**
     * An int code with no range check; a document whose status was never set reads 0.
     */
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public List<AdjustDataModel> getEntrys() {
        return entrys;
    }

    public void setEntrys(List<AdjustDataModel> entrys) {
        this.entrys = entrys;
    }

    public Map<String, DimMember> getCommonDims() {
        return commonDims;
    }

    public void setCommonDims(Map<String, DimMember> commonDims) {
        this.commonDims = commonDims;
    }

    public List<String> getSpreadDims() {
        return spreadDims;
    }

    public void setSpreadDims(List<String> spreadDims) {
        this.spreadDims = spreadDims;
    }

    public int getLinkCreateType() {
        return linkCreateType;
    }

    public void setLinkCreateType(int linkCreateType) {
        this.linkCreateType = linkCreateType;
    }

    /**
     * The organisation name and id are set independently; changing one leaves the other as it was.
     */
    public Long getBelongOrgId() {
        return belongOrgId;
    }

    public void setBelongOrgId(Long belongOrgId) {
        this.belongOrgId = belongOrgId;
    }

    /**
     * The classification id, number and name are likewise stored separately, so a caller who
     * changes one must set the others too.
     */
    public Long getClassificationId() {
        return classificationId;
    }

    public void setClassificationId(Long classificationId) {
        this.classificationId = classificationId;
    }

    public String getQueryKey() {
        return queryKey;
    }

    public void setQueryKey(String queryKey) {
        this.queryKey = queryKey;
    }

    public String getClassificationNumber() {
        return classificationNumber;
    }

    public void setClassificationNumber(String classificationNumber) {
        this.classificationNumber = classificationNumber;
    }
}
