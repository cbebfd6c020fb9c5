/*
 * Drives a report-processing form built around a task tree. refreshTaskTree builds the tree from
 * the user's tasks, filtered by the completion status chosen on the status tabs. Clicking a node
 * does one of two things: it loads report tabs for a financial or non-financial template, or it
 * fills a description panel with task-explanation or task-parameter fields built at runtime. State
 * between requests lives in the page cache. This includes the filter, the current node id, the org
 * and task ids, the serialized component lists and the tab-visibility flag. Unsaved changes
 * trigger a confirm dialog; answering Yes saves first, and afterSaveReportData then replays the
 * pending click, while answering No proceeds directly.
 */
package kd.fi.bcm.formplugin.report;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.metadata.entity.commonfield.TextAreaField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.RichTextEditorAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.business.permission.cache.BcmPermSingleModel;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.task.MyTaskServiceHelper;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.TaskTypeEnum;
import kd.fi.bcm.common.util.DataEntityUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.BcmBasePluginUtil;
import kd.fi.bcm.formplugin.report.postman.ReportPostmanByEntity;
import kd.fi.bcm.formplugin.task.MyTaskTreeUtil;
import kd.fi.bcm.formplugin.tree.task.TaskCataLog;
import kd.fi.bcm.formplugin.tree.task.TaskTreeBulider;
import kd.fi.bcm.formplugin.tree.task.TaskTreeNode;

public class MultiTabReportProcess4TaskPlugin extends AbstractMultiReportPlugin  {

	//task status
	private final static String HASOVERDUE = "hasoverdue";
	private final static String UNOVERDUE = "unoverdue";
	private final static String COMINGOVERDUE = "comingoverdue";
	private final static String FINISH = "finish";

	//filter
	private final static String UNCOMPLETE = "uncom_plete";
	/**
	 * Values stored under filterCache. refreshTaskTree turns them into the four status flags
	 * passed to the tree builder, and setEnbleBtnByChangeTab turns them into the enablement of the
	 * two all-task buttons.
	 */
	private final static String COMPLETE = "complete";
	private final static String ALL = "all";

	//tasktree
	private final static String TASKTREE = "tasktree";
	/**
	 * Key of the tab control whose pages are replaced at runtime by doBuildTabPage and
	 * buildBlankPanel; its pages are explain_page, param_page, notfin_page or nopage.
	 */
	private static final String DESCRIPTION_TAB = "descriptiontab";
	private static final String EXPLAIN_PAGE = "explain_page";
	private static final String PARAM_PAGE = "param_page";
	private static final String NOTFIN_PAGE = "notfin_page";

	/**
	 * Page-cache key holding "true" or "false" for whether descriptiontab already carries a
	 * runtime layout; buildDescriptionTabPage skips rebuilding the pages while it is true.
	 */
	private static final String ISVISIBLE_FLAG = "isVisible_flag";
	/**
	 * Page-cache key for a JSON object that maps a description page key to the task catalog id,
	 * written by cacheDescriptionTabTaskPK and read by descriptionTabSelected.
	 */
	private static final String TASKPKCACHE_KEY = "task_pk_cache";
	private static final String FILTER_CACHE = "filterCache";
	private static final String TREENODE_CLICK_CALLBACK = "treeNodeClickCallback";
	private static final String CALLBACK_CLICK_STATUSTAB = "callback_click_statustab";
	/**
	 * Set by the tree listener when it has already shown the save prompt, so that
	 * reportTabSelected, firing during the same change, does not prompt a second time.
	 */
	private static final String FLAG_HASSHOWCONFIRM = "hasShowConfirm";
	private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
	private static final String BTN_ALLTASK_COMPLETED = "btn_alltaskcompleted";
	private static final String BTN_ALLTASK_UNCOMPLETED = "btn_alltaskuncompleted";

	@Override
	protected void lockToolbar(boolean success){
		// Enables or disables every report action and task action button as one group, including
		// both all-task buttons.
		getView().setEnable(success,"btn_taskcompleted","btn_taskuncompleted","btn_batchtaskoprt","btn_save","btn_complete","btn_weaving","btn_commit","btn_back"
				,"btn_batchoprt","btn_allcomplete","btn_allweaving","btn_allcommit","btn_allback","btn_check"
				,"btn_convert","btn_selectdynaitem","btn_postil","btn_more","btn_calculate","btn_alltaskcompleted","btn_alltaskuncompleted");
	}

	@Override
	public void initialize() {

		// Listeners are registered on every initialize, because the plugin instance does not
		// outlive a request; cross-request state lives only in the page cache.
		super.initialize();
		TreeView tree = this.getControl(TASKTREE);

		tree.addTreeNodeClickListener(new TreeNodeClickListener() {

			@Override
			public void treeNodeClick(TreeNodeEvent evt) {

				// Re-clicking the node already shown does nothing, so no prompt appears and no
				// report reloads.
				if(isClickedTheSameNode(evt)){
					return;
				}

				// With unsaved changes the target ids are parked in the page cache and the click
				// is deferred; confirmCallBack resumes it through fireClickNodeEvent after the
				// user answers.
				if(isModified()){
					MultiTabReportProcess4TaskPlugin.this.getPageCache().put("nodeId", evt.getNodeId().toString());
					MultiTabReportProcess4TaskPlugin.this.getPageCache().put("parentId", evt.getParentNodeId() == null ? "" : evt.getParentNodeId().toString());
					MultiTabReportProcess4TaskPlugin.this.getPageCache().put(FLAG_HASSHOWCONFIRM, "true");

					showConfirm(ResManager.loadKDString("数据已经发生变化,是否保存当前报表？",
							"MultiTabReportProcess4TaskPlugin_0", FI_BCM_FORMPLUGIN, new Object[0]), TREENODE_CLICK_CALLBACK);
				}else {
					clickTreeNode(evt);
				}
			}
		});

		Tab descriptionTab = getDescriptionTab();
		descriptionTab.addTabSelectListener(this::descriptionTabSelected);
		// Re-registers the runtime fields cached under bindCtrl without resetting their values, so
		// that model access to them works in this request as well.
		initBindCtrl();

		Tab statustab = this.getControl("statustab");
		statustab.addTabSelectListener(this::statusTabSelected);
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		String callBackId = e.getCallBackId();
		// Tree-click prompt: Yes sets set_change_4_save_flag and saves, and afterSaveReportData
		// replays the click once the save completes; No replays the click at once and abandons the
		// edits.
		if(TREENODE_CLICK_CALLBACK.equals(callBackId)){
			if(MessageBoxResult.Yes == e.getResult()){
				cacheTrueOrFalseFlag("set_change_4_save_flag", true);
				invokeSaveEvent();
			}else{
				fireClickNodeEvent();
			}
		}else if(CALLBACK_CLICK_STATUSTAB.equals(callBackId)){
			if(MessageBoxResult.Yes == e.getResult()){
				getPageCache().remove("tabkey_selected");
				this.invokeSaveEvent();
			}else{// No
				this.setModified(false);
			}
		}
	}

