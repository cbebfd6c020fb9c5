/*
 * Lists the entry settings (bcm_adjsetting records) of one paper template within one model as a
 * one-level tree, and edits the focused setting in a bcm_adjsetting form shown inside the
 * "adjinfo" container. afterCreateNewData caches the model and template IDs and calls refreshTree,
 * which rebuilds the tree, restores or picks a focus and opens the detail form for it. The page
 * cache is the shared state: "focusnodeid" holds the focused record id, where "0", "-1" or empty
 * mean none, and "adjinfo_pageId" holds the embedded form's page id. Refresh, copy, node clicks
 * and closing first ask checkSubPageDataChange about unsaved edits, and confirmCallBack resumes
 * them by callback id. Saving sends a "saveData" command to the embedded form, and a "refreshPage"
 * message received in dealMsg rebuilds the tree.
 */
package kd.fi.bcm.formplugin.papertemplate.adjust;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

/**
 * 内部交易抵销具体分录-分录设置
 */
/**
 * @outter.key
 * @message.key AdjSettingListPlugin_1
 * @message.value 体系ID为空。
 *
 * @outter.key
 * @message.key AdjSettingListPlugin_2
 * @message.value 模板ID或模板编码为空。
 *
 * @outter.key
 * @message.key AdjSettingListPlugin_3
 * @message.value 删除成功。
 *
 * @outter.key
 * @message.key AdjSettingListPlugin_4
 * @message.value 请先选择要删除的数据。
 *
 * @outter.key
 * @message.key AdjSettingListPlugin_5
 * @message.value 请先选择要复制的数据。
 *
 * @outter.key
 * @message.key AdjSettingListPlugin_6
 * @message.value 当前选中的数据已经被删除，请刷新后再操作。
 *
 * @outter.key
 * @message.key AdjSettingListPlugin_7
 * @message.value 内部交易抵销
 *
 * @outter.key
 * @message.key AdjSettingListPlugin_8
 * @message.value 检测到有更改内容，是否保存？
 *
 * @outter.key
 * @message.key AdjSettingListPlugin_9
 * @message.value （禁用）
 *
 * @outter.key
 * @message.key AdjSettingListPlugin_10
 * @message.value 请先选择要操作的数据。
 *
 * @outter.key
 * @message.key AdjSettingListPlugin_11
 * @message.value 启用成功。
 *
 * @outter.key
 * @message.key AdjSettingListPlugin_12
 * @message.value 禁用成功。
 *
 * @outter.key
 * @message.key AdjSettingListPlugin_13
 * @message.value 分录设置
 *
 * @outter.key
 * @message.key AdjSettingListPlugin_14
 * @message.value 删除失败，当前分录设置已生成分录，请打回底稿后再删除。
 *
 */
public class AdjSettingListPlugin extends AbstractBaseListPlugin implements MainPage {

    private static final Log logger = LogFactory.getLog(AdjSettingListPlugin.class);

    /**
     * Custom parameter and page cache key for the template id; the tree query and the export
     * filter both use the cached value.
     */
    private static final String templateid = "templateid";
    private static final String templatenumber = "templatenumber";
    /**
     * Key of the tree control. Its root node always has id "0" and each setting record is a direct
     * child of that root.
     */
    private static final String ctl_adjsettingtree = "adjsettingtree";
    private static final String btn_addgroup = "btn_addgroup";
    private static final String btn_editgroup = "btn_editgroup";
    private static final String btn_delgroup = "btn_delgroup";
    /**
     * Callback id of the delete confirmation; confirmCallBack matches on it to run the actual
     * delete.
     */
    private static final String callbackid_del_confirm = "callbackid_del_confirm";

