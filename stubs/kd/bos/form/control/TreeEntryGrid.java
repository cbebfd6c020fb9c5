// Stand-in for the host platform: a grid showing a tree-shaped entry; it holds which rows are expanded.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.form.BindingContext;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

public class TreeEntryGrid extends EntryGrid {
    private final Set<Integer> expandedRows = new LinkedHashSet<>();
    /** The ids of the expanded rows, as the client keeps them while the rows are reloaded. */
    private final Set<String> expandedIds = new LinkedHashSet<>();
    private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();
    private final List<Map<String, Object>> loadedChildren = new ArrayList<>();
    private boolean collapse = true;
    private int focusCellRow = -1;
    private String focusCellField;

    /** Listens to clicks on a row's expand button, which ask for the row's children. */
    public void addCellClickListener(TreeNodeQueryListener listener) {
        queryListeners.add(listener);
    }

    /** Listens to a row's expand button, which asks for the row's children. */
    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        queryListeners.add(listener);
    }

    /**
     * The expand button of a row was clicked: the row shows expanded and the listeners are asked
     * for its children; the event names the row, its node id and its parent's.
     */
    public void queryTreeNodeChildren(int rowKey, Object parentNodeId, Object nodeId) {
        expandOne(rowKey);
        TreeNodeEvent evt = new TreeNodeEvent(this, parentNodeId, nodeId, rowKey);
        for (TreeNodeQueryListener l : new ArrayList<>(queryListeners)) {
            l.queryTreeNodeChildren(evt);
        }
    }

    /** Whether the tree shows folded; unfolding all forgets single expansions. */
    @Override
    public void setCollapse(boolean collapse) {
        super.setCollapse(collapse);
        this.collapse = collapse;
        expandedRows.clear();
        expandedIds.clear();
    }

    public void expand(int[] rows) {
        for (int row : rows) {
            expandOne(row);
        }
    }

    public void expandOne(int row) {
        expandedRows.add(row);
        expandedIds.add(rowId(row));
    }

    public void expandOne(int[] rows) {
        expand(rows);
    }

    public void collapse(int row) {
        expandedRows.remove(row);
        expandedIds.remove(rowId(row));
    }

    /** Folds the given rows; none (null) folds nothing. */
    public void collapse(int[] rows) {
        if (rows == null) {
            return;
        }
        for (int row : rows) {
            collapse(row);
        }
    }

    public void collapseOne(int[] rows) {
        collapse(rows);
    }

    /** The expanded rows, as the page keeps them: the ids of the rows. */
    public List<String> getExpandNodes() {
        return new ArrayList<>(expandedIds);
    }

    /** The id of the model's row; its index as text where the model has no such row. */
    private String rowId(int row) {
        kd.bos.dataentity.entity.DynamicObjectCollection rows = getModel() == null ? null : getModel().getEntryEntity(getEntryKey());
        return rows != null && row >= 0 && row < rows.size() ? rows.get(row).getString("id") : String.valueOf(row);
    }

    /** Sends the children of a row ("rowkey", "id") to the page; the row shows expanded. */
    public void loadChildrenData(Map<String, Object> rowData) {
        loadedChildren.add(rowData);
        Object rowKey = rowData.get("rowkey");
        if (rowKey instanceof Integer) {
            expandOne((Integer) rowKey);
        }
    }

    public void focusCell(int row, String fieldKey) {
        this.focusCellRow = row;
        this.focusCellField = fieldKey;
        getEntryState().setFocusRow(row);
    }

    /** The values of the grid's columns for the row of the binding context. */
    public List<Object> getRowBindValue(BindingContext bindCtx) {
        List<Object> values = new ArrayList<>();
        Object entity = bindCtx.getDataEntity();
        for (kd.bos.form.field.FieldEdit edit : getFieldEdits()) {
            values.add(entity instanceof kd.bos.dataentity.entity.DynamicObject
                    ? ((kd.bos.dataentity.entity.DynamicObject) entity).get(edit.getFieldKey()) : null);
        }
        return values;
    }

    @Override
    protected String state() {
        return super.state() + ", collapsed=" + collapse + ", expanded=" + expandedRows
                + (focusCellField == null ? "" : ", focusCell=" + focusCellRow + "/" + focusCellField)
                + (loadedChildren.isEmpty() ? "" : ", loadedChildren=" + loadedChildren.size());
    }
}
