/*
 * Drives a list page of bcm_permissionclass records that is scoped to one model. The chosen model
 * id is kept as a string in the page cache under KEY_MODEL_ID, setFilter limits the rows to the
 * current model, and refreshBillList reloads the list only when the cached id is a valid long.
 * Creating the page or changing the model field first makes sure a record numbered Default exists
 * for that model, then refreshes. Toolbar clicks open a modal edit form, import, export, or ask
 * for delete confirmation; the delete itself runs in confirmCallBack, which rejects Default and
 * referenced classes, deletes the rest and writes data-permission and operation logs.
 */
package kd.fi.bcm.formplugin.permissionclass;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.log.DataPermLogHelper;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.LanguageUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.log.DataPermLogMultiLangEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.BcmBasePluginUtil;
import kd.fi.bcm.formplugin.importhelper.AbsCommonImport;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

/**
 * 权限类实体列表插件
 */
public class PermissionClassFormPlugin extends AbstractBaseListPlugin {

    private static final String TOOL_BARAP = "toolbarap";
    private static final String BUTTON_ADD = "btn_add";
    private static final String BUTTON_UPDATE = "btn_edit";
    private static final String BUTTON_DELETE = "btn_delete";
    /**
     * Also serves as the close-callback action id of the edit form, which closedCallBack checks
     * before refreshing.
     */
    private static final String BUTTON_REFRESH = "btn_refresh";
    /**
     * Entity used for the existence check, saves, export and as the form id of the edit dialog.
     */
    private static final String ENTITY_NAME = "bcm_permissionclass";
    private static final String BILLLISTAP = "billlistap";
    /**
     * Callback id that links the delete confirmation box to confirmCallBack.
     */
    private static final String FORCE_DELETE = "forceDelete";
    /**
     * Return value the edit form must send back for closedCallBack to report a save and refresh.
     */
    private static final String SUCCESS = "success";
    private static final String BUTTON_EXPORT = "btn_export";
    private static final String BUTTON_IMPORT = "btn_import";
    /**
     * Page cache key holding the current model id as a string; refreshBillList and propertyChanged
     * read it.
     */
    private static final String KEY_MODEL_ID = "KEY_MODEL_ID";
    /**
     * Name of the model reference field, used both on this page's data model and on
     * bcm_permissionclass records.
     */
    private static final String Model = "model";
    private static final String MODELTYPE = "modeltype";
    private static final String FIDMMODEL = "fidmmodel";

    /**
     * These getters load localized labels on each call, so operation-log text follows the current
     * language.
     */
    private String getOperationExport() {
        return ResManager.loadKDString("导出", "PermissionClassFormPlugin_0", "fi-bcm-formplugin", new Object[0]);
    }

    private String getOperationStstusSuccess() {
        return ResManager.loadKDString("成功", "PermissionClassFormPlugin_1", "fi-bcm-formplugin", new Object[0]);
    }

    private String getOperationStstusDelete() {
        return ResManager.loadKDString("删除", "PermissionClassFormPlugin_14", "fi-bcm-formplugin", new Object[0]);
    }

