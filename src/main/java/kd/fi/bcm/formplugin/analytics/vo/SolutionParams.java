/*
 * Carries the inputs of one measurement-solution run as a plain mutable holder with getters and
 * setters. Only the seven-argument constructor fills fields at once. The three position types and
 * the row/column order must be set separately.
 */
package kd.fi.bcm.formplugin.analytics.vo;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 测算方案参数
 */
public class SolutionParams {

    //当前模型ID
    private long modelId;
    //数据格式设置记录
    private DynamicObject solutionDy;
    //查询的所有维度
    private Map<String, DynamicObject> allDimMap;
    //包含的维度以及维度的公共值
    private Map<String, String> commonMemberMap;
    //选中的维度成员信息
    private Map<String, List<String>> selectDimMemberInfoMap;
    //页面设计加入的行列维度简码
    private List<String> rowColDimNumberList;
    //公司列的位置
    private int entityPositionType;
    //期间列位置
    private int periodPositionType;
    //年列位置
    private int yearPositionType;
    //单据行列维度重排序
    private SolutionRowColOrder solutionRowColOrder;
    //扩展参数
    private Map<String, Object> extParams;

    public SolutionParams() {
    }

    /**
     * Leaves entityPositionType, periodPositionType and yearPositionType at 0 and
     * solutionRowColOrder at null, so callers that rely on them must call the setters afterwards.
     */
    public SolutionParams(long modelId, DynamicObject solutionDy, Map<String, DynamicObject> allDimMap, Map<String, String> commonMemberMap, Map<String, List<String>> selectDimMemberInfoMap, List<String> rowColDimNumberList, Map<String, Object> extParams) {
        this.modelId = modelId;
        this.solutionDy = solutionDy;
        this.allDimMap = allDimMap;
        this.commonMemberMap = commonMemberMap;
        this.selectDimMemberInfoMap = selectDimMemberInfoMap;
        this.rowColDimNumberList = rowColDimNumberList;
        this.extParams = extParams;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public DynamicObject getSolutionDy() {
        return solutionDy;
    }

    public void setSolutionDy(DynamicObject solutionDy) {
        this.solutionDy = solutionDy;
    }

    /**
     * Returns the stored map itself rather than a copy, so a caller's changes to it show up in
     * this object; the other map and list getters behave the same way.
     */
    public Map<String, DynamicObject> getAllDimMap() {
        return allDimMap;
    }

    public void setAllDimMap(Map<String, DynamicObject> allDimMap) {
        this.allDimMap = allDimMap;
    }

    public Map<String, String> getCommonMemberMap() {
        return commonMemberMap;
    }

    public void setCommonMemberMap(Map<String, String> commonMemberMap) {
        this.commonMemberMap = commonMemberMap;
    }

    public Map<String, List<String>> getSelectDimMemberInfoMap() {
        return selectDimMemberInfoMap;
    }

    public void setSelectDimMemberInfoMap(Map<String, List<String>> selectDimMemberInfoMap) {
        this.selectDimMemberInfoMap = selectDimMemberInfoMap;
    }

    public List<String> getRowColDimNumberList() {
        return rowColDimNumberList;
    }

    public void setRowColDimNumberList(List<String> rowColDimNumberList) {
        this.rowColDimNumberList = rowColDimNumberList;
    }

    /**
     * The value is whatever the caller set, 0 by default; this class gives the number no meaning
     * and does not check its range.
     */
    public int getEntityPositionType() {
        return entityPositionType;
    }

    public void setEntityPositionType(int entityPositionType) {
        this.entityPositionType = entityPositionType;
    }

    public int getPeriodPositionType() {
        return periodPositionType;
    }

    public void setPeriodPositionType(int periodPositionType) {
        this.periodPositionType = periodPositionType;
    }

    public int getYearPositionType() {
        return yearPositionType;
    }

    public void setYearPositionType(int yearPositionType) {
        this.yearPositionType = yearPositionType;
    }

    /**
     * Free-form extra parameters keyed by name; no key is read or checked here, and the value may
     * be null when the no-argument constructor was used.
     */
    public Map<String, Object> getExtParams() {
        return extParams;
    }

    public void setExtParams(Map<String, Object> extParams) {
        this.extParams = extParams;
    }

    public SolutionRowColOrder getSolutionRowColOrder() {
        return solutionRowColOrder;
    }

    public void setSolutionRowColOrder(SolutionRowColOrder solutionRowColOrder) {
        this.solutionRowColOrder = solutionRowColOrder;
    }
}
