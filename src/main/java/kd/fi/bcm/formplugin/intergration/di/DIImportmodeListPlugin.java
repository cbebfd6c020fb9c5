/*
 * Lists the integration modes of the current model and lets the user add, edit or delete them. The
 * model id is resolved once when the page opens, cached under "modelId", and re-resolved when the
 * "model" field changes. Each resolution narrows the bill list to rows of that model whose scheme
 * is 0. Adding or editing opens the "di_importmode" form as a modal dialog, and closing it
 * refreshes the list. Deleting first rejects any selection that an integration scheme still
 * references. It then asks for confirmation and removes the modes together with their clear-data
 * configurations.
 */
package kd.fi.bcm.formplugin.intergration.di;

import java.util.EventObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

/**
 * 集成模式
 */
public class DIImportmodeListPlugin extends DIAbstractListPlugin implements HyperLinkClickListener {
    private static final String ctl_billlistap = "billlistap";
    private static final String BTN_ADD = "btn_add";
    private static final String BTN_REFRESH = "btn_refresh";
    private static final String BTN_DELETE = "btn_delete";
    private static final String DELETE_CONFIRM = "delete_confirm";
    private static final String LISTGRID = "listgridviewap";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        // The custom parameter must hold a Long, or this cast throws ClassCastException.
        Long modelId = (Long) formShowParameter.getCustomParam("modelId");
        // Zero is treated like an absent id, so the user's last saved model selection for the
        // "model" field is used instead.
        if (modelId == null || modelId.longValue() == 0) {
            String modelIdStr = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model");
            if (StringUtils.isNotEmpty(modelIdStr))
                modelId = LongUtil.toLong(modelIdStr);
        }

        // Both sources can fail and leave modelId null; the page cache is then left untouched, but
        // the field below is still set to null.
        if (modelId != null) {
            this.getPageCache().put("modelId", modelId.toString());
        }

        this.getModel().setValue("model", modelId);

        // Runs after the model field is set, so the list filter is built from the model just
        // resolved.
        refreshBillList(this);

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList billList = this.getControl(ctl_billlistap);
        // Clicking a row's hyperlink opens that row in edit mode through hyperLinkClick.
        billList.addHyperClickListener(this);

    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        BillListHyperLinkClickEvent list = (BillListHyperLinkClickEvent) e;
        // The row's primary key must be a Long; passing a non-null id makes openAddPage open the
        // form in EDIT status.
        openAddPage((Long) list.getCurrentRow().getPrimaryKeyValue());
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Keys that match no case are ignored; a null key would throw NullPointerException,
        // because Java switches on strings call hashCode.
        switch (key) {
            case BTN_ADD:
                openAddPage(null);
                break;
            case BTN_REFRESH:
                refreshBillList(this);
                break;
            case BTN_DELETE:
                deleteBill();
                break;
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        switch (actionId) {
            // Matches the action id given to CloseCallBack in openAddPage, so the list reloads
            // after the edit dialog closes.
            case "di_importmode":
                refreshBillList(this);
                break;
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        switch (callBackId) {
            case DELETE_CONFIRM:
                if (MessageBoxResult.Yes.equals(mbce.getResult())) {
                    BillList billList = (BillList) getView().getControl(ctl_billlistap);
                    // The selection is read again at confirmation time rather than carried over
                    // from deleteBill.
                    ListSelectedRowCollection rows = billList.getSelectedRows();
                    Object[] ids = rows.getPrimaryKeyValues();

                    checkDeleteStatus(ids);

                    doDelete(ids);
                    // The refresh also clears the selection, so ids of deleted rows cannot be
                    // submitted a second time.
                    refreshBillList(this);
                    getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "ISSchemeListPlugin_35", "fi-bcm-formplugin"));

                }
                break;
        }

    }

    private void doDelete(Object[] ids) {
        // Removes the modes first, then every bcm_iscleardataconfig row whose importmode points at
        // one of the deleted ids.
        DeleteServiceHelper.delete("di_importmode", new QFilter[]{new QFilter("id", "in", ids)});

        DeleteServiceHelper.delete("bcm_iscleardataconfig", new QFilter[]{new QFilter("importmode", "in", ids)});
    }

    private void checkDeleteStatus(Object[] ids) {
    }

    private void deleteBill() {
        BillList billList = (BillList) getView().getControl(ctl_billlistap);
        ListSelectedRowCollection rows = billList.getSelectedRows();
        // One or more selected rows are allowed; with none, a short tip is shown for 1500 ms and
        // nothing is deleted.
        if (rows != null && rows.size() >= 1) {
            Object[] ids = rows.getPrimaryKeyValues();

            // If even one selected mode is referenced, the whole batch is refused and the tip
            // stays for 10000 ms.
            if (checkReferenceSchemeIds(ids)) {
                getView().showTipNotification(ResManager.loadKDString("所选集成模式中存在已被集成方案引用，不能被删除，如需删除请先修改引用此集成模式的集成方案。", "DIImportmodeListPlugin_1", "fi-bcm-formplugin"), 10000);
            } else {
                getView().showConfirm(ResManager.loadKDString("确认是否删除？", "ISSchemeListPlugin_32", "fi-bcm-formplugin"),
                        MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener(DELETE_CONFIRM, this));
            }
        } else {
            getView().showTipNotification(ResManager.loadKDString("请选择一条要删除的数据。", "VariableListPlugin_3", "fi-bcm-formplugin"), 1500);
        }
    }

    private Boolean checkReferenceSchemeIds(Object[] ids) {
        QFilter filter = new QFilter("importmodeid", "in", ids);
        // Returns true as soon as any bcm_isscheme row has an importmodeid among the given ids.
        return QueryServiceHelper.exists("bcm_isscheme", filter.toArray());
    }

    /**
     * 新增和修改
     */
    private void openAddPage(Long id) {
        // A null id opens a blank ADDNEW form, and a non-null id opens that record in EDIT. The
        // current model id travels as KEY_MODEL_ID and fromType as "DI".
        BaseShowParameter formShowParameter = new BaseShowParameter();
        formShowParameter.setFormId("di_importmode");

        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        formShowParameter.setCustomParam("fromType", "DI");

        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setPkId(id);
        formShowParameter.setStatus(id == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "di_importmode"));
        getView().showForm(formShowParameter);

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if ("model".equals(e.getProperty().getName())) {
            // Only the first change-set entry is read. Clearing the field gives a null value,
            // which is skipped, so the cached model id and the list stay as they were.
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (newValue != null) {
                this.getPageCache().put("modelId", newValue.getString("id"));
                // Storing the id back into the show parameter keeps later reads of the "modelId"
                // custom parameter in step with the field.
                this.getView().getFormShowParameter().setCustomParam("modelId", newValue.getLong("id"));
                UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), newValue.getString("id"));
                refreshBillList(this);
            }
        }
    }

    /**
     * 刷新记录，即重新查询一次并显示
     */
    private void refreshBillList(AbstractBaseListPlugin plugin) {
        FilterParameter fp = new FilterParameter();
        QFilter filter = new QFilter("model", "=", getModelId());
        //集成模式 scheme 为0
        filter.and("scheme", "=", Long.valueOf(0));
        fp.setFilter(filter);
        BillList billList = (BillList) plugin.getControl(ctl_billlistap);
        billList.setFilterParameter(fp);
        billList.refresh();
        // Clearing the selection after the reload stops stale row ids from being used by a later
        // delete.
        billList.clearSelection();
    }

}
