// Stand-in for the host platform: what a spreadsheet sends with an action: the selection, the cell values and the call's parameters.
package kd.bos.form.spread;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class SpreadPostDataInfo {
    private List<Integer> selRows = new ArrayList<>();
    private List<Integer> selCols = new ArrayList<>();
    private List<LinkedHashMap<String, Object>> values = new ArrayList<>();
    private LinkedHashMap<String, Object> invokeParams = new LinkedHashMap<>();
    private int startRow;
    private int endRow;
    private int startCol;
    private int endCol;
    private int selcIndex;
    private int oprtCount;

    public List<Integer> getSelRows() {
        return selRows;
    }

    public void setSelRows(List<Integer> selRows) {
        this.selRows = selRows;
    }

    public List<Integer> getSelCols() {
        return selCols;
    }

    public void setSelCols(List<Integer> selCols) {
        this.selCols = selCols;
    }

    /** The cells sent, each with "r", "c", "v" and what else the action adds. */
    public List<LinkedHashMap<String, Object>> getValues() {
        return values;
    }

    public void setValues(List<LinkedHashMap<String, Object>> values) {
        this.values = values;
    }

    public LinkedHashMap<String, Object> getInvokeParams() {
        return invokeParams;
    }

    public void setInvokeParams(LinkedHashMap<String, Object> invokeParams) {
        this.invokeParams = invokeParams;
    }

    /** First row of the range a range action works on. */
    public int getStartRow() {
        return startRow;
    }

    public void setStartRow(int startRow) {
        this.startRow = startRow;
    }

    public int getEndRow() {
        return endRow;
    }

    public void setEndRow(int endRow) {
        this.endRow = endRow;
    }

    public int getStartCol() {
        return startCol;
    }

    public void setStartCol(int startCol) {
        this.startCol = startCol;
    }

    public int getEndCol() {
        return endCol;
    }

    public void setEndCol(int endCol) {
        this.endCol = endCol;
    }

    /** The row or column index a range insert or delete works at. */
    public int getSelcIndex() {
        return selcIndex;
    }

    public void setSelcIndex(int selcIndex) {
        this.selcIndex = selcIndex;
    }

    /** How many rows or columns a range action inserts or deletes. */
    public int getOprtCount() {
        return oprtCount;
    }

    public void setOprtCount(int oprtCount) {
        this.oprtCount = oprtCount;
    }

    @Override
    public String toString() {
        return "rows=" + selRows + ", cols=" + selCols + ", values=" + values + ", params=" + invokeParams;
    }
}