	/**
	 * Rebuilds a TreeNodeEvent from the node id cached by the tree listener and runs clickTreeNode
	 * with it, with an empty string as the event source.
	 */
	private void fireClickNodeEvent(){
		String nodeId = getPageCache().get("nodeId");
		String parentNodeId = getPageCache().get("parentNodeId");
		TreeNodeEvent event = new TreeNodeEvent("", parentNodeId, nodeId);
		clickTreeNode(event);
	}

	/**
	 * @see AbstractMultiReportPlugin#afterSaveReportData()
	 */
	@Override
	protected void afterSaveReportData(){
		// Only a save started from the tree-click prompt replays the click. The flag is cleared
		// before the replay so a later ordinary save does not jump to a node.
		if (isTrueFlagInCache("set_change_4_save_flag")) {
			cacheTrueOrFalseFlag("set_change_4_save_flag", false);
			fireClickNodeEvent();
		}
	}

	/**
	 * Switches the report tab, asking to save first when the data has been modified.
	 * @param evt
	 */
	@Override
	protected void reportTabSelected(TabSelectEvent evt) {
		String tabKey = evt.getTabKey();
		// The selected key is cached first so that the change_confirm callback handled in the
		// superclass can still find the target tab after the prompt.
		this.getPageCache().put("tabkey_selected", tabKey);
		this.getPageCache().remove("curReportStatus");
		if (isModified() && !isTrueFlagInCache(FLAG_HASSHOWCONFIRM)){
			showConfirm(ResManager.loadKDString("数据已经发生变化,是否保存当前报表？",
					"MultiTabReportProcess4TaskPlugin_0", FI_BCM_FORMPLUGIN, new Object[0]), "change_confirm");
		} else { // not modified switch tab directly
			this.switchTab(tabKey);
			this.loadReport();
		}
		// The flag is removed in both branches, so it suppresses the prompt for exactly one tab
		// event.
		this.getPageCache().remove(FLAG_HASSHOWCONFIRM);// remove the flag
	}


	/**
	 * Looks up the catalog id for the chosen page in the cached JSON and rebuilds the display
	 * panel from it. When nothing is cached, or the page has no entry (notfin_page, or
	 * explain_page when the catalog hides the explanation), the id is null and the panel is left
	 * unchanged.
	 */
	private void descriptionTabSelected(TabSelectEvent evt) {
		String key = evt.getTabKey();

		String serial = getPageCache().get(TASKPKCACHE_KEY);
		if(StringUtils.isNotEmpty(serial)){
			JSONObject map = JSONObject.parseObject(serial);
			Long pk = map.getLong(key);
			if(pk != null){
				if(EXPLAIN_PAGE.equals(key)) {
					doBuildTabDisplayComponent(getTaskExplainInfoByTaskCatalogPk(pk));
				}else if(PARAM_PAGE.equals(key)){
					doBuildTabDisplayComponent(getTaskParamInfoByTaskCatalogPk(pk));
				}else{
					throw new RuntimeException(ResManager.loadKDString("找不到对应任务的任务说明或参数的PK！",
							"MultiTabReportProcess4TaskPlugin_1", FI_BCM_FORMPLUGIN, new Object[0]));
				}
			}
		}
	}

	/**
	 * Sets clicktab so that taskOperateButton disables both all-task buttons when the selected
	 * task has no status. When afterCreateNewData has already built the tree and activated this
	 * tab, the isalreadyRefreshTree marker is consumed here and the refresh is skipped once.
	 * status_all changes the filter but leaves the button enablement as it was.
	 */
	private void statusTabSelected(TabSelectEvent evt){
		String key = evt.getTabKey();
		getPageCache().put("clicktab", "1");
		if (isTrueFlagInCache("isalreadyRefreshTree")) {
			getPageCache().remove("isalreadyRefreshTree");
			return;
		}
		switch (key) {
			case "status_uncomplete":
				getView().setEnable(true, BTN_ALLTASK_COMPLETED);
				getView().setEnable(false, BTN_ALLTASK_UNCOMPLETED);
				getPageCache().put("filterCache", UNCOMPLETE);
				break;
			case "status_complete":
				getView().setEnable(false, BTN_ALLTASK_COMPLETED);
				getView().setEnable(true, BTN_ALLTASK_UNCOMPLETED);
				getPageCache().put("filterCache", COMPLETE);
				break;
			case "status_all":
				getPageCache().put("filterCache", ALL);
				break;
			default:
				break;
		}
		refreshTaskTree();
	}

	/**
	 * Maps the cached filter to the two all-task buttons. For example, COMPLETE enables only
	 * btn_alltaskuncompleted, and ALL enables both.
	 */
	private void setEnbleBtnByChangeTab(){
		String key = this.getPageCache().get("filterCache");
		switch (key){
			case UNCOMPLETE: {
				getView().setEnable(true, BTN_ALLTASK_COMPLETED);
				getView().setEnable(false, BTN_ALLTASK_UNCOMPLETED);
				break;
			}
			case COMPLETE: {
				getView().setEnable(false, BTN_ALLTASK_COMPLETED);
				getView().setEnable(true, BTN_ALLTASK_UNCOMPLETED);
				break;
			}
			case ALL: {
				getView().setEnable(true, BTN_ALLTASK_COMPLETED);
				getView().setEnable(true, BTN_ALLTASK_UNCOMPLETED);
				break;
			}
			default:
				break;
		}
	}


	private Tab getDescriptionTab(){
		return this.getControl(DESCRIPTION_TAB);
	}

