package kd.fi.bcm.formplugin.adjust.report;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.check.AdjustBalanceCheckService;
import kd.fi.bcm.business.adjust.model.AdjustBalanceCheckModel;
import kd.fi.bcm.business.adjust.operation.AdjustFlowCancelOperation;
import kd.fi.bcm.business.adjust.operation.AdjustFlowOperation;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MutexServiceHelper;
import kd.fi.bcm.common.enums.BalanceTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.util.ShowOperationMsgUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties.ContextMenuItemNamesEnum;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties.HideContextMenuItemsMethod;

public class AbstractRptAdjustDraftBasePlugin extends AbstractAdjustBasePlugin implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener, IAfterEventHandle {

    /**
     * 隐藏右键菜单项
     */
    protected void hideContextMenuItems() {
        // Paste variants, column insert/delete and rich text are hidden in every status. Only row
        // operations depend on the status below.
        List<Map<String, Object>> MenuItems = new ArrayList<>(10);
        MenuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.pasteAll, HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.pasteFormatting, HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.pasteFormula, HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.pasteOptions, HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.pasteValues, HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.insertColumns, HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.deleteColumns, HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.pasteValuesFormatting, HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.pasteFormulaFormatting, HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.insertColMany, HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.richText, HideContextMenuItemsMethod.ISHIDE.k(), true));
        // Committed, ratified or audited drafts also lose row insert, row delete and paste, so
        // their structure cannot be edited from the context menu.
        if (getAdjustModel() != null && (RptAdjustStatusEnum.COMMIT.status().equals(getAdjustModel().getStatus()) || RptAdjustStatusEnum.RATIFY.status().equals(getAdjustModel().getStatus())
                || RptAdjustStatusEnum.AUDIT.status().equals(getAdjustModel().getStatus()))) {
            MenuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.insertRows, HideContextMenuItemsMethod.ISHIDE.k(), true));
            MenuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.pasteAll, HideContextMenuItemsMethod.ISHIDE.k(), true));
            MenuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.deleteRows, HideContextMenuItemsMethod.ISHIDE.k(), true));
        }
        SpreadClientInvoker.invokeHideContextMenuItems(this.getClientViewProxy(), getSpreadKey(), MenuItems);
        SpreadClientInvoker.invokeSpreadToolBarItems((IClientViewProxy) this.getView().getService(IClientViewProxy.class), "adjustreport", true);

        /**
         * 底稿式分录允许扩展区域粘贴
         */
        SpreadClientInvoker.invokeSetWorkbookOptions(getClientViewProxy(), getSpreadKey(),
                MapInitHelper.ofMap(SpreadProperties.SetWorkbookOptions.allowExtendPasteRange.k(), Boolean.TRUE));
    }

    /**
     * 页面数据绑定完成后
     *
     * @param e the event object
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        if (getAdjustModel() == null) {
            return;
        }
    }


    /**
     * 点击关闭时检查是否需要保存
     *
     * @param e the event object
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        if (getAdjustModel() == null) {
            return;
        }
        //当有数据修改，弹信框提示保存
        if (isModifyStatus()) {
            boolean isLink_017 = isLinkPage() && getAdjustModel().getLinkagelinksourceId() == 0; //联动调整且为联动分录，不提示是否保存
            // A missing "btn_save" entry defaults to 1, so an absent button permission counts as
            // granted.
            boolean hasSavePerm = getOperationPerm() && (Integer) getButtonsPerm("btn_save").getOrDefault("btn_save", 1) == 1;
            boolean statusCanSave = Arrays.asList(new String[]{RptAdjustStatusEnum.BACK.status(), RptAdjustStatusEnum.SAVE.status(), RptAdjustStatusEnum.TEMPSAVE.status()}).contains(getAdjustModel().getStatus());
            // When no save prompt is shown, the mutex lock is released at once. Otherwise closing
            // is cancelled and the lock stays held while the confirm box is open.
            if (isLink_017 || !(hasSavePerm && statusCanSave)) {
                releaseMutexLock();
            } else {
                this.getView().showConfirm(ResManager.loadKDString("分录发生了变化，是否进行保存？", "AbstractRptAdjustDraftBasePlugin_20", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener("save_comfirm", this));
                // Cancelling keeps the page open until the user answers the "save_comfirm" box.
                // Nothing in this branch releases the lock.
                e.setCancel(true);
            }
        } else {
            //释放互斥锁
            releaseMutexLock();
        }
    }

    @Override
    public void pageRelease(EventObject e) {
        // Runs on every page release, in addition to beforeClosed. The owner check in
        // releaseMutexLock keeps a repeated call from affecting another user's lock.
        releaseMutexLock();
    }

    /**
     * 释放互斥锁
     */
    public void releaseMutexLock() {
        if (getAdjustModel() == null) {
            return;
        }
        String number = getAdjustModel().getId() + "";
        if (StringUtils.isNotEmpty(number)) {
            // The lock is identified by the adjustment id, entity "bcm_rptadjust" and group
            // "adjustdata". Acquiring and releasing must use the same three values.
            Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(number, "bcm_rptadjust", "adjustdata");
            // Only a lock held by the current user is released, so another user's lock on the same
            // adjustment is never touched.
            if (lockInfo != null && lockInfo.get("userid").equals(RequestContext.getOrCreate().getUserId())) {
                MutexServiceHelper.release(number, "bcm_rptadjust", "adjustdata");
            }
        }
    }

    /**
     * 注册界面事件监听者（listener）
     *
     * @param e the event object
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
    }

    /**
     * 工具栏事件监听
     *
     * @param evt 事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        OperationResult operationResult = new OperationResult();
        // A failed pre-check stops the action. Messages appear only when the check recorded
        // errors, so a check that fails without errors ends silently.
        if (!beforeActionCheck(key, operationResult)) {
            if (operationResult.getAllErrorInfo().size() > 0) {
                ShowOperationMsgUtil.showOperationResultMulti(operationResult, "", this.getView(), null);
            }
            return;
        }
        if ("btn_tempsave".equals(key)) {
            // Multi-currency drafts save directly. Otherwise the client is asked for the spread
            // JSON, and the temporary save continues later in actionTempSave through the
            // "invokeAction" callback, not in this call.
            if (isMultiCurrencySave()) {
                invokeSaveEvent(RptAdjustStatusEnum.TEMPSAVE.number());
            } else {
                Map<String, String> params = new HashMap<>(16);
                params.put("callback", "invokeAction");
                params.put("invokemethod", "actionTempSave");
                SpreadClientInvoker.invokeGetSpreadJsonMethod(this.getClientViewProxy(), "adjustreport", params);
            }
        } else if ("btn_save".equals(key)) {
            invokeSaveEvent(RptAdjustStatusEnum.SAVE.number());
            this.cacheAdjustModel(adjust);
        } else if ("btn_submit".equals(key)) {
            invokeSaveEvent(RptAdjustStatusEnum.COMMIT.number());
        } else if ("btn_cancel_submit".equals(key)) {
            flowStatusOperation(AdjustOperTypeEnum.CANCELCOMITOPERATION, RptAdjustStatusEnum.CANCEL_COMMIT, true);
        } else if ("btn_cancel_ratify".equals(key)) {
            flowStatusOperation(AdjustOperTypeEnum.CANCELRATIFYOPERATION, RptAdjustStatusEnum.CANCEL_RATIFY, true);
            this.setVisible();
        } else if ("btn_ratify".equals(key)) {
            flowStatusOperation(AdjustOperTypeEnum.RATIFYOPERATION, RptAdjustStatusEnum.RATIFY, false);
        } else if ("btn_audit".equals(key)) {
            // 系统参数CM046开启时走自动审核
            if (ConfigServiceHelper.getBoolParam(getAdjustModel().getModelId(), "CM046")) {
                //有未保存的修改时须先保存
                if (this.isModifyStatus()) {
                    this.getView().showTipNotification(ResManager.loadKDString("分录有了修改，请先保存。", "AbstractRptAdjustDraftBasePlugin_43", "fi-bcm-formplugin",
                            new Object[0]));
                    return;
                }
                // With CM046 on, audit runs as the automatic audit operation. Unsaved changes
                // block it first, so the audit never runs on data that is not stored.
                flowStatusOperation(AdjustOperTypeEnum.AUTOAUDITOPERATION, RptAdjustStatusEnum.AUDIT, false);
            } else {
                flowStatusOperation(AdjustOperTypeEnum.AUDITOPERATION, RptAdjustStatusEnum.AUDIT, false);
            }
        } else if ("btn_back".equals(key)) {
            long id = getAdjustModel().getId();
            DynamicObject one = getRptAdjustById(id);
            if (one != null) {
                // Scenario, year and period come from the form's custom parameters and fall back
                // to the adjustment's own ids when absent.
                long scene = getFormCustomParam("op_scene", this.getAdjustModel().getScenarioId());
                long year = getFormCustomParam("op_year", this.getAdjustModel().getYearId());
                long period = getFormCustomParam("op_period", this.getAdjustModel().getPeriodId());
                AdjustOperationContext ctx = new AdjustOperationContext(getAdjustModel().getModelId(), scene, year, period);
                AdjustFlowOperation adSubOp = new AdjustFlowCancelOperation(ctx, Collections.singletonList(id), AdjustOperTypeEnum.BACKOPERATION);
                adSubOp.setOpenMutex(false);
                adSubOp.excute();
                operationResult = adSubOp.getOperationResult();
                if (operationResult.isSuccess()) {
                    // On success the cached adjustment model is set to BACK with the current user
                    // and time. The page can then show the new status without reloading.
                    this.getAdjustModel().setStatus(RptAdjustStatusEnum.BACK.status());
                    this.getAdjustModel().setCallBackerId(this.getUserId());
                    this.getAdjustModel().setCallBackTime(TimeServiceHelper.now());
                    this.cacheAdjustModel(adjust);
                    this.writeOperationLogForConsole(AdjustOperTypeEnum.BACKOPERATION.getName(), true);
                    setDisplayContent(RptAdjustStatusEnum.BACK.text());
                    this.lockAuditedSheet();

                    this.afterBack();
                    this.getView().showSuccessNotification(ResManager.loadKDString("已打回。", "AbstractRptAdjustDraftBasePlugin_23",
                            "fi-bcm-formplugin", new Object[0]));
                } else {
                    // A null message becomes empty, and only the first error detail is appended.
                    // Later errors are not shown.
                    String error = operationResult.getMessage() == null ? "" : operationResult.getMessage();
                    if (!operationResult.getAllErrorInfo().isEmpty()) {
                        error = error + ((OperateErrorInfo) operationResult.getAllErrorInfo().get(0)).getMessage();
                    }
                    this.writeOperationLogForConsole(AdjustOperTypeEnum.BACKOPERATION.getName(), false);
                    this.getView().showErrorNotification(ResManager.loadKDString("打回失败：", "AbstractRptAdjustDraftBasePlugin_25",
                            "fi-bcm-formplugin", new Object[0]).concat(error));
                }
            }
        } else if ("btn_export".equals(key)) {
            Map<String, Object> map = new HashMap<>(16);
            String name = this.getAdjustModel().getName();
            // An adjustment without a name is exported under the localized default file name.
            if (StringUtils.isEmpty(name)) {
                name = ResManager.loadKDString("底稿式分录", "AbstractRptAdjustDraftBasePlugin_26",
                        "fi-bcm-formplugin", new Object[0]);
            }
            map.put(SpreadProperties.ExportExcelFileMethod.FILENAME.k(), name);
            SpreadClientInvoker.invokeExportExcelFileMethod(this.getClientViewProxy(),
                    "adjustreport", map);
            this.writeOperationLogForConsole(ResManager.loadKDString("导出", "AbstractRptAdjustDraftBasePlugin_27",
                    "fi-bcm-formplugin", new Object[0]), true);
        } else if ("btn_viewlinkage".equals(key)) {//查看联动分录工具栏及按钮
            actionViewLinkage();
        } else if ("btn_viewadjust".equals(key)) {//查看联动源分录工具栏及按钮
            actionViewSourcePage();

        } else if ("btn_createlinkage".equals(key) || "btn_createlinkage2".equals(key)) {
            //开启确认生成联动分录界面
            if (!this.isLinkPage() && !hasLinkage()) {
                doRebuildLinkage(false);
            } else {
                FormShowParameter parameter = new FormShowParameter();
                parameter.setCloseCallBack(new CloseCallBack(this, "confirm_creatlinkage"));
                parameter.setFormId("bcm_confirm_creatlinkage");
                // On a linkage page the caption reads "update linkage entry"; otherwise it reads
                // "create linkage entry".
                parameter.setCaption(isLinkPage() ? ResManager.loadKDString("更新联动分录", "AbstractRptAdjustDraftBasePlugin_29", "fi-bcm-formplugin", new Object[0]) :
                        ResManager.loadKDString("生成联动分录", "AbstractRptAdjustDraftBasePlugin_30", "fi-bcm-formplugin", new Object[0]));
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(parameter);
            }
        } else if ("btn_group".equals(key)) {
            // Row 0 is the header row and is never grouped. Empty rows are dropped too, so a
            // selection of only header and blank rows shows the "select data" tip.
            List<Integer> rowList = getSelectRows().stream().filter(rowIndex -> rowIndex > 0 && !isEmptyRow(rowIndex)).collect(Collectors.toList()); //排除首行和空行
            if (rowList.size() > 0) {
                int groupMaxNum = getMaxGroupNum();
                Map<String, Integer> indexmap = createOrGetIndexMap();
                // The index map must contain "groupnum". A missing key fails when the null is
                // unboxed to int.
                int groupCol = indexmap.get("groupnum");
                Sheet sheet = getEffectiveSheet();
                List<Map<String, Object>> cellValues = new ArrayList<>(10);
                // Every selected row gets the same label. If getMaxGroupNum() returns 3, all
                // selected rows get "G3".
                setGroupCellValue(rowList, groupCol, sheet, cellValues, "G" + groupMaxNum);
                SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "adjustreport", cellValues);
                // The server-side spread cache is refreshed right after the client update so both
                // copies hold the new group labels.
                this.cacheSpreadModel();
                setModifyStatus(true);
                this.getView().showSuccessNotification(ResManager.loadKDString("分组设置完成。", "AbstractRptAdjustDraftBasePlugin_31", "fi-bcm-formplugin", new Object[0]));
            } else {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("请选择数据。", "AbstractRptAdjustDraftBasePlugin_32", "fi-bcm-formplugin", new Object[0]));
            }
        } else if ("btn_autogroup".equals(key)) {
            boolean setSeq = setSeq();
            if (setSeq) {
                List<Integer> effectRow = (List<Integer>) deSerializedBytes(getPageCache().get("effectRow"));
                boolean isSuccess = checkBalanceAndGroupingForSave(effectRow, Integer.toString(this.getAdjustModel().getBalancetype()));
                if (isSuccess) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("分组完成。", "AbstractRptAdjustDraftBasePlugin_33", "fi-bcm-formplugin",
                            new Object[0]));
                }
            }
            // The draft is marked modified even when setSeq() fails, so closing will still offer
            // to save.
            setModifyStatus(true);
            afterCollectError();
        } else if ("btn_cleargroup".equals(key)) {
            List<Integer> list = getSelectRows();
            clearGroupNum(list);
            setModifyStatus(true);
        } else if ("btn_clearallgroup".equals(key)) {
            List<Integer> list = new ArrayList<>(getEffectiveSheet().getMaxRowCount());
            // Starts at 1 to keep the header row out and stops before getMaxRowCount(). With 10
            // rows, rows 1 to 9 are cleared.
            for (int i = 1; i < getEffectiveSheet().getMaxRowCount(); i++) {
                list.add(i);
            }
            clearGroupNum(list);
            setModifyStatus(true);
        } else if ("btn_normal_to_period".equals(key) || "btn_normal_to_year".equals(key) || "btn_continue_to_normal".equals(key)) {
            changeJournalType(key);
        } else if ("btn_checkbalance".equals(key)) { //平衡检查
            // The balancetype field must hold an integer index. A null value fails on toString()
            // and a non-numeric one fails on parseInt.
            BalanceTypeEnum balanceTypeEnum = BalanceTypeEnum.getEnumByIndex(Integer.parseInt(getModel().getValue("balancetype").toString()));
            //设置传递参数
            AdjustBalanceCheckService adjustBalanceCheckService = new AdjustBalanceCheckService(getModelId());
            Map<String, AdjustBalanceCheckModel> adjustBalanceCheckResultMap = adjustBalanceCheckService.checkAdjustBalance(isMultiCurrencySave(),
                    balanceTypeEnum.getIndex(), getAdjustModel(), getEffectiveSheet(), getEffectRows());
            //获取平衡失败的分录及信息列表
            List<String> infos = adjustBalanceCheckService.getNonBalanceDataWithInfo(balanceTypeEnum, adjustBalanceCheckResultMap);
            // An empty list means no entry failed the balance check.
            if (infos.isEmpty()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("校验通过。", "AbstractRptAdjustDraftBasePlugin_97", "fi-bcm-formplugin", new Object[0]));
            } else {
                String msg = ResManager.loadKDString("分录平衡检查", "AbstractRptAdjustDraftBasePlugin_99", "fi-bcm-formplugin", new Object[0]);
                ShowOperationMsgUtil.showOperationResultMulti(infos, msg, this.getView(), msg);
            }
        }
    }
}
