// Stand-in for the host platform: the list control of a list page; queries its entity with the filters its listeners set, and holds rows and selection.
package kd.bos.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.list.events.BeforePackageDataListener;
import kd.bos.entity.list.events.PackageDataListener;
import kd.bos.form.AbstractFormView;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PagerClickEvent;
import kd.bos.form.events.PagerClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.ListHyperLinkClickEvent;
import kd.bos.list.events.ListHyperLinkClickListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.list.query.PageRowCacheUtils;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;

/**
 * A list control that, on refresh, paging or one extra filter, builds its columns from the form
 * registry's ListColumn controls, else the bill form's laid-out columns, else number and name, and
 * lets column and provider listeners and list plug-ins reshape them. It gathers filters from the
 * show parameter, its own parameters and the extra filter, and passes them through SetFilterEvent.
 * It then reads one page from the provider and offers each cell to the package-data listeners.
 * That page's rows become the cached collection that selection indexes into. Clicks select the row
 * and notify listeners, then plug-ins.
 */
public class BillList extends AbstractGrid {
    private String billFormId;
    private String entityId;
    private FilterParameter filterParameter = new FilterParameter();
    private FilterParameter queryFilterParameter = new FilterParameter();
    private QFilter filter;
    private QFilter mainOrgQFilter;
    private String orderBy;
    private int pageRow = 20;
    private int pageIndex = 1;
    private boolean multi = true;
    private boolean clearSelection = true;
    private final ControlContext context = new ControlContext();
    private final ListModel listModel = new ListModel();
    private final ListCache listCache = new ListCache();
    private final List<IListColumn> columns = new ArrayList<>();
    private final List<IListColumn> layoutColumns = new ArrayList<>(); // the layout's own, which each query's column listeners start from
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    private final List<ListHyperLinkClickListener> listHyperLinkClickListeners = new ArrayList<>();
    private final List<ListRowClickListener> rowClickListeners = new ArrayList<>();
    private final List<ListRowClickListener> rowDoubleClickListeners = new ArrayList<>();
    private final List<CreateListDataProviderListener> providerListeners = new ArrayList<>();
    private final List<CreateListColumnsListener> columnsListeners = new ArrayList<>();
    private final List<PackageDataListener> packageDataListeners = new ArrayList<>();
    private final List<BeforePackageDataListener> beforePackageDataListeners = new ArrayList<>();
    private final List<PagerClickListener> pagerClickListeners = new ArrayList<>();
    private final List<Consumer<EventObject>> afterBindDataListeners = new ArrayList<>();
    private final List<Consumer<EventObject>> selectAllListeners = new ArrayList<>();
    private final List<Consumer<EventObject>> clearSelectionListeners = new ArrayList<>();

    /** A bill list holds its grid, whose items are the column controls. */
    public BillList() {
        getItems().add(new ListGridView());
    }

    // ------------------------------------------------------------------ what it lists

