/*
 * Drives the list page for organization-change data handling cases: a catalog tree on the left and
 * a bill list of `bcm_invchangecaseentity` cases on the right, both scoped to the model and
 * scenario picked at the top. A model or scenario change runs refresh(), which rebuilds the tree,
 * caches read-only tree and case rights through TreeBillPermUtil, and reloads the list. Row
 * clicks, tree-node clicks, hyperlinks and permission checks read that cache to lock write buttons
 * or open cases read-only. Toolbar items open the edit and distribute forms, delete cases after a
 * confirm callback, or switch case status. Closing a child form reloads the list and, for catalog
 * or case forms, rebuilds the cache. The page cache key "focusnodeid" carries the focused catalog
 * between handlers.
 */
package kd.fi.bcm.formplugin.invest.changecase;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.check.CheckUtil;
import kd.fi.bcm.business.invest.changecase.InvChangeCaseService;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.CHKFormulaStatusEnum;
import kd.fi.bcm.common.enums.invest.InvCaseHandleRunStatusEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.BcmBasePluginUtil;
import kd.fi.bcm.formplugin.invest.InvLimListPlugin;
import kd.fi.bcm.formplugin.invest.util.TreeBillPermUtil;
import kd.fi.bcm.formplugin.template.AbstractTemplateListPlugin;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * @description 组织变动处理设置
 */
public class InvChangeDataCaseSettingListPlugin extends AbstractTemplateListPlugin implements TreeNodeClickListener {

    /**
     * Key of the model field, also used as the case filter field and as the custom parameter name
     * passed to child forms.
     */
    private static final String MODEL = "model";
    private static final String BILL_LIST = "billlistap";
    private static final String BTN_DELETE_CASE = "btn_deletecase";
    private static final String BTN_ENABLE = "btn_enable";
    private static final String BTN_DISABLE = "btn_disable";
    private static final String BTN_MOVE_TEMPLATE = "btn_movetemplate";