	/**
	 * click a tree node in this action
	 * @param evt
	 */
	private void clickTreeNode(TreeNodeEvent evt) {
		TreeModel<TaskTreeNode> treenode = TreeModel.toTreeModel(this.getPageCache());
		String nodeId = (String) evt.getNodeId();
		TaskTreeNode node = treenode.searchByNodeId(nodeId);

		if(isSameReportPostman(nodeId,treenode)) {
			getPageCache().put("current_node_id", evt.getNodeId().toString());
			return;
		}

		// recreate the data model for the newly selected node
		this.setMockCreateNewData(true);
		this.getModel().createNewData();
		// Runtime fields from a non-financial page must not be re-bound for the new node, so their
		// cached list is dropped.
		this.getPageCache().remove("bindCtrl");

		//task tree node query the sub node when no permission redirect to param node
		int hasviewperm = 0;
		long orgid = 0L;
		long taskid = 0L;
		ReportPostmanByEntity pm = node.getData();
		Predicate<TaskTreeNode> p=null;
		TaskTypeEnum type = node.getNodetype();
		getPageCache().put("tasktype", String.valueOf(type.getValue()));
		TaskCataLog catalog = node.getCatalog();

		switch( type){
			case ORG_DISPLAY:case LABEL: case REPORT:case UNFITASK: {
				// Outside EPM, a zero permission result moves focus back. The target is the
				// previously selected node, or failing that the first PARAM node under the first
				// top-level child. The click is re-issued through the tree, and the early return
				// leaves current_node_id unchanged.
				if (!isEPM()) {
					String appId = AppMetadataCache.getAppInfo(getView().getFormShowParameter().getAppId()).getId();
					hasviewperm = BcmBasePluginUtil.checkPermission(getUserId(), Long.parseLong((String) node.getModelId()), appId, "bcm_report_list", "47150e89000000ac");
					if (hasviewperm == 0) {
						this.getView().showTipNotification(ResManager.loadKDString("您没有当前体系的报表编制查看权限，请联系管理员添加权限后重试。",
								"MultiTabReportProcess4TaskPlugin_2", FI_BCM_FORMPLUGIN, new Object[0]));
						TreeView tree = this.getControl(TASKTREE);
						String id = this.getCacheCurrentNodeID();
						TaskTreeNode old = treenode.searchByNodeId(id);
						if (old == null) {
							old = treenode.seekChildIf(treenode.getRoot().getChildren().get(0).getId(), t -> TaskTypeEnum.PARAM == t.getNodetype());
						}
						if (old != null) {
							if (old.getParent() != null) {
								tree.focusNode(new TreeNode(old.getParent().getId(), old.getId(), old.getName()));
								tree.treeNodeClick(old.getParent().getId(), old.getId());
							} else {
								tree.focusNode(new TreeNode(null, old.getId(), old.getName()));
								tree.treeNodeClick(null, old.getId());
							}
						}
						return;
					}
				}
				break;
			}
			default:
				break;
		}

		switch (type) {
			case ORG_DISPLAY:
			case LABEL:
				// ORG_DISPLAY and LABEL nodes have no report of their own. The first REPORT
				// descendant supplies the org id, the task id and the postman, and the template
				// decides between the financial and non-financial display.
				p=t -> TaskTypeEnum.REPORT == t.getNodetype();
				node = treenode.seekChildIf(nodeId,p);
				orgid = Long.parseLong((String) node.getOrgId());
				taskid = Long.parseLong((String) node.getTaskId());
				pm =node.getData();
				TaskTreeBulider.addReportIdToPair(pm);
				getPageCache().put("orgid", String.valueOf(orgid));
				getPageCache().put("taskid", String.valueOf(taskid));
				showFinOrNotFinReport(pm);
				break;
			case REPORT:
				orgid = Long.parseLong((String) node.getOrgId());
				taskid = Long.parseLong((String) node.getTaskId());
				getPageCache().put("orgid", String.valueOf(orgid));
				getPageCache().put("taskid", String.valueOf(taskid));
				// Unlike the UNFITASK branch, report ids are added to the postman's pairs before
				// the financial report tabs are built.
				TaskTreeBulider.addReportIdToPair(pm);
				showFinReport(pm);
				break;
			case UNFITASK:
				orgid = Long.parseLong((String) node.getOrgId());
				taskid = Long.parseLong((String) node.getTaskId());
				getPageCache().put("orgid", String.valueOf(orgid));
				getPageCache().put("taskid", String.valueOf(taskid));
				showNotFinReport(pm);
				break;
			case ROOT:
				// A root shows the explanation page when the catalog has explanation text, and the
				// parameter page otherwise. startroot and selectnodetype are one-shot flags that
				// taskOperateButton consumes and clears.
				List<ComponentInfo>  components = getTaskExplainInfoByTaskCatalog(catalog);
				if(StringUtils.isNotEmpty(catalog.getExplain())){
					showDescriptonTab(components, EXPLAIN_PAGE, catalog);
				}else{
					showDescriptonTab(getTaskParamInfoByTaskCatalogPk(LongUtil.toLong(catalog.getId())), PARAM_PAGE, catalog);
				}
				getPageCache().put("startroot", "1");
				getPageCache().put("selectnodetype", "1");
				break;
			case EXPLAIN:
				showDescriptonTab(getTaskExplainInfoByTaskCatalog(catalog), EXPLAIN_PAGE, catalog);
				getPageCache().put("selectnodetype", "1");
				// Clearing clicktab while selectnodetype is set makes taskOperateButton disable
				// both all-task buttons when no task status is found.
				getPageCache().put("clicktab", null);
				break;
			case PARAM:
				showDescriptonTab(getTaskParamInfoByTaskCatalogPk(LongUtil.toLong(catalog.getId())), PARAM_PAGE, catalog);
				getPageCache().put("selectnodetype", "1");
				getPageCache().put("clicktab", null);
				break;
		}
		//设置任务树按钮可用性
		this.taskOperateButton(orgid, taskid);
		// The node is recorded only after the display succeeded; the no-permission path returns
		// before this point and keeps the previous id.
		getPageCache().put("current_node_id", evt.getNodeId().toString());
	}

	/**
	 * The task status is three-valued. true (completed) enables only the uncomplete button, and
	 * false enables only the complete button. null, for example from ids (0, 0) on description
	 * nodes, disables both after a status-tab click or a description node, and otherwise follows
	 * the cached filter. The four one-shot flags are always cleared at the end.
	 */
	private void taskOperateButton(long orgid, long taskid)
	{
		Boolean taskStatus = MyTaskTreeUtil.getTaskStausIsCompleteForLong(orgid, taskid);
		if (taskStatus != null)
		{
			getView().setEnable(!taskStatus, BTN_ALLTASK_COMPLETED);
			getView().setEnable(taskStatus, BTN_ALLTASK_UNCOMPLETED);
		}
		else
		{
			if (getPageCache().get("clicktab") == null)
			{
				if (getPageCache().get("selectnodetype") != null)
				{
					getView().setEnable(false, BTN_ALLTASK_COMPLETED, BTN_ALLTASK_UNCOMPLETED);
				}
				else
				{
					setEnbleBtnByChangeTab();
				}
			}
			else
			{
				getView().setEnable(false, BTN_ALLTASK_COMPLETED, BTN_ALLTASK_UNCOMPLETED);
			}
		}

		getPageCache().put("startroot", null);
		getPageCache().put("selectnodetype", null);
		getPageCache().put("clicktab", null);
		getPageCache().put("defaulttaskid", null);
	}

