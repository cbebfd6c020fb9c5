package kd.fi.bcm.spread.domain.view;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.model.UserObject;

/**
 * One sheet of a spread: a table of cells (rows of columns, from 0), the row and column headers
 * (the dimension members along the sides) and sheet-level user data. Asking for a cell beyond the
 * table grows it.
 */
public class Sheet implements Serializable {

    private static final long serialVersionUID = 1L;

    private String sheetName;
    private final List<List<Cell>> table = new ArrayList<>();
    private int columnCount;
    private final Header rowHeader = new Header();
    private final Header colHeader = new Header();
    private final UserObject userObject = new UserObject();
    private int maxCellId;
    private boolean unCheckSize;

    public Sheet() {
    }

    public Sheet(String sheetName) {
        this.sheetName = sheetName;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    // ---------------------------------------------------------------- size

    public int getMaxRowCount() {
        return table.size();
    }

    public int getMaxColumnCount() {
        return columnCount;
    }

    /** The rows the row header reaches: its members' rows, below the column header's rows (the data's last row + 1). */
    public int getMaxRowHeaderSize() {
        return rowHeader.getObjects().size();
    }

    /** The columns the column header reaches: its members' columns, right of the row header's columns (the data's last column + 1). */
    public int getMaxColHeaderSize() {
        return colHeader.getObjects().size();
    }

    /** With true, the sheet's size is not checked: a cell read outside the table is made, as on any sheet (the analysis pages lay out their headers so). */
    public void setUnCheckSize(boolean unCheckSize) {
        this.unCheckSize = unCheckSize;
    }

    private void ensureSize(int rows, int cols) {
        if (cols > columnCount) {
            for (int r = 0; r < table.size(); r++) {
                List<Cell> row = table.get(r);
                for (int c = row.size(); c < cols; c++) {
                    row.add(new Cell(r, c));
                }
            }
            columnCount = cols;
        }
        while (table.size() < rows) {
            int r = table.size();
            List<Cell> row = new ArrayList<>(columnCount);
            for (int c = 0; c < columnCount; c++) {
                row.add(new Cell(r, c));
            }
            table.add(row);
        }
    }

    /** Grows the table to at least the column; true when it grew. */
    public boolean ensureMaxCol(Integer col) {
        if (col == null || col < columnCount) {
            return false;
        }
        ensureSize(table.size(), col + 1);
        return true;
    }

    /** Drops trailing rows (and, with cols true, trailing columns) whose cells are all empty. */
    public void shrinkSheetModel(boolean cols) {
        while (!table.isEmpty() && isEmptyCells(table.get(table.size() - 1))) {
            table.remove(table.size() - 1);
        }
        if (cols) {
            while (columnCount > 0 && isEmptyCells(getCol(columnCount - 1))) {
                for (List<Cell> row : table) {
                    row.remove(columnCount - 1);
                }
                columnCount--;
            }
        }
    }

    private static boolean isEmptyCells(List<Cell> cells) {
        for (Cell c : cells) {
            if (!c.isNullValue() || c.hasFormula() || !c.getUserObject().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    // ---------------------------------------------------------------- cells

    public Cell getCell(int row, int col) {
        if (row < 0 || col < 0) {
            return null;
        }
        if (row >= table.size() || col >= columnCount) {
            ensureSize(Math.max(row + 1, table.size()), Math.max(col + 1, columnCount));
        }
        return table.get(row).get(col);
    }

    /** The cell; outside the table it is made when create is true, else null. */
    public Cell getCell(int row, int col, boolean create) {
        if (!create && (row >= table.size() || col >= columnCount)) {
            return null;
        }
        return getCell(row, col);
    }

    public List<List<Cell>> getTable() {
        return table;
    }

    public List<Cell> getTableRow(int row) {
        return row < table.size() ? table.get(row) : new ArrayList<>(0);
    }

    public List<Cell> getRow(int row) {
        return getTableRow(row);
    }

    /** The row's cells; with create true a missing row is added first. */
    public List<Cell> getRow(int row, boolean create) {
        if (create && row >= table.size()) {
            ensureSize(row + 1, columnCount);
        }
        return getTableRow(row);
    }

    public List<Cell> getCol(int col) {
        List<Cell> cells = new ArrayList<>(table.size());
        if (col < columnCount) {
            for (List<Cell> row : table) {
                cells.add(row.get(col));
            }
        }
        return cells;
    }

    public List<Cell> getCol(Integer col) {
        return getCol(col.intValue());
    }

    public int getMaxCellId() {
        return maxCellId;
    }

    public void setMaxCellId(int maxCellId) {
        this.maxCellId = maxCellId;
    }

    // ---------------------------------------------------------------- iteration

    public void iteratorCells(Consumer<Cell> action) {
        for (List<Cell> row : new ArrayList<>(table)) {
            for (Cell cell : new ArrayList<>(row)) {
                action.accept(cell);
            }
        }
    }

    /** Visits cells until the predicate says true. */
    public void iteratorCellsByPredicateBreak(Predicate<Cell> stop) {
        for (List<Cell> row : table) {
            for (Cell cell : row) {
                if (stop.test(cell)) {
                    return;
                }
            }
        }
    }

    /** Visits the cells of rows startRow..endRow and columns startCol..endCol (inclusive, within the table). */
    public void iteratorRangeCells(int startRow, int endRow, int startCol, int endCol, Consumer<Cell> action) {
        for (int r = Math.max(0, startRow); r <= endRow && r < table.size(); r++) {
            List<Cell> row = table.get(r);
            for (int c = Math.max(0, startCol); c <= endCol && c < row.size(); c++) {
                action.accept(row.get(c));
            }
        }
    }

    /** As {@link #iteratorRangeCells(int, int, int, int, Consumer)}; with create true missing cells are made. */
    public void iteratorRangeCells(int startRow, int endRow, int startCol, int endCol, boolean create,
            Consumer<Cell> action) {
        if (create && endRow >= 0 && endCol >= 0) {
            ensureSize(Math.max(endRow + 1, table.size()), Math.max(endCol + 1, columnCount));
        }
        iteratorRangeCells(startRow, endRow, startCol, endCol, action);
    }

    /**
     * As {@link #iteratorRangeCells(int, int, int, int, boolean, Consumer)}; with withNull true every
     * position of the range inside the sheet's rows and columns is visited, a position that holds no
     * cell with null, so that callers can count positions.
     */
    public void iteratorRangeCells(int startRow, int endRow, int startCol, int endCol, boolean create,
            boolean withNull, Consumer<Cell> action) {
        if (!withNull) {
            iteratorRangeCells(startRow, endRow, startCol, endCol, create, action);
            return;
        }
        if (create && endRow >= 0 && endCol >= 0) {
            ensureSize(Math.max(endRow + 1, table.size()), Math.max(endCol + 1, columnCount));
        }
        for (int r = Math.max(0, startRow); r <= endRow && r < table.size(); r++) {
            List<Cell> row = table.get(r);
            for (int c = Math.max(0, startCol); c <= endCol && c < columnCount; c++) {
                action.accept(c < row.size() ? row.get(c) : null);
            }
        }
    }

    /** Visits the cells of the range; without a range, every cell of the sheet. */
    public void iteratorRangeCells(RangeModel range, Consumer<Cell> action) {
        if (range == null) {
            iteratorCells(action);
            return;
        }
        iteratorRangeCells(range.getY_start(), range.getY_end(), range.getX_start(), range.getX_end(), action);
    }

    public void iteratorRangeCells(RangeModel range, boolean create, Consumer<Cell> action) {
        iteratorRangeCells(range.getY_start(), range.getY_end(), range.getX_start(), range.getX_end(), create, action);
    }

    /** Visits whole rows startRow..endRow (inclusive). */
    public void iteratorRowRangeCells(int startRow, int endRow, Consumer<Cell> action) {
        iteratorRangeCells(startRow, endRow, 0, columnCount - 1, action);
    }

    /** Visits whole rows startRow..endRow; with create true missing rows are made first. */
    public void iteratorRowRangeCells(int startRow, int endRow, boolean create, Consumer<Cell> action) {
        if (create && endRow >= table.size()) {
            ensureSize(endRow + 1, columnCount);
        }
        iteratorRowRangeCells(startRow, endRow, action);
    }

    /** Visits whole columns startCol..endCol; with create true missing columns are made first. */
    public void iteratorColRangeCells(int startCol, int endCol, boolean create, Consumer<Cell> action) {
        if (create && endCol >= columnCount) {
            ensureSize(table.size(), endCol + 1);
        }
        iteratorRangeCells(0, table.size() - 1, startCol, endCol, action);
    }

    /** Visits the range until the predicate says true. */
    public void iteratorRangeByPredicateBreak(int startRow, int endRow, int startCol, int endCol, Predicate<Cell> stop) {
        for (int r = Math.max(0, startRow); r <= endRow && r < table.size(); r++) {
            List<Cell> row = table.get(r);
            for (int c = Math.max(0, startCol); c <= endCol && c < row.size(); c++) {
                if (stop.test(row.get(c))) {
                    return;
                }
            }
        }
    }

    // ---------------------------------------------------------------- rows and columns

    /** Each cell's row and column are its place again; a place without a cell (an emptied one) holds null. */
    private void renumber() {
        for (int r = 0; r < table.size(); r++) {
            List<Cell> row = table.get(r);
            for (int c = 0; c < row.size(); c++) {
                if (row.get(c) != null) {
                    row.get(c).setRow(r);
                    row.get(c).setCol(c);
                }
            }
        }
    }

    /** Inserts an empty row at the index; the rows below move down. */
    public void insertRow(int index) {
        ensureSize(index, columnCount);
        List<Cell> row = new ArrayList<>(columnCount);
        for (int c = 0; c < columnCount; c++) {
            row.add(new Cell(index, c));
        }
        table.add(index, row);
        renumber();
        shift(rowHeader, index);
    }

    /** A line inserted where the header has members moves the header's objects from there on along with it. */
    private static void shift(Header header, int index) {
        List<kd.fi.bcm.spread.model.HeadObject> objects = header.getObjects();
        if (index < objects.size()) {
            objects.add(index, new kd.fi.bcm.spread.model.HeadObject());
            for (int i = index; i < objects.size(); i++) {
                if (objects.get(i) != null) {
                    objects.get(i).setIndex(i);
                }
            }
        }
    }

    public void insertRow(Integer index) {
        insertRow(index.intValue());
    }

    /** Inserts an empty row below the index. */
    public void insertRowToBottom(int index) {
        insertRow(index + 1);
    }

    public void insertRowToBottom(Integer index) {
        insertRowToBottom(index.intValue());
    }

    /** Inserts an empty column at the index; the columns to the right move right. */
    public void insertColumn(int index) {
        ensureSize(table.size(), index);
        for (List<Cell> row : table) {
            row.add(Math.min(index, row.size()), new Cell());
        }
        columnCount++;
        renumber();
        shift(colHeader, index);
    }

    public void insertColumn(Integer index) {
        insertColumn(index.intValue());
    }

    /** Inserts an empty column right of the index. */
    public void insertColumnToRight(int index) {
        insertColumn(index + 1);
    }

    public void insertColumnToRight(Integer index) {
        insertColumnToRight(index.intValue());
    }

    public void delRow(int index) {
        if (index >= 0 && index < table.size()) {
            table.remove(index);
            renumber();
            unshift(rowHeader, index);
        }
    }

    /** A line deleted where the header has members takes the header's object there with it and moves the rest back. */
    private static void unshift(Header header, int index) {
        List<kd.fi.bcm.spread.model.HeadObject> objects = header.getObjects();
        if (index < objects.size()) {
            objects.remove(index);
            for (int i = index; i < objects.size(); i++) {
                if (objects.get(i) != null) {
                    objects.get(i).setIndex(i);
                }
            }
        }
    }

    public void delRow(Integer index) {
        delRow(index.intValue());
    }

    public void delColumn(int index) {
        if (index >= 0 && index < columnCount) {
            for (List<Cell> row : table) {
                row.remove(index);
            }
            columnCount--;
            renumber();
            unshift(colHeader, index);
        }
    }

    public void delColumn(Integer index) {
        delColumn(index.intValue());
    }

    /** Appends an empty row. */
    public void addRow() {
        ensureSize(table.size() + 1, columnCount);
    }

    /** Appends empty columns. */
    public void addColumns(int count) {
        ensureSize(table.size(), columnCount + count);
    }

    public void addColumns(Integer count) {
        addColumns(count.intValue());
    }

    /** Empties every cell of the row. */
    public void resetRow(Integer index) {
        for (Cell c : getTableRow(index)) {
            c.clear();
        }
    }

    /** Empties every cell of the column. */
    public void resetColumn(Integer index) {
        for (Cell c : getCol(index)) {
            c.clear();
        }
    }

    /**
     * Inserts {@code count} empty rows at row {@code index} within columns startCol..endCol only: the
     * cells of those columns below move down, the rest of the sheet stays.
     */
    public void insertRangeRows(int index, int count, int startCol, int endCol) {
        int last = table.size() - 1;
        ensureSize(table.size() + count, Math.max(columnCount, endCol + 1));
        for (int c = startCol; c <= endCol; c++) {
            for (int r = last; r >= index; r--) {
                moveCell(r, c, r + count, c);
            }
            for (int r = index; r < index + count; r++) {
                table.get(r).set(c, new Cell(r, c));
            }
        }
    }

    /** Removes {@code count} rows at row {@code index} within columns startCol..endCol: the cells below move up. */
    public void delRangeRows(int index, int count, int startCol, int endCol) {
        for (int c = startCol; c <= endCol && c < columnCount; c++) {
            for (int r = index; r < table.size(); r++) {
                if (r + count < table.size()) {
                    moveCell(r + count, c, r, c);
                } else {
                    table.get(r).set(c, new Cell(r, c));
                }
            }
        }
    }

    /** Inserts {@code count} empty columns at column {@code index} within rows startRow..endRow only. */
    public void insertRangeCols(int index, int count, int startRow, int endRow) {
        int last = columnCount - 1;
        ensureSize(Math.max(table.size(), endRow + 1), columnCount + count);
        for (int r = startRow; r <= endRow; r++) {
            for (int c = last; c >= index; c--) {
                moveCell(r, c, r, c + count);
            }
            for (int c = index; c < index + count; c++) {
                table.get(r).set(c, new Cell(r, c));
            }
        }
    }

    /** Removes {@code count} columns at column {@code index} within rows startRow..endRow: the cells to the right move left. */
    public void delRangeCols(int index, int count, int startRow, int endRow) {
        for (int r = startRow; r <= endRow && r < table.size(); r++) {
            for (int c = index; c < columnCount; c++) {
                if (c + count < columnCount) {
                    moveCell(r, c + count, r, c);
                } else {
                    table.get(r).set(c, new Cell(r, c));
                }
            }
        }
    }

    private void moveCell(int fromRow, int fromCol, int toRow, int toCol) {
        Cell cell = table.get(fromRow).get(fromCol);
        cell.setRow(toRow);
        cell.setCol(toCol);
        table.get(toRow).set(toCol, cell);
    }

    /** Empties the sheet: cells, headers and user data. */
    public void clear() {
        table.clear();
        columnCount = 0;
        rowHeader.clear();
        colHeader.clear();
        userObject.clear();
    }

    // ---------------------------------------------------------------- headers

    public Header getRowHeader() {
        return rowHeader;
    }

    public Header getColHeader() {
        return colHeader;
    }

    /** The row header when isRow is true, else the column header. */
    public Header getHeader(boolean isRow) {
        return isRow ? rowHeader : colHeader;
    }

    // ---------------------------------------------------------------- user data

    public UserObject getUserObject() {
        return userObject;
    }

    @SuppressWarnings("unchecked")
    public <T> T getUserObject(String key) {
        return (T) userObject.get(key);
    }

    public void putUserObject(String key, Object value) {
        userObject.put(key, value);
    }

    // ---------------------------------------------------------------- values for the client

    private static Map<String, Object> cellMap(Cell cell) {
        Map<String, Object> map = new LinkedHashMap<>(4);
        map.put("r", cell.getRow());
        map.put("c", cell.getCol());
        map.put("v", cell.getValue());
        return map;
    }

    /** {"r","c","v"} of every cell that holds a value. */
    public List<Map<String, Object>> createClientValuesConfig() {
        return createClientValues_All(false);
    }

    /** {"r","c","v"} of the cells; with all true the empty cells too. */
    public List<Map<String, Object>> createClientValues_All(boolean all) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (List<Cell> row : table) {
            for (Cell cell : row) {
                if (all || !cell.isNullValue()) {
                    result.add(cellMap(cell));
                }
            }
        }
        return result;
    }

    /** {"r","c","v"} (and "f" the formula, when there is one) of every cell with a value or formula. */
    public List<Map<String, Object>> getCellValuesForWp() {
        List<Map<String, Object>> result = new ArrayList<>();
        for (List<Cell> row : table) {
            for (Cell cell : row) {
                if (!cell.isNullValue() || cell.hasFormula()) {
                    Map<String, Object> map = cellMap(cell);
                    if (cell.hasFormula()) {
                        map.put("f", cell.getFormula());
                    }
                    result.add(map);
                }
            }
        }
        return result;
    }
}