    /**
     * Dimension fields handled through the parent's F7 and change helpers; propertyChanged treats
     * only names in this set as dimension changes, here just the scenario.
     */
    private static Set<String> dimKeys = Sets.newHashSet("scenario");

    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, InvLimListPlugin.class);


    /**
     * Limits the scenario F7 to leaf members through the parent's helpers, and sets
     * `bcm_invchangecaseentry` as the form id of the bill list.
     */
    @Override
    public void initialize() {
        super.initialize();
        Map<String,SingleF7TypeEnum> map = new HashMap<>(10);
        asMapF7toType(new ArrayList<>(dimKeys),SingleF7TypeEnum.LEAF,map);
        initSingleMemberF7(map);
        BillList billList = this.getView().getControl(BILL_LIST);
        billList.setBillFormId("bcm_invchangecaseentry");
    }
    // 注册事件
    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        BillList billList = this.getView().getControl(BILL_LIST);
        billList.addHyperClickListener(hyperClickEvent -> {
            // A case the user may only read still opens, but in VIEW status instead of EDIT. The
            // read-only test uses the cache built by cacheReadOnlyTreeAndCases.
            Long rowPK = (Long) ((BillListHyperLinkClickEvent) hyperClickEvent).getCurrentRow().getPrimaryKeyValue();
            OperationStatus status = OperationStatus.EDIT;
            if (TreeBillPermUtil.isReadOnlyEntry(this.getView(), rowPK, String.valueOf(getModelId()))) {
                status = OperationStatus.VIEW;
            }
            openEditCasePage(rowPK,status);
        });
        // Registers this plugin so that listRowClick and treeNodeClick below receive list row
        // clicks and catalog tree clicks.
        billList.addListRowClickListener(this);
        TreeView tree = this.getControl("templatecatalog");
        tree.addTreeNodeClickListener(this);
    }

    /**
     * Catalog toolbar guard: nothing runs without a focused tree node. Deleting or modifying the
     * catalog numbered "root" is refused. Every other key, and allowed deletes and modifies, go on
     * to the parent handler.
     */
    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        String nodeId = this.getPageCache().get("focusnodeid");
        if (StringUtils.isEmpty(nodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选中方案分类树节点后再操作。", "InvChangeDataCaseSettingListPlugin_12", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // Reads only the number of the focused catalog, which is all the root test below needs.
        DynamicObject catalog = QueryServiceHelper.queryOne("bcm_templatecatalog","number",new QFBuilder("id","=",LongUtil.toLong(nodeId)).toArray());
        switch(key) {
            case "btn_delete":
                if (Objects.equals("root",catalog.getString("number"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("固定分类不可删除。", "InvChangeDataCaseSettingListPlugin_13", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                break;
            case "btn_modify":
                if (Objects.equals("root",catalog.getString("number"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("固定分类不可修改。", "PaperTemplateListPlugin_03", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                break;
        }
        super.click(evt);
    }

    /**
     * Locks the case buttons when any selected row is read-only. For example, with three rows
     * selected and the second read-only, the loop stops there and all four buttons are disabled.
     */
    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
        BillList billList = this.getView().getControl(BILL_LIST);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        boolean isEnable = true;
        for (ListSelectedRow selectedRow : selectedRows) {
            if (TreeBillPermUtil.isReadOnlyEntry(this.getView(), (Long) selectedRow.getPrimaryKeyValue(), String.valueOf(getModelId()))) {
                isEnable = false;
                break;
            }
        }
        setOnlyReadButton(isEnable);
    }

    /**
     * Toggles the four case-level buttons as one group. refrushBillList calls this with true
     * because it clears the selection.
     */
    private void setOnlyReadButton(boolean isEnable) {
        this.getView().setEnable(isEnable, new String[]{BTN_DELETE_CASE, "btn_enable", "btn_disable", "btn_movetemplate"});
    }

    /**
     * The add button stays usable only while the clicked catalog is not read-only in the cached
     * rights; the node id must parse as a long.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        TreeNodeClickListener.super.treeNodeClick(evt);
        Long nodeId = Long.parseLong((String) evt.getNodeId());
        this.getView().setEnable(!TreeBillPermUtil.isReadOnlyCatalog(this.getView(), nodeId, String.valueOf(getModelId())), "btn_add");
    }

    /**
     * Throws before super.checkPerm for add and delete on a read-only focused catalog, so the
     * parent check never runs for those cases. Other operations go straight to the parent.
     */
    @Override
    public void checkPerm(String opKey) {
        String nodeId = this.getPageCache().get(FOCUS_NODE_ID);
        List<String> writePermButton = Lists.newArrayList("btn_addnew", "btn_delete");
        if (writePermButton.contains(opKey) && TreeBillPermUtil.isReadOnlyCatalog(this.getView(), LongUtil.toLong(nodeId), String.valueOf(getModelId()))) {
            throw new KDBizException(ResManager.loadKDString("当前方案分类您仅有“只读”权限，不能进行此操作。", "InvChangeDataCaseSettingListPlugin_11", "fi-bcm-formplugin", new Object[0]));
        }
        super.checkPerm(opKey);
    }

    /**
     * Fills the dimension fields with the user's earlier selection, then runs the full tree, cache
     * and list refresh.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        refreshBillByUserSelect(new ArrayList<>(dimKeys),true);
        this.refresh();
    }

    /**
     * Adds the current model id to the list query, on top of whatever the parent filters add.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        long modelId = this.getModelId();
        e.getQFilters().add(new QFilter(MODEL, "=", modelId));
    }

    /**
     * The tree is rebuilt first, and the read-only cache is rebuilt before the list reloads, so
     * row and hyperlink checks after the reload use rights for the same model.
     */
    private void refresh(){
        this.refrushTree();
        this.cacheReadOnlyTreeAndCases();
        this.refreshList();
    }

    /**
     * Takes catalogs of the change-case type plus every top-level node (parent id 0), so the root
     * shows even though its type may differ.
     */
    @Override
    protected QFilter getCatalogtypeQFilter(){
        return new QFilter("catalogtype", "=", TemplateCatalogTypeEnum.CHANGECASELOG.getType())
                .or("parent.id", "=", 0);
    }

    /**
     * Only changes whose new value is null or an entity are handled, and only the first change in
     * the set is read. Clearing the model puts back the old model. Scenario changes refresh only
     * when the parent helper does not return FALSE.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        if (e.getChangeSet()[0].getNewValue() == null || e.getChangeSet()[0].getNewValue() instanceof DynamicObject) {
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (MODEL.equals(propName)) {
                // Set while the old model is being written back. The change event that setValue
                // raises for the model returns here, so the restore cannot loop.
                if (getPageCache().get("chooseBackModel") != null) {
                    return;
                }
                if (newValue == null) {
                    getPageCache().put("chooseBackModel", "true");
                    this.getModel().setValue(MODEL, ((DynamicObject) e.getChangeSet()[0].getOldValue()).get("id"));
                }
                try {
                    // The finally block clears the flag even if the helper throws, so later model
                    // changes are not swallowed.
                    propertyChangedModelUse(new ArrayList<>(dimKeys));
                } finally {
                    getPageCache().remove("chooseBackModel");
                }
                refresh();
            } else if (dimKeys.contains(propName)) {
                Boolean isSureReturn = propertyChangedDimUse(propName, newValue, false, false);
                if (Boolean.FALSE.equals(isSureReturn)) {
                    return;
                }
                this.refresh();
            }
        }
    }

    /**
     * The parent handler always runs first. Every item then needs a model, and delete, enable and
     * disable also need at least one selected row; add and distribute do not.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();

        if (this.getModel().getValue(MODEL) == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "InvChangeDataCaseSettingListPlugin_2", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        BillList billList = this.getView().getControl(BILL_LIST);
        if ((BTN_DELETE_CASE.equals(key) || BTN_ENABLE.equals(key) || BTN_DISABLE.equals(key))
                && billList.getSelectedRows().isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请至少选择一条记录进行操作。", "InvChangeDataCaseSettingListPlugin_3", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        switch (key) {
            case "btn_add":
                openEditCasePage(null,OperationStatus.ADDNEW);
                break;
            case "btn_distribute":
                openInvDistributePage();
                break;
            case "btn_refresh":
                // Refresh logs the action and rebuilds the rights cache and the list only; the
                // catalog tree is not rebuilt here.
                writeOperationLog(OpItemEnum.REFRESH.getName(), ResultStatusEnum.SUCCESS.getName());
                cacheReadOnlyTreeAndCases();
                refrushBillList();
                break;
            case BTN_DELETE_CASE:
                // Deletion happens only in confirmCallBack, when the "delete_confirm" box closes
                // with Yes.
                getView().showConfirm(
                        ResManager.loadKDString("将要删除组织变动数据处理设置记录，是否继续删除？", "InvChangeDataCaseSettingListPlugin_4", "fi-bcm-formplugin", new Object[0]),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener("delete_confirm", this));
                break;
            case BTN_ENABLE:
                // The list is reloaded after statusChange even when statusChange stopped early
                // with a tip.
                statusChange(true);
                refrushBillList();
                break;
            case BTN_DISABLE:
                statusChange(false);
                refrushBillList();
                break;
            default:
        }
    }

    /**
     * Only a Yes answer on the "delete_confirm" box triggers deleteCase; other callbacks go only
     * to the parent.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("delete_confirm".equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            deleteCase();
        }
    }

    /**
     * Selected cases with a successful run record are dropped from the delete set. For example,
     * with {1,2,3} selected and case 2 having a successful run, the set becomes {1,3}. If any
     * remaining case is enabled, nothing is deleted and their numbers are listed. Otherwise each
     * case is logged and its case, entry and page-dimension rows are deleted.
     */
    private void deleteCase() {
        BillList billList = this.getView().getControl(BILL_LIST);
        Object[] ids = billList.getSelectedRows().getPrimaryKeyValues();

        // 存在执行成功记录的方案不删除
        QFilter exitFilter = new QFilter("case", "in", ids);
        exitFilter.and("status", "=", InvCaseHandleRunStatusEnum.SUCCESS.getIndex());
        // Page-dimension run rows with success status mark cases that have already been processed.
        DynamicObjectCollection coll = QueryServiceHelper.query("bcm_invcasepagedim", "id,case", exitFilter.toArray());
        Set<Long> deleteIdSet = coll.stream().map(r -> r.getLong("case")).collect(Collectors.toSet());
        // 所选方案均存在执行成功记录时提示
        Set<Long> deleteId = Arrays.stream(ids).map(Long.class::cast).collect(Collectors.toSet());
        deleteId.removeAll(deleteIdSet);
        // A tip is shown only when every selected case has a successful run. Partly affected
        // selections go ahead with the rest, without naming the skipped cases.
        if (deleteId.isEmpty()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("存在执行成功的操作记录。", "InvChangeDataCaseSettingListPlugin_6", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        DynamicObjectCollection cases = QueryServiceHelper.query("bcm_invchangecaseentity", "id,name,number,status",
                new QFilter("id", "in", deleteId).toArray());
        // Collects the numbers of enabled cases. Any hit aborts the whole delete, not just those
        // cases.
        List<String> collect = cases.stream().filter(c -> CHKFormulaStatusEnum.enable.getIndex().equals(c.getString("status"))).map(ccase -> ccase.getString("number")).collect(Collectors.toList());
        if(CollectionUtils.isNotEmpty(collect)){
            this.getView().showTipNotification(String.format(ResManager.loadKDString("%s方案已启用，不能删除，请重新选择。", "InvChangeDataCaseSettingListPlugin_9", "fi-bcm-formplugin", new Object[0]), collect.toString()));
            return;
        }

        for(DynamicObject aCase : cases){
            writeOperationLog(OpItemEnum.DELETE.getName(), aCase.getString("number"), aCase.getString("name"), ResultStatusEnum.SUCCESS.getName());
        }
        // Removes the case headers, then their entry rows linked by invchangecase, then their
        // page-dimension rows linked by case.
        DeleteServiceHelper.delete("bcm_invchangecaseentity", new QFilter("id", "in", deleteId).toArray());
        DeleteServiceHelper.delete("bcm_invchangecaseentry", new QFilter("invchangecase", "in", deleteId).toArray());
        DeleteServiceHelper.delete("bcm_invcasepagedim", new QFilter("case", "in", deleteId).toArray());
        this.refrushBillList();
        this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "InvChangeDataCaseSettingListPlugin_5", "fi-bcm-formplugin", new Object[0]));
    }

    // 状态修改
    private void statusChange(boolean enable) {
        // Loads the full case objects so their status can be changed and saved. If every selected
        // case already has the target status, only a tip is shown. For example, enabling three
        // cases of which two are enabled goes ahead and re-saves all three as enabled.
        BillList billList = this.getView().getControl(BILL_LIST);
        Object[] ids = billList.getSelectedRows().getPrimaryKeyValues();
        DynamicObject[] cases = BusinessDataServiceHelper.load(ids, MetadataServiceHelper.getDataEntityType("bcm_invchangecaseentity"));
        long enableSize = Arrays.stream(cases).filter(c -> c.getString("status").equals(CHKFormulaStatusEnum.enable.getIndex())).count();
        long disableSize = Arrays.stream(cases).filter(c -> c.getString("status").equals(CHKFormulaStatusEnum.disable.getIndex())).count();
        if ((enable && ids.length == enableSize) || (!enable && ids.length == disableSize)) {
            this.getView().showTipNotification(enable ?
                    ResManager.loadKDString("方案已启用。", "InvChangeDataCaseSettingListPlugin_7", "fi-bcm-formplugin", new Object[0])
                    : ResManager.loadKDString("方案已禁用。", "InvChangeDataCaseSettingListPlugin_8", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        if(enable){
            InvChangeCaseService caseService = new InvChangeCaseService(this.getModelId());
            // Enabling runs the service's checks on the whole selection. Any text returned aborts
            // the batch and is shown as the tip.
            StringJoiner checkResult = caseService.enableCheck(Sets.newHashSet(cases));
            if(checkResult.length()>0){
                this.getView().showTipNotification(checkResult.toString());
                return;
            }
        }
        for (DynamicObject aCase : cases) {
            aCase.set("status", enable ? CHKFormulaStatusEnum.enable.getIndex() : CHKFormulaStatusEnum.disable.getIndex());
            String opName = enable ? OpItemEnum.ENABLE.getName() : OpItemEnum.DISABLE.getName();
            writeOperationLog(opName, aCase.getString("number"), aCase.getString("name"), ResultStatusEnum.SUCCESS.getName());
        }
        // All cases are saved in one call after the loop; the success log entries are written
        // before the save.
        SaveServiceHelper.save(cases);
        this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "InvChangeDataCaseSettingListPlugin_5", "fi-bcm-formplugin", new Object[0]));
    }

    // 跳转到组织变动处理页面
    private void openInvDistributePage() {
        // Opens the distribute form in a new main tab with the model id and the scenario id, which
        // is null when no scenario is chosen.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_invcasedistribute");
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCustomParam(MODEL, this.getModelId());
        formShowParameter.setCustomParam("KEY_SCENARIO_ID", getScenarioId());

        this.getView().showForm(formShowParameter);
    }
    // 跳转到编辑页面
    private void openEditCasePage(Long caseID,OperationStatus status) {
        // The extra permission check applies only to existing cases and only for users without
        // root permission on the model. A result of 0 from checkPermission blocks opening with an
        // exception.
        if (caseID != null && !MemberPermHelper.ifUserHasRootPermByModel(this.getUserId(), String.valueOf(getModelId()))) {
            int is = BcmBasePluginUtil.checkPermission(this.getUserId(),getModelId(), AppMetadataCache.getAppInfo(this.getBizAppId()).getId(), this.getView().getEntityId(), "0AQ3YJ2LET+U");
            if(is == 0){
                throw new KDBizException(ResManager.loadKDString("您没有此操作权限。", "PermissionClassFormPlugin_13", "fi-bcm-formplugin", new Object[0]));
            }
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_invchangecase");
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCustomParam(MODEL,this.getModelId());
        formShowParameter.setCustomParam("scenario", this.getScenarioId());
        // Passes the focused catalog id from the page cache, so a new case is created under the
        // selected catalog.
        formShowParameter.setCustomParam("templatecatalog", this.getPageCache().get("focusnodeid"));
        formShowParameter.setCustomParam("caseID",caseID);
        formShowParameter.setStatus(status);
        // The "case_closeback" action id makes closedCallBack rebuild the rights cache when this
        // form closes.
        formShowParameter.setCloseCallBack(new CloseCallBack(this,"case_closeback"));
        // Existing cases get a page id made from this page's id plus the case id; new cases keep
        // the default.
        if (caseID != null) {
            formShowParameter.setPageId(this.getView().getPageId() + caseID);
        }
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // 刷新列表
        this.refrushBillList();

        final String actionId = closedCallBackEvent.getActionId();
        boolean catalogOrCasesMaybeChange = "bcm_templatecatalog".equals(actionId) || "case_closeback".equals(actionId) || "bcm_templatemove".equals(actionId);
        if (catalogOrCasesMaybeChange) {
            this.cacheReadOnlyTreeAndCases();
        }
    }

    /**
     * Stores in the view which catalogs and cases are read-only for this model. isReadOnlyEntry
     * and isReadOnlyCatalog read this store in the handlers above.
     */
    private void cacheReadOnlyTreeAndCases() {
        new TreeBillPermUtil(this.getView())
                .setModelId(String.valueOf(getModelId()))
                .setEntityNameLTree(getTemplateCataLogEntryEntity())
                .setEntityNameRBill("bcm_invchangecaseentity")
                .cacheReadOnly();
    }

    /**
     * Returns the id of the selected scenario, or null when the field is empty.
     */
    private Object getScenarioId() {
        Object scenarioId = null;
        Object scenarioObject = this.getModel().getValue("scenario");
        if (null != scenarioObject) {
            scenarioId = ((DynamicObject) scenarioObject).get("id");
        }
        return scenarioId;
    }

    @Override
    protected String getEntryEntity() {
        return "bcm_invchangecaseentity";
    }

    @Override
    protected QFilter getCatalogqFilter(boolean isContainNull){
        TreeView tview = this.getControl("templatecatalog");
        String parentid = tview.getTreeState().getFocusNode() == null ? "" : tview.getTreeState().getFocusNode().get("parentid").toString();
        return super.getCatalogqFilter(StringUtil.isEmptyString(parentid));
    }

    @Override
    protected QFilter getTemplateIdsQFilter(QFilter qFilter1) {
        return qFilter1;
    }

    @Override
    protected String getCatalogType() {
        return TemplateCatalogTypeEnum.CHANGECASELOG.getType() + "";
    }

    @Override
    protected String getRootName() {
        return TemplateCatalogTypeEnum.CHANGECASELOG.getName();
    }

    @Override
    protected void refrushBillList() {
        QFilter filter = new QFilter("model", "=", getModelId());
        BillList billList = this.getView().getControl("billlistap");
        if (this.getModel().getValue("model") == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "InvChangeDataCaseSettingListPlugin_2", "fi-bcm-formplugin", new Object[0]));
            billList.getFilterParameter().setFilter(new QFilter("1", "=", 0));
            billList.refresh();
            return;
        }
        // The list is narrowed to cases that apply to the current model and scenario (none picked
        // yet on a new model: every case), then to the focused catalog, and finally to cases the
        // user is not barred from by the tree permissions.
        filter.and("id", "in", CheckUtil.getApplySceneTmpls(getModelId(), getScenarioId() == null ? 0L : (Long) getScenarioId(), getEntryEntity()));
        filter.and(this.getCatalogqFilter(false));
        // 权限控制树过滤
        String modelId = ((DynamicObject) this.getModel().getValue(MODEL)).getString("id");
        // Excludes cases barred by the tree permissions, computed against the
        // `bcm_templatecatalog` tree for the current model's id.
        List<Long> noPermEntryIds = new TreeBillPermUtil(this.getView()).setModelId(String.valueOf(modelId))
                .setEntityNameLTree("bcm_templatecatalog").setEntityNameRBill("bcm_invchangecaseentity").noPermEntryIds();
        filter.and("id", "not in", noPermEntryIds);
        // Clearing the selection is why the case buttons can be re-enabled unconditionally at the
        // end.
        billList.clearSelection();
        billList.setFilterParameter( new FilterParameter(filter, null));
        billList.refresh();
        setOnlyReadButton(true);

    }

    /**
     * Tells the parent which field holds the model.
     */
    @Override
    public String getModelSign() {
        return MODEL;
    }
}