    public String getBillFormId() {
        if (billFormId == null && getView() instanceof IListView) {
            billFormId = ((IListView) getView()).getBillFormId();
        }
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    /** The entity set, else that of the bill form (the form registry's entity of a registered form, else the form number). */
    public String getEntityId() {
        kd.bos.form.FormConfig bill = entityId != null || getBillFormId() == null ? null : kd.bos.form.FormMetadataCache.getFormConfig(getBillFormId());
        return entityId != null ? entityId : bill != null && bill.getEntityTypeId() != null ? bill.getEntityTypeId() : getBillFormId();
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setEntryEntity(String entryEntity) {
        this.entityId = entryEntity;
    }

    public MainEntityType getEntityType() {
        return EntityMetadataCache.getDataEntityType(getEntityId());
    }

    public ControlContext getContext() {
        context.setBillFormId(getBillFormId());
        return context;
    }

    public ListModel getListModel() {
        return listModel;
    }

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }

    public void setFilterParameter(FilterParameter filterParameter) {
        this.filterParameter = filterParameter == null ? new FilterParameter() : filterParameter;
    }

    public FilterParameter getQueryFilterParameter() {
        return queryFilterParameter;
    }

    public void setQueryFilterParameter(FilterParameter queryFilterParameter) {
        this.queryFilterParameter = queryFilterParameter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public int getPageRow() {
        return pageRow;
    }

    public void setPageRow(int pageRow) {
        this.pageRow = pageRow;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = Math.max(1, pageIndex);
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public void setClearSelection(boolean clearSelection) {
        this.clearSelection = clearSelection;
    }

    public List<IListColumn> getShowListColumns() {
        List<IListColumn> shown = new ArrayList<>();
        for (IListColumn column : columns) {
            if (column.getVisible() != 0) {
                shown.add(column);
            }
        }
        return shown;
    }

    public List<ListField> getListFields() {
        List<ListField> fields = new ArrayList<>();
        for (IListColumn column : columns) {
            if (column.getListFieldKey() != null) {
                ListField field = new ListField(column.getListFieldKey()); // with the entity's property of its key
                kd.bos.dataentity.metadata.IDataEntityType type = getEntityId() == null ? null : kd.bos.entity.EntityMetadataCache.getDataEntityType(getEntityId());
                field.setFieldProp(type == null ? null : type.getProperties().get(field.getFieldName()));
                field.setSrcFieldProp(field.getFieldProp());
                fields.add(field);
            }
        }
        return fields;
    }

    // ------------------------------------------------------------------ listeners

    public void addSetFilterListener(SetFilterListener listener) {
        setFilterListeners.add(listener);
    }

    /** A page built anew for each request gets its list's filter listeners again from its plug-ins' registerListener. */
    public void dropSetFilterListeners() {
        setFilterListeners.clear();
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    public void addListHyperLinkClickListener(ListHyperLinkClickListener listener) {
        listHyperLinkClickListeners.add(listener);
    }

    public void addListRowClickListener(ListRowClickListener listener) {
        if (!rowClickListeners.contains(listener)) { // registered again in a later request
            rowClickListeners.add(listener);
        }
    }

    public void addListRowDoubleClickListener(ListRowClickListener listener) {
        if (!rowDoubleClickListeners.contains(listener)) {
            rowDoubleClickListeners.add(listener);
        }
    }

    public void addCreateListDataProviderListener(CreateListDataProviderListener listener) {
        providerListeners.add(listener);
    }

    public void addCreateListColumnsListener(CreateListColumnsListener listener) {
        columnsListeners.add(listener);
    }

    public void addPackageDataListener(PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    public void addBeforePackageDataListener(BeforePackageDataListener listener) {
        beforePackageDataListeners.add(listener);
    }

    public void addPagerClickListener(PagerClickListener listener) {
        pagerClickListeners.add(listener);
    }

    public void addAfterBindDataListener(Consumer<EventObject> listener) {
        afterBindDataListeners.add(listener);
    }

    public void addListRowSelectAllListeners(Consumer<EventObject> listener) {
        selectAllListeners.add(listener);
    }

    public void addClearSelectionListener(Consumer<EventObject> listener) {
        clearSelectionListeners.add(listener);
    }

    private List<IListPlugin> listPlugins() {
        List<IListPlugin> result = new ArrayList<>();
        if (getView() instanceof AbstractFormView) {
            for (IFormPlugin plugin : ((AbstractFormView) getView()).getPlugins()) {
                if (plugin instanceof IListPlugin) {
                    result.add((IListPlugin) plugin);
                }
            }
        }
        return result;
    }

    // ------------------------------------------------------------------ query

    public void refresh() {
        if (clearSelection) {
            selectedRows.clear();
            getEntryState().setSelectedRows(new int[0]);
        }
        query();
    }

    public void refreshData() {
        query();
    }

    public void clearData() {
        listModel.getQueryResult().setCollection(new DynamicObjectCollection());
        listModel.getQueryResult().setDataCount(0);
        listCache.setCurrentListAllRowCollection(new ListSelectedRowCollection());
    }

    /** Queries with one more filter, as a refresh does. */
    public void doRefreshBillList(QFilter extra) {
        QFilter old = filter;
        filter = old == null ? extra : old.copy().and(extra);
        try {
            refresh();
        } finally {
            filter = old;
        }
    }

    /** Columns, data provider, filters (SetFilterEvent), then one page of rows packed for display. */
    private void query() {
        String entity = getEntityId();
        if (entity == null) {
            return;
        }
        if (layoutColumns.isEmpty()) { // the plain columns the registry names for the layout, on the fields of their keys
            kd.bos.form.FormConfig config = getView() == null ? null : kd.bos.form.FormMetadataCache.getFormConfig(getView().getFormShowParameter().getFormId());
            for (String key : config == null ? new ArrayList<String>() : config.getControlTypes().keySet()) {
                kd.bos.form.control.Control control = getView().getControl(key);
                if (control != null && control.getClass() == ListColumn.class) {
                    ((ListColumn) control).setListFieldKey(((ListColumn) control).getListFieldKey() == null ? key : ((ListColumn) control).getListFieldKey());
                    layoutColumns.add((ListColumn) control);
                }
            }
        }
        if (layoutColumns.isEmpty()) { // a platform list (bos_listf7) shows the list columns its base data's form lays out, else at least the number and name
            kd.bos.form.FormConfig bill = getBillFormId() == null ? null : kd.bos.form.FormMetadataCache.getFormConfig(getBillFormId());
            String laidOut = bill == null ? null : bill.getColumns().get(getKey());
            for (String key : laidOut != null ? laidOut.split(" +") : new String[] { "number", "name" }) {
                ListColumn column = new ListColumn();
                column.setKey(key);
                column.setListFieldKey(key);
                layoutColumns.add(column);
            }
        }
        BeforeCreateListColumnsArgs columnsArgs = new BeforeCreateListColumnsArgs(this, new ArrayList<>(layoutColumns));
        for (CreateListColumnsListener listener : new ArrayList<>(columnsListeners)) {
            listener.createListColumns(columnsArgs);
        }
        for (IListPlugin plugin : listPlugins()) {
            plugin.beforeCreateListColumns(columnsArgs);
        }
        columns.clear();
        columns.addAll(columnsArgs.getListColumns());
        bindGrid();

        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(this);
        for (IListPlugin plugin : listPlugins()) {
            plugin.beforeCreateListDataProvider(providerArgs);
        }
        // the list's own listeners after the plug-ins' hook: a provider a plug-in adds on the list is the one it reads through
        for (CreateListDataProviderListener listener : new ArrayList<>(providerListeners)) {
            listener.createListDataProvider(providerArgs);
        }
        if (providerArgs.getListDataProvider() != null) {
            listModel.setProvider(providerArgs.getListDataProvider());
        }

        List<QFilter> qFilters = new ArrayList<>();
        if (getView() != null && getView().getFormShowParameter() instanceof ListShowParameter) {
            ListFilterParameter lfp = ((ListShowParameter) getView().getFormShowParameter()).getListFilterParameter();
            qFilters.addAll(lfp.getAllFilters());
            if (orderBy == null) {
                orderBy = lfp.getOrderBy();
            }
        }
        qFilters.addAll(filterParameter.getAllFilters());
        if (queryFilterParameter != null) {
            qFilters.addAll(queryFilterParameter.getAllFilters());
        }
        if (filter != null) {
            qFilters.add(filter);
        }
        SetFilterEvent filterEvent = new SetFilterEvent(this, qFilters);
        filterEvent.setMainOrgQFilter(mainOrgQFilter);
        filterEvent.setOrderBy(orderBy != null ? orderBy : filterParameter.getOrderBy());
        for (SetFilterListener listener : new ArrayList<>(setFilterListeners)) {
            listener.setFilter(filterEvent);
        }
        for (IListPlugin plugin : listPlugins()) {
            plugin.setFilter(filterEvent);
        }

        ListDataProvider provider = listModel.getProvider();
        provider.setQuery(entity, filterEvent.getAllFilters(), filterEvent.getOrderBy());
        provider.setListFields(getListFields());
        DynamicObjectCollection rows;
        PageRowCacheUtils.begin(getView() == null ? null : getView().getPageId(), getKey());
        try {
            rows = provider.getData((pageIndex - 1) * pageRow, pageRow);
        } finally {
            PageRowCacheUtils.end();
        }
        QueryResult result = provider.getQueryResult();
        result.setCollection(rows);
        listModel.setQueryResult(result);

        BeforePackageDataEvent beforePackage = new BeforePackageDataEvent(this, rows);
        for (BeforePackageDataListener listener : new ArrayList<>(beforePackageDataListeners)) {
            listener.beforePackageData(beforePackage);
        }
        for (IListPlugin plugin : listPlugins()) {
            plugin.beforePackageData(beforePackage);
        }
        for (int i = 0; i < rows.size(); i++) {
            for (IListColumn column : columns) {
                String key = column.getListFieldKey();
                if (key == null) {
                    continue;
                }
                PackageDataEvent cell = new PackageDataEvent(new ColumnDesc(key, key), rows.get(i), i, rows.get(i).get(key));
                for (PackageDataListener listener : new ArrayList<>(packageDataListeners)) {
                    listener.packageData(cell);
                }
                for (IListPlugin plugin : listPlugins()) {
                    plugin.packageData(cell);
                }
            }
        }
        ListSelectedRowCollection all = new ListSelectedRowCollection();
        for (int i = 0; i < rows.size(); i++) {
            all.add(toSelectedRow(rows.get(i), i));
        }
        listCache.setCurrentListAllRowCollection(all);
        for (Consumer<EventObject> listener : new ArrayList<>(afterBindDataListeners)) {
            listener.accept(new EventObject(this));
        }
    }

    private ListSelectedRow toSelectedRow(DynamicObject row, int index) {
        Object pk = row.getPkValue() != null ? row.getPkValue() : row.get("id");
        ListSelectedRow selected = new ListSelectedRow(pk);
        selected.setRowKey(index);
        for (java.util.Map.Entry<String, Object> value : row.getValueMap().entrySet()) {
            selected.put(value.getKey(), value.getValue());
        }
        if (row.containsProperty("number")) {
            selected.setNumber(row.getString("number"));
        }
        if (row.containsProperty("name")) {
            selected.setName(row.getString("name"));
        }
        // the bill's status, or a base data's (its status field)
        String statusField = row.containsProperty("billstatus") ? "billstatus" : "status";
        if (row.containsProperty(statusField)) {
            selected.setBillStatus(row.getString(statusField));
        }
        return selected;
    }

    /** The grid's items are the list's columns, drawn anew for each request as the host builds its controls. */
    private void bindGrid() {
        for (kd.bos.form.control.Control item : getItems()) {
            if (item instanceof ListGridView) {
                item.setView(getView());
                ((ListGridView) item).getItems().clear();
                for (IListColumn column : columns) {
                    if (column instanceof kd.bos.form.control.Control) {
                        ((ListGridView) item).getItems().add((kd.bos.form.control.Control) column);
                    }
                }
            }
        }
    }

    public int queryBillDataCount() {
        return listModel.getQueryResult().getBillDataCount();
    }

    public int getRealCount() {
        return listModel.getQueryResult().getDataCount();
    }

    // ------------------------------------------------------------------ rows and selection

    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        return listCache.getCurrentListAllRowCollection();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        int focus = getEntryState().getFocusRow();
        ListSelectedRowCollection all = getCurrentListAllRowCollection();
        if (focus >= 0 && focus < all.size()) {
            return all.get(focus);
        }
        return selectedRows.isEmpty() ? null : selectedRows.get(selectedRows.size() - 1);
    }

    public Object getFocusRowPkId() {
        ListSelectedRow row = getCurrentSelectedRowInfo();
        return row == null ? null : row.getPrimaryKeyValue();
    }

    public void selectRows(int row) {
        selectRows(new int[] {row});
    }

    public void selectRows(int[] rows) {
        selectRows(rows, rows.length == 0 ? -1 : rows[rows.length - 1]);
    }

    /** Selects one row; with focus true it also gets the focus, else the focus stays where it is. */
    public void selectRows(int row, boolean focus) {
        selectRows(new int[] {row}, focus ? row : getEntryState().getFocusRow());
    }

    public void selectRows(int[] rows, int focusRow) {
        ListSelectedRowCollection all = getCurrentListAllRowCollection();
        if (!multi) {
            selectedRows.clear();
        }
        for (int row : rows) {
            if (row >= 0 && row < all.size() && !containsRow(all.get(row))) {
                selectedRows.add(all.get(row));
            }
        }
        getEntryState().setSelectedRows(rows);
        getEntryState().setFocusRow(focusRow);
    }

    private boolean containsRow(ListSelectedRow row) {
        for (ListSelectedRow r : selectedRows) {
            if (java.util.Objects.equals(r.getPrimaryKeyValue(), row.getPrimaryKeyValue())) {
                return true;
            }
        }
        return false;
    }

    public void selectAllRows() {
        ListSelectedRowCollection all = getCurrentListAllRowCollection();
        int[] rows = new int[all.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = i;
        }
        selectRows(rows);
        for (Consumer<EventObject> listener : new ArrayList<>(selectAllListeners)) {
            listener.accept(new EventObject(this));
        }
    }

    public void putSelectedRows(ListSelectedRowCollection rows) {
        selectedRows.clear();
        if (rows != null) {
            selectedRows.addAll(rows);
        }
    }

    public void putSelectedRows(Object[] pks) {
        selectedRows.clear();
        if (pks != null) {
            for (Object pk : pks) {
                selectedRows.add(new ListSelectedRow(pk));
            }
        }
    }

    public void removeSelectRow(String pk) {
        selectedRows.removeIf(r -> String.valueOf(r.getPrimaryKeyValue()).equals(pk));
    }

    public void clearSelection() {
        selectedRows.clear();
        getEntryState().setSelectedRows(new int[0]);
        getEntryState().setFocusRow(-1);
        for (Consumer<EventObject> listener : new ArrayList<>(clearSelectionListeners)) {
            listener.accept(new EventObject(this));
        }
    }

    public void clearEntryState() {
        clearSelection();
    }

    // ------------------------------------------------------------------ user actions

    /** The user clicked a row (selects it and tells the listeners). */
    public void listRowClick(int row) {
        selectRows(new int[] {row}, row);
        bindGrid();
        ListRowClickEvent event = new ListRowClickEvent(this, getCurrentSelectedRowInfo(), selectedRows);
        for (ListRowClickListener listener : new ArrayList<>(rowClickListeners)) {
            listener.listRowClick(event);
        }
        for (IListPlugin plugin : listPlugins()) { // a plug-in listening on the list has had it: one click, one event
            if (!rowClickListeners.contains(plugin)) {
                plugin.listRowClick(event);
            }
        }
    }

    public void listRowDoubleClick(int row) {
        selectRows(new int[] {row}, row);
        bindGrid();
        ListRowClickEvent event = new ListRowClickEvent(this, getCurrentSelectedRowInfo(), selectedRows);
        for (ListRowClickListener listener : new ArrayList<>(rowDoubleClickListeners)) {
            listener.listRowDoubleClick(event);
        }
        for (IListPlugin plugin : listPlugins()) {
            if (!rowDoubleClickListeners.contains(plugin)) {
                plugin.listRowDoubleClick(event);
            }
        }
        if (!event.isCancel() && getView() instanceof IListView) { // not cancelled: the row's bill opens for editing, as the platform does
            getView().invokeOperation("modify");
        }
    }

    public void entryRowClick(int row) {
        listRowClick(row);
    }

    /** The user clicked a hyperlink cell of a row. */
    public void hyperLinkClick(String fieldName, int row) {
        hyperLinkClick(fieldName, row, null);
    }

    /** The user clicked the link (its key) of a hyperlink cell of a row that shows several. */
    public void hyperLinkClick(String fieldName, int row, String linkKey) {
        selectRows(new int[] {row}, row);
        ListSelectedRow current = getCurrentSelectedRowInfo();
        kd.bos.form.events.BillListHyperLinkClickEvent event = new kd.bos.form.events.BillListHyperLinkClickEvent(this, fieldName, row, current);
        event.setLinkKey(linkKey);
        for (HyperLinkClickListener listener : new ArrayList<>(hyperClickListeners)) {
            listener.hyperLinkClick(event);
        }
        for (ListHyperLinkClickListener listener : new ArrayList<>(listHyperLinkClickListeners)) {
            listener.hyperLinkClick((ListHyperLinkClickEvent) event);
        }
        HyperLinkClickArgs args = new HyperLinkClickArgs(event);
        for (IListPlugin plugin : listPlugins()) {
            plugin.billListHyperLinkClick(args);
        }
    }

    /** The user went to another page of rows. */
    public void pagerClick(int page) {
        setPageIndex(page);
        PagerClickEvent event = new PagerClickEvent(this, pageIndex, pageRow);
        for (PagerClickListener listener : new ArrayList<>(pagerClickListeners)) {
            listener.pagerClick(event);
        }
        query();
    }

    @Override
    protected String state() {
        return getEntityId() + ", " + getCurrentListAllRowCollection().size() + " rows shown of " + getRealCount()
                + ", selected " + selectedRows.stream().map(ListSelectedRow::label).collect(java.util.stream.Collectors.toList());
    }

    /** The list's data: its provider and the last query result. */
    public static class ListModel {
        private ListDataProvider provider = new ListDataProvider();
        private QueryResult queryResult = new QueryResult();

        public ListDataProvider getProvider() {
            return provider;
        }

        public void setProvider(ListDataProvider provider) {
            this.provider = provider;
        }

        public QueryResult getQueryResult() {
            return queryResult;
        }

        public void setQueryResult(QueryResult queryResult) {
            this.queryResult = queryResult;
        }
    }

    public void setPageRows(int rows) {
        setPageRow(rows);
    }

    public void setMainOrgQFilter(QFilter mainOrgQFilter) {
        this.mainOrgQFilter = mainOrgQFilter;
    }

    /** The columns as maps (key, caption, visible), as the list settings store them. */
    public List<java.util.Map<String, Object>> getListFieldsControlColumns() {
        List<java.util.Map<String, Object>> result = new ArrayList<>();
        for (IListColumn column : columns) {
            java.util.Map<String, Object> map = new java.util.LinkedHashMap<>();
            map.put("listFieldKey", column.getListFieldKey());
            map.put("caption", column.getCaption() == null ? null : column.getCaption().toString());
            map.put("visible", column.getVisible());
            result.add(map);
        }
        return result;
    }
}
