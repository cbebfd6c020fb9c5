/*
 * Handles the task-tree toolbar and the report buttons: marking tasks complete or not complete
 * (itemmark/itemunmark), and committing or sending back reports (btn_commit/btn_back). For the
 * first selected grid row it finds the matching node in the cached tree and collects the report or
 * unfitask nodes at or beneath it. It then collects their report-unit children, whose ids are
 * bcm_taskstatus ids. Marking filters by current status and prerequisite checks, then writes
 * inside a transaction and reloads the list. Commit/back finds one matching bcm_reportentity per
 * status row, updates report and task-status reportstatus together, and patches the cached tree
 * and grid rows in place. The page cache carries the failure text from showMsg to
 * setReportTaskStatus, and the condition keys used to reload.
 */
package kd.fi.bcm.formplugin.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.MyTaskStatusHelper;
import kd.fi.bcm.business.serviceHelper.ReportServiceHelper;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.TaskStatusEnum;
import kd.fi.bcm.common.enums.TaskTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.report.util.ReportRecordUtil;
import kd.fi.bcm.formplugin.util.ShowOperationMsgUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Depends on the base list plugin for the cached tree (getCacheTree/cacheTree), the condition-key
 * cache id, refresh helpers and success logging.
 */
public class MyTaskItemPlugin extends AbstractMyTaskListPlugin{

	/**
	 * Toolbar item keys for marking tasks complete and not complete; both go through the
	 * status-check path in itemClick.
	 */
	private static final String ITEM_MASK ="itemmark";
	private static final String ITEM_UNMASK = "itemunmark";
	private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
	private static final String REPORT_STATUS ="reportstatus";
    /**
     * Button keys for committing and sending back reports; they skip the task-status checks and
     * are filtered by the report's current status instead.
     */
    private static final String BTN_COMMIT = "btn_commit";
    private static final String BTN_BACK = "btn_back";
	/**
	 * The constants from here on are keys into tree-node data maps, grid fields or entity fields.
	 */
	private static final String TASK_STATUS ="taskstatus";
	private static final String MODEL ="model";
	private static final String TEMPLATE ="template";
	private static final String TREE_ENTRY_ENTITY ="treeentryentity";
	private static final String TASK_TYPE ="tasktype";
	private static final String ENTITY ="entity";
	private static final String TASK_MESSAGE ="taskmessage";
	private static final String TASK_ID = "taskid";
	/**
	 *期间
	 */
	private static final String PERIOD = "period";
	@Override
	public void initialize() {
		// The base initialization runs first, then toolbar clicks are routed to itemClick.
		super.initialize();
		this.addItemClickListeners("toolbarap");
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		// Base handling runs before the keys below, so it sees every click, including the ones
		// handled here.
		super.itemClick(evt);
		String key =evt.getItemKey();
		if("itemexit".equals(key)) {
			this.getView().close();
		}else if("itemrefresh".equals(key)) {
			// Reloads the task list, then reapplies the saved filter: the condition keys are a
			// JSON set in the page cache, joined with no separator into one string for
			// refreshByCondition.
			this.refreshMyTask(true, false);
			Set<String> cKeys = SerializationUtils.fromJsonString(this.getPageCache().get(cKeysCacheId), Set.class);
			StringBuilder sb = new StringBuilder();
			cKeys.forEach(p->{
				sb.append(p);
			});
			super.refreshByCondition(sb.toString());
		}
		else if(ITEM_MASK.equals(key)||ITEM_UNMASK.equals(key)) {
            TreeEntryGrid treeEntry = (TreeEntryGrid)this.getControl(TREE_ENTRY_ENTITY);
            // Only the first selected row is used; with no selection row 0 is taken, so a click
            // with nothing selected acts on the top row.
            int[] selectIndexs = treeEntry.getSelectRows();
            int sel = 0;
            if(selectIndexs.length!=0){
                 sel = selectIndexs[0];
            }
            DynamicObjectCollection dyc = this.getModel().getEntryEntity(TREE_ENTRY_ENTITY);
            // Guards dyc.get(sel) below when the grid has no rows.
            if(dyc == null || dyc.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("暂无数据。", "MyTaskItemPlugin_0", "fi-bcm-formplugin"));
                return;
            }
            DynamicObject selectDy = dyc.get(sel);
			String taskType = selectDy.getString(TASK_TYPE);
			TreeNode virtualRoot = this.getCacheTree();
			String id = selectDy.getString("id");
			// The grid row id is the node id in the cached tree, so the node's data map holds the
			// status fields that prepareTask and doCheck read.
			TreeNode node = virtualRoot.getTreeNode(id, 10);

            // taskNodes collects report-level nodes that will change, failTaskNodes collects those
            // rejected by checks, and taskStatusNodes collects their report-unit children, whose
            // ids are the bcm_taskstatus rows to write.
            List<TreeNode> taskStatusNodes = new ArrayList<>();
            List<TreeNode> failTaskNodes = new ArrayList<>();
            List<TreeNode> taskNodes = new ArrayList<TreeNode>();
            try {
                // A report or unfitask row is handled on its own; any other row type is treated as
                // a group whose report nodes are gathered recursively.
                if (String.valueOf(TaskTypeEnum.REPORT.getValue()).equals(taskType)||String.valueOf(TaskTypeEnum.UNFITASK.getValue()).equals(taskType)){
                    //该节点为报表节点,校验并执行
                    if (prepareTask(key, node)) {
                        // A failed check records the node as failed and skips collecting its
                        // status rows.
                        boolean isCheckPass = doCheck(key, node);
                        if (isCheckPass){
                            taskNodes.add(node);
                            arrageTaskStatus(key, taskNodes, taskStatusNodes);
                        }else {
                            failTaskNodes.add(node);
                        }
                    }
                }else{
                    //先校验该节点下所有报表
                    arrageReportTask4Check(key,node,taskNodes);
                    // This drops nodes whose prerequisite tasks are outside the collected set.
                    // Those nodes are added to failTaskNodes, so they are counted as failures.
                    this.doCheckPre(key,taskNodes,failTaskNodes);
                    arrageTaskStatus(key, taskNodes, taskStatusNodes);
                }
                // showMsg returns true only when nothing is left to change; in that case nothing
                // is written and the list is not reloaded.
                boolean result = showMsg(key, failTaskNodes, taskNodes);
                if (!result){
                    // Writes the new statuses, then reloads the whole list and reapplies the saved
                    // condition keys, as the refresh item does.
                    setReportTaskStatus(key, taskStatusNodes,taskNodes,failTaskNodes);
                    this.refreshMyTask(true, false);
                    Set<String> cKeys = SerializationUtils.fromJsonString(this.getPageCache().get(cKeysCacheId), Set.class);
                    StringBuilder sb = new StringBuilder();
                    cKeys.forEach(p->{
                        sb.append(p);
                    });
                    super.refreshByCondition(sb.toString());
                }
            }catch(Throwable e){
                throw e;
            }finally{
                // Runs on success and on failure, so the row index taken before the action is
                // selected again after the reload.
                treeEntry.selectRows(sel);
            }
		}
		// Separate from the chain above; a key matches at most one of the two branches.
		if(BTN_COMMIT.equals(key) || BTN_BACK.equals(key)){
            TreeEntryGrid treeEntry = (TreeEntryGrid)this.getControl(TREE_ENTRY_ENTITY);
            int[] selectIndexs = treeEntry.getSelectRows();
            DynamicObjectCollection dyc = this.getModel().getEntryEntity(TREE_ENTRY_ENTITY);
            if(dyc == null || dyc.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("暂无数据。", "MyTaskItemPlugin_0", "fi-bcm-formplugin"));
                return;
            }
            int sel = 0;
            if(selectIndexs.length!=0){
                 sel = selectIndexs[0];
            }
            DynamicObject selectDy = dyc.get(sel);
			String taskType = selectDy.getString(TASK_TYPE);
			TreeNode virtualRoot = this.getCacheTree();
			String id = selectDy.getString("id");
			TreeNode node = virtualRoot.getTreeNode(id, 10);