	private void showFinOrNotFinReport(ReportPostmanByEntity pm) {

		// Precondition: the postman has at least one pair. Only the template of the first pair
		// decides, and a non-financial template also rewrites the cached tasktype to the UNFITASK
		// value.
		if(TemplateServiceHelper.isNotFinTemplate(pm.getTemplatePK(pm.getPairs().get(0)))?true:false)
		{
			getPageCache().put("tasktype", String.valueOf(TaskTypeEnum.UNFITASK.getValue()));
			showNotFinReport(pm);
		}
		else
		{
			showFinReport(pm);
		}
	}

	/**
	 * Treats two nodes as the same report when their resolved postmen are equal; ORG_DISPLAY and
	 * LABEL resolve to their first REPORT descendant. Returns false when no node was selected
	 * before, or when either node carries no postman, which forces a full reload.
	 */
	private boolean isSameReportPostman(String clickNodeId, TreeModel<TaskTreeNode> treenode){
		String preNodeId = getCacheCurrentNodeID();

		TaskTreeNode clicknode = treenode.searchByNodeId(clickNodeId);
		TaskTreeNode prenode = treenode.searchByNodeId(preNodeId);

		if(prenode == null) {
			return false;
		}

		if(TaskTypeEnum.ORG_DISPLAY==clicknode.getNodetype()||TaskTypeEnum.LABEL==clicknode.getNodetype()) {
			clicknode= treenode.seekChildIf(clickNodeId,t -> TaskTypeEnum.REPORT == t.getNodetype());
		}
		if(TaskTypeEnum.ORG_DISPLAY==prenode.getNodetype()||TaskTypeEnum.LABEL==prenode.getNodetype()) {
			prenode=treenode.seekChildIf(preNodeId,t -> TaskTypeEnum.REPORT == t.getNodetype());
		}

		if(!StringUtils.isNotEmpty(preNodeId)|| clicknode.getData()==null|| prenode.getData() ==null)
		{
			return false;
		}

		return clicknode.getData().equals(prenode.getData());
	}

	private String getCacheCurrentNodeID() {
		return getPageCache().get("current_node_id");
	}

	/**
	 * if the catalog is location the same node with this click node before
	 * @param evt
	 * @return
	 */
	private boolean isClickedTheSameNode(TreeNodeEvent evt) {
		// Returns false when no node is cached, because the cached id is null.
		return evt.getNodeId().toString().equals(getCacheCurrentNodeID());
	}

	/**
	 * build the description
	 * @param catalog
	 */
	private void showDescriptonTab(List<ComponentInfo> components, String activeTabKey, TaskCataLog catalog){
		// The ids must be cached first, because buildDescriptionTabPage reads them to decide
		// whether an explanation page exists.
		this.cacheDescriptionTabTaskPK(catalog);
		this.buildDescriptionTabPage();
		doBuildTabDisplayComponent(components);
		this.getDescriptionTab().activeTab(activeTabKey);
		this.switchVisible(false);
	}

	private void showFinReport(ReportPostmanByEntity pm){
		// Showing the report panel also re-shows the report toolbar items. The visibility flag is
		// reset to false so that the next description node rebuilds the explain and param pages.
		switchVisible(true);
		this.getView().updateView("multrptpanel");
		getPageCache().remove("KEY_MODEL_ID");
		this.initReportTabEnv(pm);
		this.setDescriptionTabIsVisibleFlag(false);
	}

	private void showNotFinReport(ReportPostmanByEntity pm){

		// A postman without pairs has no template to show, so processing stops with a business
		// exception.
		if(pm.getPairs().isEmpty()){
			throw new KDBizException(ResManager.loadKDString("找不到对应的模板PK！",
					"MultiTabReportProcess4TaskPlugin_3", FI_BCM_FORMPLUGIN, new Object[0]));
		}

		DynamicObject template=QueryServiceHelper.queryOne("bcm_templateentity","name",new QFilter[]{new QFilter("id","=",pm.getTemplatePK(pm.getPairs().get(0)))});
		// Builds a single page titled with the template name from bcm_templateentity, replacing
		// whatever pages the description tab held.
		this.doBuildTabPage(Collections.singletonList(Pair.onePair(NOTFIN_PAGE, template.getString("name"))));

		List<ComponentInfo> components = super.getNotFinInfoByPostman(pm);
		doBuildTabDisplayComponent(components);
		// The component list is cached under bindCtrl, so initBindCtrl re-adds these runtime
		// fields on later requests. The postman is cached under notFinPostman for the
		// non-financial save and workflow actions.
		this.getPageCache().put("bindCtrl", toByteSerialized(components));
		switchVisible(false);

		// switchVisible(false) hides every report toolbar item, so only the five save and workflow
		// buttons are shown again for the non-financial page.
		this.setItemvisible(nofinToolbarItemList(), true);
		Tab tab = getControl(DESCRIPTION_TAB);
		tab.activeTab(NOTFIN_PAGE);
		getPageCache().put("notFinPostman", toByteSerialized(pm));
		this.initBtnState();
		this.initReportTabEnv(pm);
	}

	/**
	 * Disables the dimension member trees.
	 */
	@Override
	protected void setPageComponentEnable() {
		this.getView().setEnable(false, "bcm_entitymembertree");
		this.getView().setEnable(false, "bcm_fymembertree");
		this.getView().setEnable(false, "bcm_periodmembertree");
		this.getView().setEnable(false, "bcm_scenemembertree");
		this.getView().setEnable(false, "bcm_currencymembertree");
	}

	private void cacheDescriptionTabTaskPK(TaskCataLog catalog){
		JSONObject map=new JSONObject();
		// param_page is always present, and explain_page only when the catalog enables the
		// explanation; both map to the same catalog id, for example
		// {"explain_page":12,"param_page":12}.
		if(catalog.isIsshowexplain()){
			map.put(EXPLAIN_PAGE, catalog.getId());
		}
		map.put(PARAM_PAGE, catalog.getId());
		this.getPageCache().put(TASKPKCACHE_KEY, map.toJSONString());
	}

