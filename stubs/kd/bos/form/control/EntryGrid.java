// Stand-in for the host platform: a grid showing the rows of an entry of the model; row and cell clicks go to its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ISuportClick;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PagerClickEvent;
import kd.bos.form.events.PagerClickListener;
import kd.bos.form.field.FieldEdit;

public class EntryGrid extends AbstractGrid implements ISuportClick {
    private String entryKey;
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<CellClickListener> cellClickListeners = new ArrayList<>();
    private final List<ClickListener> clickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    private final List<EntryGridBindDataListener> dataBindListeners = new ArrayList<>();
    private final List<Consumer<PackageDataEvent>> packageDataListeners = new ArrayList<>();
    private final List<PagerClickListener> pagerClickListeners = new ArrayList<>();
    private final Map<String, Map<String, Object>> columnProperties = new LinkedHashMap<>();
    private final Map<String, Boolean> mustInput = new HashMap<>();
    private final Map<Integer, String> rowBackcolors = new HashMap<>();
    private boolean splitPage;

    /** The entry whose rows the grid shows; its own key unless set otherwise. */
    public String getEntryKey() {
        return entryKey == null ? key : entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addCellClickListener(CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    @Override
    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    @Override
    public void addItemClickListener(ItemClickListener listener) {
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    public void addDataBindListener(EntryGridBindDataListener listener) {
        dataBindListeners.add(listener);
    }

    public void addPackageDataListener(Consumer<PackageDataEvent> listener) {
        packageDataListeners.add(listener);
    }

    public void addPagerClickListener(PagerClickListener listener) {
        pagerClickListeners.add(listener);
    }

    public int[] getSelectRows() {
        return getEntryState().getSelectedRows();
    }

    /** Selects one row and puts the focus on it. */
    public void selectRows(int row) {
        selectRows(new int[] {row}, row);
    }

    public void selectRows(int[] rows) {
        selectRows(rows, rows.length == 0 ? -1 : rows[0]);
    }

    /** Selects one row; with focus true it also gets the focus, else the focus stays where it is. */
    public void selectRows(int row, boolean focus) {
        selectRows(new int[] {row}, focus ? row : getEntryState().getFocusRow());
    }

    /** Selects rows and focuses one; the focused row is its entry's current row. */
    public void selectRows(int[] rows, int focusRow) {
        getEntryState().setSelectedRows(rows);
        getEntryState().setFocusRow(focusRow);
        if (focusRow >= 0 && getView() != null && getEntryKey() != null) {
            getView().getModel().setEntryCurrentRowIndex(getEntryKey(), focusRow);
        }
    }

    /** Forgets selection and focus. */
    public void clearEntryState() {
        getEntryState().clear();
    }

    public void setPageIndex(int pageIndex) {
        getEntryState().setCurrentPageIndex(pageIndex);
    }

    public void setPageRows(int rows) {
        getEntryState().setPageRows(rows);
    }

    public int getPageRow() {
        return getEntryState().getPageRows();
    }

    public void setSplitPage(boolean splitPage) {
        this.splitPage = splitPage;
    }

    /** The number of rows of the entry in the model. */
    public int getRowCount() {
        IDataModel model = getModel();
        return model == null ? 0 : model.getEntryRowCount(getEntryKey());
    }

    /** Sets a property of a column, such as "header" or "visible". */
    public void setColumnProperty(String columnKey, String property, Object value) {
        columnProperties.computeIfAbsent(columnKey, k -> new LinkedHashMap<>()).put(property, value);
    }

    public void setMustInput(String fieldKey, boolean must) {
        mustInput.put(fieldKey, must);
    }

    public void setRowBackcolor(String color, int[] rows) {
        for (int row : rows) {
            rowBackcolors.put(row, color);
        }
    }

    /** The grid's column controls. */
    public List<Control> getControls() {
        return getItems();
    }

    /** The field edits among the grid's columns. */
    public List<FieldEdit> getFieldEdits() {
        List<FieldEdit> edits = new ArrayList<>();
        for (Control item : getItems()) {
            if (item instanceof FieldEdit) {
                edits.add((FieldEdit) item);
            }
        }
        return edits;
    }

    /**
     * The entry's rows from the model as the page gets them: each row its index, then its values in the order of the
     * entry's columns (the row type's properties: seq and the columns the entity metadata registers for the entry).
     */
    public EntryData getEntryData() {
        IDataModel model = getModel();
        DynamicObject[] rows = new DynamicObject[0];
        if (model != null) {
            DynamicObjectCollection coll = model.getEntryEntity(getEntryKey());
            if (coll != null) {
                rows = coll.toArray(new DynamicObject[0]);
            }
        }
        List<List<Object>> values = new ArrayList<>();
        for (int i = 0; i < rows.length; i++) {
            List<Object> rowValues = new ArrayList<>();
            rowValues.add(i);
            for (kd.bos.dataentity.metadata.IDataEntityProperty column : rows[i].getDataEntityType().getProperties()) {
                rowValues.add(rows[i].get(column.getName()));
            }
            values.add(rowValues);
        }
        Map<String, Object> data = new HashMap<>();
        data.put("rowcount", rows.length);
        data.put("rows", values);
        return new EntryData(rows, 0, data);
    }

    /** A click on a row: it becomes the selected and focused row, then the listeners hear of it. */
    public void entryRowClick(int row) {
        selectRows(row); // the clicked row is its entry's current row
        RowClickEvent evt = new RowClickEvent(this, row);
        for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
            l.entryRowClick(evt);
        }
    }

    /** A double click on a row: as a click, it becomes its entry's current row first. */
    public void entryRowDoubleClick(int row) {
        selectRows(row);
        RowClickEvent evt = new RowClickEvent(this, row);
        for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
            l.entryRowDoubleClick(evt);
        }
    }

    /** A click on a cell. */
    public void cellClick(int row, String fieldKey) {
        CellClickEvent evt = new CellClickEvent(this, row, fieldKey);
        for (CellClickListener l : new ArrayList<>(cellClickListeners)) {
            l.cellClick(evt);
        }
    }

    /** A double click on a cell. */
    public void cellDoubleClick(int row, String fieldKey) {
        CellClickEvent evt = new CellClickEvent(this, row, fieldKey);
        for (CellClickListener l : new ArrayList<>(cellClickListeners)) {
            l.cellDoubleClick(evt);
        }
    }

    /** A click on the grid itself: beforeClick, then click unless a listener cancelled. */
    public void click() {
        Button.fireClick(this, clickListeners);
    }

    /** A click on the hyperlink of a cell. */
    public void hyperLinkClick(String fieldName, int row) {
        HyperLinkClickEvent evt = new HyperLinkClickEvent(this, fieldName, row);
        for (HyperLinkClickListener l : new ArrayList<>(hyperClickListeners)) {
            l.hyperLinkClick(evt);
        }
    }

    /** The user went to another page or page size: the state follows, then the listeners hear of it. */
    public void pagerClick(int pageIndex, int pageRows) {
        getEntryState().setCurrentPageIndex(pageIndex);
        getEntryState().setPageRows(pageRows);
        PagerClickEvent evt = new PagerClickEvent(this, pageIndex, pageRows);
        for (PagerClickListener l : new ArrayList<>(pagerClickListeners)) {
            l.pagerClick(evt);
        }
    }

    /** The value of a cell as the grid is about to show it; the package listeners may format it. */
    public Object packageData(DynamicObject row, int rowIndex, Object value) {
        PackageDataEvent evt = new PackageDataEvent(this, row, rowIndex, value);
        for (Consumer<PackageDataEvent> l : new ArrayList<>(packageDataListeners)) {
            l.accept(evt);
        }
        return evt.getFormatValue();
    }

    /** The grid has bound the entry's rows: the bind listeners hear of them. */
    public void bindData(List<kd.bos.entity.datamodel.RowDataEntity> rows) {
        EntryGridBindDataEvent evt = new EntryGridBindDataEvent(this, rows);
        for (EntryGridBindDataListener l : new ArrayList<>(dataBindListeners)) {
            l.entryGridBindData(evt);
        }
    }

    @Override
    protected String state() {
        StringBuilder sb = new StringBuilder("entry=").append(getEntryKey()).append(", rows=").append(getRowCount())
                .append(", ").append(super.state());
        if (!columnProperties.isEmpty()) {
            sb.append(", columns=").append(columnProperties);
        }
        if (!mustInput.isEmpty()) {
            sb.append(", mustInput=").append(mustInput);
        }
        if (!rowBackcolors.isEmpty()) {
            sb.append(", rowColors=").append(rowBackcolors);
        }
        if (splitPage) {
            sb.append(", paged");
        }
        return sb.toString();
    }
}
