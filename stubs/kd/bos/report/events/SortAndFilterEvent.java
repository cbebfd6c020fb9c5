// Stand-in for the host platform: whether a report column can be sorted and filtered.
package kd.bos.report.events;

import java.util.EventObject;

public class SortAndFilterEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String columnName;
    private boolean sort;
    private boolean filter;

    public SortAndFilterEvent(Object source, String columnName) {
        super(source);
        this.columnName = columnName;
    }

    public String getColumnName() {
        return columnName;
    }

    public boolean isSort() {
        return sort;
    }

    public void setSort(boolean sort) {
        this.sort = sort;
    }

    public boolean isFilter() {
        return filter;
    }

    public void setFilter(boolean filter) {
        this.filter = filter;
    }
}
