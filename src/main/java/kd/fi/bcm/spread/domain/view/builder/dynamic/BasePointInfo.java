package kd.fi.bcm.spread.domain.view.builder.dynamic;

// AUTO-SKELETON
import java.io.Serializable;

public class BasePointInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    private java.util.List<java.util.Map<String, Object>> topSettingOrder;
    private boolean showFloatMember;
    private Object floatMemDisplayPattern;
    private Object myCompanyAutoConvent;
    private Object floatConfigSetting;
    private Object showFolatText;
    private Object showFolatNullOrZero;

    public BasePointInfo(String p0, int p1) {
    }

    public BasePointInfo() {
    }

    public String getDynaRange() {
        return null;
    }

    public java.util.List<kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo> getBasePointInnerLineInfo() {
        return null;
    }

    public int getDirect() {
        return 0;
    }

    public boolean isDirectHoriz() {
        return false;
    }

    public java.util.Map<Integer, String> getOriginFormulaByCellPosition() {
        return null;
    }

    public java.util.Map<Integer, java.util.List<kd.fi.bcm.spread.model.IDimMember>> getFixMemberPosition() {
        return null;
    }

    public String getOriginalDynaRange() {
        return null;
    }

    public java.util.List<java.util.Map<String, Object>> getTopSettingOrder() {
        return topSettingOrder;
    }

    public kd.fi.bcm.common.util.RangeModel getDataArea(kd.fi.bcm.spread.domain.view.builder.PositionInfo p0) {
        return null;
    }

    public boolean getShowFloatMember(kd.fi.bcm.spread.domain.view.builder.PositionInfo p0) {
        return false;
    }

    public boolean getShowFloatMember() {
        return showFloatMember;
    }

    public Object getFloatMemDisplayPattern(kd.fi.bcm.spread.domain.view.builder.PositionInfo p0) {
        return null;
    }

    public Object getFloatMemDisplayPattern() {
        return floatMemDisplayPattern;
    }

    public java.util.List getHideInfo() {
        return null;
    }

    public java.util.Map<String, java.util.List<String>> getUsedSeq() {
        return null;
    }

    public Object getMyCompanyAutoConvent() {
        return myCompanyAutoConvent;
    }

    public Object getMyCompanyAutoConvent(kd.fi.bcm.spread.domain.view.builder.PositionInfo p0) {
        return null;
    }

    public java.util.List<kd.fi.bcm.business.sql.Row> getShowFloatText(kd.fi.bcm.spread.domain.view.builder.PositionInfo p0, boolean p1) {
        return null;
    }

    public java.util.List<kd.fi.bcm.business.sql.Row> getShowFloatNullOrZero(kd.fi.bcm.spread.domain.view.builder.PositionInfo p0, boolean p1) {
        return null;
    }

    public Object getFloatConfigSetting() {
        return floatConfigSetting;
    }

    public Object getFloatConfigSetting(kd.fi.bcm.spread.domain.view.builder.PositionInfo p0) {
        return null;
    }

    public Object getShowFolatText() {
        return showFolatText;
    }

    public Object getShowFolatNullOrZero() {
        return showFolatNullOrZero;
    }

    public void setShowFolatText(boolean p0) {
        this.showFolatText = p0;
    }

    public void setShowFolatText(Boolean p0) {
        this.showFolatText = p0;
    }

    public void setShowFolatNullOrZero(boolean p0) {
        this.showFolatNullOrZero = p0;
    }

    public void setShowFolatNullOrZero(Boolean p0) {
        this.showFolatNullOrZero = p0;
    }

    public void setShowFloatMember(boolean p0) {
        this.showFloatMember = p0;
    }

    public void setShowFloatMember(Boolean p0) {
        this.showFloatMember = Boolean.TRUE.equals(p0);
    }

    public void addBasePointInnerLineInfo(kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo p0) {
        
    }

    public void setTopSettingOrder(java.util.List<java.util.Map<String,Object>> p0) {
        this.topSettingOrder = p0;
    }

    public void reCollectUsedSeq(kd.fi.bcm.spread.domain.view.SpreadManager p0) {
        
    }

    public void setUsedSeq(String p0, String p1) {
        
    }

    public static String getFloatKey(kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo p0, Object p1) {
        return null;
    }

    public boolean isTopSettingOrder_memShowOne(int p0) {
        return false;
    }

    public void setFloatConfigSetting(Object p0) {
        this.floatConfigSetting = p0;
    }

    public void setFloatMemDisplayPattern(Object p0) {
        this.floatMemDisplayPattern = p0;
    }

    public void setMyCompanyAutoConvent(Object p0) {
        this.myCompanyAutoConvent = p0;
    }
}
