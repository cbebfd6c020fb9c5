package kd.fi.bcm.spread.domain.view.builder.extend;

// AUTO-SKELETON
import java.io.Serializable;

public class ExtendInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    private java.util.List<kd.fi.bcm.spread.domain.view.builder.extend.FloatDimInfo> floatdims;
    private java.util.Map<String, java.util.List<kd.fi.bcm.common.Pair<Long, String>>> enumValueRangeMap;
    private java.util.List<String> cols;
    private java.util.List<kd.fi.bcm.spread.domain.view.builder.extend.CalculateInfo> calculateInfos;
    private String topField;
    private java.util.Map<String, String> customColName;
    private boolean colChange;
    private boolean showDataSourceOrg;
    private boolean showWholeRowZero;
    private int direct;
    private Integer topCount;
    private java.util.List<kd.fi.bcm.spread.domain.view.builder.extend.SortInfo> sortInfos;
    private kd.fi.bcm.spread.domain.view.builder.PositionInfo.FloatMemDisplayPattern orgDisplayPattern;
    private java.util.HashMap<Object,Object> colNumberToName;

    public ExtendInfo(String p0, String p1) {
    }

    public ExtendInfo() {
    }

    public Object getExtGroup() {
        return null;
    }

    public java.util.List<Long> getEnumValueRange(String p0) {
        return null;
    }

    public java.util.List<kd.fi.bcm.spread.domain.view.builder.extend.FloatDimInfo> getFloatdims() {
        return floatdims;
    }

    public java.util.Map<String, java.util.List<kd.fi.bcm.common.Pair<Long, String>>> getEnumValueRangeMap() {
        return enumValueRangeMap;
    }

    public void setEnumValueRangeMap(java.util.Map<String,java.util.List<kd.fi.bcm.common.Pair<Long,String>>> p0) {
        this.enumValueRangeMap = p0;
    }

    public String getExtModelNumber() {
        return null;
    }

    public java.util.List<String> getCols(boolean p0) {
        return null;
    }

    public java.util.List<String> getCols() {
        return cols;
    }

    public java.util.List<String> getFloatDimNums() {
        return null;
    }

    public Object getFloatMemberScope(String p0) {
        return null;
    }

    public java.util.List<kd.fi.bcm.spread.domain.view.builder.extend.CalculateInfo> getCalculateInfos() {
        return calculateInfos;
    }

    public java.util.List<String> getColsWithoutUnflooatMember() {
        return null;
    }

    public void setCalculateInfos(java.util.List<kd.fi.bcm.spread.domain.view.builder.extend.CalculateInfo> p0) {
        this.calculateInfos = p0;
    }

    public String getTopField() {
        return topField;
    }

    public java.util.Map<String, String> getCustomColName() {
        return customColName;
    }

    public void setCustomColName(java.util.HashMap<Object,Object> p0) {
        this.customColName = (java.util.Map<String, String>) (Object) p0;
    }

    public void setCustomColName(java.util.Map<String,String> p0) {
        this.customColName = p0;
    }

    public void clearTopSetting() {
        
    }

    public boolean hasTopSetting() {
        return false;
    }

    public void setColChange(boolean p0) {
        this.colChange = p0;
    }

    public boolean isColChange() {
        return colChange;
    }

    public void setShowDataSourceOrg(boolean p0) {
        this.showDataSourceOrg = p0;
    }

    public void removeColField(String p0) {
        
    }

    public boolean isShowDataSourceOrg() {
        return showDataSourceOrg;
    }

    public boolean isShowWholeRowZero() {
        return showWholeRowZero;
    }

    public int getDirect() {
        return direct;
    }

    public Integer getTopCount() {
        return topCount;
    }

    public java.util.List<kd.fi.bcm.spread.domain.view.builder.extend.SortInfo> getSortInfos() {
        return sortInfos;
    }

    public kd.fi.bcm.spread.domain.view.builder.PositionInfo.FloatMemDisplayPattern getOrgDisplayPattern() {
        return orgDisplayPattern;
    }

    public void setColNumberToName(java.util.HashMap<Object,Object> p0) {
        this.colNumberToName = p0;
    }

    public void setShowWholeRowZero(boolean p0) {
        this.showWholeRowZero = p0;
    }

    public void setDirect(int p0) {
        this.direct = p0;
    }

    public void setOrgDisplayPattern(kd.fi.bcm.spread.domain.view.builder.PositionInfo.FloatMemDisplayPattern p0) {
        this.orgDisplayPattern = p0;
    }

    public void setCols(java.util.List<String> p0) {
        this.cols = p0;
    }

    public void setFloatdims(java.util.List<kd.fi.bcm.spread.domain.view.builder.extend.FloatDimInfo> p0) {
        this.floatdims = p0;
    }

    public void setSortInfos(java.util.List<kd.fi.bcm.spread.domain.view.builder.extend.SortInfo> p0) {
        this.sortInfos = p0;
    }

    public void setTopField(String p0) {
        this.topField = p0;
    }

    public void setTopCount(Integer p0) {
        this.topCount = p0;
    }
}
