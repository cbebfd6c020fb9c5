package kd.fi.bcm.formplugin.report;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MyTaskStatusHelper;
import kd.fi.bcm.business.serviceHelper.ReportServiceHelper;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskReportHelper;
import kd.fi.bcm.formplugin.util.ShowOperationMsgUtil;

/**
 * 报表列表插件
 */
public class ReportListPlugin extends AbstractBaseListPlugin
        implements TabSelectListener, TreeNodeClickListener, IRefreshList, MainPage {

    /**
     * Each key is "templateId_entityNumber", matching reportIdMap below. Each value list holds the
     * org at index 0, the report id at index 1 (which may be null), the number at index 2 and the
     * name at index 3. A list of size 5 marks a cycle-table entry.
     */
    private static Map<String, ArrayList<Object>> logMessageMap = null;

    /**
     * The subject is 套表 in cycle-table view with status shown, and 报表 otherwise. Unknown keys fall
     * back to the generic "%s操作成功。", for example "报表操作成功。".
     */
    protected String getSuccessPrompt(String key) {
        String operate = isCycleTablesView() && isShowCTStatus() ? ResManager.loadKDString("套表","ReportListPlugin_98", "fi-bcm-formplugin", new Object[0]) : ResManager.loadKDString("报表","ReportListPlugin_14", "fi-bcm-formplugin", new Object[0]);
        String message = ResManager.loadKDString("%s操作成功。","ReportListPlugin_145", "fi-bcm-formplugin", new Object[0]);
        switch (key) {
            case "baritemap_submit":
                message = ResManager.loadKDString("%s上报成功。","ReportListPlugin_149", "fi-bcm-formplugin", new Object[0]);
                break;
            case "baritemap_cancel":
                message = ResManager.loadKDString("%s取消编制完成成功。","ReportListPlugin_148", "fi-bcm-formplugin", new Object[0]);
                break;
            case "baritemap_ok":
                message = ResManager.loadKDString("%s编制完成成功。","ReportListPlugin_147", "fi-bcm-formplugin", new Object[0]);
                break;
            case "baritemap_return":
                message = ResManager.loadKDString("%s打回成功。","ReportListPlugin_146", "fi-bcm-formplugin", new Object[0]);
                break;
        }
        return String.format(message, operate);
    }

    /**
     * Finishes a batch report action. The successful ids are persisted first, then errors are
     * collected into operationResult, one prompt is shown, the list and tree are refreshed, and an
     * operation log line is written for each entry in logMessageMap. Each item key maps to one
     * action: ok is 编制完成, cancel is 取消编制完成, submit is 上报, return is 打回.
     */
    private void actionComplete(List<Object> successIds, List<String> WrongStatusTemplateName, List<String> CheckErrorTemplateName, OperationResult operationResult, ReportStatusEnum reportStatus, String itemkey, Set<String> wrongStatusCycleTableName, Set<String> failCtList, Map<String, String> data) {
        List<String> tipMsg = new ArrayList<>(10);
        if (!successIds.isEmpty()) {
            // The status update, the description save and the task status sync run in one
            // transaction. Any failure rolls all three back and is rethrown carrying only its
            // message, so no prompt, refresh or log step below runs.
            try (TXHandle tx = TX.required()) {
                try {
                    tipMsg = ReportServiceHelper.updateReportStatus(reportStatus, successIds.toArray());
                    if ((itemkey.equals("baritemap_submit") || itemkey.equals("baritemap_return")) && data != null) {
                        ReportServiceHelper.updateDescription(successIds.toArray(), data);
                        ReportServiceHelper.saveDescriptionData(getModelId(), successIds.toArray(), data, itemkey);
                    }
                    //同步任务状态
                    DynamicObject[] successRec = new DynamicObject[successIds.size()];
                    // These stub entities carry only the id, which is all the task status sync is
                    // given.
                    for (int i = 0; i < successIds.size(); i++) {
                        DynamicObject report = BusinessDataServiceHelper.newDynamicObject("bcm_reportentity");
                        report.set("id", successIds.get(i));
                        successRec[i] = report;
                    }
                    MyTaskStatusHelper.synchronizeTaskStatus(successRec, false);
                } catch (Throwable e) {
                    tx.markRollback();
                    throw new KDBizException(e.getMessage());
                }
            }
        }
        if (itemkey.equals("baritemap_submit") || itemkey.equals("baritemap_return")) { // 上报 打回
            long orgId = LongUtil.toLong(getPageCache().get("entityselectedNodeId"));
            // The last argument is true for 上报 and false for 打回. Any returned message is added to
            // the operation result as an error.
            String errorMsgByUsertask = TaskReportHelper.commitByUserTask(orgId, isTabUserTask(), getPageCache(), "baritemap_submit".equals(itemkey));
            if (StringUtils.isNotEmpty(errorMsgByUsertask)) {
                dealOperationResult(operationResult, errorMsgByUsertask);
            }
        }
        int error = 0;
        // 状态不符的报表
        for (String ss : WrongStatusTemplateName) {
            OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
            operateErrorInfo.setMessage(String.format(ResManager.loadKDString(" %s:只可对状态为编制中、已打回的报表执行编制完成操作。", "ReportListPlugin_51","fi-bcm-formplugin", new Object[0]), ss));
            operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
            operationResult.addErrorInfo(operateErrorInfo);
        }
        for (String ss : CheckErrorTemplateName) { // 校验检查错误
            OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
            operateErrorInfo.setMessage(String.format(ResManager.loadKDString(" %s:校验检查不通过，不能执行编制完成操作。", "ReportListPlugin_52","fi-bcm-formplugin", new Object[0]), ss));
            operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
            operationResult.addErrorInfo(operateErrorInfo);
        }
        // The error count starts as selected rows that did not succeed. For example, 5 selected
        // with 3 successes gives 2.
        error = getSelectedPks().length - successIds.size();

        for (Object obj : successIds) {
            operationResult.addSuccessPkId(obj);
        }
        String message = null;
        switch (itemkey) {
            case "baritemap_ok":
                // The name slot is filled with "", so each message starts with ": ". The loop
                // below prefixes the cycle-table name, giving for example "CT01: 只能上报编制完成状态的套表。".
                message = String.format(ResManager.loadKDString("%s: 只能对状态为未编制、编制中和已打回的套表执行编制完成操作。", "ReportListPlugin_91", "fi-bcm-formplugin", new Object[0]), "");
                break;
            case "baritemap_cancel":
                message = String.format(ResManager.loadKDString("%s: 只能对状态为编制完成的套表执行取消编制完成的操作。", "ReportListPlugin_92", "fi-bcm-formplugin", new Object[0]), "");
                break;
            case "baritemap_submit":
                message = String.format(ResManager.loadKDString("%s: 只能上报编制完成状态的套表。", "ReportListPlugin_93", "fi-bcm-formplugin", new Object[0]), "");
                break;
            case "baritemap_return":
                message = String.format(ResManager.loadKDString("%s: 只能打回已上报状态的套表。", "ReportListPlugin_94", "fi-bcm-formplugin", new Object[0]), "");
                break;
        }
        if (isCycleTablesView() && isShowCTStatus()) { // 套表执行失败
            error += failCtList.size();
            failCtList.forEach(failNumber -> {
                // 未包含在 wrongStatusCycleTableName 中时，报套表级别错误
                if (wrongStatusCycleTableName == null || wrongStatusCycleTableName.isEmpty() || !wrongStatusCycleTableName.contains(failNumber)) {
                    OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                    operateErrorInfo.setMessage(String.format(ResManager.loadKDString("套表 %s : 执行失败", "ReportListPlugin_97","fi-bcm-formplugin", new Object[0]), failNumber));
                    operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
                    operationResult.addErrorInfo(operateErrorInfo);
                }
            });
            for (String ss : wrongStatusCycleTableName) {
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                operateErrorInfo.setMessage(ss + message);
                operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
                operationResult.addErrorInfo(operateErrorInfo);
                error++;
            }
        }
        if (failCtList.isEmpty() && isCycleTablesView() && isShowCTStatus()) {
            // Selected items that neither succeeded nor reported an error are added as numbered
            // success entries. This lets the skip check below treat the run as fully successful.
            int count = operationResult.getBillCount() - operationResult.getSuccessPkIds().size() - operationResult.getAllErrorInfo().size();
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    operationResult.addSuccessPkId(i);
                }
            }
        }
        // When this global flag is on and nothing failed, a short success notification replaces
        // the result dialog.
        boolean skip = ConfigServiceHelper.getGlobalBoolParam("isPskipRPTPrompt");
        if ("baritemap_ok".equals(itemkey)) { // 编制完成
            if (isCycleTablesView() && isShowCTStatus()) {
                // For 编制完成 in cycle-table view, the error count is rebuilt from the error infos.
                // Infos whose error code equals the UNWEAVE status are not counted.
                error = 0;
                for (OperateErrorInfo errorInfo : operationResult.getAllErrorInfo()) {
                    if (errorInfo.getErrorCode() == null || !ReportStatusEnum.UNWEAVE.status().equals(errorInfo.getErrorCode())) {
                        error++;
                    }
                }
            }
            // Any counted error always forces the result dialog, even with the skip flag on.
            if(!skip || error > 0){
                ShowOperationMsgUtil.showOperationResultMulti(operationResult, "", getView(), null, error, 5);
            }else{
                getView().showSuccessNotification(getSuccessPrompt(itemkey));
            }
        }else  if (!skip ||operationResult.getBillCount()>operationResult.getSuccessPkIds().size()) {
            ShowOperationMsgUtil.showOperationResultMulti(operationResult, "", getView(), null);
        }else
        if (skip && operationResult.getBillCount()<=operationResult.getSuccessPkIds().size()){
            getView().showSuccessNotification(getSuccessPrompt(itemkey));
        }

        if ("baritemap_submit".equals(itemkey) || "baritemap_return".equals(itemkey)) { // 上报 打回
            String currentTab = getPageCache().get("tabSelected");
            // The tree is refreshed only on the cycle-tables tab or for a user-task commit. The
            // other cases redraw only the list.
            if ((currentTab != null && "tabpageap_cycletables".equals(currentTab)) || (isTabUserTask() && TaskReportHelper.isCommitByUserTask()))
                refreshTree(getModelId());
        }
        refreshBillList(getF7id(null));

        // Tips returned by the status update are shown only for 上报, one per line.
        if ("baritemap_submit".equals(itemkey) && !tipMsg.isEmpty()) {// 上报
            StringBuilder allTipMsg = new StringBuilder();
            for (String msg : tipMsg) {
                allTipMsg.append(msg).append('\n');
            }
            getView().showTipNotification(allTipMsg.toString());
        }


        boolean flag = isCycleTablesView() && isShowCTStatus();
        // 根据成功id 反查 模板id和实体number
        HashMap<String, String> reportIdMap = new HashMap<>(16);
        // In cycle-table view, successIds are report entity ids. Otherwise they are matched
        // against report.id on the list entity.
        QFilter filter = new QFilter(flag ? "id" : "report.id", "in", successIds);
        DynamicObjectCollection collection = QueryServiceHelper.query(flag ? "bcm_reportentity" : "bcm_reportlistentity", flag ? "template.id,id,entity.number" : "template.id, report.id,entity.number", new QFilter[]{filter});
        for (DynamicObject col : collection) {
            reportIdMap.put(String.join("_", col.getString("template.id"), col.getString("entity.number")), flag ? col.getString("id") : col.getString("report.id"));
        }
        List<Object> selectIds = new ArrayList<>();
        if (logMessageMap != null) {
            Iterator<Map.Entry<String, ArrayList<Object>>> it = logMessageMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, ArrayList<Object>> entry = it.next();
                selectIds.add(entry.getKey());
            }
            // Year and period must already be selected on the model whenever logMessageMap is set.
            String yearNum = ((DynamicObject) this.getModel().getValue("year")).getString("number");
            String periodNum = ((DynamicObject) this.getModel().getValue("period")).getString("number");
            for (Object selectId : selectIds) {
                Object org = logMessageMap.get(selectId.toString()).get(0);
                Object number = logMessageMap.get(selectId.toString()).get(2);
                Object name = logMessageMap.get(selectId.toString()).get(3);
                // When no report id was stored, it is resolved from this batch's successful ids
                // through the "templateId_entityNumber" key.
                Object reportId = logMessageMap.get(selectId.toString()).get(1) == null ? reportIdMap.get(selectId.toString()) : logMessageMap.get(selectId.toString()).get(1);
                // Cycle-table entries get no per-report log line here.
                boolean isCt = logMessageMap.get(selectId.toString()).size() == 5;

                if (!isCt) {
                    if ("baritemap_cancel".equals(itemkey)) {
                        if (!successIds.isEmpty() && reportId != null && successIds.toString().contains(reportId.toString())) {
                            writeLog(ResManager.loadKDString("取消编制完成", "ReportListPlugin_38", "fi-bcm-formplugin", new Object[0]), String.format(ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s,取消编制完成成功", "ReportListPlugin_53","fi-bcm-formplugin", new Object[0]), yearNum, periodNum, org, number, name));
                        } else {
                            writeLog(ResManager.loadKDString("取消编制完成", "ReportListPlugin_38", "fi-bcm-formplugin", new Object[0]), String.format(ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s,取消编制完成失败", "ReportListPlugin_54","fi-bcm-formplugin", new Object[0]), yearNum, periodNum, org, number, name));
                        }
                    }
                    if ("baritemap_ok".equals(itemkey)) {
                        if (!successIds.isEmpty() && reportId != null && successIds.toString().contains(reportId.toString())) {
                            writeLog(ResManager.loadKDString("编制完成", "ReportListPlugin_36", "fi-bcm-formplugin", new Object[0]), String.format(ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s,编制完成成功", "ReportListPlugin_55","fi-bcm-formplugin", new Object[0]), yearNum, periodNum, org, number, name));
                        } else {
                            writeLog(ResManager.loadKDString("编制完成", "ReportListPlugin_36", "fi-bcm-formplugin", new Object[0]), String.format(ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s,编制完成失败", "ReportListPlugin_56","fi-bcm-formplugin", new Object[0]), yearNum, periodNum, org, number, name));
                        }
                    }
                    if ("baritemap_submit".equals(itemkey)) {
                        if (!successIds.isEmpty() && reportId != null && successIds.toString().contains(reportId.toString())) {
                            writeLog(ResManager.loadKDString("上报", "ReportListPlugin_40", "fi-bcm-formplugin", new Object[0]), String.format(ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s,上报成功", "ReportListPlugin_139","fi-bcm-formplugin", new Object[0]), yearNum, periodNum, org, number, name));
                        } else {
                            writeLog(ResManager.loadKDString("上报", "ReportListPlugin_40", "fi-bcm-formplugin", new Object[0]), String.format(ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s,上报失败", "ReportListPlugin_140","fi-bcm-formplugin", new Object[0]), yearNum, periodNum, org, number, name));
                        }
                    }
                    if ("baritemap_return".equals(itemkey)) {
                        if (!successIds.isEmpty() && reportId != null && successIds.toString().contains(reportId.toString())) {
                            writeLog(ResManager.loadKDString("打回", "ReportListPlugin_44", "fi-bcm-formplugin", new Object[0]), String.format(ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s,打回成功", "ReportListPlugin_45","fi-bcm-formplugin", new Object[0]), yearNum, periodNum, org, number, name));
                        } else {
                            writeLog(ResManager.loadKDString("打回", "ReportListPlugin_44", "fi-bcm-formplugin", new Object[0]), String.format(ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s,打回失败", "ReportListPlugin_46","fi-bcm-formplugin", new Object[0]), yearNum, periodNum, org, number, name));
                        }
                    }
                }
            }
        }
        // The map is kept in cycle-table view and reset only otherwise.
        if(!flag){
            logMessageMap = null;
        }
    }

    /**
     * 查看检查通知书
     */
    private void actionResult() {
        IFormView mainPageView = this.getView().getMainView();
        if(mainPageView!=null) {
            // The page id is derived from the main view's page id, so each main page has at most
            // one check-report tab. An open tab is refreshed and activated instead of opening a
            // second one.
            String pageId = "checkReport" + mainPageView.getPageId();
            IFormView childView = mainPageView.getView(pageId);
            if (childView != null) {
                updateChkReportF7(childView);
                childView.updateView();
                childView.activate();
                this.getView().sendFormAction(childView);
            } else {
                openNewTabView(pageId);
            }
        }else{
            // Without a main view, the page id is derived from this view's page id.
            String pageId = "checkReport" + this.getView().getPageId();
            openNewTabView(pageId);
        }
        // 记录日志
        writeOperationLog(ResManager.loadKDString("查看检查报告", "ReportListPlugin_156", "fi-bcm-formplugin", new Object[0]),
                ResManager.loadKDString("成功", "ReportListPlugin_157", "fi-bcm-formplugin", new Object[0]));
    }

    /**
     * 打开一个新标签页
     */
    private void openNewTabView(String pageId) {
        // Opens bcm_chkspeechlist as a new main tab, seeded with the current model, scheme,
        // scenario, year, period and currency ids.
        Object model = this.getModel().getValue("model");
        Object cslscheme = this.getModel().getValue("cslscheme");
        Object scenario = this.getModel().getValue("scenario");
        Object year = this.getModel().getValue("year");
        Object period = this.getModel().getValue("period");
        Object currency = this.getModel().getValue("currency");
        Map<String, Object> values = new HashMap<>();
        values.put("page", "reportlist");
        values.put("model", model == null ? null : ((DynamicObject) model).getString("id"));
        values.put("KEY_MODEL_ID", model == null ? null : ((DynamicObject) model).getString("id"));
        // Missing values are passed as null, except the consolidation scheme, which defaults to
        // 0L.
        values.put("cslscheme", cslscheme == null ? 0L : ((DynamicObject) cslscheme).getString("id"));
        values.put("scenario", scenario == null ? null : ((DynamicObject) scenario).getString("id"));
        values.put("year", year == null ? null : ((DynamicObject) year).getString("id"));
        values.put("period", period == null ? null : ((DynamicObject) period).getString("id"));
        values.put("currency", currency == null ? null : ((DynamicObject) currency).getString("id"));
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParams(values);
        showParameter.setPageId(pageId);
        // The parent view's page id is preferred, so the new tab attaches to the enclosing page
        // rather than to this list.
        if(this.getView().getParentView()!=null){
            showParameter.setParentPageId(this.getView().getParentView().getPageId());
        }else{
            showParameter.setParentPageId(this.getView().getPageId());
        }
        showParameter.setFormId("bcm_chkspeechlist");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    /**
     * 检查通知书更新F7默认值
     */
    private void updateChkReportF7(IFormView childView) {
        Object model = this.getModel().getValue("model");
        Object cslscheme = this.getModel().getValue("cslscheme");
        Object scenario = this.getModel().getValue("scenario");
        Object year = this.getModel().getValue("year");
        Object period = this.getModel().getValue("period");
        this.getModel().getValue("currency");
        IDataModel childViewModel = childView.getModel();
        // The values are set between beginInit and endInit, so they are loaded as initial data
        // rather than as user edits.
        childViewModel.beginInit();
        childViewModel.setValue("model", model == null ? null : ((DynamicObject) model).getString("id"));
        childViewModel.setValue("cslscheme", cslscheme == null ? 0L : ((DynamicObject) cslscheme).getString("id"));
        childViewModel.setValue("scenario", scenario == null ? null : ((DynamicObject) scenario).getString("id"));
        childViewModel.setValue("year", year == null ? null : ((DynamicObject) year).getString("id"));
        childViewModel.setValue("period", period == null ? null : ((DynamicObject) period).getString("id"));
        childViewModel.endInit();
    }

}
