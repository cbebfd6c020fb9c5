/*
 * Backs the list page for special conversion rule records (di_deriverule), showing only rules of
 * the chosen scheme under the catalog node whose id is cached as focusnodeid. Toolbar clicks pass
 * a model check, then dispatch to add, delete, import, export, enable, disable or refresh. Row
 * links and the add button open the rule editor in a new tab, and each dialog's close callback
 * reloads the list. Delete and enable/disable write their changes and operation logs inside a
 * transaction that is rolled back on any failure. Changing the model clears the scheme, and
 * changing the scheme reloads the list.
 */
package kd.fi.bcm.formplugin.intergration.di;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integration.di.service.IDIExportService;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.ControlPropValidateUtil;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.intergration.di.importexport.DIDeriveRuleExportImp;
import kd.fi.bcm.formplugin.util.ImportAndExportUtil;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class DiDeriveRuleListPlugin extends DIAbstractListPlugin implements HyperLinkClickListener {

    private static final String ctl_treeviewap="treeviewap";

    private static final String ctl_billlistap="billlistap";


    /**
     * Key of the scheme basedata field; also the property name matched in beforeF7Select and
     * propertyChanged, and the value read by import and export.
     */
    private static final String ctl_discheme = "scheme";

    private static final String ctl_model = "model";


    @Override
    public void initialize() {
        super.initialize();
        initContainer();
    }

    /**
     * Binding the filter container to di_deriverule makes its filter fields come from that entity,
     * and the title is the localized list name.
     */
    private void initContainer() {
        FilterContainer fc = getControl("filtercontainerap");
        fc.setBillFormId("di_deriverule");
        fc.setTitle(new LocaleString(ResManager.loadKDString("特殊转换规则列表","DiDeriveRuleListPlugin_6",
                "fi-bcm-formplugin", new Object[0])));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The null check skips the F7 listener when the form has no scheme control; without the
        // listener beforeF7Select would never narrow the scheme choices.
        BasedataEdit bdEdit = this.getControl(ctl_discheme);
        if (bdEdit != null) {
            bdEdit.addBeforeF7SelectListener(this);
        }
        BillList billList = getControl(ctl_billlistap);
        // Routes row link clicks to hyperLinkClick, which opens the rule editor for the focused
        // row.
        billList.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Hands an empty list and false to the inherited refreshBillByUserSelect once the page
        // data is created.
        refreshBillByUserSelect(Collections.emptyList(),false);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Cancels the list's default link action, so the only response to a link click is the
        // editor opened by hyperLinkClick.
        args.setCancel(true);
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        // Turns on column filtering and sorting for every list column.
        args.getListColumns().forEach(e -> {
            e.setColumnFilter(true);
            e.setColumnOrder(true);
        });
    }

    /**
     * 校验参数
     */
    public boolean validate() {
        // A present message means validation failed: it is shown as a tip and false is returned,
        // otherwise true.
        Optional<String> showTipMesg = ControlPropValidateUtil.validateData(this.getModel());
        if (showTipMesg.isPresent()) {
            this.getView().showTipNotification(showTipMesg.get());
            return false;
        }
        return true;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // A failed check blocks every button, refresh included.
        if (!validate()){
            return;
        }
        String key = evt.getItemKey();
        // Keys not listed here do nothing beyond the inherited handling.
        switch (key) {
            case "btn_addnew":
                actionAddNew(null);
                break;
            case "btn_delete":
                actionDelete();
                break;
            case "btn_import":
                importRules();
                break;
            case "btn_export":
                exportRules();
                break;
            case "btn_enable":
                actionStatus(Boolean.TRUE);
                break;
            case "btn_disable":
                actionStatus(Boolean.FALSE);
                break;
            case "btn_refresh":
                refreshBillList();
                break;
        }
    }

    private void importRules() {
        // Import needs a scheme, because its id and name go to the import dialog.
        if (this.getModel().getValue(ctl_discheme) == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择方案。","DiDeriveRuleListPlugin_12",
                    "fi-bcm-formplugin", new Object[0]));
            return;
        }
        Long schemeId = ((DynamicObject) this.getModel().getValue(ctl_discheme)).getLong("id");
        String schemeName = ((DynamicObject) this.getModel().getValue(ctl_discheme)).getString("name");

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("di_deriveruleimportstart");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("title",ResManager.loadKDString("特殊转换规则导入","DiDeriveRuleListPlugin_13",
                "fi-bcm-formplugin", new Object[0]));
        showParameter.setCustomParam("schemeId", schemeId);
        showParameter.setCustomParam("schemeName", schemeName);
        // The model number is resolved from the current model id so the import form can work
        // without a second lookup.
        showParameter.setCustomParam("modelNumber", MemberReader.findModelNumberById(getModelId()));
        // The importCloseCallBack id is handled in closedCallBack, which reloads the list once the
        // import dialog closes.
        showParameter.setCloseCallBack(new CloseCallBack(this,"importCloseCallBack"));
        getView().showForm(showParameter);
    }

    private void exportRules() {
        // Export covers only the selected rows; with no selection validateSelected shows a tip and
        // nothing is exported.
        if (validateSelected()){
            Long schemeid = ((DynamicObject) this.getModel().getValue(ctl_discheme)).getLong("id");
            String schemeName = ((DynamicObject) this.getModel().getValue(ctl_discheme)).getString("name");
            BillList billList = (BillList) this.getView().getControl(ctl_billlistap);
            ListSelectedRowCollection rows = billList.getSelectedRows();
            IDIExportService  exportService = new DIDeriveRuleExportImp();
            // The export service builds the workbook from the scheme id and the primary keys of
            // the selected rows.
            XSSFWorkbook workbook =exportService.exportData(schemeid, rows.getPrimaryKeyValues());
            try {
                // The file name is the localized pattern with the scheme name put in place of
                // %1$s.
                String url = ImportAndExportUtil.writeFile(workbook,String.format(ResManager.loadKDString("%1$s_特殊转换规则导出","DiDeriveRuleListPlugin_14",
                                "fi-bcm-formplugin", new Object[0]),schemeName));
                // A download action is sent to the client only when a file url came back.
                if(StringUtils.isNotEmpty(url)){
                    this.getClientViewProxy().addAction("download", url);
                }
            } catch (IOException ex) {
                // The IO error is logged and replaced by a localized business exception, so the
                // user sees a plain failure message.
                log.error(ex.getMessage());
                throw new KDBizException(ResManager.loadKDString("导出失败。", "DiDeriveRuleListPlugin_15",
                        "fi-bcm-formplugin", new Object[0]));
            }

        }
    }

    public void refreshBillList() {
        BillList billList = getControl(ctl_billlistap);
        // Clearing the selection after the reload keeps later delete, export or status actions
        // from acting on rows picked before the refresh.
        billList.refresh();
        billList.clearSelection();
    }


    /**
     * A null id opens the editor in ADDNEW status with the add caption; a rule id opens it in EDIT
     * status with the edit caption, for the same scheme, model and focused catalog.
     */
    private void actionAddNew(Long deriveRuleId) {
        String catalogId = this.getPageCache().get("focusnodeid");
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("di_deriverule_edit");
        // The model id is passed on from the page cache entry KEY_MODEL_ID.
        formShowParameter.setCustomParam("KEY_MODEL_ID", this.getPageCache().get("KEY_MODEL_ID"));
        formShowParameter.setCustomParam("templatecatalog", LongUtil.toLong(catalogId));
        formShowParameter.setCustomParam("scheme", getSchemeId());
        formShowParameter.setCustomParam("deriveRuleId", deriveRuleId);
        formShowParameter.setParentPageId(getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setStatus(deriveRuleId == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        formShowParameter.setCaption(String.format(ResManager.loadKDString("特殊规则%s","DiDeriveRuleListPlugin_7",
                "fi-bcm-formplugin", new Object[0]),deriveRuleId==null?OpItemEnum.ADD.getName():OpItemEnum.BTN_EDIT.getName()));
        // The refreshBill id is handled in closedCallBack, so the list reloads when the editor tab
        // closes.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "refreshBill"));
        getView().showForm(formShowParameter);
    }


    private boolean validateSelected(){
        BillList billList = (BillList) this.getView().getControl(ctl_billlistap);
        ListSelectedRowCollection rows = billList.getSelectedRows();
        // A null or empty selection shows a tip for 1500 ms and returns false.
        if (rows == null || rows.size() < 1){
            getView().showTipNotification(ResManager.loadKDString("请选择需要操作的记录。","DiDeriveRuleListPlugin_8","fi-bcm-formplugin", new Object[0]), 1500);
            return false;
        }
        return true;
    }


    public void actionDelete(){
        if (validateSelected()){
            // Only asks for confirmation; the delete itself runs in deleteConfirm when
            // confirmCallBack gets delete_confirm with a Yes result.
            this.getView().showConfirm(ResManager.loadKDString("确认是否删除？", "ISSchemeListPlugin_32",
                    "fi-bcm-formplugin",new Object[0]), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("delete_confirm", this));
        }
    }

    /**
     * Sets status to the requested value on every selected rule that differs from it, saves them
     * together and logs the numbers of the changed rules.
     */
    public void actionStatus(boolean enable){
        if (validateSelected()){
            BillList billList = getControl(ctl_billlistap);
            QFilter qf = new QFilter("id", "in",billList.getSelectedRows().getPrimaryKeyValues());
            DynamicObject[] docs = BusinessDataServiceHelper.load(
                    "di_deriverule",
                    "id,number,status,modifier,modifytime",
                    qf.toArray());
            List<DynamicObject> updates = new ArrayList<>(docs.length);
            for (DynamicObject doc: docs) {
                // The XOR keeps only rules whose current status differs from the target; enabling
                // three rules of which one is already enabled updates two.
                if (doc.getBoolean("status") ^ enable) {
                    // Status is stored as the string 1 or 0.
                    doc.set("status", enable?"1":"0");
                    updates.add(doc);
                }
            }
            // The operation name fills the messages and the operation log, so enable and disable
            // share one code path.
            OpItemEnum opItemEnum = enable?OpItemEnum.ENABLE:OpItemEnum.DISABLE;
            // When every selected rule is already in the target state, a tip names the action and
            // nothing is saved.
            if (updates.isEmpty()){
                getView().showTipNotification(String.format(ResManager.loadKDString("无可%s的数据。","DiDeriveRuleListPlugin_9",
                        "fi-bcm-formplugin", new Object[0]),opItemEnum.getName()));
                return;
            }

            try (TXHandle tx = TX.required()) {
                try {
                    SaveServiceHelper.save(
                            updates.toArray(new DynamicObject[0])
                    );
                    // The log entry lists the changed rules' numbers joined with commas.
                    writeOperationLog(opItemEnum.getName(),
                            DynUtils.joinString(",", "number", updates),
                            null,
                            ResultStatusEnum.SUCCESS.getName());
                    getView().showSuccessNotification(String.format(ResManager.loadKDString("%s成功。","DiDeriveRuleListPlugin_11",
                            "fi-bcm-formplugin", new Object[0]),opItemEnum.getName()));
                    refreshBillList();
                } catch (Exception e) {
                    writeOperationLog(opItemEnum.getName(),
                            DynUtils.joinString(",", "number", updates),
                            null,
                            ResultStatusEnum.FAIL.getName());
                    log.error(e);
                    // markRollback undoes the save before the failure is rethrown as a localized
                    // business exception carrying the cause's message.
                    tx.markRollback();
                    throw new KDBizException(ResManager.loadKDString("特殊规则转换启用或禁用失败：%s",
                                    "DiDeriveRuleListPlugin_10", "fi-bcm-formplugin",
                                    new Object[]{e.getMessage()}));
                }
            }
        }
    }


    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        String catalogId = this.getPageCache().get("focusnodeid");
        // Adds to the inherited filters a condition limiting rows to the current scheme and the
        // catalog id cached as focusnodeid.
        QFilter qFilter = new QFilter("scheme", "=", getSchemeId());
        qFilter.and("templatecatalog", "=", LongUtil.toLong(catalogId));
        e.getQFilters().add(qFilter);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        switch (callBackId) {
            case "deletecatalog_confirm":
                if (MessageBoxResult.Yes.equals(mbce.getResult())) {
                    deletecatalog();
                }
                break;
            case "delete_confirm":
                // Only a Yes result leads to deletion; any other result leaves the rules
                // untouched.
                if (MessageBoxResult.Yes.equals(mbce.getResult())) {
                    deleteConfirm();
                }
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Both the editor and the import dialog end with a list reload so new or changed rules
        // show up.
        if("refreshBill".equals(actionId)){
            refreshBillList();
        }else if("importCloseCallBack".equals(actionId)){
            refreshBillList();
        }
    }

    public String deletecatalog(){
        return null;
    }

    /**
     * Deletes the selected rules only if none of them is enabled; one enabled rule blocks the
     * whole batch.
     */
    public void deleteConfirm(){
        BillList billList = (BillList) this.getView().getControl(ctl_billlistap);
        ListSelectedRowCollection rows = billList.getSelectedRows();
        Object[] ids = rows.getPrimaryKeyValues();
        QFilter qf = new QFilter("id", "in", ids);
        DynamicObjectCollection query = QueryServiceHelper.query(
                "di_deriverule",
                "id,name,number,status",
                qf.toArray());
        // Status is read again from the database, not from the list, so the check uses saved data;
        // selecting disabled A and enabled B deletes nothing and names B in the tip.
        List<String> collect = query.stream().filter(e -> e.getBoolean("status")).map(e -> e.getString("number")).collect(Collectors.toList());
        if (!collect.isEmpty()) {
            getView().showTipNotification(String.format(ResManager.loadKDString("编码为 %s的记录已启用，不可删除。","DiDeriveRuleListPlugin_1",
                    "fi-bcm-formplugin", new Object[0]), String.join(",", collect)));
            return;
        }
        List<Long> idlist = new ArrayList<>(10);
        for (Object id : ids) {
            // Primary keys arrive as Object, so each is converted through its string form into the
            // Long array the delete call takes.
            idlist.add(Long.valueOf(id.toString()));
        }
        try (TXHandle tx = TX.required()) {
            try {
                DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("di_deriverule"),
                        idlist.toArray(new Long[0]));
                // One success log entry is written per selected row, using the row's number and
                // name.
                rows.forEach(r -> {
                    writeOperationLog(OpItemEnum.DELETE.getName(), r.getNumber(), r.getName(), ResManager.loadKDString("删除成功。", "DiDeriveRuleListPlugin_2",
                            "fi-bcm-formplugin", new Object[0]));
                });
            } catch (Exception e) {
                rows.forEach(r -> {
                    writeOperationLog(OpItemEnum.DELETE.getName(), r.getNumber(), r.getName(), ResManager.loadKDString("删除失败。", "DiDeriveRuleListPlugin_3",
                            "fi-bcm-formplugin", new Object[0]));
                });
                // The rollback undoes any partial delete, and the exception text goes into the
                // localized message.
                tx.markRollback();
                log.error(e);
                throw new KDBizException(String.format(ResManager.loadKDString("特殊转换规则删除失败：%s","DiDeriveRuleListPlugin_4",
                        "fi-bcm-formplugin", new Object[0]), e));
            }
        }
        // The reload and success tip run only after the transaction block ends without an
        // exception.
        refreshBillList();
        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "ISSchemeListPlugin_35",
                "fi-bcm-formplugin", new Object[0]));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String key = beforeF7SelectEvent.getProperty().getName();
        if (ctl_discheme.equals(key)){
            // With no model chosen (id 0) the scheme picker is cancelled and a tip shows for 3000
            // ms.
            if (getModelId() == 0){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "DISBaseEntQueryListPlugin_1",
                        "fi-bcm-formplugin", new Object[0]),3000);
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            // Offers only schemes of the current model whose catalog type is 2, excluding those
            // the current user has no permission for.
            QFilter qf = new QFilter("model", "=", getModelId())
                    .and("templatecatalog.type", "=", "2")
                    .and("id", "not in",
                            DIIntegrationUtil.getCurrentUserNoPermDIScheme(getModelId()));
            beforeF7SelectEvent.setCustomQFilters(Collections.singletonList(qf));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Both changed properties are basedata fields, so the first change entry's old and new
        // values are cast to DynamicObject.
        DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
        DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
        switch (key){
            case ctl_model:
                // A cleared model or a model with the same primary key as before is ignored;
                // otherwise the scheme is cleared, since it belonged to the old model.
                if (newValue == null || (newValue).getPkValue().equals(oldValue == null?null:oldValue.getPkValue())){
                    return;
                }
                getModel().setValue(ctl_discheme, null);
                propertyChangedDimUse(ctl_model, newValue,false, false);
                propertyChangedModelUse(Collections.emptyList());
                break;
            case ctl_discheme:
                if (getModelId() == 0){
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "DISBaseEntQueryListPlugin_1",
                            "fi-bcm-formplugin", new Object[0]), 3000);
                }else {
                    // Only a non-null scheme with a new primary key is passed to the inherited
                    // propertyChangedUse.
                    if (newValue != null && !(newValue).getPkValue().equals(oldValue == null?null:oldValue.getPkValue())) {
                        propertyChangedUse(ctl_discheme, newValue, false, false);
                    }
                }
                // The list reloads on every scheme change, including when it is cleared or no
                // model is set.
                refreshBillList();
                break;
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent args) {
        BillList list = getControl(ctl_billlistap);
        // The focused row's primary key is cast to Long and passed as the rule id, so the editor
        // opens that rule in EDIT status.
        actionAddNew((Long) list.getFocusRowPkId());
    }


}
