package kd.fi.bcm.spread.domain.view;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;

/**
 * The model behind a report or template spread: the book of sheets, the filter (page, view point
 * and other dimension members that hold for the whole spread) and the data areas with their
 * positions.
 */
public class SpreadManager implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private FilterView filter;
    private final Book book;
    private final MultiAreaPositionsManager areaManager = new MultiAreaPositionsManager();
    private int horizon;
    private boolean modified;

    public SpreadManager() {
        this(null, null);
    }

    public SpreadManager(String name, FilterView filter) {
        this.name = name;
        this.filter = filter;
        this.book = new Book(name);
    }

    public String getName() {
        return name;
    }

    public Book getBook() {
        return book;
    }

    public FilterView getFilter() {
        return filter;
    }

    public void setFilter(FilterView filter) {
        this.filter = filter;
    }

    public MultiAreaPositionsManager getAreaManager() {
        return areaManager;
    }

    /** Float direction of the spread: 1 the areas float left to right, 2 top to bottom, 0 none set. */
    public int isHorizon() {
        return horizon;
    }

    public void setHorizon(int horizon) {
        this.horizon = horizon;
    }

    /** Whether the spread was changed; with reset true the mark is cleared after reading. */
    public boolean hasModified(boolean reset) {
        boolean result = modified;
        if (reset) {
            modified = false;
        }
        return result;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    private Sheet sheet() {
        return book.getSheet(0);
    }

    // ---------------------------------------------------------------- positions

    /** The data area position that holds the cell, or null. */
    public PositionInfo getInAreaPositionByRow(int row, int col) {
        for (PositionInfo pos : areaManager.getPostionInfoSet()) {
            String range = pos.getAreaRange();
            if (range != null && new RangeModel(range).isRowInArea(row) && new RangeModel(range).isColInArea(col)) {
                return pos;
            }
        }
        return null;
    }

    public PositionInfo getInAreaPositionByRow(Integer row, Integer col) {
        return getInAreaPositionByRow(row.intValue(), col.intValue());
    }

    /** Same as {@link #getInAreaPositionByRow(int, int)}. */
    public PositionInfo getInAreaPositionInfoByXY(int row, int col) {
        return getInAreaPositionByRow(row, col);
    }

    /** The extended data model area that holds the cell, or null. */
    public PositionInfo getInAreaExtPositionByXY(int row, int col) {
        PositionInfo pos = getInAreaPositionByRow(row, col);
        return pos != null && pos.getExtendInfo() != null ? pos : null;
    }

    /** For each row given, the data area position that holds it (rows outside every area left out). */
    public Map<Integer, PositionInfo> getInAreaPosition(Set<Integer> rows) {
        Map<Integer, PositionInfo> result = new LinkedHashMap<>();
        for (Integer row : rows) {
            for (PositionInfo pos : areaManager.getPostionInfoSet()) {
                String range = pos.getAreaRange();
                if (range != null && new RangeModel(range).isRowInArea(row)) {
                    result.put(row, pos);
                    break;
                }
            }
        }
        return result;
    }

    /** The base point (floating start) of the data area at the row, or null. */
    public BasePointInfo getInAreaBasePosInfo(int row) {
        for (PositionInfo pos : areaManager.getPostionInfoSet()) {
            if (pos.getBasePoints() == null) {
                continue;
            }
            for (BasePointInfo bp : pos.getBasePoints()) {
                String range = bp.getDynaRange();
                if (range != null && new RangeModel(range).isRowInArea(row)) {
                    return bp;
                }
            }
        }
        return null;
    }

    /** The data area that data are saved by (the first area), or null when there is none. */
    public PositionInfo getCommonPositionInfo() {
        return areaManager.getPostionInfoSet().isEmpty() ? null : areaManager.getPostionInfoSet().iterator().next();
    }

    /** Whether a data area has floating rows or columns. */
    public boolean hasFloat() {
        for (PositionInfo pos : areaManager.getPostionInfoSet()) {
            if (pos.getBasePoints() != null && !pos.getBasePoints().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The float type of the spread: 0 when no data area floats, otherwise its float direction
     * (1 the areas float left to right, 2 top to bottom).
     */
    public int isFloatType() {
        if (!hasFloat()) {
            return 0;
        }
        return horizon == 1 ? 1 : 2;
    }

    /** Whether a data area is bound to an extended data model. */
    public boolean isExtReport() {
        for (PositionInfo pos : areaManager.getPostionInfoSet()) {
            if (pos.getExtendInfo() != null) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- extended data model columns

    /**
     * Column index to extended field number of the area's columns: the number kept (user data
     * "ext_col") on the header cell right above the area.
     */
    public Map<Integer, Object> getExtHeadInfo(PositionInfo pos) {
        Map<Integer, Object> result = new LinkedHashMap<>();
        if (pos == null || pos.getAreaRange() == null) {
            return result;
        }
        RangeModel range = new RangeModel(pos.getAreaRange());
        int headRow = Math.max(0, range.getY_start() - 1);
        for (int c = range.getX_start(); c <= range.getX_end(); c++) {
            Cell head = sheet().getCell(headRow, c);
            String number = head == null ? null : head.getEXTColNumber();
            if (number != null) {
                result.put(c, number);
            }
        }
        return result;
    }

    /** Column index to extended field number of the area's columns (see {@link #getExtHeadInfo}). */
    public Map<Integer, String> getExtFloatDimInfo(PositionInfo pos) {
        Map<Integer, String> result = new LinkedHashMap<>();
        for (Map.Entry<Integer, Object> e : getExtHeadInfo(pos).entrySet()) {
            result.put(e.getKey(), String.valueOf(e.getValue()));
        }
        return result;
    }

    /** Extended field number to column index. */
    public Map<String, Integer> getExtHeadInfoColNum2Indexs(PositionInfo pos) {
        Map<String, Integer> result = new HashMap<>();
        for (Map.Entry<Integer, Object> e : getExtHeadInfo(pos).entrySet()) {
            result.put(String.valueOf(e.getValue()), e.getKey());
        }
        return result;
    }

    /** The extended field number of the column at the cell. */
    public String getExtHeadCol(Integer row, Integer col) {
        PositionInfo pos = getInAreaPositionByRow(row, col);
        Object v = pos == null ? null : getExtHeadInfo(pos).get(col);
        return v == null ? null : v.toString();
    }

    public String getExtHeadCol2(int row, int col) {
        return getExtHeadCol(row, col);
    }

    /** The extended data model of the area that holds the cell. */
    public String getExtModelNumber(int row, int col) {
        PositionInfo pos = getInAreaPositionByRow(row, col);
        return pos == null || pos.getExtendInfo() == null ? null : pos.getExtendInfo().getExtModelNumber();
    }

    /**
     * The first row (when the areas float left to right, the first column) of each data area,
     * for the rows or columns that are shown once for the area.
     */
    public List<Integer> getAreaShowOnceRCIndex(int direct) {
        List<Integer> result = new ArrayList<>();
        for (PositionInfo pos : areaManager.getPostionInfoSet()) {
            if (pos.getAreaRange() != null) {
                RangeModel r = new RangeModel(pos.getAreaRange());
                result.add(direct == 1 ? r.getX_start() : r.getY_start());
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return "SpreadManager(" + name + ")";
    }
}