    private String getOperationStstusFail() {
        return ResManager.loadKDString("失败", "PermissionClassFormPlugin_2", "fi-bcm-formplugin", new Object[0]);
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The model selector control may not be on the page, so the before-F7 listener is attached
        // only when it exists.
        BasedataEdit basedataEdit = this.getControl(this.getModelSign());
        if (basedataEdit != null) {
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), Model);
        // The id is cached before the Default check and refresh because refreshBillList reads this
        // cache key and returns early if it is not a valid long.
        this.getView().getPageCache().put(KEY_MODEL_ID, modelId);
        this.getModel().setValue(this.getModelSign(), modelId);
        // 默认权限类检测
        this.checkDefaultPermissionClass();
        this.refreshBillList();
    }

    /**
     * Looks for a record numbered Default in the current model; if none exists it saves one with a
     * localized remark, the current user as modifier and the current time, so every model shown
     * here ends up with a Default class.
     */
    private void checkDefaultPermissionClass() {
        // 校验Number为 Default数据是否存在
        QFBuilder range = new QFBuilder(Model, "=", this.getModelId());
        range.add("number", "=", "Default");
        if (!QueryServiceHelper.exists(ENTITY_NAME, range.toArray())) {
            DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
            dyn.set(Model, this.getModelId());
            dyn.set("number", "Default");
            dyn.set("remark", LanguageUtil.getValue("默认权限类","PermissionClassFormPlugin_3","fi-bcm-formplugin"));
            dyn.set("modifier", getUserId());
            dyn.set("modifytime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{dyn});
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        BillList billList = (BillList) this.getControl(BILLLISTAP);
        BaseShowParameter bs = getBaseShowParameter();
        // Each button key maps to one action; keys not listed here do nothing beyond the base
        // class handling.
        switch (key) {
            case BUTTON_ADD: {
                bs.setStatus(OperationStatus.ADDNEW);
                this.getView().showForm(bs);
            }
            break;
            case BUTTON_REFRESH: {
                refreshBillList();
            }
            break;
            case BUTTON_DELETE: {
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                // An empty selection stops here with a tip, so the confirmation box is only shown
                // when at least one row is selected.
                if (CollectionUtils.isEmpty(selectedRows)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选中操作行。","PermissionClassFormPlugin_4","fi-bcm-formplugin"));
                    return;
                }
                if (selectedRows.size() > 0) {
                    // Nothing is deleted here; the rows are read again and deleted in
                    // confirmCallBack once the user answers Yes.
                    ConfirmCallBackListener confirm = new ConfirmCallBackListener(FORCE_DELETE, this);
                    String tip = "";
                    if (selectedRows.size() == 1) {
                        tip = ResManager.loadKDString("您确认删除该权限类吗？", "PermissionClassFormPlugin_5", "fi-bcm-formplugin", new Object[0]);
                    } else {
                        tip = ResManager.loadKDString("您确认删除多个权限类吗？", "PermissionClassFormPlugin_6", "fi-bcm-formplugin", new Object[0]);
                    }
                    this.getView().showConfirm(tip, MessageBoxOptions.YesNo, confirm);
                }
                break;
            }
            case BUTTON_IMPORT: {
                CloseCallBack closeCallBack = new CloseCallBack(this, "importdataback");
                ApplicationTypeEnum typeEnum = ApplicationTypeEnum.getApplication(this.getBizAppId());
                String listName = ResManager.loadKDString("权限类", "PermissionClassFormPlugin_7", "fi-bcm-formplugin", new Object[0]);
                AbsCommonImport.invokeOperation(ENTITY_NAME, "kd.fi.bcm.formplugin.permissionclass.PermissionClassImport", closeCallBack, this.getModelId(), typeEnum, getView(), listName);
                break;
            }
            case BUTTON_EXPORT:
                try {
                    // The filter always limits export to the current model; selected rows narrow
                    // it further. For example, with rows of ids 11 and 12 selected only those two
                    // are exported, while with no selection every class of the model is exported.
                    QFBuilder filter = new QFBuilder(Model, "=", this.getModelId());
                    BillList list = (BillList) this.getControl("billlistap");
                    if (list.getSelectedRows().size() != 0) {
                        ListSelectedRowCollection rows = list.getSelectedRows();
                        List<Object> ids = new ArrayList<>();
                        for (ListSelectedRow row : rows) {
                            ids.add(row.getPrimaryKeyValue());
                        }
                        filter.add("id", "in", ids);
                    }
                    this.exportData(ENTITY_NAME, filter.toArray(), ResManager.loadKDString("权限类列表导出", "PermissionClassFormPlugin_8", "fi-bcm-formplugin", new Object[0]), "bcm_permissionclass_IMPT_S");
                    // 写入审计日志
                    writeOperationLog(getOperationExport(),getOperationStstusSuccess());
                } catch (Exception e) {
                    writeOperationLog(getOperationExport(),getOperationStstusFail());
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("导出失败：%s。", "PermissionClassFormPlugin_9", "fi-bcm-formplugin", new Object[0]), e.getMessage()));

                }
                break;
        }
    }

    /**
     * Builds a modal dialog for bcm_permissionclass that carries the model id, the id of the
     * fidm_model record whose model matches (when one exists) and modeltype "1", and registers
     * BUTTON_REFRESH as the close action so closedCallBack can refresh after a save.
     */
    private BaseShowParameter getBaseShowParameter() {
        BaseShowParameter bs = new BaseShowParameter();
        bs.setFormId(ENTITY_NAME);
        bs.getOpenStyle().setShowType(ShowType.Modal);
        bs.setCustomParam(this.getModelSign(), this.getModelId());
        QFilter modelFilter = new QFilter("model", "=", getModelId());
        DynamicObject fidmModel = BusinessDataServiceHelper.loadSingleFromCache("fidm_model", new QFilter[]{modelFilter});
        if (fidmModel != null) {
            bs.setCustomParam(FIDMMODEL, fidmModel.getLong("id"));
        }
        bs.setCustomParam(MODELTYPE, "1");
        bs.setCloseCallBack(new CloseCallBack(this, BUTTON_REFRESH));
        return bs;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only changes to the model selector field are handled; other properties are ignored.
        if (e.getProperty().getName().equals(this.getModelSign())) {
            DynamicObject model = (DynamicObject) this.getModel().getValue(Model);
            // A cleared model field is set back to the cached id, so the page keeps a model; a new
            // choice replaces the cached id.
            if (model == null) {
                this.getModel().setValue(Model, this.getView().getPageCache().get(KEY_MODEL_ID));
            } else {
                this.getView().getPageCache().put(KEY_MODEL_ID, model.getString("id"));
            }
            // 默认权限类检测
            this.checkDefaultPermissionClass();
            this.refreshBillList();
            // 记录用户当前选择的体系
            this.savetUserSelectWhenOtherChange(this.getModelSign(), new UserSelectModel());
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        // Runs only for the delete confirmation and only when the user chose Yes.
        if (FORCE_DELETE.equals(mbce.getCallBackId()) && MessageBoxResult.Yes.equals(mbce.getResult())) {
            BillList billList = (BillList) this.getControl(BILLLISTAP);
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // The null check only guards the capacity used for the id list.
            int size = Objects.nonNull(selectedRows) ? selectedRows.size() : 0;
            List<Long> list = Lists.newArrayListWithCapacity(size);
            for (ListSelectedRow selectedRow : selectedRows) {
                // 默认权限类 Number=Default 不能删除
                if (selectedRow.getNumber().equalsIgnoreCase("Default")) {
                    this.getView().showErrorNotification(ResManager.loadKDString("默认权限类不能删除。","PermissionClassFormPlugin_10","fi-bcm-formplugin"));
                    return;
                }
                list.add((Long) selectedRow.getPrimaryKeyValue());
            }
            // If any selected id is distributed or referenced, the whole batch is refused and no
            // row is deleted.
            if (PermClassEntityHelper.checkDistribute(list, getModelId()) || PermClassEntityHelper.checkIsItReferenced(list, getModelId())) {
                this.getView().showTipNotification(ResManager.loadKDString("权限类已被引用不能删除。","PermissionClassFormPlugin_11","fi-bcm-formplugin"));
                return;
            }
            QFilter qFilter = new QFilter("id", "in", list);
            // Numbers are queried before the delete because the rows are gone afterwards and the
            // logs need them.
            DynamicObjectCollection dys = QueryServiceHelper.query(ENTITY_NAME, "id,number", new QFilter[]{qFilter});
            try {
                DeleteServiceHelper.delete(billList.getEntityType(), list.toArray());
                String bizAppId = this.getBizAppId();
                // One data-permission log record is built for each deleted class, and the batch
                // insert is only called when there is at least one.
                ArrayList<DynamicObject> permlogs = new ArrayList<>(1);
                for (DynamicObject dynamicObject : dys) {
                    DynamicObject logs = DataPermLogHelper.newPermClassControlLog(getModelId(),
                            dynamicObject.getString("number"),
                            DataPermLogMultiLangEnum.PermCLASS_DELETE.getOperateName(),
                            bizAppId);
                    permlogs.add(logs);
                }
                if (permlogs.size() > 0) {
                    DataPermLogHelper.batchInsertDataPermLog(permlogs);
                }
                // 写入审计日志
                writeDelLog(dys);
            } catch (KDException e) {
                // On a failed delete the error is logged, a failure operation log is written, and
                // the list is refreshed so the stale selection is cleared.
                log.error(e);
                writeOperationLog(getOperationStstusDelete(), getOperationStstusFail());
                this.getView().showErrorNotification(e.getMessage());
                this.refreshBillList();
                return;
            }
            // The success message and refresh run only when the delete above did not throw.
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。","PermissionClassFormPlugin_15","fi-bcm-formplugin"));
            this.refreshBillList();
        }
    }

    /**
     * Writes one operation-log entry per deleted record, formatted as number, comma, delete label
     * and success label; with number PC01 and Chinese labels the text is "PC01,删除成功".
     */
    private void writeDelLog(List<DynamicObject> delDoc) {
        for (DynamicObject dy : delDoc) {
            String number = dy.getString("number");
            String log = String.format("%s,%s%s", number,getOperationStstusDelete(),getOperationStstusSuccess());
            OperationLogUtil.writeOperationLog(getView(), getOperationStstusDelete(), log, getModelId());
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Only string return data is considered; closing the dialog without such data, or with any
        // value other than "success", leaves the list unchanged.
        Object data = closedCallBackEvent.getReturnData();
        if (data instanceof String) {
            String status = (String) data;
            if (BUTTON_REFRESH.equals(closedCallBackEvent.getActionId()) && SUCCESS.equals(status)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。","PermissionClassFormPlugin_12","fi-bcm-formplugin"));
                this.refreshBillList();
            }
        }

    }


    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The default hyperlink action is cancelled so the row always opens through the modal
        // dialog built below.
        args.setCancel(true);
        // Users with root permission on the model skip the check; others are checked against a
        // fixed permission key, and a result of 0 throws, which stops the dialog from opening.
        if (!MemberPermHelper.ifUserHasRootPermByModel(this.getUserId(), String.valueOf(this.getModelId()))) {
            int is = BcmBasePluginUtil.checkPermission(getUserId(), this.getModelId(), AppMetadataCache.getAppInfo(this.getBizAppId()).getId(), this.getView().getEntityId(), "4715a0df000000ac");
            if (is == 0) {
                throw new KDBizException(ResManager.loadKDString("您没有此操作权限。","PermissionClassFormPlugin_13","fi-bcm-formplugin"));
            }
        }
        BillList list = (BillList) this.getControl(BILLLISTAP);
        BaseShowParameter bs = getBaseShowParameter();
        // The focused row's primary key selects the record to edit, and the extra "edit" parameter
        // is passed alongside the edit status.
        bs.setPkId(list.getFocusRowPkId());
        bs.setStatus(OperationStatus.EDIT);
        bs.setCustomParam("edit", "edit");
        this.getView().showForm(bs);
    }

    /**
     * Reads the model id from the page cache rather than the data model, so nothing is refreshed
     * until afterCreateNewData or propertyChanged has cached a valid id.
     */
    private void refreshBillList() {
        String modelId = this.getView().getPageCache().get(KEY_MODEL_ID);
        if (!LongUtil.isvalidLong(modelId)) {
            return;
        }
        BillList billList = (BillList) this.getControl(BILLLISTAP);
        // Selection is cleared before reloading so a later delete or export does not act on rows
        // chosen before the refresh.
        billList.clearSelection();
        billList.refresh();
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Without a valid model id the filter 1 = 2 matches no rows, so the list stays empty
        // instead of showing classes from every model.
        if (!LongUtil.isvalidLong(this.getModelId())) {
            e.getQFilters().add(new QFilter("1", "=", 2));
            return;
        }
        e.getQFilters().add(new QFilter(Model, "=", getModelId()));
    }
}
