/*
 * Holds the changeable settings of an extended data area: the model number and group given at
 * construction, an ordered list of field columns, the floating dimensions, per-field enumeration
 * ranges, calculated columns, sort rules, user captions and a top-N field and count. The column
 * list and the floating dimension list are read together: getCols(false),
 * getColsWithoutUnflooatMember and getFloatDimNums all match column numbers against the numbers of
 * FloatDimInfo entries that have a dimension. Each collection starts empty and each collection
 * setter turns null into a new empty one, so the collection getters never return null. Getters
 * hand back the live collections, so a caller that changes one changes this object.
 */
package kd.fi.bcm.spread.domain.view.builder.extend;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo.FloatMemDisplayPattern;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;

/**
 * The settings of an extended data area: the extended data model (and its group) the area shows,
 * its columns (fields), the dimensions that float in it, enumeration ranges, calculated columns,
 * sorting and the top-N setting.
 */
public class ExtendInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Set only by the two-argument constructor; after the no-argument one it and extGroup stay
     * null, since no setter exists for either.
     */
    private String extModelNumber;
    private String extGroup;
    /**
     * Field numbers in column order; the numbers of floating dimensions can appear here too, which
     * is what getCols(false) filters out.
     */
    private List<String> cols = new ArrayList<>();
    private List<FloatDimInfo> floatdims = new ArrayList<>();
    /**
     * Field number to its allowed enumeration items as (id, text) pairs; getEnumValueRange reads
     * only the ids from p1.
     */
    private Map<String, List<Pair<Long, String>>> enumValueRangeMap = new HashMap<>();
    private List<CalculateInfo> calculateInfos = new ArrayList<>();
    private List<SortInfo> sortInfos = new ArrayList<>();
    /**
     * A LinkedHashMap, so captions keep the order they were put in; removeColField drops a field's
     * caption together with the column.
     */
    private Map<String, String> customColName = new LinkedHashMap<>();
    private Map<Object, Object> colNumberToName = new HashMap<>();
    private String topField;
    /**
     * An Integer so that null can mean no top-N count; hasTopSetting also needs it above zero.
     */
    private Integer topCount;
    private boolean colChange;
    private boolean showDataSourceOrg;
    private boolean showWholeRowZero;
    /**
     * Starts at 0, so a new area floats top to bottom until setDirect(1).
     */
    private int direct;
    private FloatMemDisplayPattern orgDisplayPattern;

    public ExtendInfo() {
    }

    public ExtendInfo(String extModelNumber, String extGroup) {
        this.extModelNumber = extModelNumber;
        this.extGroup = extGroup;
    }

    public String getExtModelNumber() {
        return extModelNumber;
    }

    public String getExtGroup() {
        return extGroup;
    }

    /** The area's fields in column order (a live list). */
    public List<String> getCols() {
        return cols;
    }

    /** The fields; with includeFloat false the floating dimension columns are left out. */
    public List<String> getCols(boolean includeFloat) {
        if (includeFloat) {
            // A copy, so callers may change the result without touching cols.
            return new ArrayList<>(cols);
        }
        // Example: cols [A, B, ORG] with a floating dimension numbered ORG gives [A, B]; with no
        // floating dimensions the result equals cols.
        List<String> floats = getFloatDimNums();
        List<String> result = new ArrayList<>();
        for (String c : cols) {
            if (!floats.contains(c)) {
                result.add(c);
            }
        }
        return result;
    }

    /** The fields without those of dimensions that are fixed to one member. */
    public List<String> getColsWithoutUnflooatMember() {
        // Works on a copy; List.remove(Object) drops only the first occurrence of each number, so
        // a field listed twice keeps one copy.
        List<String> result = new ArrayList<>(cols);
        for (FloatDimInfo f : floatdims) {
            // Only dimensions fixed to one member (member set) are dropped; those that still float
            // keep their columns, and entries without a dimension are skipped.
            if (f.isFixMember() && f.getDimension() != null) {
                result.remove(f.getDimension().getNumber());
            }
        }
        return result;
    }

    public void setCols(List<String> cols) {
        // Keeps the caller's list itself rather than a copy, so later changes to it show here.
        this.cols = cols == null ? new ArrayList<>() : cols;
    }

    public void removeColField(String col) {
        // The caption goes too, so customColName holds no entry for a removed field; a field
        // listed twice loses only its first occurrence in cols.
        cols.remove(col);
        customColName.remove(col);
    }

    public List<FloatDimInfo> getFloatdims() {
        return floatdims;
    }

    public void setFloatdims(List<FloatDimInfo> floatdims) {
        this.floatdims = floatdims == null ? new ArrayList<>() : floatdims;
    }

    /** Numbers of the floating dimensions. */
    public List<String> getFloatDimNums() {
        List<String> result = new ArrayList<>();
        for (FloatDimInfo f : floatdims) {
            // Entries without a dimension are skipped, so the result can be shorter than
            // floatdims.
            if (f.getDimension() != null) {
                result.add(f.getDimension().getNumber());
            }
        }
        return result;
    }

    /**
     * Linear search returning the first entry whose dimension number equals dimNumber, or null;
     * getFloatMemberScope and getFloatMemberDisplay turn that null into an empty list or null.
     */
    private FloatDimInfo floatDim(String dimNumber) {
        for (FloatDimInfo f : floatdims) {
            if (f.getDimension() != null && f.getDimension().getNumber().equals(dimNumber)) {
                return f;
            }
        }
        return null;
    }

    /** The member ranges the floating dimension expands to (empty when it does not float). */
    public List<DynaMembScopeInfo> getFloatMemberScope(String dimNumber) {
        FloatDimInfo f = floatDim(dimNumber);
        // For a known dimension this is that FloatDimInfo's own scope list, so adding to it
        // changes the dimension; for an unknown one it is a fresh list.
        return f == null ? new ArrayList<>() : f.getDynaMembScopes();
    }

    /** How the floating dimension's members are shown (null when it does not float). */
    public FloatMemDisplayPattern getFloatMemberDisplay(String dimNumber) {
        FloatDimInfo f = floatDim(dimNumber);
        return f == null ? null : f.getFloatMemDisplayPattern();
    }

    public Map<String, List<Pair<Long, String>>> getEnumValueRangeMap() {
        return enumValueRangeMap;
    }

    public void setEnumValueRangeMap(Map<String, List<Pair<Long, String>>> enumValueRangeMap) {
        this.enumValueRangeMap = enumValueRangeMap == null ? new HashMap<>() : enumValueRangeMap;
    }

    /** Ids of the enumeration items the field may take (empty when not limited). */
    public List<Long> getEnumValueRange(String field) {
        List<Long> ids = new ArrayList<>();
        // A field with no entry yields an empty list; example: items [(11, a), (12, b)] give [11,
        // 12].
        List<Pair<Long, String>> items = enumValueRangeMap.get(field);
        if (items != null) {
            for (Pair<Long, String> p : items) {
                ids.add(p.p1);
            }
        }
        return ids;
    }

    public List<CalculateInfo> getCalculateInfos() {
        return calculateInfos;
    }

    public void setCalculateInfos(List<CalculateInfo> calculateInfos) {
        this.calculateInfos = calculateInfos == null ? new ArrayList<>() : calculateInfos;
    }

    public List<SortInfo> getSortInfos() {
        return sortInfos;
    }

    public void setSortInfos(List<SortInfo> sortInfos) {
        this.sortInfos = sortInfos == null ? new ArrayList<>() : sortInfos;
    }

    /** Field number to the column caption the user gave it. */
    public Map<String, String> getCustomColName() {
        return customColName;
    }

    @SuppressWarnings("unchecked")
    public void setCustomColName(Map<?, ?> customColName) {
        // The cast is not checked at run time; keys and values are taken as String only when read.
        this.customColName = customColName == null ? new LinkedHashMap<>() : (Map<String, String>) customColName;
    }

    public Map<Object, Object> getColNumberToName() {
        return colNumberToName;
    }

    @SuppressWarnings("unchecked")
    public void setColNumberToName(Map<?, ?> colNumberToName) {
        // Same unchecked cast as setCustomColName, kept as the given map.
        this.colNumberToName = colNumberToName == null ? new HashMap<>() : (Map<Object, Object>) colNumberToName;
    }

    /** The field the top-N rows are chosen by. */
    public String getTopField() {
        return topField;
    }

    public void setTopField(String topField) {
        this.topField = topField;
    }

    public Integer getTopCount() {
        return topCount;
    }

    public void setTopCount(Integer topCount) {
        this.topCount = topCount;
    }

    public boolean hasTopSetting() {
        // Needs a non-empty field and a count above zero; example: field set with count 0 gives
        // false, with count 5 gives true.
        return topField != null && !topField.isEmpty() && topCount != null && topCount > 0;
    }

    public void clearTopSetting() {
        // Clearing both parts makes hasTopSetting return false afterwards.
        topField = null;
        topCount = null;
    }

    public boolean isColChange() {
        return colChange;
    }

    public void setColChange(boolean colChange) {
        this.colChange = colChange;
    }

    public boolean isShowDataSourceOrg() {
        return showDataSourceOrg;
    }

    public void setShowDataSourceOrg(boolean showDataSourceOrg) {
        this.showDataSourceOrg = showDataSourceOrg;
    }

    public boolean isShowWholeRowZero() {
        return showWholeRowZero;
    }

    public void setShowWholeRowZero(boolean showWholeRowZero) {
        this.showWholeRowZero = showWholeRowZero;
    }

    /** Float direction: 1 left to right, otherwise top to bottom. */
    public int getDirect() {
        return direct;
    }

    public void setDirect(int direct) {
        this.direct = direct;
    }

    public boolean isDirectHoriz() {
        return direct == 1;
    }

    public FloatMemDisplayPattern getOrgDisplayPattern() {
        return orgDisplayPattern;
    }

    public void setOrgDisplayPattern(FloatMemDisplayPattern orgDisplayPattern) {
        this.orgDisplayPattern = orgDisplayPattern;
    }
}