            List<TreeNode> taskStatusNodes = new ArrayList<>();
            List<TreeNode> taskNodes = new ArrayList<TreeNode>();
            try{
                // No status or prerequisite checks here; rows whose report is in the wrong state
                // are rejected later by the report query in actionCommitOrBack.
                if (String.valueOf(TaskTypeEnum.REPORT.getValue()).equals(taskType)||String.valueOf(TaskTypeEnum.UNFITASK.getValue()).equals(taskType)){
                    //该节点为报表节点
                    taskNodes.add(node);
                    arrageTaskStatus(key, taskNodes, taskStatusNodes);
                }else{
                    //收集该节点下所有报表
                    arrageReportTask(node,taskNodes);
                    arrageTaskStatus(key, taskNodes, taskStatusNodes);
                }
                // Only the status rows that found a matching report are returned, so only those
                // are patched in the cached tree and grid.
                List<Long> rightTaskStatus = actionCommitOrBack(key,taskStatusNodes);
                partRefresh4Report(key,rightTaskStatus);
            } catch(Throwable e){
                throw e;
            }finally {
                treeEntry.selectRows(sel);
            }
		}
    }


    /**
     * Marking accepts only UNDO tasks, unmarking only COMPLETE ones, and any other key passes. For
     * example, a node whose taskstatus equals COMPLETE's index returns false for itemmark and true
     * for itemunmark. The node data must hold a non-null taskstatus, since toString is called on
     * it.
     */
    private boolean prepareTask(String key, TreeNode node) {
        if (ITEM_MASK.equals(key)) {
            Map<String, Object> data = (Map<String, Object>) node.getData();
            String taskstatus = data.get(TASK_STATUS).toString();
            if(TaskStatusEnum.UNDO.index.equals(taskstatus)) {
                return true;
            }else{
                return false;
            }
        }else if(ITEM_UNMASK.equals(key)){
            Map<String, Object> data = (Map<String, Object>) node.getData();
            String taskstatus = data.get(TASK_STATUS).toString();
            if(TaskStatusEnum.COMPLETE.index.equals(taskstatus)) {
                return true;
            }else{
                return false;
            }
        }else{
            return true;
        }
    }

    /**
     * For each status row, looks up the report with the same model, entity, year, period, currency
     * and template that is in the state the action needs. Matched reports and their status rows
     * get the new report status in one transaction, and the result is shown as a success/failure
     * summary.
     */
    private List<Long> actionCommitOrBack(String key,List<TreeNode> taskStatusNodes){
        List<Long> rightTaskStatus = new ArrayList<>();
        if(taskStatusNodes.size() > 0) {
            List<String> WrongName= new ArrayList<>();
            List<Long> rightReportIds = new ArrayList<>();
            // Both the report update and the task-status save run in this transaction; any
            // exception marks it for rollback before being rethrown.
            try(TXHandle tx = TX.required("bcm_taskCommitOrBack")) {
                try {
                    for (TreeNode treenode : taskStatusNodes) {
                        Long taskStatusId = Long.valueOf(treenode.getId());
                        QFilter dfilter =new QFilter("id","=",taskStatusId);
                        // The tree node id is the bcm_taskstatus id; queryOne fetches the
                        // dimension ids needed to locate the report.
                        DynamicObject statusDy =QueryServiceHelper.queryOne("bcm_taskstatus", "template,model,entity,fy,period", new QFilter[]{dfilter});
                        long template =statusDy.getLong("template");
                        long modid =statusDy.getLong("model");
                        long entid =statusDy.getLong("entity");
                        long yearid = statusDy.getLong("fy");
                        long periodid = statusDy.getLong("period");
                        // The currency is the organisation's currency for that entity, year and
                        // period, mapped by number to the member id in the model's currency tree.
                        DynamicObject OrgDy = OrgCurrencyServiceHelper.getOrgModelAndCurrency(entid, yearid, periodid);
                        String curnumber = OrgDy.getString("currency.number");
                        DynamicObject CurrencyDy=QueryDimensionServiceHelper.getMemberMsgByNumber(modid,curnumber,"bcm_currencymembertree");
                        long curid = CurrencyDy.getLong("id");
                        QFilter qf1 = new QFilter("model", "=", modid);
                        QFilter qf2 = new QFilter("entity", "=", entid);
                        QFilter qf3 = new QFilter("fyear", "=", yearid);
                        QFilter qf4 = new QFilter("period", "=", periodid);
                        QFilter qf5 = new QFilter("currency", "=", curid);
                        QFilter qf6 = null;
                        QFilter qf7 = new QFilter("template", "=", template);
                        // Commit requires a report in COMPLETE state and back requires COMMIT;
                        // this method is only reached from those two buttons, so qf6 is always
                        // set.
                        if(BTN_COMMIT.equals(key)) {
                            qf6 = new QFilter("reportstatus", "=", ReportStatusEnum.COMPLETE.status());
                        }
                        if(BTN_BACK.equals(key)) {
                            qf6 = new QFilter("reportstatus", "=", ReportStatusEnum.COMMIT.status());
                        }
                        QFilter[] qfs = new QFilter[]{qf1, qf2, qf3, qf4, qf5,qf6, qf7};
                        DynamicObject dycot =QueryServiceHelper.queryOne("bcm_reportentity", "id", qfs);
                        // A status row with no report in the required state is recorded by node
                        // text for the error list and skipped, so nothing is written for it.
                        if(dycot == null) {
                            WrongName.add(treenode.getText());
                            continue;
                        }
                        rightReportIds.add(dycot.getLong("id"));
                        rightTaskStatus.add(taskStatusId);
                    }
                    if(!rightReportIds.isEmpty()) {
                        ReportStatusEnum status = null;
                        if(BTN_COMMIT.equals(key)) {
                            status = ReportStatusEnum.COMMIT;
                        }
                        if(BTN_BACK.equals(key)) {
                            status = ReportStatusEnum.BACK;
                        }
                        // Report records and task-status rows are updated together so the task
                        // list shows the same reportstatus as the report.
                        ReportServiceHelper.updateReportStatus(status, rightReportIds.toArray());
                        List<DynamicObject> dataEntities = new ArrayList<>(rightTaskStatus.size());
                        for (Long taskStatus : rightTaskStatus) {
                            DynamicObject dytask = BusinessDataServiceHelper.loadSingle(taskStatus, EntityMetadataCache.getDataEntityType("bcm_taskstatus"));
                            if (status != null) {
                                dytask.set(REPORT_STATUS, status.status());
                            }
                            dataEntities.add(dytask);
                        }
                        BusinessDataServiceHelper.save(EntityMetadataCache.getDataEntityType("bcm_taskstatus"), dataEntities.toArray());
                    }
                    OperationResult operationResult = new OperationResult();
                    // The bill count covers both outcomes; for example, three rows with one
                    // missing report give a count of 3, two success ids and one error entry.
                    operationResult.setBillCount(WrongName.size()+rightReportIds.size());
                    if(!WrongName.isEmpty()) {
                        String messg =null;
                        if(BTN_COMMIT.equals(key)) {
                            messg = ResManager.loadKDString("只能上报已完成编制的报表。", "MyTaskItemPlugin_1",FI_BCM_FORMPLUGIN);
                        }
                        if(BTN_BACK.equals(key)) {
                            messg = ResManager.loadKDString("只能打回已上报状态的报表。", "MyTaskItemPlugin_2",FI_BCM_FORMPLUGIN);
                        }
                        for(String ss :WrongName) {
                            OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                            // Each error is the node text followed by the reason text for the
                            // action.
                            operateErrorInfo.setMessage(ss + messg);
                            operateErrorInfo.setLevel(ErrorLevel.Error);
                            operationResult.addErrorInfo(operateErrorInfo);
                        }
                    }
                    for(Long l : rightReportIds) {
                        operationResult.addSuccessPkId(l);
                        // The same message is set once per success id, so the result carries one
                        // message; with no successes it stays unset.
                        operationResult.setMessage(BTN_COMMIT.equals(key) ? ResManager.loadKDString("上报成功","MyTaskItemPlugin_3",FI_BCM_FORMPLUGIN) : ResManager.loadKDString("打回成功","MyTaskItemPlugin_4",FI_BCM_FORMPLUGIN));
                    }
                    ShowOperationMsgUtil.showOperationResultMulti(operationResult,"", this.getView(), "", WrongName.size(), 5);
                }catch(KDBizException e){
                    tx.markRollback();
                    throw e;
                }catch(Throwable e){
                    tx.markRollback();
                    throw e;
                }
            }
        }
        // Empty when there were no status nodes or none matched a report.
        return rightTaskStatus;
    }

    /**
     * Reads taskid and orgid from the node data and lets MyTaskTreeUtil decide whether this task
     * may change for the action; true means it may.
     */
    private boolean doCheck(String key, TreeNode node) {
        Map<String, Object> data = (Map<String, Object>) node.getData();
        Long taskid = Long.valueOf(data.get("taskid").toString());
        Long orgid = Long.valueOf(data.get("orgid").toString());
        //校验
        return MyTaskTreeUtil.doCheck(key,taskid,orgid);
    }

    private void doCheckPre(String key, List<TreeNode> tasknodes, List<TreeNode> failTaskNodes) {
        // All candidate task ids are gathered first, so a prerequisite counts as met when it
        // belongs to this same batch.
        List<Long> taskids = new LinkedList<>();
        for (TreeNode tree :tasknodes){
            Map<String, Object> data = (Map<String, Object>) tree.getData();
            Long taskid = Long.valueOf(data.get("taskid").toString());
            taskids.add(taskid);
        }
        Iterator<TreeNode> iter = tasknodes.iterator();
        while(iter.hasNext()){
            TreeNode node = iter.next();
            Map<String, Object> data = (Map<String, Object>) node.getData();
            Long taskid = Long.valueOf(data.get("taskid").toString());
            Long orgid = Long.valueOf(data.get("orgid").toString());
            //校验，判断是否有前置任务且返回
            DynamicObjectCollection dot = MyTaskTreeUtil.doCheckPre(key,taskid,orgid);

            if (dot != null){
                for(DynamicObject dy :dot ){
                    // A node stays only if every prerequisite's reporttask id is still among the
                    // batch ids. Its own id is then removed, so later nodes that depend on it fail
                    // too. For example, X needs P (not in batch) and Y needs X: if X comes first,
                    // both fail; if Y comes first, Y passes before X is removed.
                    if (!taskids.contains(dy.getLong("reporttask"))) {
                        iter.remove();
                        failTaskNodes.add(node);
                        // taskid is a Long, so this removes by value rather than by index.
                        taskids.remove(taskid);
                        break;
                    }
                }
            }
        }

    }

    /**
     * Builds one message naming every failed node, joined with "、", using prerequisite wording for
     * marking and successor wording for unmarking. It returns true, after showing the error
     * summary, only when no node is left to change.
     */
    private boolean showMsg(String key,List<TreeNode> failTaskNodes,List<TreeNode> taskNodes){
        StringBuilder taskNameMsg = new StringBuilder();
        if (failTaskNodes.size() > 0){
            StringJoiner failText = new StringJoiner("、");
            for(int i=0;i<failTaskNodes.size();i++){
                failText.add(failTaskNodes.get(i).getText());
            }
            if (ITEM_MASK.equals(key)){
                taskNameMsg.append(String.format(ResManager.loadKDString("%s的前置任务未完成，无法将其置为已完成状态。", "MyTaskItemPlugin_5",FI_BCM_FORMPLUGIN), failText.toString()));
            }else{
                taskNameMsg.append(String.format(ResManager.loadKDString("%s的后置任务已完成，无法将其标记为未完成状态。", "MyTaskItemPlugin_6",FI_BCM_FORMPLUGIN), failText.toString()));
            }
        }
        // The message is left in the page cache for setReportTaskStatus to show with the success
        // summary; storing null when there are no failures keeps a message from an earlier click
        // from showing again.
        if (taskNameMsg.length() > 0) {
            this.getPageCache().put(TASK_MESSAGE, taskNameMsg.toString());
        } else {
            this.getPageCache().put(TASK_MESSAGE, null);
        }
        if (taskNodes.size() == 0){
            OperationResult operationResult = new OperationResult();
            OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
            operateErrorInfo.setMessage(taskNameMsg.toString());
            operateErrorInfo.setLevel(ErrorLevel.Error);
            operationResult.addErrorInfo(operateErrorInfo);
            operationResult.setBillCount(failTaskNodes.size());
            // The format reuses argument 1 for both the total and the failure count; for example,
            // two failures and zero successes give a total of 2, success 0 and failure 2.
            ShowOperationMsgUtil.showOperationResultMulti(operationResult, "",this.getView(), String.format(ResManager.loadKDString("共%1$s张单据，成功%2$s张，失败%1$s张。", "MyTaskItemPlugin_7",FI_BCM_FORMPLUGIN), failTaskNodes.size(),0));
            return true;
        }
        return false;
    }

    /**
     * Returns the modification time from MyTaskStatusHelper, or null when there are no status rows
     * to change. When marking, it first creates any report records that do not exist yet; it also
     * collects report names for the summary message.
     */
    private Date setReportTaskStatus(String key, List<TreeNode> taskStatusNodes,List<TreeNode> taskNodes,List<TreeNode> failTaskNodes) {
        Long[] taskStatusIds = new Long[taskStatusNodes.size()];
        for (int i= 0;i<taskStatusNodes.size();i++){
            taskStatusIds[i] = Long.valueOf(taskStatusNodes.get(i).getId());
        }
        if(taskStatusNodes.size() > 0) {
            try(TXHandle tx = TX.required()){
                try {
                    //报表编制前先校验报表是否存在，如果不存在先生成报表
                    Map<String,String> entity4TemplteName = new HashMap<>();
                    // The first status row is used as a sample for model, scenario, year, period
                    // and currency, so the whole batch is taken to share these values.
                    QFilter dfilter =new QFilter("id","=",taskStatusIds[0]);
                    DynamicObject example =QueryServiceHelper.queryOne("bcm_taskstatus", "id,template,model,entity,entity.name,fy,period,scenario,template.name,currency.number", new QFilter[]{dfilter});
                    String curnumber = example.getString("currency.number");
                    long modid = example.getLong("model");
                    long sceneid = example.getLong("scenario");
                    long yearid = example.getLong("fy");
                    long periodid = example.getLong("period");
                    DynamicObject obj = QueryDimensionServiceHelper.getMemberMsgByNumber(modid,curnumber,"bcm_currencymembertree");
                    long curid = obj.getLong("id");
                    Map<Long,List<Object>> entity4Templte = new HashMap<>();
                    // With one row the sample already holds entity and template; otherwise one
                    // query groups template ids by entity, so each entity is checked once.
                    if (taskStatusIds.length==1){
                        List<Object> templateIds = new ArrayList<>();
                        templateIds.add(example.getLong("template"));
                        Long entityId = example.getLong("entity");
                        entity4Templte.put(entityId,templateIds);
                        // The name map key is the template id text followed by the entity id text,
                        // for example template 12 and entity 345 give "12345"; lookups below must
                        // pass template first.
                        entity4TemplteName.put(generateKey(example.getLong("template"),example.getLong("entity")),example.getString("entity.name")+example.getString("template.name"));
                    }else{
                        DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_taskstatus", "template,template.name,entity,entity.name", new QFilter[]{new QFilter("id", "in", taskStatusIds)});
                        Iterator task = dcs.iterator();
                        while (task.hasNext()) {
                            DynamicObject taskStatus = (DynamicObject) task.next();
                            Long entityId = taskStatus.getLong("entity");
                            Long templeteId = taskStatus.getLong("template");
                            List<Object> list = entity4Templte.get(entityId);
                            if (list != null) {
                                list.add(templeteId);
                            } else {
                                List<Object> templateIds = new ArrayList<>();
                                templateIds.add(templeteId);
                                entity4Templte.put(entityId, templateIds);
                            }
                            entity4TemplteName.put(generateKey(templeteId,entityId),taskStatus.getString("entity.name")+taskStatus.getString("template.name"));
                        }
                    }
                    List<String> notSaveTabName = new ArrayList<>();
                    List<String> makingTabName = new ArrayList<>();
                    Iterator<Map.Entry<Long, List<Object>>> it = entity4Templte.entrySet().iterator();
                    while(it.hasNext()){
                        Map.Entry<Long, List<Object>> entry = it.next();
                        Long entityId = entry.getKey();
                        List<Long> existsReports = new ArrayList<>();
                        // The helper returns the templates that have no saved report and fills
                        // existsReports; entries from both lists are used as template ids in the
                        // name lookups below.
                        List<Object> notSaveTemplates = ReportServiceHelper.TestReportIsSave(entry.getValue(),modid,curid,entityId,yearid,periodid,existsReports);
                        if(ITEM_MASK.equals(key) && !notSaveTemplates.isEmpty()) {
                            // Only marking creates the missing reports, all in WEAVING state;
                            // template ids are converted to long first. Unmarking just lists their
                            // names.
                            ReportRecordUtil.batchSaveNewReportRecords(notSaveTemplates.stream().map(c->LongUtil.toLong(c)).collect(Collectors.toList()),modid,curid,entityId,sceneid,yearid,periodid,ReportStatusEnum.WEAVING,false);
                        }
                        for(Object ob:notSaveTemplates){
                            notSaveTabName.add(entity4TemplteName.get(generateKey(ob,entityId)));
                        }
                        for(Object ob:existsReports){
                            makingTabName.add(entity4TemplteName.get(generateKey(ob,entityId)));
                        }
                    }
                    //更新任务状态
                    Date modifyTime = MyTaskStatusHelper.completeOrUndo(key, taskStatusIds);
                    // The summary covers successful and failed tasks together, with their counts
                    // passed separately in taskSum.
                    List<Long> allTasks =new ArrayList<>();
                    taskNodes.forEach(e->allTasks.add(Long.valueOf(e.getId())));
                    failTaskNodes.forEach(e->allTasks.add(Long.valueOf(e.getId())));
                    Map<String,Integer> taskSum = new HashMap<>();
                    taskSum.put("successtask",taskNodes.size());
                    taskSum.put("failtask",failTaskNodes.size());
                    ShowOperationMsgUtil.showOperationMsg(allTasks, notSaveTabName, makingTabName, this.getView(), this.getPageCache().get(TASK_MESSAGE),taskSum);
                    this.getPageCache().put(TASK_MESSAGE, null);//仅提示1次
                    String opname = key;
                    if(ITEM_MASK.equals(key)) {
                        opname = ResManager.loadKDString("任务完成", "MyTaskItemPlugin_11", "fi-bcm-formplugin");
                    }else if(ITEM_UNMASK.equals(key)) {
                        opname = ResManager.loadKDString("取消任务完成", "MyTaskItemPlugin_12",FI_BCM_FORMPLUGIN);
                    }
                    // One success log entry is written per changed status row.
                    for(Long long1 :taskStatusIds){
                        super.writeSuccessLogWithEntityNumber("bcm_taskstatus", opname, String.valueOf(long1));
                    }
                    return modifyTime;
                }catch(KDBizException e){
                    tx.markRollback();
                    throw e;
                }catch(Throwable e){
                    tx.markRollback();
                    throw e;
                }
            }
        }
        return null;
    }

    /**
     * Joins the two values' text with no separator, for example (12, 345) gives "12345".
     */
    private String generateKey(Object key1,Object key2) {
        return String.valueOf(key1)+ String.valueOf(key2);
    }

    /**
     * Walks the subtree and takes report or unfitask children that fit the action's status; such
     * children are never searched deeper, even when rejected, while other node types are searched
     * recursively.
     */
    private void arrageReportTask4Check(String key,TreeNode node,List<TreeNode> taskNodes){
        if(node.getChildren()!=null){
            Iterator<TreeNode> it = node.getChildren().iterator();
            while(it.hasNext()) {
                TreeNode child = it.next();
                if (String.valueOf(TaskTypeEnum.REPORT.getValue()).equals(child.getType())||String.valueOf(TaskTypeEnum.UNFITASK.getValue()).equals(child.getType())) {
                    if (prepareTask(key, child)) {
                        taskNodes.add(child);
                    }
                } else {
                    arrageReportTask4Check(key, child, taskNodes);
                }
            }
        }
    }

    /**
     * Same walk as arrageReportTask4Check without the status filter, used by commit/back, which
     * filters by report state later.
     */
    private void arrageReportTask(TreeNode node,List<TreeNode> taskNodes){
        if(node.getChildren()!=null){
            Iterator<TreeNode> it = node.getChildren().iterator();
            while(it.hasNext()) {
                TreeNode child = it.next();
                if (String.valueOf(TaskTypeEnum.REPORT.getValue()).equals(child.getType())||String.valueOf(TaskTypeEnum.UNFITASK.getValue()).equals(child.getType())) {
                    taskNodes.add(child);
                } else {
                    arrageReportTask( child, taskNodes);
                }
            }
        }
    }

    /**
     * For each report-level node, its report-unit children are taken as status rows, and nested
     * report or unfitask children are searched the same way through a one-element list. Children
     * of other types are ignored.
     */
    private void arrageTaskStatus(String key,List<TreeNode> taskNodes,List<TreeNode> taskStatusNodes){
        Iterator<TreeNode> it = taskNodes.iterator();
        while(it.hasNext()) {
            TreeNode node = it.next();
            if(node.getChildren()!=null){
                Iterator<TreeNode> childit = node.getChildren().iterator();
                while(childit.hasNext()) {
                    TreeNode child = childit.next();
                    if (String.valueOf(TaskTypeEnum.REPORT_UNIT.getValue()).equals(child.getType())) {
                        taskStatusNodes.add(child);
                    } else if(String.valueOf(TaskTypeEnum.REPORT.getValue()).equals(child.getType())||String.valueOf(TaskTypeEnum.UNFITASK.getValue()).equals(child.getType())){
                        List<TreeNode> subChild = new ArrayList<>();
                        subChild.add(child);
                        arrageTaskStatus(key, subChild, taskStatusNodes);
                    }
                }
            }
        }
    }

    /**
     * Updates the cached tree for the changed status rows without a full reload, then rewrites the
     * grid cells from the tree. Marking sets COMPLETE and moves UNWEAVE, WEAVING or BACK reports
     * to COMPLETE; unmarking sets UNDO and moves COMPLETE reports back to WEAVING.
     */
    private void partRefresh(String key, List<TreeNode> taskStatusNodes, Date modifyTime) {
        if (taskStatusNodes.size() > 0) {
            RequestContext requestContext = RequestContext.get();
            String userName = requestContext.getUserName();
            List<String> taskStatusIds =new ArrayList<>(taskStatusNodes.size());
            for(int i=0;i<taskStatusNodes.size();i++){
                taskStatusIds.add(String.valueOf(taskStatusNodes.get(i).getId()));
            }
            TreeNode virtualRoot = this.getCacheTree();
            Set<String> parentNodeIds = new HashSet<>(16);
            for (String taskStatusId : taskStatusIds) {
                TreeNode detail = virtualRoot.getTreeNode(taskStatusId, 10);
                Map<String, Object> data = (Map<String, Object>) detail.getData();
                if (ITEM_MASK.equals(key)) {
                    data.put(TASK_STATUS, TaskStatusEnum.COMPLETE.index);
                } else {
                    data.put(TASK_STATUS, TaskStatusEnum.UNDO.index);
                }
                data.put("modifytime", modifyTime);
                data.put("modifier", userName);
                String reportStatus = data.get(REPORT_STATUS) == null ? "" : data.get(REPORT_STATUS).toString();
                if (ITEM_MASK.equals(key)) {
                    if (ReportStatusEnum.UNWEAVE.status().equals(reportStatus) || ReportStatusEnum.WEAVING.status().equals(reportStatus) || ReportStatusEnum.BACK.status().equals(reportStatus)) {
                        data.put(REPORT_STATUS, ReportStatusEnum.COMPLETE.status());
                    }
                } else {
                    if (ReportStatusEnum.COMPLETE.status().equals(reportStatus)) {
                        data.put(REPORT_STATUS, ReportStatusEnum.WEAVING.status());
                    }
                }
                parentNodeIds.add(detail.getParentid());
            }
            // Recomputes time info over the whole tree before caching it, so the remaintime values
            // written to the grid below reflect the change.
            MyTaskTreeUtil.setTimeInfoByTreeNode(virtualRoot);
            this.cacheTree(virtualRoot);
            Set<String> cKeys = SerializationUtils.fromJsonString(this.getPageCache().get(cKeysCacheId), Set.class);
            StringBuilder sb = new StringBuilder();
            cKeys.forEach(sb::append);
            String selectKey = sb.toString();

            List<String> deleteList = new ArrayList<>();
            List<String> displayIds = new ArrayList<>();
            // Unless the saved condition includes "all", rows that no longer match the filter are
            // removed from the tree and the grid, and task counts are recounted.
            if(!selectKey.contains("all")) {
                //移除多余的根节点，并收集一份列表
                String userId = RequestContext.get().getUserId();
                getDisplayList(selectKey, userId, displayIds);
                deleteList = MyTaskTreeUtil.selectDisplay(null, virtualRoot,displayIds);
                //删除不再显示的节点
                DynamicObjectCollection entrys = this.getModel().getEntryEntity(TREE_ENTRY_ENTITY);
                // Rows are deleted from the end backwards, so deleting a row does not shift the
                // indexes still to be visited.
                for(int i= entrys.size()-1;i>=0;i--){
                    DynamicObject entry = entrys.get(i);
                    if(deleteList.contains(entry.getString("id"))){
                        this.getModel().deleteEntryRow(TREE_ENTRY_ENTITY, i);
                    }
                }
                //删除节点后需要重新计算父节点的下一级子节点个数以及任务树根节点的任务个数
                Counter count = new Counter();
                MyTaskTreeUtil.countAllTask(virtualRoot,count);
            }
            DynamicObjectCollection entrys = getModel().getEntryEntity(TREE_ENTRY_ENTITY);
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject entry = entrys.get(i);

                TreeNode currentNode = virtualRoot.getTreeNode(entry.getString("id"), 10);
                Map<String, Object> data = (Map<String, Object>) currentNode.getData();
                // Report-unit rows keep their taskstatus cell; every row gets reportstatus and
                // remaintime from its node.
                if(!String.valueOf(TaskTypeEnum.REPORT_UNIT.getValue()).equals(currentNode.getType())) {
                    this.getModel().setValue(TASK_STATUS, data.get(TASK_STATUS), i);
                }
                this.getModel().setValue(REPORT_STATUS, data.get(REPORT_STATUS), i);
                this.getModel().setValue("remaintime", data.get("remaintime"), i);
                if(!selectKey.contains("all")) {
                    String taskName = (String) data.get("taskname");
                    // The count text is "tasks,reports"; for example, "3,7" shows seven reports on
                    // a report row and both numbers on other rows.
                    String str = (String) data.get("count");
                    if (StringUtils.isNotEmpty(str)) {
                        String[] countNumber = str.split(",");
                        if (String.valueOf(TaskTypeEnum.REPORT.getValue()).equals(currentNode.getType())) {
                            taskName = String.format(ResManager.loadKDString("%1$s（共%2$s张报表）。", "MyTaskItemPlugin_13",FI_BCM_FORMPLUGIN), taskName, countNumber[1]);
                        } else {
                            taskName = String.format(ResManager.loadKDString("%1$s。共有%2$s个任务和%2$s张报表。", "MyTaskItemPlugin_14",FI_BCM_FORMPLUGIN), taskName, countNumber[0], countNumber[1]);
                        }
                    }
                    this.getModel().setValue("taskname", taskName, i);
                }
                // Only the rows that changed get the new modification time and current user.
                if (taskStatusIds.contains(entry.getString("id"))){
                    this.getModel().setValue("modifytime", modifyTime, i);
                    this.getModel().setValue("modifier", userName, i);
                }
            }
            this.setFildAmount(virtualRoot);
            this.getView().updateView();
        }
    }

    /**
     * Sets reportstatus on each matched status node to COMMIT for commit or BACK otherwise,
     * re-caches the tree, then copies the value into matching grid rows and logs each one. Grid
     * row ids must parse as longs for the membership test.
     */
    private void partRefresh4Report(String key, List<Long> rightTaskStatus) {

        TreeNode virtualRoot = this.getCacheTree();
        for(Long taskStatusId:rightTaskStatus){
            TreeNode detail = virtualRoot.getTreeNode(String.valueOf(taskStatusId), 10);
            Map<String, Object> data = (Map<String, Object>) detail.getData();
            if(BTN_COMMIT.equals(key)) {
                data.put(REPORT_STATUS, ReportStatusEnum.COMMIT.status());
            }
            else {
                data.put(REPORT_STATUS, ReportStatusEnum.BACK.status());
            }
        }
        this.cacheTree(virtualRoot);
        DynamicObjectCollection entrys = getModel().getEntryEntity(TREE_ENTRY_ENTITY);
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject entry = entrys.get(i);
            if (rightTaskStatus.contains(Long.valueOf(entry.getString("id")))) {
                TreeNode currentNode = virtualRoot.getTreeNode(entry.getString("id"), 10);
                Map<String, Object> data = (Map<String, Object>) currentNode.getData();
                this.getModel().setValue(REPORT_STATUS, data.get(REPORT_STATUS), i);
                String opname = key;
                if(BTN_COMMIT.equals(key)) {
                    opname = ResManager.loadKDString("上报", "MyTaskItemPlugin_16",FI_BCM_FORMPLUGIN);
                }else if(BTN_BACK.equals(key)) {
                    opname = ResManager.loadKDString("打回", "MyTaskItemPlugin_17",FI_BCM_FORMPLUGIN);
                }
                super.writeSuccessLogWithEntityNumber("bcm_taskstatus", opname, entry.getString("id"));
            }
        }
        this.getView().updateView();
    }


    /**
     * Rolls status up the tree one level per call: each parent becomes UNDO if any child is UNDO,
     * otherwise COMPLETE, including parents with no children. Parents of these parents form the
     * next level until none remain. The result lists the parent ids plus the report-unit child ids
     * seen before the first UNDO child stops the scan.
     */
    private List<String> transmitInfoFromDownToTop (Set<String> parentNodeIds,TreeNode virtualRoot){
        List<String> result = new ArrayList<>();
        if(parentNodeIds.size()>0) {
            Set<String> parentUpLevelId = new HashSet<>();
            String parentId = null;
            TreeNode node =null;
            List<TreeNode> child=null;
            for (Iterator<String> parentIds = parentNodeIds.iterator(); parentIds.hasNext(); ) {
                parentId = parentIds.next();
                node = virtualRoot.getTreeNode(parentId, 10);
                child = node.getChildren();
                String currentStatus = TaskStatusEnum.COMPLETE.index;
                if (child != null && child.size() > 0) {
                    for (TreeNode childnode : child) {
                        Map<String, Object> data = (Map<String, Object>) childnode.getData();
                        String taskType = data.get(TASK_TYPE) == null ? "" :data.get(TASK_TYPE).toString();
                        if (String.valueOf(TaskTypeEnum.REPORT_UNIT.getValue()).equals(taskType)) {
                            result.add(childnode.getId());
                        }
                        String taskStatus = data.get(TASK_STATUS) == null ? "" :data.get(TASK_STATUS).toString();
                        if (taskStatus.equals(TaskStatusEnum.UNDO.index)) {
                            currentStatus = TaskStatusEnum.UNDO.index;
                            break;
                        }
                    }
                }
                Map<String, Object> data = (Map<String, Object>) node.getData();
                data.put(TASK_STATUS, currentStatus);
                // Nodes with an empty parent id are top level, so the recursion ends there.
                if (StringUtils.isNoneEmpty(node.getParentid())) {
                    parentUpLevelId.add(node.getParentid());
                }
                result.add(parentId);
            }
            List<String> upLevel = transmitInfoFromDownToTop(parentUpLevelId, virtualRoot);
            result.addAll(upLevel);
        }
        return result;
    }
}
