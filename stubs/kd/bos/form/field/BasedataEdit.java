// Stand-in for the host platform: the editor of a base-data field: its click opens a pick list of the base data, and what is picked becomes the field's value.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.param.FuzzySearch;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {
    protected List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    protected List<AfterF7SelectListener> afterF7SelectListeners = new ArrayList<>();
    protected List<BasedataFuzzySearchListener> fuzzySearchListeners = new ArrayList<>();
    protected List<QFilter> qFilters = new ArrayList<>();
    protected String displayProp;
    protected String editSearchProp;
    protected QFilter searchFilter;
    private boolean f7MultipleSelect;
    private boolean f7BatchFill = true;
    protected int clickedRow = -1; // the entry row whose cell was clicked (-1: none), which the pick fills

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        if (!beforeF7SelectListeners.contains(listener)) { // registered again in a later request
            beforeF7SelectListeners.add(listener);
        }
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        afterF7SelectListeners.add(listener);
    }

    public void addBasedataFuzzySearchListener(BasedataFuzzySearchListener listener) {
        fuzzySearchListeners.add(listener);
    }

    /** Replaces the pick list's filters by the one given (none when null). */
    public void setQFilter(QFilter qFilter) {
        qFilters = new ArrayList<>();
        if (qFilter != null) {
            qFilters.add(qFilter);
        }
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters == null ? new ArrayList<>() : new ArrayList<>(qFilters);
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    public String getEditSearchProp() {
        return editSearchProp;
    }

    public void setEditSearchProp(String editSearchProp) {
        this.editSearchProp = editSearchProp;
    }

    /** The field's filter (the first one set), or null; callers may and more conditions onto it. */
    public QFilter getQFilter() {
        return qFilters.isEmpty() ? null : qFilters.get(0);
    }

    /** The filter of the text typed into the field before its pick list opened; null when none. */
    public QFilter getSearchFilter() {
        return searchFilter;
    }

    /** The type of the base data the field points at. */
    protected MainEntityType getMainEntityType() {
        String entityId = getBaseEntityId();
        return entityId == null ? null : EntityMetadataCache.getDataEntityType(entityId);
    }

    public void setF7MultipleSelect(boolean f7MultipleSelect) {
        this.f7MultipleSelect = f7MultipleSelect;
    }

    public void setF7BatchFill(boolean f7BatchFill) {
        this.f7BatchFill = f7BatchFill;
    }

    /** Whether the pick list lets several rows be picked. */
    protected boolean isMultiSelect() {
        return f7MultipleSelect;
    }

    /** A click on the field's button in a row of its entry (-1: a header field, or the entry's current row), as the grid's cell sends it. */
    public void click(int row) {
        clickedRow = row;
        click();
    }

    /**
     * A click on the field's button: the pick list of the field's base data is built, the
     * before-select listeners may narrow or cancel it, and the view shows it; its close callback
     * comes back to {@link #closedCallBack(ClosedCallBackEvent)}.
     */
    public void click() {
        IDataEntityProperty property = getProperty();
        ListShowParameter parameter = createShowListForm(property instanceof BasedataProp ? (BasedataProp) property : null);
        if (parameter == null) {
            return;
        }
        IDataModel model = getModel();
        if (parameter.getBillFormId() == null && property instanceof kd.bos.entity.property.MulBasedataProp) {
            parameter.setBillFormId(((kd.bos.entity.property.MulBasedataProp) property).getBaseEntityId()); // a multi-select field picks from its base data
        }
        if (parameter.getBillFormId() == null && model != null && model.getDataEntity() != null) {
            // a field that the entity metadata declares for every entity (e.g. *.model) picks from its target
            parameter.setBillFormId(kd.bos.orm.EntityStore.refTarget(model.getDataEntity().getDynamicObjectType(), getFieldKey()));
        }
        addFilter(parameter);
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this, clickedRow, model == null ? null
                : clickedRow < 0 ? model.getValue(getFieldKey()) : model.getValue(getFieldKey(), clickedRow));
        evt.setFormShowParameter(parameter);
        for (BeforeF7SelectListener l : new ArrayList<>(beforeF7SelectListeners)) {
            l.beforeF7Select(evt);
        }
        if (evt.isCancel()) {
            return;
        }
        if (evt.getFormShowParameter() instanceof ListShowParameter) {
            kd.bos.list.ListFilterParameter listFilter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
            listFilter.setQFilters(new ArrayList<>(listFilter.getQFilters())); // the list's own: a listener may have handed it the field's filters
            listFilter.getQFilters().addAll(evt.getCustomQFilters());
            addControllerFilters((ListShowParameter) evt.getFormShowParameter());
        }
        getView().showForm(evt.getFormShowParameter());
    }

    /** The base-data controllers that entity metadata names for the base data (<entity>.controller) narrow the pick list. */
    private void addControllerFilters(ListShowParameter parameter) {
        String names = parameter.getBillFormId() == null ? null
                : kd.bos.orm.EntityStore.metadata().getProperty(parameter.getBillFormId() + ".controller");
        for (String name : names == null ? new String[0] : names.split(",")) {
            try {
                kd.bos.base.AbstractBasedataController controller = (kd.bos.base.AbstractBasedataController)
                        Class.forName(name.trim()).getDeclaredConstructor().newInstance();
                kd.bos.form.field.events.BaseDataCustomControllerEvent event =
                        new kd.bos.form.field.events.BaseDataCustomControllerEvent(this, parameter);
                controller.buildBaseDataCoreFilter(event);
                parameter.getListFilterParameter().getQFilters().addAll(event.getQfilters());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create the base-data controller " + name, e);
            }
        }
    }

    /** The base data the field points at, as its property says; null when unknown. */
    protected String getBaseEntityId() {
        IDataEntityProperty property = getProperty();
        return property instanceof BasedataProp ? ((BasedataProp) property).getBaseEntityId() : null;
    }

    /** The pick list of the base data that the property points at, opened as a modal list. */
    protected ListShowParameter createShowListForm(BasedataProp prop) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setLookUp(true); // a pick list, also where a plug-in shows it under a list form of its own
        if (prop != null) {
            parameter.setBillFormId(prop.getBaseEntityId());
        }
        parameter.setMultiSelect(isMultiSelect());
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack callBack = new CloseCallBack();
        callBack.setControlKey(getKey());
        parameter.setCloseCallBack(callBack);
        return parameter;
    }

    /** The pick list on a mobile page; the same list. */
    protected ListShowParameter createShowMobileListForm(BasedataProp prop) {
        return createShowListForm(prop);
    }

    /** Puts the field's filters on the pick list. */
    protected void addFilter(ListShowParameter listShowParameter) {
        listShowParameter.getListFilterParameter().getQFilters().addAll(qFilters);
    }

    /**
     * The pick list closed: the primary keys of the rows picked become the field's value, then the
     * after-select listeners hear of them. Nothing happens when nothing was picked.
     */
    public void closedCallBack(ClosedCallBackEvent e) {
        if (!(e.getReturnData() instanceof ListSelectedRowCollection)) {
            return;
        }
        ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();
        if (rows.isEmpty()) {
            return;
        }
        Object value = pickedValue(rows);
        if (clickedRow < 0) {
            getModel().setValue(getFieldKey(), value);
        } else {
            getModel().setValue(getFieldKey(), value, clickedRow);
        }
        AfterF7SelectEvent evt = new AfterF7SelectEvent(this, rows, rows.get(0).getPrimaryKeyValue());
        for (AfterF7SelectListener l : new ArrayList<>(afterF7SelectListeners)) {
            l.afterF7Select(evt);
        }
    }

    /** The value a pick gives the field: the first row's primary key. */
    protected Object pickedValue(ListSelectedRowCollection rows) {
        return rows.get(0).getPrimaryKeyValue();
    }

    /** The fields a fuzzy search of the base data looks in: its number and name. */
    protected FuzzySearch buildDefLookUpSetting(BasedataEntityType refBDType) {
        FuzzySearch setting = new FuzzySearch();
        setting.getItems().add(new FuzzySearch.Item(refBDType.getNumberProperty(), "number", 156));
        setting.getItems().add(new FuzzySearch.Item(refBDType.getNameProperty(), "name", 156));
        return setting;
    }

    /** Rows found for text typed into the field; the listeners may replace them. */
    public List<Object> fuzzySearch(List<Object> queryData) {
        BasedataFuzzySearchEvent evt = new BasedataFuzzySearchEvent(this, queryData);
        for (BasedataFuzzySearchListener l : new ArrayList<>(fuzzySearchListeners)) {
            l.handleData(evt);
        }
        return evt.getQueryData();
    }

    @Override
    protected String state() {
        return super.state() + (qFilters.isEmpty() ? "" : ", filters=" + qFilters)
                + (displayProp == null ? "" : ", display=" + displayProp)
                + (f7MultipleSelect ? ", multiSelect" : "") + (f7BatchFill ? "" : ", noBatchFill");
    }

    static Object[] keys(ListSelectedRowCollection rows) {
        List<Object> pks = new ArrayList<>();
        for (ListSelectedRow row : rows) {
            pks.add(row.getPrimaryKeyValue());
        }
        return pks.toArray();
    }
}
