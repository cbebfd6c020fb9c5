// Stand-in for the host platform: a grid of filter conditions over the fields of an entity.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.events.FilterGridF7ClickEvent;
import kd.bos.form.control.events.FilterGridF7ClickListener;

public class FilterGrid extends Control {
    private final List<FilterGridF7ClickListener> f7ClickListeners = new ArrayList<>();
    private final List<Map<String, Object>> filterColumns = new ArrayList<>();
    private final FilterGridState filterGridState = new FilterGridState();
    private String entityNumber;

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /** The fields one may filter on; each becomes a column ("fieldName", "fieldCaption"). */
    public void setFilterFieldKeys(List<String> keys) {
        filterColumns.clear();
        for (String key : keys) {
            Map<String, Object> col = new LinkedHashMap<>();
            col.put("fieldName", key);
            col.put("fieldCaption", key);
            filterColumns.add(col);
        }
    }

    public List<Map<String, Object>> getFilterColumns() {
        return filterColumns;
    }

    public void SetValue(FilterCondition condition) {
        filterGridState.filterCondition = condition;
    }

    public FilterGridState getFilterGridState() {
        return filterGridState;
    }

    public void addFilterGridF7ClickEvents(FilterGridF7ClickListener listener) {
        f7ClickListeners.add(listener);
    }

    /** The pick-list button of a condition's value was clicked; returns false when a listener cancelled. */
    public boolean f7Click(String fieldName) {
        FilterGridF7ClickEvent evt = new FilterGridF7ClickEvent(this, fieldName);
        for (FilterGridF7ClickListener l : new ArrayList<>(f7ClickListeners)) {
            l.filterGridF7Click(evt);
        }
        return !evt.isCancel();
    }

    /** The conditions entered in the grid. */
    public static class FilterGridState {
        private FilterCondition filterCondition;

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }
    }

    @Override
    protected String state() {
        return "entity=" + entityNumber + ", columns=" + filterColumns;
    }
}