	private void buildDescriptionTabPage(){
		// While the flag is true the current pages are kept as they are and only the display panel
		// is refilled.
		if(this.isVisibleDescriptionTab()){
			return;
		}
		String serial = this.getPageCache().get(TASKPKCACHE_KEY);
		boolean isExistExplainTask = false;
		if(StringUtils.isNotEmpty(serial)){
			JSONObject map = JSONObject.parseObject(serial);
			isExistExplainTask = map.containsKey(EXPLAIN_PAGE);
		}

		// Either two pages (explanation, then parameters) or, with no explanation entry in the
		// cached map, the parameter page alone.
		List<Pair<String, String>> tabs = isExistExplainTask ?
				Lists.newArrayList(
						Pair.onePair(EXPLAIN_PAGE, ResManager.loadKDString("任务说明", "MultiTabReportProcess4TaskPlugin_4", FI_BCM_FORMPLUGIN, new Object[0])),
						Pair.onePair(PARAM_PAGE, ResManager.loadKDString("任务参数", "MultiTabReportProcess4TaskPlugin_5", FI_BCM_FORMPLUGIN, new Object[0]))
				) :
				Lists.newArrayList(Pair.onePair(PARAM_PAGE, ResManager.loadKDString("任务参数", "MultiTabReportProcess4TaskPlugin_5", FI_BCM_FORMPLUGIN, new Object[0])));
		this.doBuildTabPage(tabs);
	}

	private void doBuildTabPage(List<Pair<String, String>> tabInfos){
		// Creates fresh tab metadata with one page per pair (p1 is the key, p2 the title) and
		// replaces the descriptiontab control with it.
		TabAp tabap = new TabAp();
		tabap.setKey(DESCRIPTION_TAB);
		tabap.setName(new LocaleString(DESCRIPTION_TAB));
		tabap.setGrow(0);
		for (Pair<String, String> tab : tabInfos){
			TabPageAp page = new TabPageAp();
			page.setKey(tab.p1);
			page.setName(new LocaleString(tab.p2));
			tabap.getItems().add(page);
		}
		this.getView().updateControlMetadata(DESCRIPTION_TAB, tabap.createControl());
		this.setDescriptionTabIsVisibleFlag(true);// 标记为切换了布局
	}

	private void setDescriptionTabIsVisibleFlag(Boolean isvisible){
		this.getPageCache().put(ISVISIBLE_FLAG, isvisible.toString());
	}

	private boolean isVisibleDescriptionTab(){
		// A missing flag counts as not visible, so the first description node always builds its
		// pages.
		String flag = this.getPageCache().get(ISVISIBLE_FLAG);

		if(StringUtils.isNotEmpty(flag)){
			return Boolean.parseBoolean(flag);
		}
		return false;
	}

	private void doBuildTabDisplayComponent(List<ComponentInfo> components){

		// Builds a flex panel at runtime and adds one control per component. It pushes the panel
		// metadata to the view, then registers the fields and sets their values through bindCtrl,
		// and finally refreshes the panel. An empty list yields an empty panel, which
		// buildBlankPanel relies on.
		FlexPanelAp displaypanel = new FlexPanelAp();
		displaypanel.setKey("displaypanel");
		displaypanel.setDirection("row");
		Style style = new Style();
		Margin margin = new Margin();
		margin.setRight("1px");
		margin.setTop("3px");
		style.setMargin(margin);
		displaypanel.setHeight(new LocaleString("100%"));
		displaypanel.setWidth(new LocaleString("100%"));
		displaypanel.setStyle(style);

		components.forEach(e->{
			switch(e.type){
				case LABEL:
					DataEntityUtils.addField2Panel((ContainerAp) displaypanel, TextField.class, e.key, e.name, true);
					break;
				case TEXTAREA:
					EntryFieldAp entryField = DataEntityUtils.addField2Panel((ContainerAp) displaypanel, TextAreaField.class, e.key, e.name, true);
					entryField.setTextAlign("left");
					entryField.setFieldTextAlign("left");
					((TextAreaField)entryField.getField()).setMaxLength(2000);
					entryField.setHeight(new LocaleString("680px"));
					entryField.setWidth(new LocaleString("99%"));
					entryField.setShowTitle(false);// hide the entry title
					entryField.setFieldStyle(2);
					// A text area or rich text editor switches the panel to a column layout so
					// that it fills the width.
					displaypanel.setDirection("column");
					break;
				case F7:
					DataEntityUtils.addF72Panel((ContainerAp) displaypanel, e.key, e.name, e.entityNum, true);
					break;
				case RICHTXT:
					RichTextEditorAp richAp = new RichTextEditorAp();
					richAp.setKey(e.key);
					richAp.setName(new LocaleString(e.name));
					displaypanel.setDirection("column");
					displaypanel.getItems().add(richAp);
					break;
				default:
					break;
			}
		});

		Map<String, Object> features = displaypanel.createControl();

		// The dr entry of the generated features is forced to row unless a RICHTXT component is
		// present.
		if(!components.stream().anyMatch(p -> p.type == ComponentType.RICHTXT)){
			features.put("dr", "row");
		}

		this.getView().updateControlMetadata("displaypanel", features);
		bindCtrl(components, true);
		this.getView().updateView("displaypanel");
	}

	/**
	 * re-binds the dynamic controls cached in the page
	 */
	private void initBindCtrl(){
		String bindCtrl = this.getPageCache().get("bindCtrl");
		// Nothing is re-bound unless a showNotFinReport call has cached a component list in this
		// page.
		List<ComponentInfo> components = StringUtils.isNotEmpty(bindCtrl) ? (List<ComponentInfo>)deSerializedBytes(bindCtrl) : null;
		if(components != null){
			bindCtrl(components, false);
		}
	}

	/**
	 * Adds an entity property for each component key the model does not yet have; F7 components
	 * become basedata fields and all others text fields. Values are written only when isInitVal is
	 * true, which holds when the panel is built and not on initialize.
	 */
	private void bindCtrl(List<ComponentInfo> components, boolean isInitVal){
		MainEntityType mainEntityType = this.getModel().getDataEntityType();
		DataEntityPropertyCollection props = mainEntityType.getProperties();
		components.forEach(e->{
			if(!props.containsKey(e.key)){
				if(ComponentType.F7 == e.type){
					DataEntityUtils.addBasedataF7ToMainEntity((Container) this.getControl("displaypanel"), mainEntityType, e.key, e.entityNum, this.getModel(), this.getView());
				}else{
					DataEntityUtils.addTextFieldToMainEntity((Container) this.getControl("displaypanel"), mainEntityType, e.key, this.getModel(), this.getView());
				}
			}
			if(isInitVal){
				this.getModel().setValue(e.key, e.val);
			}
		});
	}

