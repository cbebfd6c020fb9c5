package kd.fi.bcm.spread.domain.view;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.util.ExcelUtils;

/**
 * The cells selected on the spread: the active rectangle (rows and columns from 0, inclusive) and
 * every selected block as sent by the client ({"r", "c", "rc", "cc"}).
 */
public class SpreadSelector implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int startRow;
    private final int startCol;
    private final int endRow;
    private final int endCol;
    private List<Map<String, Integer>> selections = new ArrayList<>();

    public SpreadSelector() {
        this(0, 0, 0, 0);
    }

    public SpreadSelector(int startRow, int startCol, int endRow, int endCol) {
        this.startRow = Math.min(startRow, endRow);
        this.startCol = Math.min(startCol, endCol);
        this.endRow = Math.max(startRow, endRow);
        this.endCol = Math.max(startCol, endCol);
    }

    public int getStartRow() {
        return startRow;
    }

    public int getStartCol() {
        return startCol;
    }

    public int getEndRow() {
        return endRow;
    }

    public int getEndCol() {
        return endCol;
    }

    /** The first cell, e.g. "B3". */
    public String getStartPosition() {
        return ExcelUtils.xy2Pos(startCol, startRow);
    }

    /** The rectangle, e.g. "B3:D5". */
    public String getRect() {
        return getStartPosition() + ":" + ExcelUtils.xy2Pos(endCol, endRow);
    }

    public String getRangePosition() {
        return getRect();
    }

    public List<Map<String, Integer>> getSelections() {
        return selections;
    }

    public void setSelections(List<Map<String, Integer>> selections) {
        this.selections = selections == null ? new ArrayList<>() : selections;
    }

    /** Whether more than one cell is selected. */
    public boolean isMultiSelectCells() {
        return selections.size() > 1 || startRow != endRow || startCol != endCol;
    }
}
