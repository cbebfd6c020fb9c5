/*
 * Runs a list of extended data models scoped to the current model. Toolbar clicks add, delete,
 * enable, disable, refresh, export, exit or pass rows to a data-dump dialog, and each action reads
 * the list's current selection itself. The list filter is built from getModelId() when data is
 * created, on refresh and when the "model" field changes. Adding opens a modal dialog whose close
 * ("add") opens the editor tab, and closing that tab ("open") refreshes the list. Deleting goes
 * through checks, then a confirm prompt keyed "btn_delete", then one transaction that removes the
 * models with their field and dimension rows.
 */
package kd.fi.bcm.formplugin.dimensionnew.extend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.extdata.ExportExtModelServiceHelper;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.common.LogConstant;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

public class ExtendsModelListPlugin extends AbstractBaseListPlugin implements HyperLinkClickListener {

    /**
     * Action name sent to the client proxy along with the exported file URL, so the client
     * downloads it.
     */
    private static final String DOWNLOAD = "download";
    /**
     * Key of the list control that every action reads its selection from.
     */
    private static final String BILLLISTAP = "billlistap";
    /**
     * Close-callback id given to the data-dump dialog.
     */
    private static final String EXT_DATA_DUMP = "extdatadump";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar keys handled in itemClick. The list also sends row clicks and hyperlink clicks
        // to this plugin.
        addItemClickListeners("btn_add", "btn_delete", "btn_enable", "btn_unable", "btn_refresh", "btn_exit","btn_datadump");
        BillList billList = this.getControl(BILLLISTAP);
        billList.addListRowClickListener(this);
        billList.addHyperClickListener(this);
        BasedataEdit basedataEdit = this.getControl("model");
        // The filter is rebuilt from current data each time the model picker opens, so the picker
        // lists only models that have an enabled extended dimension.
        basedataEdit.addBeforeF7SelectListener( evt -> evt.getCustomQFilters().add(getExistExtendsDimFilter()));
    }

    /**
     * Collects the model ids of all bcm_dimension_ext rows with enable "1" into a set, so repeats
     * collapse. For example, enabled rows for models 10, 10 and 12 give the filter id in (10, 12).
     */
    private QFilter getExistExtendsDimFilter() {
        Set<Long> modelIds = new HashSet<>();
        DynamicObject[] result = BusinessDataServiceHelper.load("bcm_dimension_ext", "model.id", new QFilter("enable", "=", "1").toArray());
        if (result != null && result.length > 0){
            for (DynamicObject object : result){
                modelIds.add(object.getLong("model.id"));
            }
        }
        return new QFilter("id","in", modelIds );
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Defaults the model field to the current model and limits the list to that model, sorted
        // by id.
        this.setValue("model", getModelId());
        BillList billList = this.getControl(BILLLISTAP);
        billList.setFilterParameter(new FilterParameter(new QFilter("model", "=", this.getModelId()), "id"));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Cases with a guard show a tip and return early, so the later checks run only on a
        // non-empty selection.
        switch (itemKey) {
            case "btn_add":
                if(getValue("model") == null){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "ExtendsModelListPlugin_3",
                            "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                openNewFormPage();
                break;
            case "btn_refresh":
                refreshList();
                break;
            case "btn_delete":
                BillList billlist = this.getControl(BILLLISTAP);
                ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
                if(selectedRows == null || selectedRows.size() == 0){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的数据模型。", "ExtendsModelListPlugin_2",
                            "fi-bcm-formplugin", new Object[0]));
                    return;
                }

                //预置的拓展模型不允许删除
                List<String> selectRowNums = selectedRows.stream().map(o -> o.getNumber()).collect(Collectors.toList());
                if(selectRowNums.contains("INTR_SALE") || selectRowNums.contains("INTR_PURCHASE") || selectRowNums.contains("INTR_CONSOL") || selectRowNums.contains("INVEST")){
                    this.getView().showTipNotification(ResManager.loadKDString("预置的拓展数据模型不允许删除。", "ExtendsModelListPlugin_6",
                            "fi-bcm-formplugin", new Object[0]));
                    return;
                }

                //已被集成方案引用不允许删除拓展模型
                List<Long> selectRowIds = selectedRows.stream().map(o -> (Long)o.getPrimaryKeyValue()).collect(Collectors.toList());
                // A single scheme that references any selected model blocks deleting all of them.
                if(getIsUsedByIntergrationScheme(selectRowIds)){
                    this.getView().showTipNotification(ResManager.loadKDString("已被集成方案引用，不允许修改拓展数据模型的字段或删除拓展数据模型。", "ExtendsModelListPlugin_10",
                            "fi-bcm-formplugin", new Object[0]));
                    return;
                }

                // Passing the checks only shows the prompt. The delete itself runs later in
                // confirmCallBack, and only if the user answers Yes.
                boolean canDelete = this.checkDeleteStatus(selectedRows);
                if (canDelete) {
                    ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("btn_delete",this);
                    this.getView().showConfirm(
                            ResManager.loadKDString("确定要删除选中数据模型吗？", "ExtendsModelListPlugin_0", "fi-bcm-formplugin", new Object[0]),
                            MessageBoxOptions.YesNo, confirmCallBackListener);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("选中数据模型有报表模板或权益抵销底稿模板引用，或已有数据，无法删除。", "ExtendsModelListPlugin_1",
                            "fi-bcm-formplugin", new Object[0]));
                }
                break;
            case "btn_enable":
                // "1" and "0" are the stored enable values that updateStatus compares against and
                // writes.
                updateStatus("1");
                break;
            case "btn_unable":
                updateStatus("0");
                break;
            case "btn_exit":
                this.getView().close();
                break;
            case "btn_import":
                openImportFormPage();
                break;
            case "btn_export":
                BillList billlist1 = this.getControl(BILLLISTAP);
                ListSelectedRowCollection selectedRows1 = billlist1.getSelectedRows();
                if(selectedRows1 == null || selectedRows1.size() == 0){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要导出的数据模型。", "ExtendsModelListPlugin_9",
                            "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                // The log entry is written after the download action is queued, with an empty
                // detail text.
                exportModelData(selectedRows1);
                //写操作日志
                writeOperationLog(getOperationExport(), "");
                break;
            case "btn_datadump":
                extendsDataDump();
                break;
            default:
                break;
        }
    }

    private String getOperationExport(){
        return ResManager.loadKDString("导出拓展数据模型", "ExtendsModelListPlugin_12",
                "fi-bcm-formplugin", new Object[0]);
    }

    private String getOperationDelete(){
        return ResManager.loadKDString("删除拓展数据模型", "ExtendsModelListPlugin_13",
                "fi-bcm-formplugin", new Object[0]);
    }

    private void exportModelData(ListSelectedRowCollection selectedRows) {
        List<String> selectRowNums = selectedRows.stream().map(o -> o.getNumber()).collect(Collectors.toList());
        // The service builds a JSON array for the selected model numbers within the current model.
        // It is pretty-printed, keeping null map values and formatting dates, then turned into a
        // file whose URL is pushed to the client.
        JSONArray json = ExportExtModelServiceHelper.getModel(selectRowNums, this.getModelId());
        String pretty = JSON.toJSONString(json, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat);

        String url= ExportExtModelServiceHelper.downloadJsonFile(pretty);

        IClientViewProxy parentView = this.getView().getService(IClientViewProxy.class);
        parentView.addAction(DOWNLOAD, url);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        // Requires both a Yes answer and the delete prompt's callback id. Any other answer or
        // prompt only reaches the parent handling.
        if ((MessageBoxResult.Yes.getValue() == event.getResult().getValue()) && "btn_delete".equals(callBackId)) {
            deleteRecord();
        }
    }

    /**
     * Returns true only when all three checks are false: no data in the extended models, no data
     * in the invest extended model for these numbers, and no references to these ids. The two data
     * checks go by the model's show number, and the reference check goes by model id.
     */
    private boolean checkDeleteStatus(ListSelectedRowCollection selectedRows) {
        List<String> selectRowNums = selectedRows.stream().map(o -> o.getNumber()).collect(Collectors.toList());
        List<Long> selectRowIds = selectedRows.stream().map(o -> (Long)o.getPrimaryKeyValue()).collect(Collectors.toList());
        //有数据或被引用则不可删除
        boolean extModelExistData = ExtDataServiceHelper.isExtModelExistData(this.getModelShowNumber(), selectRowNums);
        boolean isExistDataOfInvestExtModel = ExtDataServiceHelper.isExistDataOfInvestExtModel(this.getModelShowNumber(), selectRowNums);
        Boolean extModelUsed = ExtDataServiceHelper.isExtModelUsed(this.getModelId(), selectRowIds);
        if ((!extModelExistData) && (!isExistDataOfInvestExtModel) && (!extModelUsed)) {
            return true;
        }
        return false;
    }

    /**
     * If any selected model already has the target status, its "number name" pairs are listed in
     * one tip and nothing is saved. For example, enabling A (already "1") together with B ("0")
     * tips about A and leaves B unchanged. Otherwise the status is saved for all selected rows in
     * one update, each is logged, a success tip is shown and the list is refreshed.
     */
    private void updateStatus(String enable) {
        BillList billlist = this.getControl(BILLLISTAP);
        ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
        List<Object> pks = selectedRows.stream().map(o -> o.getPrimaryKeyValue()).collect(Collectors.toList());
        // An empty selection yields an empty pks array; nothing is updated and no success message
        // is shown.
        if (pks.isEmpty()) {
            return;
        }
        //批量更新，状态一致则提示
        Map<Object, DynamicObject> models = BusinessDataServiceHelper.loadFromCache(pks.toArray(), "bcm_extendsmodel");
        StringBuilder sb = new StringBuilder();
        for (DynamicObject model : models.values()) {
            if(enable.equals(model.get("enable"))){
                sb.append(model.get("number")).append(" ").append(model.get("name")).append(" ");
            }
        }
        if(sb.length() > 0){
            if("1".equals(enable)){
                this.getView().showTipNotification(String.format(ResManager.loadKDString("拓展模型“%s”已启用，无需重复操作。", "ExtendsModelListPlugin_7",
                        "fi-bcm-formplugin", new Object[0]), sb.toString()));
            }else if("0".equals(enable)){
                this.getView().showTipNotification(String.format(ResManager.loadKDString("拓展模型“%s”已禁用，无需重复操作。", "ExtendsModelListPlugin_8",
                        "fi-bcm-formplugin", new Object[0]), sb.toString()));
            }
            return;
        }
        // A blank object is created only to get the entity type, so the models can be loaded by
        // primary key.
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_extendsmodel");
        DynamicObject[] object = BusinessDataServiceHelper.load(pks.toArray(), dy.getDynamicObjectType());
        for (DynamicObject dynamicObject : object) {
            dynamicObject.set("enable", enable);
        }
        SaveServiceHelper.update(object);
        // One log entry per saved model, carrying its number and name.
        for (DynamicObject item : object) {
            String number = item.getString("number");
            String name = item.getString("name");
            //写操作日志
            if("1".equals(enable)){
                writeOperationLog(OpItemEnum.ENABLE.getName(),number, name, LogConstant.getOperationStatusSuccess());
            }else if("0".equals(enable)){
                writeOperationLog(OpItemEnum.DISABLE.getName(),number, name, LogConstant.getOperationStatusSuccess());
            }
        }

        if("1".equals(enable)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("启用成功。", "ExtendsModelListPlugin_4",
                    "fi-bcm-formplugin", new Object[0]));
        }else if("0".equals(enable)){
            this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "ExtendsModelListPlugin_5",
                    "fi-bcm-formplugin", new Object[0]));
        }
        // Refreshing also clears the selection that was just acted on.
        this.refreshList();
    }

    /**
     * Runs inside a required transaction. Any exception marks it for rollback and is rethrown as
     * KDBizException with the same message, so the deletes are undone and the error reaches the
     * user. Models are deleted by primary key, then the field and dimension rows whose extmodelid
     * is among those keys.
     */
    private void deleteRecord() {
        try (TXHandle tx = TX.required()) {
            try {
                BillList billlist = this.getControl(BILLLISTAP);
                ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
                List<Object> pks = selectedRows.stream().map(o -> o.getPrimaryKeyValue()).collect(Collectors.toList());

                StringBuilder sb = new StringBuilder();
                // Builds the log text as name（number）、 for each row. For rows A/1 and B/2 this
                // gives "A（1）、B（2）、", and the trailing separator is removed before logging.
                selectedRows.stream().forEach(o -> sb.append(o.getName()).append('（').append(o.getNumber()).append('）').append('、'));

                DynamicObject extmodel = BusinessDataServiceHelper.newDynamicObject("bcm_extendsmodel");
                DeleteServiceHelper.delete(extmodel.getDynamicObjectType(), pks.toArray());
                QFBuilder qb = new QFBuilder("extmodelid", "in", pks);
                DeleteServiceHelper.delete("bcm_extmodelfield", qb.toArray());
                DeleteServiceHelper.delete("bcm_extmodeldim", qb.toArray());
                // Refreshing clears the selection, but the keys and names needed afterwards were
                // already captured above.
                refreshList();

                sb.deleteCharAt(sb.lastIndexOf("、"));
                writeOperationLog(getOperationDelete(), sb.toString());

                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "ExtendsModelListPlugin_11",
                    "fi-bcm-formplugin", new Object[0]));
            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * Reapplies the model filter sorted by id, reloads the rows and clears the selection, so the
     * next action does not act on rows that were changed or removed.
     */
    private void refreshList() {
        BillList billlist = this.getControl(BILLLISTAP);
        billlist.setFilterParameter(new FilterParameter(new QFilter("model", "=", this.getModelId()), "id"));
        billlist.refresh();
        billlist.clearSelection();
    }

    /**
     * True when any integration scheme's extendsmodel is one of the given ids.
     */
    private boolean getIsUsedByIntergrationScheme(List<Long> ids) {
        return QueryServiceHelper.exists("bcm_isscheme", new QFilter[]{new QFilter("extendsmodel", "in", ids)});
    }

    /**
     * Opens the creation dialog as a modal with the current model id. Its close comes back with
     * action "add" to closedCallBack.
     */
    private void openNewFormPage() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bcm_addextendsmodel");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
        CloseCallBack closeCallBack = new CloseCallBack(this, "add");
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);
    }

    /**
     * Same pattern as creation, but the close comes back with action "import".
     */
    private void openImportFormPage() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bcm_extendsmodelimport");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
        CloseCallBack closeCallBack = new CloseCallBack(this, "import");
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // The add dialog returns a serialized string that is decoded into a map. A null map stops
        // here; otherwise the editor opens in a new main tab with the map's group and field, and
        // its close comes back as "open" to refresh the list.
        if ("add".equalsIgnoreCase(actionId)) {
            @SuppressWarnings("unchecked")
            Map<String, String> map = (Map<String, String>) deSerializedBytes((String) evt.getReturnData());
            if (map == null) {
                return;
            }
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("bcm_extendsmodel");
            parameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setCustomParam("group", map.get("group"));
            parameter.setCustomParam("field", map.get("field"));
            CloseCallBack closeCallBack = new CloseCallBack(this, "open");
            parameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(parameter);
        } else if ("open".equalsIgnoreCase(actionId)) {
            refreshList();
        } else if ("import".equalsIgnoreCase(actionId)) {
            // The result dialog opens only when the import dialog returned data, and it receives
            // that data unchanged as "result".
            if (evt.getReturnData() != null) {
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("bcm_extmodel_import_info");
                parameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setCustomParam("result", evt.getReturnData());
                CloseCallBack closeCallBack = new CloseCallBack(this, "importResult");
                parameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(parameter);
            }
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        // Only clicks on the number column open the editor, focused on the clicked row's key.
        if ("number".equals(e.getFieldName())) {
            BillList list = (BillList) e.getSource();
            Object focusId = list.getFocusRowPkId();

            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("bcm_extendsmodel");
            // The page id joins this page's id, the form id and the row key, so each row gets its
            // own page id that stays the same every time that row is clicked.
            parameter.setPageId(this.getView().getPageId() + "bcm_extendsmodel" + focusId);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
            parameter.setCustomParam("focusId", focusId);
            CloseCallBack closeCallBack = new CloseCallBack(this, "open");
            parameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(parameter);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if ("model".equals(e.getProperty().getName())) {
            BillList billlist = this.getControl(BILLLISTAP);
            // Unlike refreshList, this filter sorts the list by modifytime rather than id.
            billlist.setFilterParameter(new FilterParameter(new QFilter("model", "=", this.getModelId()), "modifytime"));
            billlist.refresh();
        }
    }

    /**
     * Loads the current model's bcm_model row on every call and returns its shownumber.
     * checkDeleteStatus calls this twice.
     */
    private String getModelShowNumber() {
        DynamicObject singleModel = BusinessDataServiceHelper.loadSingle(this.getModelId(), "bcm_model");
        return singleModel.getString("shownumber");
    }

    private void extendsDataDump() {
        BillList billList = this.getControl(BILLLISTAP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows == null || selectedRows.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("未选择拓展数据模型。", "ExtendsModelListPlugin_14",
                    "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // The dump dialog receives the model id and the bill-list form of the selection, and its
        // close comes back with EXT_DATA_DUMP.
        ListSelectedRowCollection billListSelectedRowCollection = selectedRows.getBillListSelectedRowCollection();
        FormShowParameter param = new FormShowParameter();
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("bcm_extdatadump");
        param.setCustomParam("model", this.getModelId());
        param.setCustomParam("extModelList", billListSelectedRowCollection);
        param.setCloseCallBack(new CloseCallBack(this, EXT_DATA_DUMP));
        this.getView().showForm(param);
    }
}
