package kd.fi.bcm.spread.domain.view.builder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.event.AdjustRangeEvent;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;

/**
 * A data area of a spread: its range ("B3:F10"), the cell where its data starts, the floating
 * parts (base points) inside it, its sequence column and, for extended data models, the extend
 * info. The original range and start are kept as set in the template.
 */
public class PositionInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /** How a floating member is shown; {@code getIndex()} is the stored value. */
    public enum FloatMemDisplayPattern {
        NAME(1), NUMBER(2), NAMEANDNUMBER(3), SIMPLENAME(4), NO(5);

        private final int index;

        FloatMemDisplayPattern(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }

        /** The pattern of the stored value; NAME when unknown. */
        public static FloatMemDisplayPattern getPattern(int index) {
            for (FloatMemDisplayPattern p : values()) {
                if (p.index == index) {
                    return p;
                }
            }
            return NAME;
        }
    }

    /** Whether floating rows of the area are summed. */
    public enum FloatSummaryWay {
        SUPPORT, NONSUPPORT
    }

    /** Whether the float settings hold for the whole area or per part. */
    public enum FloatConfigSetting {
        TOTAL(0), PART(1);

        private final int index;

        FloatConfigSetting(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }

        public static FloatConfigSetting getPattern(int index) {
            return index == PART.index ? PART : TOTAL;
        }
    }

    /** Whether "my company" members are converted automatically. */
    public enum MyCompanyAutoConvent {
        NO(0), YES(1);

        private final int index;

        MyCompanyAutoConvent(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }

        public static MyCompanyAutoConvent getPattern(int index) {
            return index == YES.index ? YES : NO;
        }
    }

    private String areaRange;
    private String startPosition;
    private String originalAreaRange;
    private String originalStartPosition;
    private List<BasePointInfo> basePoints = new ArrayList<>();
    private SequenceInfo sequenceInfo;
    private ExtendInfo extendInfo;
    private List<Integer> offsetIndex;
    private boolean split;
    private FloatMemDisplayPattern floatMemDisplayPattern = FloatMemDisplayPattern.NAME;
    private FloatConfigSetting floatConfigSetting = FloatConfigSetting.TOTAL;
    private FloatSummaryWay floatSummaryWay = FloatSummaryWay.SUPPORT;
    private MyCompanyAutoConvent myCompanyAutoConvent = MyCompanyAutoConvent.NO;
    private Boolean showFolatText;
    private Boolean showFolatNullOrZero;
    private Boolean showFloatMember;
    private int orgMemColIndex = -1;

    public PositionInfo() {
    }

    /** An area starting at {@code startPosition} ("B3") over {@code areaRange} ("B3:F10"). */
    public PositionInfo(String startPosition, String areaRange) {
        this.areaRange = areaRange;
        this.startPosition = startPosition;
        this.originalAreaRange = areaRange;
        this.originalStartPosition = startPosition;
    }

    public String getAreaRange() {
        return areaRange;
    }

    public void setAreaRange(String areaRange) {
        this.areaRange = areaRange;
    }

    public String getStartPosition() {
        return startPosition;
    }

    public void setStartPosition(String startPosition) {
        this.startPosition = startPosition;
    }

    public String getOriginalAreaRange() {
        return originalAreaRange;
    }

    public void setOriginalAreaRange(String originalAreaRange) {
        this.originalAreaRange = originalAreaRange;
    }

    public String getOriginalStartPosition() {
        return originalStartPosition;
    }

    public void setOriginalStartPosition(String originalStartPosition) {
        this.originalStartPosition = originalStartPosition;
    }

    public List<BasePointInfo> getBasePoints() {
        return basePoints;
    }

    public void setBasePoints(List<BasePointInfo> basePoints) {
        this.basePoints = basePoints == null ? new ArrayList<>() : basePoints;
    }

    /** The floating part that holds the cell, or null. */
    public BasePointInfo getBasePoint(Cell cell) {
        for (BasePointInfo bp : basePoints) {
            String range = bp.getDynaRange();
            if (range != null && new RangeModel(range).checkIsInArea(cell)) {
                return bp;
            }
        }
        return null;
    }

    /** Whether the area has floating rows or columns. */
    public boolean isFloatPosition() {
        return !basePoints.isEmpty();
    }

    /** The ranges of the floating parts. */
    public List<RangeModel> getFloatDataArea() {
        List<RangeModel> result = new ArrayList<>();
        for (BasePointInfo bp : basePoints) {
            if (bp.getDynaRange() != null) {
                result.add(new RangeModel(bp.getDynaRange()));
            }
        }
        return result;
    }

    public static boolean isInArea(List<RangeModel> ranges, Cell cell) {
        for (RangeModel r : ranges) {
            if (r.checkIsInArea(cell)) {
                return true;
            }
        }
        return false;
    }

    /** The dimension that floats in the area (of its first floating part), or null. */
    public kd.fi.bcm.spread.model.IDimension getVarDimension() {
        for (BasePointInfo bp : basePoints) {
            if (bp.getBasePointInnerLineInfo() != null && !bp.getBasePointInnerLineInfo().isEmpty()) {
                return bp.getBasePointInnerLineInfo().get(0).getDimension();
            }
        }
        return null;
    }

    /** The first row of the area (from 0). */
    public int getFirstRow() {
        return areaRange == null ? 0 : new RangeModel(areaRange).getY_start();
    }

    public int getRowSize() {
        return areaRange == null ? 0 : new RangeModel(areaRange).getRowSize();
    }

    public int getColSize() {
        return areaRange == null ? 0 : new RangeModel(areaRange).getColSize();
    }

    /**
     * Moves the area (and its start cell) for rows or columns inserted or deleted before it, and
     * grows or shrinks it for those inserted or deleted inside it.
     */
    public void adjustRange(AdjustRangeEvent event) {
        if (areaRange == null) {
            return;
        }
        areaRange = adjust(areaRange, event);
        if (startPosition != null) {
            String moved = adjust(startPosition + ":" + startPosition, event);
            startPosition = moved.substring(0, moved.indexOf(':'));
        }
    }

    private static String adjust(String range, AdjustRangeEvent event) {
        RangeModel r = new RangeModel(range);
        int pos = event.getPosition();
        int size = event.getEffectiveSize();
        if (event.isRow()) {
            if (pos <= r.getY_start()) {
                r.setY_start(Math.max(pos, r.getY_start() + size));
                r.setY_end(Math.max(r.getY_start(), r.getY_end() + size));
            } else if (pos <= r.getY_end()) {
                r.setY_end(Math.max(r.getY_start(), r.getY_end() + size));
            }
        } else {
            if (pos <= r.getX_start()) {
                r.setX_start(Math.max(pos, r.getX_start() + size));
                r.setX_end(Math.max(r.getX_start(), r.getX_end() + size));
            } else if (pos <= r.getX_end()) {
                r.setX_end(Math.max(r.getX_start(), r.getX_end() + size));
            }
        }
        return ExcelUtils.xy2Pos(r.getX_start(), r.getY_start()) + ":" + ExcelUtils.xy2Pos(r.getX_end(), r.getY_end());
    }

    public SequenceInfo getSequenceInfo() {
        return sequenceInfo;
    }

    public void setSequenceInfo(SequenceInfo sequenceInfo) {
        this.sequenceInfo = sequenceInfo;
    }

    public ExtendInfo getExtendInfo() {
        return extendInfo;
    }

    public void setExtendInfos(ExtendInfo extendInfo) {
        this.extendInfo = extendInfo;
    }

    public List<Integer> getOffsetIndex() {
        return offsetIndex;
    }

    @SuppressWarnings("unchecked")
    public void setOffsetIndex(List<?> offsetIndex) {
        this.offsetIndex = (List<Integer>) offsetIndex;
    }

    /** Whether the area was split off another. */
    public boolean isSplit() {
        return split;
    }

    public void setSplit(boolean split) {
        this.split = split;
    }

    public FloatMemDisplayPattern getFloatMemDisplayPattern() {
        return floatMemDisplayPattern;
    }

    public void setFloatMemDisplayPattern(FloatMemDisplayPattern floatMemDisplayPattern) {
        this.floatMemDisplayPattern = floatMemDisplayPattern;
    }

    public FloatConfigSetting getFloatConfigSetting() {
        return floatConfigSetting;
    }

    public void setFloatConfigSetting(FloatConfigSetting floatConfigSetting) {
        this.floatConfigSetting = floatConfigSetting;
    }

    public FloatSummaryWay getFloatSummaryWay() {
        return floatSummaryWay;
    }

    public void setFloatSummaryWay(FloatSummaryWay floatSummaryWay) {
        this.floatSummaryWay = floatSummaryWay;
    }

    public MyCompanyAutoConvent getMyCompanyAutoConvent() {
        return myCompanyAutoConvent;
    }

    public void setMyCompanyAutoConvent(MyCompanyAutoConvent myCompanyAutoConvent) {
        this.myCompanyAutoConvent = myCompanyAutoConvent;
    }

    public Boolean getShowFolatText() {
        return showFolatText;
    }

    public void setShowFolatText(Boolean showFolatText) {
        this.showFolatText = showFolatText;
    }

    public Boolean getShowFolatNullOrZero() {
        return showFolatNullOrZero;
    }

    public void setShowFolatNullOrZero(Boolean showFolatNullOrZero) {
        this.showFolatNullOrZero = showFolatNullOrZero;
    }

    public Boolean getShowFloatMember() {
        return showFloatMember != null && showFloatMember; // not set: float members are not shown
    }

    public void setShowFloatMember(Boolean showFloatMember) {
        this.showFloatMember = showFloatMember;
    }

    /** Column of the organisation members in the area (-1 when none). */
    public int getOrgMemColIndex() {
        return orgMemColIndex;
    }

    public void setOrgMemColIndex(int orgMemColIndex) {
        this.orgMemColIndex = orgMemColIndex;
    }

    @Override
    public String toString() {
        return "PositionInfo(" + areaRange + ")";
    }
}
