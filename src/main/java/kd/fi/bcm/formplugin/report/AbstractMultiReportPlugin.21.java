package kd.fi.bcm.formplugin.report;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.MyTaskStatusHelper;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.TaskTypeEnum;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.report.postman.ReportPostmanByEntity;
import kd.fi.bcm.formplugin.tree.task.TaskTreeNode;
import kd.fi.bcm.formplugin.util.ShowOperationMsgUtil;
import kd.fi.bcm.spread.domain.view.MultiAreaPositionsManager;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;

/**
 * Base plugin for the multi-report page. It handles report status changes, task completion from
 * the task tree, and currency conversion for the open report tabs.
 */
public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab, IActiveReportTab, BeforeF7SelectListener {

    // 检测实体和状态
    private boolean checkEntityAndReportStatus() {
        String statusCur = getCurrentReportStatus();
        ReportStatusEnum cs = ReportStatusEnum.getStatusEnumBy(statusCur);
        if (cs == ReportStatusEnum.COMPLETE || cs == ReportStatusEnum.COMMIT) {
            getView().showTipNotification(ResManager.loadKDString("编制完成或已上报的报表无法执行此操作。", "AbstractMultiReportPlugin_197",
                "fi-bcm-formplugin", new Object[0]));
            return true;
        } else if (isOnlyReadTemplate() || isUsageQueryTemplate()) {
            getView().showTipNotification(ResManager.loadKDString("当前报表为只读或查询用途的报表，不可修改当前报表任何单元格的内容。", "AbstractMultiReportPlugin_47",
                "fi-bcm-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    // 执行
    private void doConvert() {
        // Checks org member permission before the conversion dialog opens.
        checkOrgMemberPerm(null);
        convertCurrency();
    }

    private boolean checkHaveFloat(SpreadManager spreadManager) {
        MultiAreaPositionsManager pm = spreadManager.getAreaManager();
        Set<PositionInfo> posSet = pm.getPostionInfoSet();
        for (PositionInfo info : posSet) {
            List<BasePointInfo> basePointInfos = info.getBasePoints();
            for (BasePointInfo bInfo : basePointInfos) {
                List<BasePointInnerLineInfo> bininfo = bInfo.getBasePointInnerLineInfo();
                for (BasePointInnerLineInfo xx : bininfo) {
                    // True as soon as any inner line is floated and has both an add position and a
                    // member-add setting.
                    if (xx.isFloated() && xx.getAddPositionEnum() != null && xx.getMemberAddOf() != null) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 设置刷新报表列表标识
     */
    public void setRefreshListFlag() {
        this.cacheTrueOrFalseFlag("refresh_list", true);
    }

    /**
     * Opens the conversion dialog modally with the model and the current scenario, year, period
     * and entity. The tip states that every report of the org is converted. The result comes back
     * through "convert_confirm".
     */
    protected void convertCurrency() {
        Map<DimTypesEnum, Object> param = this.getCurrentReportCommonParam("id");
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_reportconvert");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setParentFormId(this.getView().getEntityId());
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
        formShowParameter.setCustomParam("bcm_scenemembertree", param.get(DimTypesEnum.SCENARIO));
        formShowParameter.setCustomParam("bcm_fymembertree", param.get(DimTypesEnum.YEAR));
        formShowParameter.setCustomParam("bcm_periodmembertree", param.get(DimTypesEnum.PERIOD));
        formShowParameter.setCustomParam("bcm_entitymembertree", param.get(DimTypesEnum.ENTITY));
        String tip = ResManager.loadKDString("折算选中组织的所有报表，与是否选中报表无关。", "AbstractMultiReportPlugin_226",
            "fi-bcm-formplugin", new Object[0]);
        formShowParameter.setCustomParam("tip", tip);
        formShowParameter.setCustomParam("isShowOrgScope", true);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "convert_confirm"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * Empty hook; subclasses with a task tree override it.
     */
    protected void refreshTaskTree() {}

    private void markCancelTaskComplete(boolean isOnlyOne) {
        if (this.doTaskCheck("itemunmark")) {
            this.actionTaskUnCompleted(isOnlyOne);
        }
    }

    private void markTaskComplete(boolean isOnlyOne) {
        if (this.doTaskCheck("itemmark") && checkSelectTabIsSave()) {
            String taskType = (String) (this.getPageCache().get("tasktype"));
            DynamicObject record = getReportRecord(taskType);
            // A committed report is not set back to complete. The task is marked in either case.
            if (record != null && !ReportStatusEnum.COMMIT.status().equals(record.getString("reportstatus"))) {
                actionCompleteReport("btn_complete", null);
            }
            // The list refresh flag, the status bar and the sheet style are updated before the
            // task step, because that step may remove the node and switch the report.
            setRefreshListFlag();
            setReportStausBar(null);
            controlSpreadStyle(null);
            actionAllTaskCompleted(isOnlyOne);
        }
    }

    private void actionSetReportCommit(ReportStatusEnum[] from, ReportStatusEnum to) {
        OperationResult operationResult = new OperationResult();
        // Records errors in the result rather than throwing, so the log below always runs.
        allCompleteUpdateStatus(operationResult, from, to);
        setOperationLog(operationResult);
    }

    private void actionAllBack(ReportStatusEnum[] from, ReportStatusEnum to) {
        OperationResult operationResult = new OperationResult();
        allCompleteUpdateStatus(operationResult, from, to);
        setOperationLog(operationResult);
    }

    private void actionAllWeaving(ReportStatusEnum[] from, ReportStatusEnum to) {
        OperationResult operationResult = new OperationResult();
        allCompleteUpdateStatus(operationResult, from, to);
        setOperationLog(operationResult);
    }

    private void actionAllCompleteReport(ReportStatusEnum[] from, ReportStatusEnum to) {
        List<Long> saveReportIds = new ArrayList<>();
        List<String> notSaveTabName = new ArrayList<>();
        differSaveOrUnSave(saveReportIds, notSaveTabName, null);
        if (!notSaveTabName.isEmpty()) {
            // Only the unsaved names are cached; the status update waits for the
            // "confirm_allcompletereport" answer.
            this.getPageCache().put("unsaveReportNamesAllCompleteReport", SerializationUtils.toJsonString(notSaveTabName));
            String confirm = ResManager.loadKDString("部分报表未编制，是否确认标记编制完成？", "AbstractMultiReportPlugin_98",
                "fi-bcm-formplugin", new Object[0]);
            this.getView().showConfirm(confirm, MessageBoxOptions.YesNo,
                new ConfirmCallBackListener("confirm_allcompletereport"));
        } else {
            OperationResult operationResult = new OperationResult();
            allCompleteUpdateStatus(operationResult, from, to);
            setOperationLog(operationResult);
            // The status bar and the sheet style are refreshed only after the status change.
            setReportStausBar(null);
            controlSpreadStyle(null);
        }
    }

    private void setOperationLog(OperationResult operationResult) {
        List<IOperateInfo> errorInfos = operationResult.getAllErrorOrValidateInfo();
        StringBuilder sb = new StringBuilder();
        for (IOperateInfo info : errorInfos) {
            sb.append(info.getMessage());
        }
        String opName = (String) (this.getPageCache().get("opName"));
        // Error messages are joined with no separator. With no errors, "<opName>操作成功。" is logged,
        // using the operation name cached in the page.
        writeLog(opName, sb.length() == 0 ? String.format(
            ResManager.loadKDString("%s操作成功。", "AbstractMultiReportPlugin_99", "fi-bcm-formplugin", new Object[0]),
            opName) : sb.toString());
    }

    private boolean checkSelectTabIsSave() {
        String tasktype1 = (String) (getPageCache().get("tasktype"));
        DynamicObject record = null;
        record = getReportRecord(tasktype1);
        if (null == record) {
            getView().showTipNotification(ResManager.loadKDString("当前选中的报表未保存，请先进行保存。", "AbstractMultiReportPlugin_100",
                "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        // A stored record with pending edits is treated the same as an unsaved report.
        if (isModified()) {
            // 当前选中的报表未保存，请先进行保存
            getView().showTipNotification(ResManager.loadKDString("当前选中的报表未保存，请先进行保存。", "AbstractMultiReportPlugin_100",
                "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 取消全部任务完成
     */
    private void actionTaskUnCompleted(boolean isOnlyOne) {
        List<Long> reportIds = new ArrayList<>();
        List<String> notSaveTabName = new ArrayList<>();
        if (isOnlyOne) {
            differOneSaveOrUnSave(reportIds, notSaveTabName, null);
        } else {
            differSaveOrUnSave(reportIds, notSaveTabName, null);
        }
        // Formatted with an empty string, so the message starts with a space and a colon and names
        // no report.
        String showmsg = String.format(ResManager.loadKDString(" %s:只可取消编制完成状态的报表。",
            "AbstractMultiReportPlugin_101", "fi-bcm-formplugin", new Object[0]), "");
        if (!reportIds.isEmpty()) {
            try (TXHandle tx = TX.required()) {
                try {
                    MyTaskStatusHelper.completeOrUndo4Report("itemunmark",
                        reportIds.toArray(new Long[reportIds.size()]), true);
                } catch (Throwable e) {
                    // Rolls back the task status change and rethrows only the message as a
                    // business exception, so the tree and logs below are not updated.
                    tx.markRollback();
                    throw new KDBizException(e.getMessage());
                }
            }
            deleteAndNotRefreshTree();
            updatetaskButton("btn_alltaskuncompleted");
            initBtnState();
            for (Long l : reportIds) {
                super.writeSuccessLogWithEntityNumber("bcm_taskstatus",
                    ResManager.loadKDString("取消任务完成", "AbstractMultiReportPlugin_102", "fi-bcm-formplugin", new Object[0]),
                    String.valueOf(l));
            }
        }
        // Clears the unsaved tab names so the final message reports only the ids that were
        // processed.
        notSaveTabName.clear();
        ShowOperationMsgUtil.showOperationMsg(reportIds, notSaveTabName, showmsg, this.getView());
    }

    private void differOneSaveOrUnSave(List<Long> reportIds, List<String> notSaveTabName, ReportStatusEnum reportstatusenum) {
        String tasktype = (String) (this.getPageCache().get("tasktype"));
        DynamicObject record = this.getReportRecord(tasktype);
        if (record == null) {
            notSaveTabName.add(getReportTabInfoManager().getCurrSelectReportTabInfo().getTabName());
        } else {
            // With no status filter, any saved record counts. Otherwise only a record whose report
            // status equals the filter is taken. An unsaved or non-matching record adds the
            // current tab name instead.
            if (reportstatusenum == null) {
                reportIds.add(Long.valueOf(record.getLong("id")));
                return;
            }
            String status = record.getString("reportstatus");
            if (status.equals(reportstatusenum.status())) {
                reportIds.add(Long.valueOf(record.getLong("id")));
            } else {
                notSaveTabName.add(getReportTabInfoManager().getCurrSelectReportTabInfo().getTabName());
            }
        }
    }

    // 全部任务完成
    private void actionAllTaskCompleted(boolean isOnlyOne) {
        List<Long> reportIds = new ArrayList<>();
        List<String> notSaveTabName = new ArrayList<>();
        if (isOnlyOne) {
            differOneSaveOrUnSave(reportIds, notSaveTabName, null);
        } else {
            differSaveOrUnSave(reportIds, notSaveTabName, null);
        }
        // If some reports are unsaved, the ids and names are cached for the
        // "confirm_alltaskcompleted" callback and nothing changes until the user confirms.
        if (!notSaveTabName.isEmpty()) {
            this.getPageCache().put("saveReportIdsTaskCompleted", SerializationUtils.toJsonString(reportIds));
            this.getPageCache().put("unsaveReportNamesTaskCompleted", SerializationUtils.toJsonString(notSaveTabName));
            String confirm = ResManager.loadKDString("部分报表未编制，是否确认标记任务完成？\n", "AbstractMultiReportPlugin_103",
                "fi-bcm-formplugin", new Object[0]);
            this.getView().showConfirm(confirm, MessageBoxOptions.YesNo,
                new ConfirmCallBackListener("confirm_alltaskcompleted"));
        } else {
            OperationResult operationResult = new OperationResult();
            // Moves reports that are committed, in progress, returned or complete to COMPLETE. The
            // task is marked only if this produces no error or validation info.
            allCompleteUpdateStatus(operationResult,
                new ReportStatusEnum[] {ReportStatusEnum.COMMIT, ReportStatusEnum.WEAVING, ReportStatusEnum.BACK, ReportStatusEnum.COMPLETE},
                ReportStatusEnum.COMPLETE);
            // 校验信息
            if (operationResult.getAllErrorOrValidateInfo().isEmpty()) {
                try (TXHandle tx = TX.required()) {
                    try {
                        MyTaskStatusHelper.completeOrUndo4Report("itemmark",
                            reportIds.toArray(new Long[reportIds.size()]), false);
                    } catch (Throwable e) {
                        tx.markRollback();
                        throw new KDBizException(e.getMessage());
                    }
                }
                deleteAndNotRefreshTree();
                updatetaskButton("btn_alltaskcompleted");
                initBtnState();
                for (Long l : reportIds) {
                    super.writeSuccessLogWithEntityNumber("bcm_taskstatus",
                        ResManager.loadKDString("任务完成", "AbstractMultiReportPlugin_104", "fi-bcm-formplugin",
                            new Object[0]),
                        String.valueOf(l));
                }
            }
        }
    }

    private void deleteAndNotRefreshTree() {
        Tab statustab = this.getControl("statustab");
        String key = statustab.getCurrentTab();
        // Under the "all statuses" tab the completed node stays visible, so the tree is left
        // untouched.
        if ("status_all".equals(key)) {
            return;
        }
        TreeView tree = this.getControl("tasktree");
        String focusnodeid = tree.getTreeState().getFocusNodeId();
        TreeModel<TaskTreeNode> treenode = TreeModel.toTreeModel(getPageCache());
        TaskTreeNode focusnode = (TaskTreeNode) treenode.searchByNodeId(focusnodeid);
        // An org display or label node cannot be removed on its own, so the first report node
        // below it is used instead.
        if (TaskTypeEnum.ORG_DISPLAY == focusnode.getNodetype() || TaskTypeEnum.LABEL == focusnode.getNodetype()) {
            focusnode = (TaskTreeNode) treenode.seekChildIf(focusnode.getId(), t -> TaskTypeEnum.REPORT == t.getNodetype());
        }
        List<String> deleteNodeid = new ArrayList<>();
        TaskTreeNode nextfocusnode = deleteTree(tree, focusnode.getId(), treenode, deleteNodeid);
        // Counts the open report tabs before the tree changes. The count is later taken off the
        // report total shown in the tips.
        Iterator<ReportTabInfo> iter = getReportTabInfoManager().iterator();
        int reportsize = 0;
        while (iter.hasNext()) {
            reportsize++;
            iter.next();
        }
        // Removes the nodes from the view before focusing the next node. The cached model still
        // holds them until the loop below.
        tree.deleteNodes(deleteNodeid);
        if (nextfocusnode == null) {
            buildBlankPanel(null);
        } else {
            TreeNode nextFocusNode = new TreeNode(nextfocusnode.getParent().getId(), nextfocusnode.getId(), nextfocusnode.getName());
            expandTree(tree, nextfocusnode);
            tree.focusNode(nextFocusNode);
            // Simulates a click so the next report loads. With no next node, a blank panel is
            // shown instead.
            tree.treeNodeClick(nextFocusNode.getParentid(), nextFocusNode.getId());
        }
        for (String s : deleteNodeid) {
            TaskTreeNode del = (TaskTreeNode) treenode.searchByNodeId(s);
            del.getParent().removeChild(del);
        }
        // Writes the pruned model back to the page cache so later requests see the removal.
        treenode.cache2page(this.getPageCache());
        updatetips(reportsize);
    }

    private void expandTree(TreeView tree, TaskTreeNode nextfocusnode) {
        List<String> expandids = new ArrayList<>();
        // Collects ancestors up to, but not including, the node with id "0". They are expanded
        // from the top down so each parent is open before its child.
        while (nextfocusnode.getParent() != null && !nextfocusnode.getParent().getId().equals("0")) {
            expandids.add(nextfocusnode.getParent().getId());
            nextfocusnode = (TaskTreeNode) nextfocusnode.getParent();
        }
        for (int i = expandids.size() - 1; i >= 0; i--) {
            tree.expand(expandids.get(i));
        }
    }

    private void updatetaskButton(String key) {
        Tab statustab = this.getControl("statustab");
        String tab = statustab.getCurrentTab();
        // Buttons are toggled only under the "all statuses" tab; on other tabs the node has
        // already left the tree.
        if ("status_all".equals(tab)) {
            if ("btn_alltaskcompleted".equals(key)) {
                setRPTEnable(false, "btn_alltaskcompleted");
                setRPTEnable(true, "btn_alltaskuncompleted");
            } else if ("btn_alltaskuncompleted".equals(key)) {
                setRPTEnable(true, "btn_alltaskcompleted");
                setRPTEnable(false, "btn_alltaskuncompleted");
            }
        }
    }

    private void updatetips(int reportsize) {
        String tasknumber = (String) getPageCache().get("tasknumber");
        String reportnumber = (String) getPageCache().get("reportnumber");
        if (StringUtils.isEmpty(tasknumber) || StringUtils.isEmpty(reportnumber))
            return;
        // One task is removed per call. For example, tasknumber "5", reportnumber "12" and 3 open
        // tabs give "(4个任务/9张报表)", and 4 and 9 are cached. If either cached value is missing, the
        // tips stay unchanged.
        int taskn = Integer.parseInt(tasknumber) - 1;
        int reportn = Integer.parseInt(reportnumber) - reportsize;
        StringBuilder sb = new StringBuilder();
        sb.append('(').append(taskn)
            .append(ResManager.loadKDString("个任务/", "AbstractMultiReportPlugin_105", "fi-bcm-formplugin", new Object[0]))
            .append(reportn)
            .append(ResManager.loadKDString("张报表)", "AbstractMultiReportPlugin_106", "fi-bcm-formplugin", new Object[0]));
        getPageCache().put("tasknumber", String.valueOf(taskn));
        getPageCache().put("reportnumber", String.valueOf(reportn));
        Label label = this.getControl("label_tips");
        label.setText(sb.toString());
    }

    /**
     * Walks up the task tree to find what to remove for one finished report node, and returns the
     * node to focus next, or null when nothing is left. An only child is removed and the walk
     * repeats from its parent. If the parent is the root and has exactly 2 children (3 when the
     * catalog shows the explain node), the whole branch goes instead.
     */
    private TaskTreeNode deleteTree(TreeView tree, String focusnodeid, TreeModel<TaskTreeNode> treenode, List<String> deleteNodeid) {
        TaskTreeNode nextFocusNode = null;
        TaskTreeNode focusnode = (TaskTreeNode) treenode.searchByNodeId(focusnodeid);
        TaskTreeNode parentnode = (TaskTreeNode) focusnode.getParent();
        List<ITreeNode<ReportPostmanByEntity>> child = parentnode.getChildren();
        // With siblings present, only this node is removed and focus moves to a sibling. In the
        // root case the parent and all its children are removed.
        if (child.size() > 1) {
            int num = parentnode.getCatalog().isIsshowexplain() ? 3 : 2;
            if ((TaskTypeEnum.ROOT != parentnode.getNodetype()) || child.size() != num) {
                int j = child.size();
                for (int i = 0; i < j; i++) {
                    if (focusnodeid.equals(child.get(i).getId())) {
                        if (i < j - 1) {
                            nextFocusNode = (TaskTreeNode) child.get(i + 1);
                            break;
                        }
                        // Reached only when the node is the last child. Since the size is above 1
                        // here, i is at least 1, so the previous sibling exists.
                        nextFocusNode = (TaskTreeNode) child.get(i - 1);
                        break;
                    }
                }
            } else {
                for (ITreeNode<ReportPostmanByEntity> treechild : child) {
                    deleteNodeid.add(treechild.getId());
                }
                deleteNodeid.add(parentnode.getId());
                TaskTreeNode rootpar = (TaskTreeNode) parentnode.getParent();
                List<ITreeNode<ReportPostmanByEntity>> rootparchild = rootpar.getChildren();
                if (rootparchild.size() > 1) {
                    TaskTreeNode realroot = null;
                    // Keeps the last sibling branch of the grandparent that is not the removed
                    // parent, then focuses the first report node below it.
                    for (ITreeNode<ReportPostmanByEntity> rootchild : rootparchild) {
                        if (!parentnode.getId().equals(rootchild.getId())) {
                            realroot = (TaskTreeNode) rootchild;
                        }
                    }
                    if (realroot != null) {
                        nextFocusNode = (TaskTreeNode) treenode.seekChildIf(realroot.getId(), t -> TaskTypeEnum.REPORT == t.getNodetype());
                    }
                } else {
                    nextFocusNode = null;
                }
            }
            deleteNodeid.add(focusnodeid);
        } else {
            deleteNodeid.add(focusnodeid);
            // Recursion stops at the first ancestor that has more than one child.
            nextFocusNode = deleteTree(tree, parentnode.getId(), treenode, deleteNodeid);
        }
        return nextFocusNode;
    }


}
