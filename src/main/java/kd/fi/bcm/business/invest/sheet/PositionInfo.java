package kd.fi.bcm.business.invest.sheet;

import kd.fi.bcm.spread.domain.view.Sheet;


public class PositionInfo {

    private final int startRow;
    private final int startCol;
    private final int maxRow;
    private final boolean floatRow;

    /** First column of the relation (formula) area: the column after the head column when relations float by column. */
    public int formulaStartCol() {
        return floatRow ? startCol : startCol + 1;
    }

    /** First row of the relation (formula) area: the row after the head row when relations float by row. */
    public int formulaStartRow() {
        return floatRow ? startRow + 1 : startRow;
    }

    /** Last row of the sheet. */
    public int endRow() {
        return maxRow - 1;
    }

    public PositionInfo(Sheet effectiveSheet, boolean isFloatRow) {
        Object row = effectiveSheet.getUserObject("startRow");
        Object col = effectiveSheet.getUserObject("startCol");
        this.startRow = row instanceof Number ? ((Number) row).intValue() : 0;
        this.startCol = col instanceof Number ? ((Number) col).intValue() : 0;
        this.maxRow = effectiveSheet.getMaxRowCount();
        this.floatRow = isFloatRow;
    }

}
