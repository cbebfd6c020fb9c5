/*
 * Backs a list of model OLAP operation records that serves three modes chosen by show parameters:
 * an adjustment progress page, a log view, and a scheme picker split by run mode. initialize picks
 * the list's form id, afterCreateNewData builds the model filter, and a wrapped data provider
 * tidies the status and failedlog columns. Toolbar fill, hyperlink and double-click actions return
 * the chosen primary key to the parent. Deletion runs through a confirm dialog whose callback
 * deletes the selected ids. Export rebuilds the same filter to query rows and write an Excel file.
 */
package kd.fi.bcm.formplugin.model;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.adjust.operation.AdjustOperationThreadHelper;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.util.ImportAndExportUtil;

public class ModelOlapOperationListPlugin extends AbstractBaseListPlugin {
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    private static final String BCM_MODELOLAP_RECORD = "bcm_modelolap_record";
    private static final String STORAGETYPE = "storagetype";//方案类型
    private static final String RUNMODEL = "runmodel";//运行方案模式
    private static final String BILLLISTTAP = "billlistap";
    private static final String BTN_DELETE = "btn_delete";//删除按钮


    @Override
    public void initialize() {
        super.initialize();
        // The adjust check comes first, so an adjust page never reads isShowLog.
        BillList billList = this.getControl(BILLLISTTAP);
        if (isAdjustPage()) {
            //billList页面为调整进度表
            billList.setBillFormId("bcm_adjustprogressentity");
        } else {
            // isShowLog unboxes the custom param, so log and template views need it set; a missing
            // value would throw a NullPointerException.
            billList.setBillFormId(isShowLog() ? "bcm_modelolap_list" : "bcm_modelolap_template");
        }
        //加入创建列表数据提供者的监听器
        billList.addCreateListDataProviderListener(this::beforeCreateListDataProvider);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        BillList billList = this.getControl(BILLLISTTAP);
        // Passing this as the double-click listener routes those clicks to listRowDoubleClick.
        billList.addListRowDoubleClickListener(this);
        billList.addHyperClickListener(this::billListHyperLinkClick);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        BillList billList = this.getControl(BILLLISTTAP);
        switch (key) {
            case "baritemap":
                // Refreshing and then clearing the selection keeps stale keys from feeding a later
                // delete or export.
                billList.refreshData();
                billList.clearSelection();
                break;
            case "btn_fill":

                ListSelectedRowCollection selectRow = billList.getSelectedRows();
                // Exactly one row is required; zero or several rows raise a business exception
                // shown to the user.
                if (selectRow.size() != 1) {
                    throw new KDBizException(ResManager.loadKDString("\u8bf7\u9009\u62e9\u4e00\u4e2a\u65b9\u6848\u8fdb\u884c\u64cd\u4f5c\u3002",
                            "ModelOlapOperationListPlugin_0", FI_BCM_FORMPLUGIN, new Object[0]));
                }
                actionFillIn((Long) selectRow.get(0).getPrimaryKeyValue());
                break;
            case BTN_DELETE:
                ListSelectedRowCollection selectRows = billList.getSelectedRows();
                if (selectRows.isEmpty()) {
                    throw new KDBizException(ResManager.loadKDString("\u8bf7\u81f3\u5c11\u9009\u62e9\u4e00\u4e2a\u65b9\u6848\u8fdb\u884c\u5220\u9664\u3002",
                            "ModelOlapOperationListPlugin_1", FI_BCM_FORMPLUGIN, new Object[0]));
                }
                // The callback id equals the button key, so confirmCallBack can tell this dialog
                // apart from others.
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(BTN_DELETE);
                this.getView().showConfirm(ResManager.loadKDString("\u6b64\u64cd\u4f5c\u5c06\u5220\u9664\u5df2\u9009\u65b9\u6848\uff0c\u4ecd\u8981\u8fdb\u884c\uff1f", "ModelOlapOperationListPlugin_2", FI_BCM_FORMPLUGIN, new Object[0]),
                        MessageBoxOptions.YesNo, ConfirmTypes.Delete, confirmCallBacks);
                break;
            case "btn_export":
                exportExcel();
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {

        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        BillList billList = this.getControl(BILLLISTTAP);
        // Any result other than "No" counts as a confirmation; the delete uses the rows still
        // selected when the dialog closes.
        if (BTN_DELETE.equals(callBackId) && !"No".equals(messageBoxClosedEvent.getResultValue())) {
            //调用删除
            DeleteServiceHelper.delete(BCM_MODELOLAP_RECORD, new QFilter[]{new QFilter("id", "in", billList.getSelectedRows().getPrimaryKeyValues())});
            //提示删除成功
            this.getView().showSuccessNotification(ResManager.loadKDString("\u5220\u9664\u6210\u529f\u3002", "ModelOlapOperationListPlugin_3", FI_BCM_FORMPLUGIN, new Object[0]));
            //刷新加载列表
            billList.refreshData();
            // The selection is cleared after the refresh so deleted ids are not kept as selected.
            billList.clearSelection();
        }
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);
        // The model custom param is required; casting a missing value to long throws a
        // NullPointerException.
        long modelId = (long) this.getView().getFormShowParameter().getCustomParam("model");
        this.getModel().setValue("model", modelId);
        BillList billList = this.<BillList>getControl(BILLLISTTAP);
        FilterParameter filterParameter = new FilterParameter();
        // model_id is read after setting model, so the filter uses the id of the model just
        // assigned.
        QFilter modelFilter = new QFilter("model", "=", this.getModel().getValue("model_id"));
        filterParameter.setFilter(modelFilter);
        // Non-adjust pages narrow by storagetype, "0" for the log view and "1" otherwise, and the
        // scheme picker also narrows by run mode, "0" in copy mode and "1" otherwise. All these
        // pages sort newest first, while the adjust page filters only by model and hides export.
        if (!isAdjustPage()) {
            if (isShowLog()) {
                filterParameter.setFilter(modelFilter.and(new QFilter(STORAGETYPE, "=", "0")));
            } else {
                filterParameter.setFilter(modelFilter.and(new QFilter(STORAGETYPE, "=", "1")));
                filterParameter.setFilter(modelFilter.and(new QFilter(RUNMODEL, "=", isCopy() ? "0" : "1")));
            }
            filterParameter.setOrderBy("createdate desc");
        } else {
            this.getView().setVisible(false, new String[]{"btn_export"});
        }
        billList.setFilterParameter(filterParameter);
    }

    /**
     * 处理列表数据中的特殊字段：去除状态两端空格，调整进度表页面填充失败日志链接文本
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // An anonymous subclass wraps the default provider so every page of data passes through
        // this post-processing.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int startRow, int pageSize) {
                DynamicObjectCollection rows = super.getData(startRow, pageSize);
                if (rows.isEmpty()) {
                    return rows;
                }
                // Only the first row's entity type is checked; lists whose entity has no status
                // property are returned untouched.
                if (!rows.get(0).getDataEntityType().getProperties().containsKey("status")) {
                    return rows;
                }
                for (DynamicObject row : rows) {
                    row.set("status", row.getString("status").trim());
                    if (isAdjustPage()) {
                        // On the adjust page the failedlog value is overwritten with fixed link
                        // text, and billListHyperLinkClick opens the detail log from that cell.
                        row.set("failedlog", ResManager.loadKDString("\u70b9\u51fb\u67e5\u770b\u8be6\u60c5",
                                "AdjustOperationProgressPlugin_12", FI_BCM_FORMPLUGIN, new Object[0]));
                    }
                }
                return rows;
            }
        });
    }

    private void billListHyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // The id comes from the focused row, not from the selection.
        Long selectId = (Long) ((BillList) hyperLinkClickEvent.getSource()).getFocusRowPkId();
        // Only the failedlog field on the adjust page opens the detail log; every other hyperlink
        // falls through to fill-in.
        if (isAdjustPage() && "failedlog".equals(hyperLinkClickEvent.getFieldName())) {
            AdjustOperationThreadHelper.showDetailLogForm(getView(), selectId);
        } else {
            actionFillIn(selectId);
        }
    }

    @Override
    public void listRowDoubleClick(final ListRowClickEvent evt) {
        // Double clicks do nothing on the adjust page.
        if (isAdjustPage()) {
            return;
        }
        Long selectId = (Long) evt.getCurrentListSelectedRow().getPrimaryKeyValue();
        actionFillIn(selectId);
    }

    private void actionFillIn(Long selectId) {
        // The parent always receives the key, but the log view stays open afterwards while the
        // scheme picker closes.
        this.getView().returnDataToParent(selectId);
        if (!isShowLog()) {
            this.getView().close();
        }
    }


    /**
     * 是否查看日志
     */
    private boolean isShowLog() {
        return (boolean) this.getView().getFormShowParameter().getCustomParam("isShowLog");
    }

    /**
     * true为复制模式
     */
    private boolean isCopy() {
        return (boolean) this.getView().getFormShowParameter().getCustomParam("isCopy");
    }

    /**
     * 是否为调整进度表界面
     */
    private boolean isAdjustPage() {
        // Adjust mode depends only on whether the param is present, not on its value.
        return this.getView().getFormShowParameter().getCustomParam("adjust") != null;
    }

    /**
     * 查询数据库
     */
    private DynamicObjectCollection queryDatas(String entityName, List<String> selectFieldList, ListSelectedRowCollection selectedRows) {
        // Field names are joined with commas, e.g. ["name", "createdate"] gives "name,createdate";
        // an empty list gives an empty string.
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < selectFieldList.size(); i++) {
            if (i == selectFieldList.size() - 1) {
                stringBuilder.append(selectFieldList.get(i));
            } else {
                stringBuilder.append(selectFieldList.get(i)).append(",");
            }
        }
        String selectFields = stringBuilder.toString();
        DynamicObjectCollection dynamicObjects = null;
        QFilter qFilter = new QFilter("model", "=", getModel().getValue("model_id"));
        // With rows selected, the model filter is replaced by an id filter, so the export covers
        // only the selection; with none, it covers every row of the model.
        if (!selectedRows.isEmpty()) {
            qFilter = new QFilter("id", "in", selectedRows.getPrimaryKeyValues());
        }
        if (!isAdjustPage()) {
            if (isShowLog()) {
                qFilter.and(new QFilter(STORAGETYPE, "=", "0"));
            } else {
                qFilter.and(new QFilter(STORAGETYPE, "=", "1"));
                qFilter.and(new QFilter(RUNMODEL, "=", isCopy() ? "0" : "1"));//区分是否为复制
            }
            dynamicObjects = QueryServiceHelper.query(entityName, selectFields, qFilter.toArray(), "createdate desc");
        } else {
            // The adjust page query has no sort order.
            dynamicObjects = QueryServiceHelper.query(entityName, selectFields, qFilter.toArray());
        }
        return dynamicObjects;
    }

