// Stand-in for the host platform: a grid of rows; its state holds the selected rows, the focus row and the paging.
package kd.bos.form.control;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.container.Container;
import kd.bos.orm.query.QFilter;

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
        private QFilter columnQFilter;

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

        public QFilter getColumnQFilter() {
            return columnQFilter;
        }

        public void setColumnQFilter(QFilter columnQFilter) {
            this.columnQFilter = columnQFilter;
        }

        /** The state as the page sends it. */
        public Map<String, Object> getState() {
            Map<String, Object> state = new HashMap<>();
            state.put("selRows", getSelectedRows());
            state.put("focusRow", focusRow);
            state.put("pageIndex", currentPageIndex);
            state.put("pageRows", pageRows);
            return state;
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