    @Override
    public void initialize() {
        super.initialize();
        // Restricts the "scenario" single-member F7 to leaf members.
        Map<String,SingleF7TypeEnum> map = new HashMap<>(16);
        map.put("scenario",SingleF7TypeEnum.LEAF);
        super.initSingleMemberF7(map);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] {btn_addgroup, btn_editgroup, btn_delgroup});
        TreeView treeView = this.getControl(ctl_adjsettingtree);
        // Each click stores the clicked id as the focus before the unsaved-changes check, so the
        // "No" branch of the confirm can still open the node the user clicked.
        treeView.addTreeNodeClickListener(new TreeNodeClickListener() {

            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                TreeNodeClickListener.super.treeNodeClick(evt);
                getPageCache().put("focusnodeid", evt.getNodeId().toString());
                // If the embedded form has unsaved changes, a confirm dialog with callback id
                // "callback_treeNodeClick" is shown and the detail form is not switched here.
                if (checkSubPageDataChange("treeNodeClick")) {
                    openAdjSettingInfoPage(evt.getNodeId().toString());
                }
            }
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // A model id of "0" is treated the same as a missing one, and the model is then resolved
        // from the user's current selection.
        String modelId = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        if (StringUtils.isEmpty(modelId) || modelId.equals("0")) {
            modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model");
        }
        // The error notifications here and below do not stop the method, so empty ids are still
        // cached and the tree query then filters on them.
        if (StringUtils.isEmpty(modelId)) {
            this.getView().showErrorNotification(ResManager.loadKDString("体系ID为空。", "AdjSettingListPlugin_1", "fi-bcm-formplugin", new Object[0]));
        }
        String tempid = (String) this.getView().getFormShowParameter().getCustomParam(templateid);
        String tempnumber = (String) this.getView().getFormShowParameter().getCustomParam(templatenumber);
        if (StringUtils.isEmpty(tempid) || StringUtils.isEmpty(tempnumber)) {
            this.getView().showErrorNotification(ResManager.loadKDString("模板ID或模板编码为空。", "AdjSettingListPlugin_2", "fi-bcm-formplugin", new Object[0]));
        }
        // These cache entries are the only source of model and template for initTree, getModelId
        // and the embedded form's parameters, so they must be stored before refreshTree runs.
        getPageCache().put("KEY_MODEL_ID", modelId);
        getPageCache().put(templateid, tempid);
        getPageCache().put(templatenumber, tempnumber);
        refreshTree();

        // With the "noModify" parameter the editing buttons are disabled, and
        // checkSubPageDataChange also lets actions go ahead without prompting about unsaved edits.
        if(this.getFormCustomParam("noModify")!=null) {
            this.getView().setEnable(Boolean.FALSE, "btn_addnew", "btn_save", "btn_del", "btn_copy");
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Every action except refresh checks a permission on bcm_papertemplatelist first; export
        // checks a different permission item from the other actions.
        String key = evt.getItemKey();
        switch (key) {
            case "btn_addnew":
                super.doCheckPermission("bcm_papertemplatelist", "4715a0df000000ac");
                openNewAdjSettingInfoPage();
                break;
            case "btn_copy":
                super.doCheckPermission("bcm_papertemplatelist", "4715a0df000000ac");
                // Copy waits for the unsaved-changes check; if a confirm is shown instead, the
                // "callback_btn_copy" branch of confirmCallBack carries the action on.
                if (checkSubPageDataChange(key)) {
                    openCopyAdjSettingInfoPage();
                }
                break;
            case "btn_save":
                super.doCheckPermission("bcm_papertemplatelist", "4715a0df000000ac");
                // Save and delete do not go through the unsaved-changes check, because save sends
                // the embedded form's edits as they are.
                saveAdjSettingInfo();
                break;
            case "btn_del":
                super.doCheckPermission("bcm_papertemplatelist", "4715a0df000000ac");
                actionDelete();
                break;
            case "btn_refresh":
                if (checkSubPageDataChange(key)) {
                    refreshTree();
                }
                break;
            case "btn_enable":
                super.doCheckPermission("bcm_papertemplatelist", "4715a0df000000ac");
                updateAdjsettingEnable(true);
                break;
            case "btn_disable":
                super.doCheckPermission("bcm_papertemplatelist", "4715a0df000000ac");
                updateAdjsettingEnable(false);
                break;
            case "btn_export":
                super.doCheckPermission("bcm_papertemplatelist", "47150e89000000ac");
                exportAdjSettingPage();
                break;
            case "btn_import":
                super.doCheckPermission("bcm_papertemplatelist", "4715a0df000000ac");
                importAdjSettingPage();
                break;
            default:
                break;
        }
    }

    /**
     * Returns true when the caller may go on at once and false when a save confirm has been shown;
     * the confirm's callback id is "callback_" plus key, for example "callback_btn_refresh", which
     * confirmCallBack matches on.
     */
    private boolean checkSubPageDataChange(String key) {
        String adjinfoPageId = getPageCache().get("adjinfo_pageId");
        try {
            // Without a cached page id, or once that page can no longer be found, there is nothing
            // unsaved to protect and the method returns true.
            if (StringUtils.isNotEmpty(adjinfoPageId) && this.getView().getView(adjinfoPageId) != null) {
                if (this.getView().getView(adjinfoPageId).getModel().getDataChanged()) {
                	// In read-only mode (noModify) changes are never offered for saving, so the
                	// action goes ahead.
                	if(this.getFormCustomParam("noModify")!=null)
                		return true;
                    // 子页面分录设置未保存
                    this.getView().showConfirm(ResManager.loadKDString("检测到有更改内容，是否保存？", "AdjSettingListPlugin_8", "fi-bcm-formplugin", new Object[0]), this.getView().getView(adjinfoPageId).getModel().getChangeDesc(), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("callback_" + key, this));
                    // Returning false stops the caller; the action is then carried out from
                    // confirmCallBack, once the user has answered.
                    return false;
                }
            }
        } catch (Exception e) {
            // Any exception while reading the embedded form lets the action go ahead rather than
            // blocking the user.
            log.error("checkSubPageDataChange error !");
            return true;
        }
        return true;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbc) {
        super.confirmCallBack(mbc);
        // The record is reloaded before deleting so that a record another user has already removed
        // is not deleted or logged a second time.
        if (callbackid_del_confirm.equals(mbc.getCallBackId())) {
            String focusnodeid = getPageCache().get("focusnodeid");
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(focusnodeid, "bcm_adjsetting");
            // Deletion happens only on a Yes result with the record still present; otherwise the
            // dialog closes with no effect.
            if (MessageBoxResult.Yes.equals(mbc.getResult()) && dynamicObject != null) {
                DeleteServiceHelper.delete("bcm_adjsetting", new QFBuilder("id", "=", LongUtil.toLong(focusnodeid)).toArray());
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "AdjSettingListPlugin_3", "fi-bcm-formplugin", new Object[0]));
                // The tree is rebuilt before the log is written; the deleted id is no longer among
                // the nodes, so initTree focuses the first remaining setting or the root.
                refreshTree();
                OperationLogUtil.writeOperationLog(OpItemEnum.DELETE.getName(), String.format(ResManager.loadKDString("%1$s %2$s，删除成功", "CheckTmplListPlugin_43", "fi-bcm-formplugin", new Object[0]), dynamicObject.getString("number"), dynamicObject.getString("name")), getModelId(), "bcm_adjsetting");
            }
        } else if ("callback_btn_refresh".equals(mbc.getCallBackId())) {
            // On Yes only the save command is sent from this method, and no refresh follows here;
            // on No the tree is rebuilt and unsaved edits are dropped.
            if (MessageBoxResult.Yes.equals(mbc.getResult())) {
                // 先保存当前分录设置 再刷新
                saveAdjSettingInfo();
            } else {
                // 直接刷新
                refreshTree();
            }
        } else if ("callback_btn_copy".equals(mbc.getCallBackId())) {
            // On Yes only the save is sent and the copy is not made from this branch; on No the
            // copy is made at once from the focused record.
            if (MessageBoxResult.Yes.equals(mbc.getResult())) {
                // 先保存当前分录设置 再复制
                saveAdjSettingInfo();
            } else {
                // 直接复制
                openCopyAdjSettingInfoPage();
            }
        } else if ("callback_btn_close".equals(mbc.getCallBackId())) {
            // On No, "forceClose" is set so that the second close skips the unsaved-changes check
            // in beforeClosed, which would otherwise prompt again.
            if (MessageBoxResult.Yes.equals(mbc.getResult())) {
                // 先保存后关闭当前页签
                saveAdjSettingInfo();
            } else {
                // 直接关闭当前页签
                getPageCache().put("forceClose", "true");
                this.getView().close();
            }
        }
        // This check stands outside the else-if chain above, but since callback ids differ, at
        // most one branch runs for each confirm.
        if ("callback_treeNodeClick".equals(mbc.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(mbc.getResult())) {
                // 直接保存
                saveAdjSettingInfo();
            } else {
                // 直接变更焦点
                openAdjSettingInfoPage(getPageCache().get("focusnodeid"));
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Closing is cancelled only while the embedded form has unsaved changes and no forced
        // close is marked; the "callback_btn_close" confirm then decides what happens.
        if (getPageCache().get("forceClose") == null && !checkSubPageDataChange("btn_close")) {
            e.setCancel(true);
        }
    }

    /**
     * The save itself is left to the embedded bcm_adjsetting form. A "saveData" command is
     * addressed to it, with the cached template id wrapped as a one-element String array inside a
     * singleton list.
     */
    private void saveAdjSettingInfo() {
        CommandParam com = new CommandParam("bcm_adjsettinglist", "bcm_adjsetting", "saveData");
        com.setParam(Collections.<Object>singletonList(new String[] {getPageCache().get(templateid)}));
        sendMsg(this.getView(), com);
    }

    /**
     * Sets status "1" (enabled) or "0" (disabled) on the focused record, stamps the modifier and
     * modify time, writes the record back, logs the operation and rebuilds the tree.
     */
    private void updateAdjsettingEnable(boolean isEnable) {
        String focusnodeid = getPageCache().get("focusnodeid");
        // "0" is the tree root and "-1" marks a new unsaved setting, so neither refers to a stored
        // record.
        if (StringUtils.isEmpty(focusnodeid) || "0".equals(focusnodeid) || "-1".equals(focusnodeid)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择要操作的数据。", "AdjSettingListPlugin_10", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // As in copy and delete, a focused node that no longer exists in storage is reported to
        // the user.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(focusnodeid, "bcm_adjsetting");
        if (dynamicObject == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前选中的数据已经被删除，请刷新后再操作。", "AdjSettingListPlugin_6", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // initTree reads this status; "0" makes the node name begin with the disabled marker.
        dynamicObject.set("status", isEnable ? "1" : "0");
        dynamicObject.set("modifier", getUserId());
        dynamicObject.set("modifytime", TimeServiceHelper.now());
        SaveServiceHelper.update(dynamicObject);
        // The bcm_adjsetting entity cache is cleared after the update so that later loads read the
        // new status from storage.
        SaveServiceHelper.clearDataEntityCache("bcm_adjsetting");

        String msg = isEnable ? // 启用/禁用成功
                ResManager.loadKDString("启用成功。", "AdjSettingListPlugin_11", "fi-bcm-formplugin", new Object[0])
                : ResManager.loadKDString("禁用成功。", "AdjSettingListPlugin_12", "fi-bcm-formplugin", new Object[0]);
        this.getView().showSuccessNotification(msg);
        String opName = isEnable ? OpItemEnum.ENABLE.getName() : OpItemEnum.DISABLE.getName();
        // The log text joins the model name, the record number and name, and the success message;
        // for example, number "S01" and name "Rule" give "S01Rule" with no separator.
        writeOperationLog(opName, dynamicObject.getString("model.name") + " " + dynamicObject.getString("number") + dynamicObject.getString("name") + msg);
        refreshTree();
    }

    /**
     * Deletion is blocked while the setting has entries generated from it; otherwise a confirm is
     * shown and the delete runs in confirmCallBack under callbackid_del_confirm.
     */
    private void actionDelete() {
        String focusnodeid = getPageCache().get("focusnodeid");
        if (StringUtils.isEmpty(focusnodeid) || "0".equals(focusnodeid) || "-1".equals(focusnodeid)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择要删除的数据。", "AdjSettingListPlugin_4", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // getModelId returns 0 when no model id is cached or passed in, and this check then looks
        // for mappings under model 0.
        if (isExistAdjust(getModelId(), LongUtil.toLong(focusnodeid))) {
            this.getView().showErrorNotification(ResManager.loadKDString("删除失败，当前分录设置已生成分录，请打回底稿后再删除。", "AdjSettingListPlugin_14", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        this.getView().showConfirm(ResManager.loadKDString("确认是否删除？", "CheckTmplListPlugin_22", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(callbackid_del_confirm, this));
    }

    /**
     * True when bcm_linkadjust_mapping has any row whose model matches and whose linkid is this
     * setting's id, meaning entries were generated from it.
     */
    private boolean isExistAdjust(long modelId, Long settingId) {
        return QueryServiceHelper.exists("bcm_linkadjust_mapping", new QFilter[] {
                new QFilter("model", "=", modelId),
                new QFilter("linkid", "=", settingId)
        });
    }

    private void openNewAdjSettingInfoPage() {
        TreeView tree = this.getControl(ctl_adjsettingtree);
        // The root is focused and the cached focus removed, so a later refreshTree does not return
        // to the previously focused setting.
        tree.focusNode(new TreeNode("", "0", ResManager.loadKDString("内部交易抵销", "AdjSettingListPlugin_7", "fi-bcm-formplugin", new Object[0])));
        getPageCache().remove("focusnodeid");
        // Passing "-1" makes openAdjSettingInfoPage open an empty form in ADDNEW status.
        openAdjSettingInfoPage("-1");
    }

    /**
     * Copies the focused setting as a new record, focuses the copy and rebuilds the tree, which
     * then opens the copy for editing.
     */
    private void openCopyAdjSettingInfoPage() {
        String focusnodeid = getPageCache().get("focusnodeid");
        if (StringUtils.isEmpty(focusnodeid) || "0".equals(focusnodeid) || "-1".equals(focusnodeid)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择要复制的数据。", "AdjSettingListPlugin_5", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(focusnodeid, "bcm_adjsetting");

        if (dynamicObject != null) {
            // The clone is saved as a new record; ids[0].getString("id") below is the id the save
            // returns for it.
            DynamicObject clone = (DynamicObject) OrmUtils.clone(dynamicObject, false, true);
            // For example, number "S01" and name "Rule" become "S01_copy" and "Rule-copy"; copying
            // the copy again gives "S01_copy_copy".
            clone.set("number", dynamicObject.getString("number") + "_copy");
            clone.set("name", dynamicObject.getString("name") + "-copy");
            DynamicObject[] ids = SaveServiceHelper.save(new DynamicObject[] {clone});
            // Setting the focus to the new id before refreshTree makes initTree find and focus the
            // copy's node.
            getPageCache().put("focusnodeid", ids[0].getString("id"));
            refreshTree();
            writeLog(OpItemEnum.COPY.getName(), clone.getString("number") + OpItemEnum.COPY.getName() + ResultStatusEnum.SUCCESS.getName());
        } else {
            // 当前选中的数据已经被删除，请刷新后再操作。
            this.getView().showErrorNotification(ResManager.loadKDString("当前选中的数据已经被删除，请刷新后再操作。", "AdjSettingListPlugin_6", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * Only one detail form exists at a time: the previous one is closed first, and its
     * replacement's page id is cached under "adjinfo_pageId" for checkSubPageDataChange.
     */
    private void openAdjSettingInfoPage(String pkid) {
        // 先关闭上一个
        String adjinfoPageId = getPageCache().get("adjinfo_pageId");
        if (StringUtils.isNotEmpty(adjinfoPageId) && this.getView().getView(adjinfoPageId) != null) {
            this.getView().getView(adjinfoPageId).close();
        }

        // The default parameter opens an empty form in ADDNEW status; empty, "0" and "-1" ids keep
        // this default.
        FormShowParameter lsp = new FormShowParameter();
        lsp.setFormId("bcm_adjsetting");
        lsp.setStatus(OperationStatus.ADDNEW);
        // For a stored record the parameter is rebuilt from formId and pkId so the record opens in
        // EDIT status; this replaces the earlier object, so its status setting does not carry
        // over.
        if (!(StringUtils.isEmpty(pkid) || "0".equals(pkid) || "-1".equals(pkid))) {
            Map<String, Object> openParameter = new HashMap<>(16);
            openParameter.put("formId", "bcm_adjsetting");
            openParameter.put("pkId", pkid);
            lsp = FormShowParameter.createFormShowParameter(openParameter);
            lsp.setStatus(OperationStatus.EDIT);
        }
        String pageId = getPageIdAndCache(getPageCache(), "bcm_adjsetting");
        getPageCache().put("adjinfo_pageId", pageId);
        lsp.setPageId(pageId);

        // The embedded form receives the same model and template ids that this list uses, so new
        // settings are created under them.
        lsp.setCustomParam("KEY_MODEL_ID", getModelId() + "");
        lsp.setCustomParam(templateid, getPageCache().get(templateid));
        lsp.setCustomParam(templatenumber, getPageCache().get(templatenumber));
        lsp.getOpenStyle().setTargetKey("adjinfo");
        lsp.getOpenStyle().setShowType(ShowType.InContainer);
        lsp.setParentPageId(this.getView().getPageId());
        this.getView().showForm(lsp);
    }

    /**
     * Every node is deleted before initTree adds a fresh root, so nodes are not duplicated and
     * removed records do not remain.
     */
    private void refreshTree() {
        TreeView tree = this.getControl(ctl_adjsettingtree);
        tree.deleteAllNodes();// 清空节点
        initTree();
    }

    private void initTree() {
        // The previous focus is read before the tree is rebuilt, so the same setting can be
        // focused again if it still exists.
        String oldSelectNodeId = getPageCache().get("focusnodeid");

        TreeNode root = new TreeNode("", "0", ResManager.loadKDString("内部交易抵销", "AdjSettingListPlugin_7", "fi-bcm-formplugin", new Object[0]));

        String modelID = getPageCache().get("KEY_MODEL_ID");
        String templateId = getPageCache().get(templateid);

        String selectFields = "id,name,number,businesstype,status";
        // ConvertUtil converts the cached string ids to longs for the model and template filters;
        // records are then ordered by id.
        QFilter fmodelid = new QFilter("model", "=", ConvertUtil.convertObjToLong(modelID));
        QFilter ftemplateid = new QFilter("templateid", "=", ConvertUtil.convertObjToLong(templateId));
        QFilter[] filters = {fmodelid, ftemplateid};
        String orderBys = "id";
        // 获取数据
        DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_adjsetting", selectFields, filters, orderBys);
        List<Map<String, String>> treeList = new ArrayList<>(10);// node　树
        if (dcs != null && dcs.size() > 0) {
            for (DynamicObject task : dcs) {
                Map<String, String> memberMap = new HashMap<>(16);
                memberMap.put("id", task.get("id").toString());
                memberMap.put("number", (String) task.get("number"));
                // The node name is the disabled marker when status is "0", then business type, "_"
                // and name; for example status "0", business type "A" and name "Rule" give
                // "（禁用）A_Rule".
                memberMap.put("name", ("0".equals(task.getString("status")) ? ResManager.loadKDString("（禁用）", "AdjSettingListPlugin_9", "fi-bcm-formplugin", new Object[0]) : "") + task.getString("businesstype") + "_" + task.get("name"));
                // Every record gets parent "0", so BCMTreeUtils places all of them directly under
                // the root.
                memberMap.put("parentid", "0");
                treeList.add(memberMap);
            }
        }
        BCMTreeUtils.setEntryNode(root, treeList, "0");
        BCMTreeUtils.spreadAllNode(root);

        TreeView tree = this.getControl(ctl_adjsettingtree);

        tree.addNode(root);
        // With no settings the root is focused and the focus cached as "0". Otherwise the previous
        // focus is kept if its node exists, or else the first child is focused. The detail form is
        // then opened for the cached focus, so "0" leads to an empty new form.
        if (CollectionUtils.isEmpty(root.getChildren())) {
            tree.focusNode(root);
            getPageCache().put("focusnodeid", "0");
        } else {
            TreeNode oldSelectNode = null;
            if (StringUtils.isNotEmpty(oldSelectNodeId) && (oldSelectNode = root.getTreeNode(oldSelectNodeId, 1)) != null) {
                tree.focusNode(oldSelectNode);
                getPageCache().put("focusnodeid", oldSelectNodeId);
            } else {
                tree.focusNode(root.getChildren().get(0));
                getPageCache().put("focusnodeid", root.getChildren().get(0).getId());
            }
        }
        // 打开当前选中的分录设置
        openAdjSettingInfoPage(getPageCache().get("focusnodeid"));
    }

    /**
     * Page cache first, then the form's custom parameter; returns 0 when both are empty, and
     * Long.parseLong throws for a non-numeric value.
     */
    @Override
    public long getModelId() {
        String modelId = this.getPageCache().get("KEY_MODEL_ID");
        if(StringUtils.isEmpty(modelId)) {
        	 modelId =  this.getFormCustomParam("KEY_MODEL_ID")==null?"":this.getFormCustomParam("KEY_MODEL_ID").toString();
        }
        if(StringUtils.isEmpty(modelId)) {
            return 0;
        }
        return Long.parseLong(modelId);
    }

    @Override
    public void dealMsg(CommandParam com) {
        // Any other operation is ignored; "refreshPage" rebuilds the tree and reopens the detail
        // form.
        if ("refreshPage".equals(com.getOperation())) {
            refreshTree();
        }
    }

    /**
     * 分录设置导出操作
     */
    private void exportAdjSettingPage() {
        // Opens a modal, multi-select lookup list of bcm_adjsetting records with filters hidden;
        // the records picked are exported in closedCallBack.
        ListShowParameter listParams = new ListShowParameter();
        listParams.setBillFormId("bcm_adjsetting");
        listParams.setFormId("bos_listf7");
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        listParams.getOpenStyle().setInlineStyleCss(css);
        listParams.setLookUp(true);
        listParams.setShowFilter(false);
        listParams.setShowQuickFilter(false);
        listParams.setMultiSelect(true);
        // With mustInput set, the lookup expects at least one row to be chosen.
        listParams.setMustInput(true);
        listParams.setCaption(ResManager.loadKDString("分录设置", "AdjSettingListPlugin_13", "fi-bcm-formplugin", new Object[0]));

        listParams.getOpenStyle().setShowType(ShowType.Modal);
        listParams.setCustomParam("modelId", getModelId());

        ListFilterParameter listFilterParameter = listParams.getListFilterParameter();
        // Only settings of the current model and the cached template are offered, the same scope
        // the tree shows.
        QFilter qFilter = new QFilter("model", "=", getModelId());
        qFilter.and(new QFilter("templateid", "=", LongUtil.toLong(getPageCache().get("templateid"))));
        listFilterParameter.setFilter(qFilter);

        // The action id "btn_export_closecallback" is how closedCallBack tells the export dialog
        // apart from the import dialog.
        listParams.setCloseCallBack(new CloseCallBack(this, "btn_export_closecallback"));
        this.getView().showForm(listParams);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String key = evt.getActionId();
        if ("btn_export_closecallback".equals(key)) {
            if (evt.getReturnData() != null) {
                ListSelectedRowCollection rowCollection = (ListSelectedRowCollection) evt.getReturnData();
                // The selected rows are reduced to a set of primary keys, so a key that appears
                // twice is exported only once.
                Set<Long> ids = rowCollection.stream().map(e -> LongUtil.toLong(e.getPrimaryKeyValue())).collect(Collectors.toSet());
                if (!ids.isEmpty()) {
                    try {
                        // The helper returns a Pair: p1 is used as the download target and p2
                        // holds the records to log as exported. Nothing is downloaded or logged
                        // when p1 is empty.
                        Pair<String, DynamicObject[]> res = AdjSettingExportHelper.exportAdjSetting(getBizAppId(), getModelId(), LongUtil.toLong(getPageCache().get("templateid")), ids);
                        if (StringUtils.isNotEmpty(res.p1)) {
                            this.getClientViewProxy().addAction("download", res.p1);
                            if (res.p2.length != 0) {
                                // The template is read again for the number and version used in
                                // each log line.
                                DynamicObject template = QueryServiceHelper.queryOne("bcm_papertemplate", "id,number,versionnumber", new QFilter[] {new QFilter("id", "=", LongUtil.toLong(getPageCache().get("templateid")))});
                                if (template != null) {
                                    String modelShowNumber = MemberReader.findModelSNumberById(getModelId());
                                    // The version is shown with one decimal place, for example
                                    // versionnumber 3 gives "V3.0".
                                    String versionNum = String.format("V%.1f", template.getBigDecimal("versionnumber").floatValue());
                                    String templateNum = template.getString("number");
                                    Arrays.asList(res.p2).forEach(e -> {
                                        // 体系[%1$s]内部交易抵销模板[%2$s]版本号[%3$s]分录设置[%4$s]导出成功。
                                        String des = String.format(ResManager.loadKDString("体系[%1$s]内部交易抵销模板[%2$s]版本号[%3$s]分录设置[%4$s]导出成功。", "CheckTmplBatchImportPlugin_65", "fi-bcm-formplugin", new Object[0]), modelShowNumber, templateNum, versionNum, e.getString("number"));
                                        // One operation log entry is written for each exported
                                        // record, passing 0L as the model id.
                                        OperationLogUtil.writeOperationLog(ResManager.loadKDString("导出", "RptAdjustdListPlugin_21", "fi-bcm-formplugin", new Object[0]), des, 0L, "bcm_adjsetting");
                                    });
                                }
                            }
                        }
                    } catch (IOException e) {
                        // An IOException from the export is logged and its message shown; nothing
                        // is downloaded then.
                        logger.error(e);
                        this.getView().showErrorNotification(e.getMessage());
                    }
                }
            }
        } else if ("btn_import_closecallback".equals(key)) {
            // After the import dialog closes, the tree is rebuilt so imported settings appear and
            // the focus is restored or reset.
            refreshTree();
        }
    }

    /**
     * 分录设置导入操作
     */
    private void importAdjSettingPage() {
        // The import dialog is run through the bcm_adjsetting_import operation with
        // AdjSettingBatchImportPlugin as its plugin; its close callback id is
        // "btn_import_closecallback".
        invokeOperation("bcm_adjsetting_import", "kd.fi.bcm.formplugin.papertemplate.adjust.AdjSettingBatchImportPlugin", ResManager.loadKDString("内部交易抵销模板分录设置", "AdjSettingExportHelper_0", "fi-bcm-formplugin", new Object[0]), "btn_import_closecallback");
        // The bcm_adjsetting entity cache is cleared here, once the operation has been invoked.
        SaveServiceHelper.clearDataEntityCache("bcm_adjsetting");
    }
}
