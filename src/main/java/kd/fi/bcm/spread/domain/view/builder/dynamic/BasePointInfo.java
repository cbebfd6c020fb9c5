package kd.fi.bcm.spread.domain.view.builder.dynamic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo.FloatConfigSetting;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo.FloatMemDisplayPattern;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo.MyCompanyAutoConvent;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * A floating part of a data area: the range that grows (dynaRange, and as first set), its
 * direction (1 left to right, otherwise top to bottom), the floating lines with their dimensions,
 * the members fixed on each row or column, and its display settings. Display settings the part
 * does not set itself come from its area when the area's float settings hold for the whole area.
 */
public class BasePointInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dynaRange;
    private String originalDynaRange;
    private int direct;
    private final List<BasePointInnerLineInfo> basePointInnerLineInfo = new ArrayList<>();
    private final Map<Integer, List<IDimMember>> fixMemberPosition = new LinkedHashMap<>();
    private final Map<Integer, String> originFormulaByCellPosition = new HashMap<>();
    private List<Map<String, Object>> topSettingOrder = new ArrayList<>();
    private final List<Integer> hideInfo = new ArrayList<>();
    private final Map<String, List<String>> usedSeq = new HashMap<>();
    private Boolean showFolatText;
    private Boolean showFolatNullOrZero;
    private Boolean showFloatMember;
    private FloatMemDisplayPattern floatMemDisplayPattern;
    private FloatConfigSetting floatConfigSetting;
    private MyCompanyAutoConvent myCompanyAutoConvent;

    public BasePointInfo() {
    }

    public BasePointInfo(String dynaRange, int direct) {
        this.dynaRange = dynaRange;
        this.originalDynaRange = dynaRange;
        this.direct = direct;
    }

    public String getDynaRange() {
        return dynaRange;
    }

    public void setDynaRange(String dynaRange) {
        this.dynaRange = dynaRange;
    }

    public String getOriginalDynaRange() {
        return originalDynaRange;
    }

    public void setOriginalDynaRange(String originalDynaRange) {
        this.originalDynaRange = originalDynaRange;
    }

    public int getDirect() {
        return direct;
    }

    public boolean isDirectHoriz() {
        return direct == 1;
    }

    public List<BasePointInnerLineInfo> getBasePointInnerLineInfo() {
        return basePointInnerLineInfo;
    }

    public void addBasePointInnerLineInfo(BasePointInnerLineInfo line) {
        basePointInnerLineInfo.add(line);
    }

    /** Row (or column) offset to the members fixed there. */
    public Map<Integer, List<IDimMember>> getFixMemberPosition() {
        return fixMemberPosition;
    }

    /** Row (or column) offset to the formula the template had there. */
    public Map<Integer, String> getOriginFormulaByCellPosition() {
        return originFormulaByCellPosition;
    }

    /** Top-N settings per line ({"top": n, ...}). */
    public List<Map<String, Object>> getTopSettingOrder() {
        return topSettingOrder;
    }

    public void setTopSettingOrder(List<Map<String, Object>> topSettingOrder) {
        this.topSettingOrder = topSettingOrder == null ? new ArrayList<>() : topSettingOrder;
    }

    /** Whether the top setting of the line at the index shows each member once ("memShowOne"). */
    public boolean isTopSettingOrder_memShowOne(int index) {
        if (index < 0 || index >= topSettingOrder.size()) {
            return false;
        }
        Object v = topSettingOrder.get(index).get("memShowOne");
        return v != null && Boolean.parseBoolean(v.toString());
    }

    /** Offsets of the hidden lines. */
    public List<Integer> getHideInfo() {
        return hideInfo;
    }

    /** Sequence number used, per floating key: float key to member numbers. */
    public Map<String, List<String>> getUsedSeq() {
        return usedSeq;
    }

    public void setUsedSeq(String floatKey, String memberNumber) {
        List<String> list = usedSeq.computeIfAbsent(floatKey, k -> new ArrayList<>());
        if (!list.contains(memberNumber)) {
            list.add(memberNumber);
        }
    }

    /** Forgets the sequence numbers used; they are set again as the sheet is filled. */
    public void reCollectUsedSeq(SpreadManager spreadManager) {
        usedSeq.clear();
    }

    /** The data range of the floating part within the area: its dyna range clipped to the area. */
    public RangeModel getDataArea(PositionInfo position) {
        RangeModel range = new RangeModel(dynaRange);
        if (position != null && position.getAreaRange() != null) {
            RangeModel area = new RangeModel(position.getAreaRange());
            range.setX_start(Math.max(range.getX_start(), area.getX_start()));
            range.setX_end(Math.min(range.getX_end(), area.getX_end()));
            range.setY_start(Math.max(range.getY_start(), area.getY_start()));
            range.setY_end(Math.min(range.getY_end(), area.getY_end()));
        }
        return range;
    }

    private static boolean areaWide(PositionInfo position) {
        return position != null && position.getFloatConfigSetting() != FloatConfigSetting.PART;
    }

    public Boolean getShowFolatText() {
        return showFolatText;
    }

    public void setShowFolatText(Boolean showFolatText) {
        this.showFolatText = showFolatText;
    }

    /** Whether float rows show text values; from the area when its settings hold area-wide, else own, else the default. */
    public boolean getShowFloatText(PositionInfo position, boolean defaultValue) {
        Boolean v = areaWide(position) && position.getShowFolatText() != null ? position.getShowFolatText() : showFolatText;
        return v == null ? defaultValue : v;
    }

    public Boolean getShowFolatNullOrZero() {
        return showFolatNullOrZero;
    }

    public void setShowFolatNullOrZero(Boolean showFolatNullOrZero) {
        this.showFolatNullOrZero = showFolatNullOrZero;
    }

    /** Whether float rows with null or zero values are shown (area, own, default as above). */
    public boolean getShowFloatNullOrZero(PositionInfo position, boolean defaultValue) {
        Boolean v = areaWide(position) && position.getShowFolatNullOrZero() != null ? position.getShowFolatNullOrZero()
            : showFolatNullOrZero;
        return v == null ? defaultValue : v;
    }

    public boolean getShowFloatMember() {
        return showFloatMember != null && showFloatMember;
    }

    public void setShowFloatMember(Boolean showFloatMember) {
        this.showFloatMember = showFloatMember;
    }

    public boolean getShowFloatMember(PositionInfo position) {
        Boolean v = areaWide(position) && position.getShowFloatMember() != null ? position.getShowFloatMember() : showFloatMember;
        return v != null && v;
    }

    public FloatMemDisplayPattern getFloatMemDisplayPattern() {
        return floatMemDisplayPattern == null ? FloatMemDisplayPattern.NAME : floatMemDisplayPattern;
    }

    public void setFloatMemDisplayPattern(FloatMemDisplayPattern floatMemDisplayPattern) {
        this.floatMemDisplayPattern = floatMemDisplayPattern;
    }

    public FloatMemDisplayPattern getFloatMemDisplayPattern(PositionInfo position) {
        if (areaWide(position) && position.getFloatMemDisplayPattern() != null) {
            return position.getFloatMemDisplayPattern();
        }
        return getFloatMemDisplayPattern();
    }

    public FloatConfigSetting getFloatConfigSetting() {
        return floatConfigSetting == null ? FloatConfigSetting.TOTAL : floatConfigSetting;
    }

    public void setFloatConfigSetting(FloatConfigSetting floatConfigSetting) {
        this.floatConfigSetting = floatConfigSetting;
    }

    public FloatConfigSetting getFloatConfigSetting(PositionInfo position) {
        return position != null && position.getFloatConfigSetting() != null ? position.getFloatConfigSetting()
            : getFloatConfigSetting();
    }

    public MyCompanyAutoConvent getMyCompanyAutoConvent() {
        return myCompanyAutoConvent == null ? MyCompanyAutoConvent.NO : myCompanyAutoConvent;
    }

    public void setMyCompanyAutoConvent(MyCompanyAutoConvent myCompanyAutoConvent) {
        this.myCompanyAutoConvent = myCompanyAutoConvent;
    }

    public MyCompanyAutoConvent getMyCompanyAutoConvent(PositionInfo position) {
        if (areaWide(position) && position.getMyCompanyAutoConvent() != null) {
            return position.getMyCompanyAutoConvent();
        }
        return getMyCompanyAutoConvent();
    }

    /** The key of a floating line: the dyna range and the cell's offset in the floating direction. */
    public static String getFloatKey(BasePointInfo basePoint, Object offset) {
        return basePoint.getDynaRange() + "#" + offset;
    }

    @Override
    public String toString() {
        return "BasePointInfo(" + dynaRange + ")";
    }
}
