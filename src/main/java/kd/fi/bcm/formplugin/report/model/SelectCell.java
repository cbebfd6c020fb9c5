/*
 * Sorts selected spreadsheet cells into four lists: extension cells, formula cells without a lock,
 * other cells, and locked formula cells. Each list is created only on its first add. A getter
 * therefore returns null, not an empty list, for any kind never added, and callers must null-check
 * before iterating.
 */
package kd.fi.bcm.formplugin.report.model;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.spread.domain.Cell;

public class SelectCell {
    private List<Cell> extSelectCell;
    private List<Cell> selectCellWithFormulaWithoutLock;

    private List<Cell> selectOtherCell;

    private List<Cell> lockFormulaCell;

    /**
     * The getters hand out the field itself, so changes a caller makes to the list show up in this
     * holder.
     */
    public List<Cell> getLockFormulaCell() {
        return lockFormulaCell;
    }

    public List<Cell> getSelectCellWithFormulaWithoutLock() {
        return selectCellWithFormulaWithoutLock;
    }

    public List<Cell> getSelectOtherCell() {
        return selectOtherCell;
    }

    public List<Cell> getExtSelectCell() {
        return extSelectCell;
    }

    /**
     * Nothing checks for duplicates, so a cell added twice appears twice.
     */
    public void addExtCell(Cell extCell) {
        if (extSelectCell == null) {
            extSelectCell = new ArrayList<>(10);
        }
        extSelectCell.add(extCell);
    }

    public void addCellWithFormulaWithoutLock(Cell cell) {
        if (selectCellWithFormulaWithoutLock == null) {
            selectCellWithFormulaWithoutLock = new ArrayList<>(10);
        }
        selectCellWithFormulaWithoutLock.add(cell);
    }

    public void addOtherCell(Cell cell) {
        if (selectOtherCell == null) {
            selectOtherCell = new ArrayList<>(10);
        }
        selectOtherCell.add(cell);
    }

    public void addLockFormulaCell(Cell cell) {
        if (lockFormulaCell == null) {
            lockFormulaCell = new ArrayList<>(10);
        }
        lockFormulaCell.add(cell);
    }
}