    /**
     * 获取查询字段
     */
    private String getFieldKey(String mainEntityName, IListColumn listColumns) {
        // Columns of the main entity use the bare field key; others are prefixed, e.g. entity "x"
        // with key "y" gives "x.y".
        if (listColumns.getEntityName().equals(mainEntityName)) {
            return listColumns.getListFieldKey();
        }
        return listColumns.getEntityName() + "." + listColumns.getListFieldKey();
    }

    /**
     * 导出Excel
     */
    private void exportExcel() {
        BillList billList = this.getControl(BILLLISTTAP);
        // Control columns are used when present; otherwise the shown columns are used, skipping
        // storagetype and fseq.
        List<Map<String, Object>> listFieldsControlColumns = billList.getListFieldsControlColumns();
        List<IListColumn> showListColumns = billList.getShowListColumns();
        int size = showListColumns.size();
        ListSelectedRowCollection selectRowsexport = billList.getSelectedRows();
        String title = ResManager.loadKDString("\u591a\u7ef4\u6570\u636e\u64cd\u4f5c\u65e5\u5fd7", "ModelOlapOperationListPlugin_4", FI_BCM_FORMPLUGIN, new Object[0]);
        List<String> selectFieldList = new ArrayList<>(size);
        int k = 0;
        String[] captions = new String[size];
        // Slot 0 of the captions is the "#" row-number column, matching the 1-based index written
        // first in each data row.
        captions[k++] = "#";
        if (!listFieldsControlColumns.isEmpty()) {
            for (Map<String, Object> column : listFieldsControlColumns) {
                // visible is cast to Integer, and 0 marks a hidden column that is left out of both
                // captions and fields.
                if ((Integer) column.get("visible") == 0) {
                    continue;//过滤掉visible为0的列表(隐藏列)
                }
                captions[k++] = (String) column.get("caption");
                //字段从listFieldsControlColumns中的listFieldKey取
                selectFieldList.add((String) column.get("listFieldKey"));
            }
        } else {
            for (IListColumn column : showListColumns) {
                if (STORAGETYPE.equals(column.getListFieldKey()) || "fseq".equals(column.getListFieldKey())) {
                    continue;
                }
                captions[k++] = column.getCaption().getLocaleValue();
                selectFieldList.add(getFieldKey(BCM_MODELOLAP_RECORD, column));
            }
        }
        // size is recomputed as one cell per selected field plus the index cell, e.g. 4 fields
        // give rows of 5 cells.
        size = selectFieldList.size() + 1;

        //查询数据库获取数据
        DynamicObjectCollection dynamicObjects = queryDatas(BCM_MODELOLAP_RECORD, selectFieldList, selectRowsexport);
        List<String[]> excelList = new ArrayList<>(dynamicObjects.size());
        int index = 1;
        for (DynamicObject dynamicObject : dynamicObjects) {
            int k1 = 0;
            String[] stringList = new String[size];
            stringList[k1++] = String.valueOf(index++);
            //组装excel数据
            for (String filed : selectFieldList) {
                Object fieldValue = dynamicObject.get(filed);
                // Null values export as empty strings so every row keeps the same column
                // positions.
                if (Objects.isNull(fieldValue)) {
                    stringList[k1++] = "";
                    continue;
                }
                String value = fieldValue.toString();


                // Stored codes "0" and "1" for storagetype and runmode are replaced by localized
                // labels instead of the raw code.
                if (filed.equals(STORAGETYPE)) {
                    if ("0".equals(value)) {
                        stringList[k1++] = ResManager.loadKDString("\u8bb0\u5f55", "ModelOlapOperationListPlugin_5", FI_BCM_FORMPLUGIN, new Object[0]);
                        continue;
                    } else if ("1".equals(value)) {
                        stringList[k1++] = ResManager.loadKDString("\u65b9\u6848", "ModelOlapOperationListPlugin_6", FI_BCM_FORMPLUGIN, new Object[0]);
                        continue;
                    }
                    continue;
                }
                if (filed.equals(RUNMODEL)) {
                    if ("0".equals(value)) {
                        stringList[k1++] = ResManager.loadKDString("\u590d\u5236", "ModelOlapOperationListPlugin_7", FI_BCM_FORMPLUGIN, new Object[0]);
                        continue;
                    } else if ("1".equals(value)) {
                        stringList[k1++] = ResManager.loadKDString("\u6e05\u9664", "ModelOlapOperationListPlugin_8", FI_BCM_FORMPLUGIN, new Object[0]);
                        continue;
                    }
                    continue;
                }

                stringList[k1++] = value;

            }
            excelList.add(stringList);
        }

        // 导出文件并下载
        ThreeTuple<String, String[], List<String[]>> exportData = new ThreeTuple(title, captions, excelList);
        // The export returns a download URL; when it returns null, no download is triggered.
        String url = ImportAndExportUtil.export(title, exportData);
        if (url != null) {
            this.getClientViewProxy().addAction("download", url);
        }

    }

}
