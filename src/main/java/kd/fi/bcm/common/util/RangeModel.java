package kd.fi.bcm.common.util;

import java.io.Serializable;

import kd.fi.bcm.spread.domain.Cell;

/**
 * A rectangle of cells: columns x_start..x_end and rows y_start..y_end (inclusive, from 0),
 * made from numbers or from a range text such as "B3:D8".
 */
public class RangeModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private int x_start;
    private int x_end;
    private int y_start;
    private int y_end;

    public RangeModel(int xStart, int xEnd, int yStart, int yEnd) {
        this.x_start = xStart;
        this.x_end = xEnd;
        this.y_start = yStart;
        this.y_end = yEnd;
    }

    /** From "B3:D8" (or a single cell "B3"), its start and end as written (an extended area's first range "B3:A12" keeps its start column B). */
    public RangeModel(String areaRange) {
        String[] parts = areaRange.trim().split(":");
        int[] start = ExcelUtils.pos2XY(parts[0]);
        int[] end = parts.length > 1 ? ExcelUtils.pos2XY(parts[1]) : start;
        this.x_start = start[0];
        this.x_end = end[0];
        this.y_start = start[1];
        this.y_end = end[1];
    }

    public int getX_start() {
        return x_start;
    }

    public void setX_start(int xStart) {
        this.x_start = xStart;
    }

    public int getX_end() {
        return x_end;
    }

    public void setX_end(int xEnd) {
        this.x_end = xEnd;
    }

    public int getY_start() {
        return y_start;
    }

    public void setY_start(int yStart) {
        this.y_start = yStart;
    }

    public int getY_end() {
        return y_end;
    }

    public void setY_end(int yEnd) {
        this.y_end = yEnd;
    }

    public Integer getRowSize() {
        return y_end - y_start + 1;
    }

    public Integer getColSize() {
        return x_end - x_start + 1;
    }

    public boolean isRowInArea(int row) {
        return row >= y_start && row <= y_end;
    }

    public boolean isColInArea(int col) {
        return col >= x_start && col <= x_end;
    }

    public boolean checkIsInArea(Cell cell) {
        return cell != null && isRowInArea(cell.getRow()) && isColInArea(cell.getCol());
    }

    /** Whether this range lies wholly inside the other one. */
    public boolean checkIsInArea(RangeModel other) {
        return other != null && x_start >= other.x_start && x_end <= other.x_end && y_start >= other.y_start
                && y_end <= other.y_end;
    }

    /** The range as text, e.g. "B3:D8". */
    public String getAreaRangeStr() {
        return ExcelUtils.xy2Pos(x_start, y_start) + ":" + ExcelUtils.xy2Pos(x_end, y_end);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RangeModel)) {
            return false;
        }
        RangeModel r = (RangeModel) o;
        return r.x_start == x_start && r.x_end == x_end && r.y_start == y_start && r.y_end == y_end;
    }

    @Override
    public int hashCode() {
        return ((x_start * 31 + x_end) * 31 + y_start) * 31 + y_end;
    }

    @Override
    public String toString() {
        return getAreaRangeStr();
    }
}