	@Override
	public void onGetControl(OnGetControlArgs e){
		super.onGetControl(e);
		// Supplies a TextEdit for the notfininfo key, wired to this view and model.
		if (e.getKey().equals("notfininfo")) {
			TextEdit editor=new TextEdit();
			editor.setKey(e.getKey());
			editor.setView(this.getView());
			editor.setModel(this.getModel());
			e.setControl(editor);
		}
	}

	/**
	 * 任务说明信息
	 */
	private List<ComponentInfo> getTaskExplainInfoByTaskCatalogPk(Object pk){
		List<ComponentInfo> components=new ArrayList<>();
		// Reads the explanation text of the catalog from bcm_taskexplain. It returns an empty list
		// when no row matches, so the panel stays empty.
		DynamicObject dyna = QueryServiceHelper.queryOne("bcm_taskexplain","id,text",
				new QFilter[]{ new QFilter("taskcatalog.id","=",pk)});
		if(dyna != null){
			ComponentInfo explain = new ComponentInfo("explain_txt", ResManager.loadKDString("任务说明",
					"MultiTabReportProcess4TaskPlugin_4", FI_BCM_FORMPLUGIN, new Object[0]), ComponentType.TEXTAREA, dyna.getString("text"));
			
			components.add(explain);
		}
		return components;
	}

	/**
	 * 任务说明信息
	 */
	private List<ComponentInfo> getTaskExplainInfoByTaskCatalog(TaskCataLog catalog){
		// Always returns one text-area component, filled from the catalog object without a query.
		List<ComponentInfo> components=new ArrayList<>();
		ComponentInfo explain = new ComponentInfo("explain_txt", ResManager.loadKDString("任务说明",
				"MultiTabReportProcess4TaskPlugin_4", FI_BCM_FORMPLUGIN, new Object[0]), ComponentType.TEXTAREA, catalog.getExplain());
		
		components.add(explain);
		return components;
	}

	/**
	 * 任务参数信息
	 */
	private List<ComponentInfo> getTaskParamInfoByTaskCatalogPk(Object pk){
		List<ComponentInfo> components=new ArrayList<>();
		// Yields four read-only label components when a bcm_taskparam row exists: year, period,
		// scenario and currency. Each is titled with its dimension name and valued with its member
		// name. Otherwise the list is empty.
		DynamicObject dyna = QueryServiceHelper.queryOne("bcm_taskparam", MyTaskServiceHelper.getTaskParamNameSelector(),
				new QFilter[]{ new QFilter("taskcatalog.id","=",pk)});
		if(dyna != null){
			ComponentInfo year = new ComponentInfo("year_txt", dyna.getString("year.dimension.name"), ComponentType.LABEL, dyna.getString("year.name"));
			components.add(year);

			ComponentInfo period = new ComponentInfo("period_txt", dyna.getString("period.dimension.name"), ComponentType.LABEL, dyna.getString("period.name"));
			components.add(period);

			ComponentInfo scenario = new ComponentInfo("scenario_txt", dyna.getString("scenario.dimension.name"), ComponentType.LABEL, dyna.getString("scenario.name"));
			components.add(scenario);

			ComponentInfo currency = new ComponentInfo("currency_txt", dyna.getString("currency.dimension.name"), ComponentType.LABEL, dyna.getString("currency.name"));
			components.add(currency);
		}

		return components;
	}

	private void switchVisible(boolean rptPanelVisible){
		// The description panel and the report panel are mutually exclusive. The report toolbar
		// items follow the report panel, and the state is cached for the superclass.
		this.getView().setVisible(!rptPanelVisible, "multtabdesppanel");
		this.getView().setVisible(rptPanelVisible, "multrptpanel");
		this.setItemvisible(enableToolbarItemList(), rptPanelVisible);
		this.cacheIsRptTabVisible(rptPanelVisible);
	}

	private void setItemvisible(String[] items, boolean isVisible){
		if(isVisible){
			this.visibleBtn(items);
		}else{
			this.hideBtn(items);
		}
	}

	private String[] enableToolbarItemList(){
		// Items hidden whenever the description panel is shown or the tree is empty.
		return new String[]{
				"btn_taskcompleted","btn_taskuncompleted","btn_batchtaskoprt",
				"btn_batchoprt", "btn_complete", "btn_allcomplete", "btn_weaving"
				, "btn_allweaving", "btn_save", "btn_commit", "btn_allcommit", "btn_back", "btn_allback"
				, "btn_check", "btn_calculate", "btn_checkup", "btn_checkresult"
				, "btn_selectdynaitem", "btn_postil", "btn_more","btn_more_normal"
				, "print", "import", "export", "history", "editdescription", "btn_datacollect", "btn_convert"
		};
	}

