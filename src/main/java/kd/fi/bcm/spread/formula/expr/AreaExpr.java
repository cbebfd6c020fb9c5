/*
 * Holds a cell range as a sheet plus start and end rows and columns, all counted from 0, and
 * writes it back as text through ExcelUtils.xy2Pos. The constructor stores the corners as given;
 * the parser passes them already ordered with start ≤ end. Setters change corners in place. No "$"
 * marks are kept, so the output carries none.
 */
package kd.fi.bcm.spread.formula.expr;

import kd.fi.bcm.common.util.ExcelUtils;

/**
 * A reference to a range of cells ("A1:C5"); rows and columns from 0.
 */
public class AreaExpr extends Expression {

    private static final long serialVersionUID = 1L;

    private String sheet;
    private int start_row;
    private int start_col;
    private int end_row;
    private int end_col;

    public AreaExpr(String sheet, int startRow, int startCol, int endRow, int endCol) {
        this.sheet = sheet;
        this.start_row = startRow;
        this.start_col = startCol;
        this.end_row = endRow;
        this.end_col = endCol;
    }

    public int getStart_row() {
        return start_row;
    }

    public void setStart_row(int startRow) {
        this.start_row = startRow;
    }

    public int getStart_col() {
        return start_col;
    }

    public void setStart_col(int startCol) {
        this.start_col = startCol;
    }

    public int getEnd_row() {
        return end_row;
    }

    public void setEnd_row(int endRow) {
        this.end_row = endRow;
    }

    public int getEnd_col() {
        return end_col;
    }

    public void setEnd_col(int endCol) {
        this.end_col = endCol;
    }

    /** The range without sheet, e.g. "A1:C5". */
    public String getName() {
        return ExcelUtils.xy2Pos(start_col, start_row) + ":" + ExcelUtils.xy2Pos(end_col, end_row);
    }

    @Override
    public void output(StringBuffer sb, Object context) {
        // The sheet prefix, with any quotes it was parsed with, is written only when a sheet was
        // given.
        if (sheet != null) {
            sb.append(sheet).append('!');
        }
        sb.append(ExcelUtils.xy2Pos(start_col, start_row)).append(':').append(ExcelUtils.xy2Pos(end_col, end_row));
    }
}
