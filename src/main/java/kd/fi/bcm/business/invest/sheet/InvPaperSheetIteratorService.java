package kd.fi.bcm.business.invest.sheet;

import java.util.function.Consumer;

import kd.fi.bcm.business.invest.function.PentaConsumer;
import kd.fi.bcm.business.invest.function.QuadraConsumer;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.common.constant.invest.InvestConstant;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetTemplateConstant;


/**
 * Walks the parts of an investment elimination sheet. The layout starts at the sheet's "startRow" /
 * "startCol": for relations floating by column, the head block (shareholder, invested company,
 * relation type and, in the "dimSetting_V2.0" layout, the unit org) runs down rows startRow.. in each
 * relation column startCol+1.., and the accounts run down column startCol below the head block; for
 * relations floating by row the same with rows and columns swapped. The sheet's
 * "inv_relation_count" is the number of relations.
 */
public class InvPaperSheetIteratorService {

    private final Sheet sheet;
    private final boolean floatRow;
    private final int startRow;
    private final int startCol;
    private final int headLength;
    private final int relationCount;

    /** Hands the head block of each relation as (row, col, row span, col span) to the consumer. */
    public void newCellsFromCell(QuadraConsumer<Integer, Integer, Integer, Integer> value) {
        for (int i = 1; i <= relationCount; i++) {
            if (floatRow) {
                value.accept(startRow + i, startCol, 1, headLength);
            } else {
                value.accept(startRow, startCol + i, headLength, 1);
            }
        }
    }

    /** Hands the head cells of each relation (relation type, unit org, shareholder, invested company) to the consumer. */
    public void iterationRelationCell(QuadraConsumer<Cell, Cell, Cell, Cell> value) {
        for (int i = 1; i <= relationCount; i++) {
            Cell[] head = floatRow ? headCells(startRow + i, 0) : headCells(0, startCol + i);
            value.accept(head[0], head[1], head[2], head[3]);
        }
    }

    /**
     * Hands the head cells of the relation at the row (floating rows) or column (floating columns) and
     * the account cell of the other coordinate to the consumer.
     */
    public void findHeadCells(int index, int index2, PentaConsumer<Cell, Cell, Cell, Cell, Cell> value) {
        Cell[] head = headCells(index, index2);
        Cell acc = floatRow ? sheet.getCell(startRow, index2) : sheet.getCell(index, startCol);
        value.accept(head[0], head[1], head[2], head[3], acc);
    }

    /** Hands each account cell (one holding a member) to the consumer. */
    public void iterationAccCell(Consumer<Cell> value) {
        for (Cell acc : accCells()) {
            value.accept(acc);
        }
    }

    /** Hands, for each relation and account, the head cells, the account cell and the value cell where they cross. */
    public void iterationValueCellAxis(HexaConsumer<Cell, Cell, Cell, Cell, Cell, Cell> value) {
        java.util.List<Cell> accs = accCells();
        for (int i = 1; i <= relationCount; i++) {
            int rel = floatRow ? startRow + i : startCol + i;
            Cell[] head = floatRow ? headCells(rel, 0) : headCells(0, rel);
            for (Cell acc : accs) {
                Cell valueCell = floatRow ? sheet.getCell(rel, acc.getCol()) : sheet.getCell(acc.getRow(), rel);
                value.accept(head[0], head[1], head[2], head[3], acc, valueCell);
            }
        }
    }

    /** An operation on the six cells of one value: relation, unit org, shareholder, invested company, account and value cell. */
    @FunctionalInterface
    public interface HexaConsumer<A, B, C, D, E, F> {

        void accept(A a, B b, C c, D d, E e, F f);
    }

    public InvPaperSheetIteratorService(Sheet effectiveSheet, String spreadType) {
        this.sheet = effectiveSheet;
        this.floatRow = InvSheetTemplateConstant.SpreadTypeEnum.FLOAT_ROW.getCode().equals(spreadType);
        this.startRow = intOf(effectiveSheet.getUserObject("startRow"));
        this.startCol = intOf(effectiveSheet.getUserObject("startCol"));
        this.headLength = InvestConstant.getSheetHeadLength((String) effectiveSheet.getUserObject("dimSetting_V2.0"));
        this.relationCount = intOf(effectiveSheet.getUserObject("inv_relation_count"));
    }

    private static int intOf(Object value) {
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    /**
     * The head cells (relation type, unit org, shareholder, invested company) of the relation at the
     * row (floating rows) or column: in head order shareholder, invested company, relation type and,
     * when the head has a fourth cell, the unit org; without it the shareholder stands for the unit org.
     */
    private Cell[] headCells(int row, int col) {
        Cell shareholder = headCell(row, col, 0);
        Cell invested = headCell(row, col, 1);
        Cell rlt = headCell(row, col, 2);
        Cell unitOrg = headLength > 3 ? headCell(row, col, 3) : shareholder;
        return new Cell[]{rlt, unitOrg, shareholder, invested};
    }

    private Cell headCell(int row, int col, int offset) {
        return floatRow ? sheet.getCell(row, startCol + offset) : sheet.getCell(startRow + offset, col);
    }

    private java.util.List<Cell> accCells() {
        java.util.List<Cell> accs = new java.util.ArrayList<>(16);
        if (floatRow) {
            for (int c = startCol + headLength; c < sheet.getMaxColumnCount(); c++) {
                addAcc(accs, sheet.getCell(startRow, c));
            }
        } else {
            for (int r = startRow + headLength; r < sheet.getMaxRowCount(); r++) {
                addAcc(accs, sheet.getCell(r, startCol));
            }
        }
        return accs;
    }

    private static void addAcc(java.util.List<Cell> accs, Cell cell) {
        if (cell != null && (cell.getUserObject("id") != null || cell.getUserObject("number") != null)) {
            accs.add(cell);
        }
    }

}