	private String[] nofinToolbarItemList(){
		// Subset shown again on the non-financial page.
		return new String[]{
				"btn_save", "btn_complete", "btn_weaving", "btn_commit", "btn_back"
		};
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// A mock model reset from clickTreeNode must not rebuild the tree or reset the filter.
		if (this.isMockCreateNewData()) {
			return;
		}

		//先从前端传参获取 默认打开的tab页签
		String status = (String) getView().getFormShowParameter().getCustomParam("status");

		Tab statustab = this.getControl("statustab");

		if(status!=null) {
			// Examples: "hasoverdue,unoverdue,finish" gives ALL; "finish" alone gives COMPLETE;
			// anything holding a pending marker, such as "comingoverdue", gives UNCOMPLETE.
			// isalreadyRefreshTree lets statusTabSelected skip its refresh for the tab activated
			// here.
			if (status.contains(HASOVERDUE)&&status.contains(UNOVERDUE)&&status.contains(FINISH)) {
				getPageCache().put("filterCache", ALL);
				getPageCache().put("isalreadyRefreshTree", "true");
				statustab.activeTab("status_all");
			} else if (!status.contains(HASOVERDUE) && !status.contains(UNOVERDUE)&& !status.contains(COMINGOVERDUE)) {
				getPageCache().put("filterCache", COMPLETE);
				getPageCache().put("isalreadyRefreshTree", "true");
				statustab.activeTab("status_complete");
			} else {
				getPageCache().put("filterCache", UNCOMPLETE);
			}
		}else{
			getPageCache().put("filterCache", UNCOMPLETE);
		}

		// Without a status parameter the filter falls back to UNCOMPLETE before the tree is built.
		refreshTaskTree();

	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		String opkey = evt.getItemKey();
		// The permission map is keyed by form entity id, then by item key, with values of the form
		// "part@part"; an entry with fewer than two parts lets the click through.
		Map<String, Map<String, String>> permitem = BcmPermSingleModel.getInstance().getPermitem();
		Map<String, String> map = permitem.get(getView().getEntityId());
		if (map != null && map.get(opkey) != null) {
			String[] perm = map.get(opkey).split("@");
			if (perm.length < 2)
				return;
			String appId = AppMetadataCache.getAppInfo(getView().getFormShowParameter().getAppId()).getId();
			int checkResult = BcmBasePluginUtil.checkPermission(getUserId(), getModelId(), appId, perm[0],
					perm[1]);
			// Users with root permission on the model pass; anyone else is blocked by the
			// exception, which stops the click before itemClick runs.
			if (checkResult == 0) {
				if (MemberPermHelper.ifUserHasRootPermByModel(getUserId(), String.valueOf(getModelId())))
					return;// 如果当前用户拥有主模型管理员则直接放行
				throw new KDBizException(ResManager.loadKDString("您没有此操作权限！",
						"MultiTabReportProcess4TaskPlugin_6", FI_BCM_FORMPLUGIN, new Object[0]));
			}
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		// btn_refresh only shows a tip and triggers no refresh.
		if ("btn_refresh".equals(itemKey)) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("暂时不需要该功能。",
							"MultiTabReportProcess4TaskPlugin_7", FI_BCM_FORMPLUGIN, new Object[0]));

		} else if ("btn_checkup".equals(itemKey)) {
			this.actionCheckUpChk(true);
		} else if ("btn_checkresult".equals(itemKey)) {
			this.openChkReport();
		}
	}

	/**
	 * Checks the task's preceding or following tasks before the operation.
	 * 
	 * @param key
	 * @return
	 */
	@Override
	protected boolean doTaskCheck(String key) {
		boolean result = true;
		// Uses the org and task ids that clickTreeNode cached for the last report node. itemmark
		// selects the predecessor message; any other key selects the successor message.
		String orgid = this.getPageCache().get("orgid");
		String taskid = this.getPageCache().get("taskid");
		result = MyTaskTreeUtil.doCheck(key, Long.valueOf(taskid), Long.valueOf(orgid));
		if (!result) {
			if ("itemmark".equals(key)) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("当前任务有前置任务未完成。",
								"MultiTabReportProcess4TaskPlugin_8", FI_BCM_FORMPLUGIN, new Object[0]));
			} else {
				this.getView()
						.showTipNotification(ResManager.loadKDString("当前任务有后置任务已经完成。",
								"MultiTabReportProcess4TaskPlugin_9", FI_BCM_FORMPLUGIN, new Object[0]));
			}
		}
		return result;
	}

	@Override
	public void refreshTaskTree() {
		//get是否逾期等条件 渲染树形
		String combo = this.getPageCache().get("filterCache");
		// Examples: UNCOMPLETE sets overdue, soon-due and undue, and leaves complete false.
		// COMPLETE sets only complete. ALL sets all four, and a missing filter sets none.
		Boolean isoverdue = combo == null ? false : combo.contains(UNCOMPLETE) || combo.contains(ALL);
		Boolean issoondue = combo == null ? false : combo.contains(UNCOMPLETE) || combo.contains(ALL);
		Boolean isundue = combo == null ? false : combo.contains(UNCOMPLETE) || combo.contains(ALL);
		Boolean iscomplete = combo == null ? false : combo.contains(COMPLETE) || combo.contains(ALL);

		TaskTreeBulider tb = TaskTreeBulider.toTreeModel(getPageCache());
		TaskTreeNode root = tb.initTree(String.valueOf(this.getUserId()), isoverdue, issoondue, isundue,
				iscomplete, false, ModelUtil.queryApp(getView()));
		// Both the builder and the tree model are cached so that clickTreeNode and focusNode can
		// look up nodes in later requests without rebuilding the tree.
		tb.cache2page(this.getPageCache());

		TreeModel<TaskTreeNode> model = new TreeModel<TaskTreeNode>(root);
		TreeView tree = this.getControl(TASKTREE);
		model.buildEntryTree(tree);
		model.cache2page(this.getPageCache());//目录缓存后，页面点tab可使用缓存

		updateNumberBystatus(model);

		// no task: hide the toolbar and show a blank panel
		if (root.getChildren().isEmpty()) {
			this.setItemvisible(this.enableToolbarItemList(), false);
			this.buildBlankPanel(root.getId());
			getView().setEnable(false, "btn_alltaskuncompleted");
			getView().setEnable(false, "btn_alltaskcompleted");
		}

		// 如果是从任务监控树节点点击的需要会自动激活打开的报表，其他则默认打开第一张表
		if (this.getView().getFormShowParameter().getCustomParam("rootid") != null) {
			focusNode(root, tree);
		} else {
			if (root.getChildren() != null && !root.getChildren().isEmpty() && root.getChildren().get(0) != null) {
				TaskTreeNode node1 = model.seekChildIf(root.getChildren().get(0).getId(),
						t -> TaskTypeEnum.REPORT == t.getNodetype());
				if (node1 == null) {
					node1 = model.seekChildIf(root.getChildren().get(0).getId(),
							t -> TaskTypeEnum.PARAM == t.getNodetype());
				}
				TaskTreeNode parent = node1.getParent();
				// Expansion walks up until a VIRTUAL ancestor, so the chosen node must sit below
				// one.
				while (TaskTypeEnum.VIRTUAL != parent.getNodetype()) {// ignore the virtual node
					tree.expand(parent.getId());
					parent = parent.getParent();
				}
				tree.focusNode(new TreeNode(node1.getParent().getId(), node1.getId(), node1.getName()));
				tree.treeNodeClick(node1.getParent().getId(), node1.getId());
			}else {
				// With an empty tree and pending edits, the user is asked to save; the answer
				// arrives in confirmCallBack under CALLBACK_CLICK_STATUSTAB.
				if (this.isTrueFlagInCache("is_modify")) {
					showConfirm(ResManager.loadKDString("数据已经发生变化,是否保存当前报表？",
							"MultiTabReportProcess4TaskPlugin_0", FI_BCM_FORMPLUGIN, new Object[0]), CALLBACK_CLICK_STATUSTAB);

				}
			}

		}
	}

	private void openChkReport() {
		FormShowParameter showParameter = new FormShowParameter();
		// The check list opens as a new main tab whose parent is this view's parent page.
		showParameter.setParentPageId(this.getView().getParentView().getPageId());
		showParameter.setFormId("bcm_chkspeechlist");
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		this.getView().showForm(showParameter);
	}

	/**
	 * Counts over every node in the model: a REPORT node adds one task plus its pair count, and an
	 * UNFITASK node adds one task and one report. For example, REPORT nodes with 3 and 2 pairs
	 * plus one UNFITASK give (3 tasks / 6 reports), and both counts are cached as strings.
	 */
	private void updateNumberBystatus(TreeModel<TaskTreeNode> model) {
		Map<String, ITreeNode<?>> map = model.getDict();
		int tasknumber=0;
		int reportnumber=0;
		Iterator<Map.Entry<String, ITreeNode<?>>> entries = map.entrySet().iterator();
		while (entries.hasNext()) {
			Map.Entry<String, ITreeNode<?>> entry = entries.next();
			TaskTreeNode node = (TaskTreeNode) entry.getValue();
			TaskTypeEnum tasktype = node.getNodetype();
			switch (tasktype) {
				case REPORT:
					tasknumber++;
					ReportPostmanByEntity rbe = node.getData();
					reportnumber+=rbe.getPairs().size();
					break;
				case UNFITASK:
					tasknumber++;
					reportnumber++;
					break;
				case EXPLAIN:
					break;
				case PARAM:
					break;
				case LABEL:
					break;
				default:
					break;
			}
		}
		StringBuilder sb = new StringBuilder();
		sb.append('(').append(tasknumber).append(ResManager.loadKDString("个任务/",
				"MultiTabReportProcess4TaskPlugin_10", FI_BCM_FORMPLUGIN, new Object[0]))
				.append(reportnumber).append(ResManager.loadKDString("张报表)",
						"MultiTabReportProcess4TaskPlugin_11", FI_BCM_FORMPLUGIN, new Object[0]));
		this.getPageCache().put("tasknumber", String.valueOf(tasknumber));
		this.getPageCache().put("reportnumber", String.valueOf(reportnumber));


		Label label = this.getControl("label_tips");
		label.setText(sb.toString());
	}

	private void focusNode(TaskTreeNode root, TreeView tree) {
		int tasktype = (int) getView().getFormShowParameter().getCustomParam("tasktype");
		Long rootid = (Long) getView().getFormShowParameter().getCustomParam("rootid");
		// rootid is removed and the show parameter re-cached, so later tree refreshes fall back to
		// the default first-node focus.
		getView().getFormShowParameter().getCustomParams().remove("rootid");
		getView().cacheFormShowParameter();

		Long orgid = (Long) getView().getFormShowParameter().getCustomParam("orgid");

		String treenodekey=null;
		// The node key comes from the tasktype parameter. For example, rootid 10 gives "10" for 0,
		// "10_param" for 1 and "10_explain" for 2. For 3 to 5 the key is orgid_taskid, and for 100
		// it is rootid_orgid. Any other value leaves the key null, so no node is found.
		switch( tasktype){
			case 0:
				treenodekey = String.valueOf(rootid);
				break;
			case 1:
				treenodekey = rootid + "_param";
				break;
			case 2:
				treenodekey = rootid + "_explain";
				break;
			case 3:
			case 4:
			case 5:
				Long taskid = (Long) getView().getFormShowParameter().getCustomParam("taskid");
				Long tempid = (Long) getView().getFormShowParameter().getCustomParam("tempid");
				treenodekey = orgid + "_" + taskid;
				break;

			case 100:
				treenodekey = rootid +"_"+orgid;
				break;
			default:
				break;
		}

		TreeModel<TaskTreeNode> treemodel = TreeModel.toTreeModel(getPageCache());
		TaskTreeNode node = treemodel.searchByNodeId(treenodekey);


		// When no node matches the key, nothing is focused and no report is loaded.
		if(node != null) {
			TaskTreeNode parent = node.getParent();
			while (TaskTypeEnum.VIRTUAL != parent.getNodetype()) {// ignore the virtual node
				tree.expand(parent.getId());
				parent = parent.getParent();
			}

			tree.focusNode(new TreeNode(node.getParent().getId(), node.getId(), node.getName()));
			tree.treeNodeClick(node.getParent().getId(), node.getId());
		}
	}

	@Override
	protected void buildBlankPanel(String nodeId) {

		// Clears the display panel and records the root as the current node, so a later click on
		// any real node reloads it. The description tab is then replaced with a single "no task"
		// page; the visibility flag is not changed.
		doBuildTabDisplayComponent(new ArrayList<>());
		this.getPageCache().put("current_node_id", nodeId);
		switchVisible(false);

		TabAp tabap = new TabAp();
		tabap.setKey(DESCRIPTION_TAB);
		tabap.setName(new LocaleString(DESCRIPTION_TAB));
		tabap.setGrow(0);

		TabPageAp page = new TabPageAp();
		page.setKey("nopage");
		page.setName(new LocaleString(ResManager.loadKDString("无任务",
				"MultiTabReportProcess4TaskPlugin_12", FI_BCM_FORMPLUGIN, new Object[0])));
		tabap.getItems().add(page);

		Map<String, Object> features = tabap.createControl();

		this.getView().updateControlMetadata(DESCRIPTION_TAB, features);
	}

	@Override
	public void actionSave() {
		super.actionSave();
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt){
		super.beforeF7Select(evt);
	}

	@Override
	public long getModelId() {
		// Memoized per thread under taskmodelid; any exception from the superclass lookup yields
		// 0, and that value is then reused for the thread.
		return (long) ThreadCache.get("taskmodelid", () -> {
			try {
				return super.getModelId();
			} catch (Exception e) {
				return 0L;
			}
		});
	}

	/**
	 * Selects the control doBuildTabDisplayComponent creates: text field, basedata F7,
	 * 2000-character text area or rich text editor. In bindCtrl only F7 registers a basedata
	 * property; the other types register text properties.
	 */
	protected static enum ComponentType{
		LABEL,F7,TEXTAREA,RICHTXT;
	}

}
