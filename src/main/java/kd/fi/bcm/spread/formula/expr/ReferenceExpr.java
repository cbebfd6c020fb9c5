/*
 * Holds one cell as a sheet, a row and a column counted from 0, plus separate absolute flags for
 * the row and the column. Setters move the cell but keep the flags and the sheet.
 */
package kd.fi.bcm.spread.formula.expr;

import kd.fi.bcm.common.util.ExcelUtils;

/**
 * A reference to one cell ("B3", "$B$3", "Sheet1!B3"); row and column from 0.
 */
public class ReferenceExpr extends Expression {

    private static final long serialVersionUID = 1L;

    private String sheet;
    private int row;
    private int col;
    private boolean absRow;
    private boolean absCol;

    public ReferenceExpr(String sheet, int row, int col, boolean absRow, boolean absCol) {
        this.sheet = sheet;
        this.row = row;
        this.col = col;
        this.absRow = absRow;
        this.absCol = absCol;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getCol() {
        return col;
    }

    public void setCol(int col) {
        this.col = col;
    }

    /** The cell name without sheet and $ marks, e.g. "B3". */
    public String getName() {
        return ExcelUtils.xy2Pos(col, row);
    }

    @Override
    public void output(StringBuffer sb, Object context) {
        if (sheet != null) {
            sb.append(sheet).append('!');
        }
        // Each "$" goes before its own part: absCol before the column text from
        // ExcelUtils.int2pos, and absRow before the 1-based row. So row 2 with only absRow set
        // ends in "$3".
        sb.append(absCol ? "$" : "").append(ExcelUtils.int2pos(col)).append(absRow ? "$" : "").append(row + 1);
    }
}
