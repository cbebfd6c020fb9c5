package kd.fi.bcm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.common.enums.SpreadSelectTypeEnum;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;

/**
 * Ranges of a spread given as text ("B3:D8"): containment, rows and columns.
 */
public class SpreadAreaUtil {

    private SpreadAreaUtil() {
    }

    public static RangeModel getRangModel(String range) {
        return new RangeModel(range);
    }

    /** Whether the cell or range lies inside the area. */
    public static boolean isInArea(String pos, String area) {
        return pos != null && area != null && ExcelUtils.isWithInScope(area, pos);
    }

    /** Whether the cell or range lies inside one of the areas. */
    public static boolean isInArea(String pos, List<String> areas) {
        if (areas != null) {
            for (String a : areas) {
                if (isInArea(pos, a)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Same as {@link #isInArea(String, List)}. */
    public static boolean Area_Contains(String pos, List<String> areas) {
        return isInArea(pos, areas);
    }

    /** Whether one of the areas holds the cell in the part the select type names (see {@link #selectedInCanFloatArea}). */
    public static boolean Area_contains_xy(String pos, List<String> areas, SpreadSelectTypeEnum type) {
        if (areas != null) {
            for (String a : areas) {
                RangeModel r = new RangeModel(a);
                if (isInArea(pos, a) && (type == null
                    || type == selectedInCanFloatArea(pos, ExcelUtils.xy2Pos(r.getX_start(), r.getY_start()), a))) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isColInArea(int col, String area) {
        return new RangeModel(area).isColInArea(col);
    }

    public static boolean isRowInArea(int row, String area) {
        return new RangeModel(area).isRowInArea(row);
    }

    public static int calcAreaRowAmount(String area) {
        return new RangeModel(area).getRowSize();
    }

    /** The row numbers (from 1, as text) of the area. */
    public static List<String> getRow(String area) {
        List<String> rows = new ArrayList<>();
        for (String s : ExcelUtils.calRowAxisSerial(area)) {
            rows.add(s);
        }
        return rows;
    }

    /** The column letters of the area. */
    public static List<String> getCol(String area) {
        List<String> cols = new ArrayList<>();
        for (String s : ExcelUtils.calColAxisSerial(area)) {
            cols.add(s);
        }
        return cols;
    }

    /** The row number (from 1, as text) of the area's first cell. */
    public static String getRowGreen(String area) {
        return String.valueOf(new RangeModel(area).getY_start() + 1);
    }

    /** The column letters of the area's first cell. */
    public static String getColGreen(String area) {
        return ExcelUtils.int2pos(new RangeModel(area).getX_start());
    }

    /** {x, y} of the area's first cell and {x, y} of its last (start column, start row, end column, end row, as the lock cell list reads them). */
    public static int[] getGreenIndex(String area) {
        RangeModel r = new RangeModel(area);
        return new int[] {r.getX_start(), r.getY_start(), r.getX_end(), r.getY_end()};
    }

    /** Whether one of the (inserted or removed) columns lies in the area. */
    public static boolean matchColsInArea(List<Integer> cols, PositionInfo position) {
        if (cols == null || position == null || position.getAreaRange() == null) {
            return false;
        }
        RangeModel r = new RangeModel(position.getAreaRange());
        for (Integer c : cols) {
            if (c != null && r.isColInArea(c)) {
                return true;
            }
        }
        return false;
    }

    /** Whether one of the (inserted or removed) rows lies in the area. */
    public static boolean matchRowsInArea(List<Integer> rows, PositionInfo position) {
        if (rows == null || position == null || position.getAreaRange() == null) {
            return false;
        }
        RangeModel r = new RangeModel(position.getAreaRange());
        for (Integer row : rows) {
            if (row != null && r.isRowInArea(row)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Where a selection lies in an area whose header corner is {@code startPosition} (its column holds
     * the row headers, its row the column headers): in the start column below the start (the row
     * headers, LEFT_BOTTOM), or in the start row right of it (the column headers, RIGHT_TOP); OTHER elsewhere
     * (reaching into the data cells, or outside the area), which the float setting refuses.
     */
    public static SpreadSelectTypeEnum selectedInCanFloatArea(String select, String startPosition, String area) {
        if (select == null || startPosition == null || area == null || !isInArea(select, area)) {
            return SpreadSelectTypeEnum.OTHER;
        }
        RangeModel s = new RangeModel(select);
        int[] start = ExcelUtils.pos2XY(startPosition);
        if (s.getX_end() <= start[0] && s.getY_start() > start[1]) {
            return SpreadSelectTypeEnum.LEFT_BOTTOM;
        }
        if (s.getY_end() <= start[1] && s.getX_start() > start[0]) {
            return SpreadSelectTypeEnum.RIGHT_TOP;
        }
        return SpreadSelectTypeEnum.OTHER;
    }
}
