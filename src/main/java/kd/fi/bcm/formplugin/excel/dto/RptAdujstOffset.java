/*
 * Holds one RptAdujstOffset document: a header with code, name, template code, a balance control
 * code and a save type, a string-to-string dimension member map for the whole document, and a list
 * of RptAdujstOffsetEntry lines. It is a plain bean with no validation, and its map and list are
 * kept by reference and stay null until set.
 */
package kd.fi.bcm.formplugin.excel.dto;

import java.util.List;
import java.util.Map;

public class RptAdujstOffset {

    private String code;
    private String name;
    private String templateCode;
    /**
     * Stored as an int with no range check; an unset document reads 0.
     */
    private int balanceCtrl;
    //0-临时调整原 1-预置单据
    private int saveType;
    private String description;
    /**
     * Header-level members; each entry line carries its own map, and this class does not merge or
     * compare the two.
     */
    private Map<String, String> dimMembers;
    /**
     * Stored in the order of the list given, with no sorting or removal of duplicates.
     */
    private List<RptAdujstOffsetEntry> entrys;
    private String queryKey;
    private String ctxProc;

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

    public int getBalanceCtrl() {
        return balanceCtrl;
    }

    public void setBalanceCtrl(int balanceCtrl) {
        this.balanceCtrl = balanceCtrl;
    }

    public List<RptAdujstOffsetEntry> getEntrys() {
        return entrys;
    }

    public void setEntrys(List<RptAdujstOffsetEntry> entrys) {
        this.entrys = entrys;
    }

    public String getQueryKey() {
        return queryKey;
    }

    public void setQueryKey(String queryKey) {
        this.queryKey = queryKey;
    }

    public Map<String, String> getDimMembers() {
        return dimMembers;
    }

    public void setDimMembers(Map<String, String> dimMembers) {
        this.dimMembers = dimMembers;
    }

    /**
     * Returns the raw code unchecked; an unset document reads 0, the first value on the field's
     * scale.
     */
    public int getSaveType() {
        return saveType;
    }

    public void setSaveType(int saveType) {
        this.saveType = saveType;
    }

    public String getCtxProc() {
        return ctxProc;
    }

    public void setCtxProc(String ctxProc) {
        this.ctxProc = ctxProc;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
