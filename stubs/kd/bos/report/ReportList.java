// Stand-in for the host platform: the grid of a report form; its search asks the form plug-ins and runs the data plug-ins.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class ReportList extends AbstractGrid {
    private ReportQueryParam queryParam = new ReportQueryParam();
    private final List<AbstractReportColumn> columns = new ArrayList<>();
    private final List<SelectRowsEventListener> selectRowsListeners = new ArrayList<>();
    private final ReportModel reportModel = new ReportModel();
    private boolean selectedAll;

    public ReportList() {
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public List<AbstractReportColumn> getColumns() {
        return columns;
    }

    public ReportModel getReportModel() {
        return reportModel;
    }

    public void addSelectRowsListener(SelectRowsEventListener listener) {
        selectRowsListeners.add(listener);
    }

    public void setSelectedAll(boolean selectedAll) {
        this.selectedAll = selectedAll;
    }

    public boolean isSelectedAll() {
        return selectedAll;
    }

    public void selectRows(int[] rows, int focusRow) {
        getEntryState().setSelectedRows(rows);
        getEntryState().setFocusRow(focusRow);
    }

    /**
     * Runs the report: the header values of the page become the filter; the form plug-ins may check
     * (verifyQuery) and change it (beforeQuery); the data plug-ins the registry names for the form
     * query the rows; then afterQuery.
     */
    private boolean defaultsSet;

    public void submitSearch() {
        if (!(getView() instanceof AbstractFormView)) {
            return;
        }
        AbstractFormView view = (AbstractFormView) getView();
        ReportQueryParam param = new ReportQueryParam();
        DynamicObject header = view.getModel().getDataEntity();
        for (Map.Entry<String, Object> value : header.getValueMap().entrySet()) {
            if (!(value.getValue() instanceof DynamicObjectCollection)) {
                param.getFilter().addFilterItem(value.getKey(), header.get(value.getKey())); // a base data field: its object
            } else if (header.getDynamicObjectType().getProperty(value.getKey()) instanceof kd.bos.entity.property.MulBasedataProp) {
                param.getFilter().addFilterItem(value.getKey(), picked((DynamicObjectCollection) value.getValue()));
            }
        }
        List<AbstractReportFormPlugin> formPlugins = new ArrayList<>();
        for (IFormPlugin plugin : view.getPlugins()) {
            if (plugin instanceof AbstractReportFormPlugin) {
                formPlugins.add((AbstractReportFormPlugin) plugin);
            }
        }
        // the default query parameters are set once, at the report's first search, as on the platform's page load
        boolean first = !defaultsSet;
        defaultsSet = true;
        for (AbstractReportFormPlugin plugin : formPlugins) {
            if (first) {
                plugin.initDefaultQueryParam(param);
            }
            if (!plugin.verifyQuery(param)) {
                return;
            }
        }
        for (AbstractReportFormPlugin plugin : formPlugins) {
            plugin.beforeQuery(param);
        }
        queryParam = param;
        reportModel.rows.clear();
        FormConfig config = FormMetadataCache.getFormConfig(view.getFormId());
        if (config != null) {
            for (String className : config.getPlugins()) {
                runDataPlugin(view, className, param);
            }
        }
        for (AbstractReportFormPlugin plugin : formPlugins) {
            plugin.afterQuery(param);
        }
    }

    /** A multi-select filter's value: the base data objects picked (each row's fbasedataid), null when none is picked. */
    private static DynamicObjectCollection picked(DynamicObjectCollection rows) {
        DynamicObjectCollection objects = new DynamicObjectCollection();
        for (DynamicObject row : rows) {
            if (row.getDynamicObject("fbasedataid") != null) {
                objects.add(row.getDynamicObject("fbasedataid"));
            }
        }
        return objects.isEmpty() ? null : objects;
    }

    private void runDataPlugin(AbstractFormView view, String className, ReportQueryParam param) {
        Object plugin;
        try {
            plugin = Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError e) {
            return;
        }
        if (!(plugin instanceof AbstractReportListDataPlugin)) {
            return;
        }
        AbstractReportListDataPlugin dataPlugin = (AbstractReportListDataPlugin) plugin;
        dataPlugin.setQueryParam(param);
        try {
            List<AbstractReportColumn> cols = dataPlugin.getColumns(new ArrayList<>(columns));
            if (cols != null) {
                columns.clear();
                columns.addAll(cols);
            }
            DataSet data = dataPlugin.query(param, null);
            if (data != null) {
                String[] fields = data.getRowMeta().getFieldNames();
                DynamicObjectType rowType = new DynamicObjectType(view.getFormId());
                for (AbstractReportColumn column : columns) {
                    if (column instanceof kd.bos.entity.report.ReportColumn && "text".equals(((kd.bos.entity.report.ReportColumn) column).getFieldType())) {
                        // a text column holds its value as text, as the platform's report rows do
                        kd.bos.entity.property.TextProp text = new kd.bos.entity.property.TextProp();
                        text.setName(((kd.bos.entity.report.ReportColumn) column).getFieldKey());
                        rowType.addProperty(text);
                    }
                }
                for (Row row : data) {
                    DynamicObject values = new DynamicObject(rowType);
                    for (String field : fields) {
                        values.set(field, row.get(field));
                    }
                    reportModel.rows.add(values);
                }
            }
        } catch (Throwable e) {
            view.showErrorNotification(className + ": " + e);
        }
    }

    @Override
    protected String state() {
        return reportModel.rows.size() + " rows";
    }

    /** The rows the last query returned. */
    public static class ReportModel {
        private final List<DynamicObject> rows = new ArrayList<>();

        public int getRowCount() {
            return rows.size();
        }

        public DynamicObject getRowData(int row) {
            return row >= 0 && row < rows.size() ? rows.get(row) : null;
        }

        public List<DynamicObject> getRows() {
            return rows;
        }
    }
}
