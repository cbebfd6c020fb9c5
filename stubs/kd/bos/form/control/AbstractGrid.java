// Stand-in for the host platform: a grid of rows; its state holds the selected rows, the focus row and the paging.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Container;

public class AbstractGrid extends Container {
    private final GridState entryState = new GridState();

    public GridState getEntryState() {
        return entryState;
    }

    /** What the page shows of a grid: selection, focus, paging and column filter. */
    public static class GridState {
        private int[] selectedRows = new int[0];
        private int focusRow = -1;
        private int currentPageIndex = 1;
        private int pageRows = 20;
        private String columnQFilter;
        private String sortInfo;
        private final Map<String, Object> others = new HashMap<>();

        public int[] getSelectedRows() {
            return selectedRows.clone();
        }

        public void setSelectedRows(int[] selectedRows) {
            this.selectedRows = selectedRows == null ? new int[0] : selectedRows.clone();
        }

        public int getFocusRow() {
            return focusRow;
        }

        public void setFocusRow(int focusRow) {
            this.focusRow = focusRow;
        }

        public int getCurrentPageIndex() {
            return currentPageIndex;
        }

        public void setCurrentPageIndex(int currentPageIndex) {
            this.currentPageIndex = currentPageIndex;
        }

        public int getPageRows() {
            return pageRows;
        }

        public void setPageRows(int pageRows) {
            this.pageRows = pageRows;
        }

        /** The column filters the user set, serialized (base64) as the page keeps them; null when none. */
        public String getColumnQFilter() {
            return columnQFilter;
        }

        public void setColumnQFilter(String columnQFilter) {
            this.columnQFilter = columnQFilter;
        }

        /** The sort the user chose on the columns, e.g. "number desc"; null when none. */
        public String getSortInfo() {
            return sortInfo;
        }

        /** Selects the row (0-based) alone and gives it the focus. */
        public void selectRow(int row) {
            setSelectedRows(new int[] {row});
            focusRow = row;
        }

        /** The state as the page sends it: selected rows as a list, focus row, paging, sort, filters. */
        public Map<String, Object> getState() {
            Map<String, Object> state = new HashMap<>(others);
            List<Integer> selRows = new ArrayList<>();
            for (int r : selectedRows) {
                selRows.add(r);
            }
            state.put("selRows", selRows);
            state.put("row", focusRow);
            state.put("focusRow", focusRow);
            state.put("pageIndex", currentPageIndex);
            state.put("pageRows", pageRows);
            state.put("sortInfo", sortInfo);
            state.put("columnQFilter", columnQFilter);
            return state;
        }

        public Object get(String key) {
            return getState().get(key);
        }

        /** Sets one entry of the state; sortInfo and columnQFilter go to their own fields. */
        public void put(String key, Object value) {
            if ("sortInfo".equals(key)) {
                sortInfo = value == null ? null : value.toString();
            } else if ("columnQFilter".equals(key)) {
                columnQFilter = value == null ? null : value.toString();
            } else {
                others.put(key, value);
            }
        }

        /** Forgets the selection and the focus. */
        void clear() {
            selectedRows = new int[0];
            focusRow = -1;
        }

        @Override
        public String toString() {
            return "selected=" + java.util.Arrays.toString(selectedRows) + ", focus=" + focusRow + ", page="
                    + currentPageIndex + "/" + pageRows;
        }
    }

    @Override
    protected String state() {
        return entryState + ", " + super.state();
    }
}
