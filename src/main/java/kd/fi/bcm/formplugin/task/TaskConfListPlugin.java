/*
 * Drives a task-list configuration page: a tree of the current model's task catalogs on the left
 * and, for the focused catalog, a tree grid of its task configurations, with actions to add, cut
 * and paste, reorder, delete, copy and distribute them. Shared state lives in the page cache: the
 * model id, the focused catalog id, the last selected grid row and any pending cut, and most
 * handlers read these rather than the controls. A model change runs modelChange, which rebuilds
 * the catalog tree and then the grid, and most edits end in refrushBillList, which reloads the
 * grid and drops any pending cut. Actions that need agreement finish in confirmCallBack, and forms
 * opened here report back through closedCallBack under the action id given to their CloseCallBack.
 * The multi-entity deletes and the catalog copy run in a transaction that is marked for rollback
 * on failure.
 */
package kd.fi.bcm.formplugin.task;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.MyTaskStatusHelper;
import kd.fi.bcm.business.serviceHelper.QueryTreenodeHelper;
import kd.fi.bcm.business.sql.util.QCfilterUtils;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.datatypeutil.DataTypeConvertUtil;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.PeriodTypeEnum;
import kd.fi.bcm.common.enums.TaskTypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.formplugin.util.TreeEntryEntityUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

import net.sourceforge.pinyin4j.PinyinHelper;

import org.apache.commons.collections.CollectionUtils;

public class TaskConfListPlugin extends AbstractBaseFormPlugin {

	/**
	 * Loaded once per plugin instance and shown by BaritemAdd when a child is requested under a
	 * row that is neither the root row nor a type "4" row, or a sibling is requested beside the
	 * root row.
	 */
	private String addmessage = ResManager.loadKDString("只可新增根任务或标签类型任务的下级任务。", "TaskConfListPlugin_0", FI_BCM_FORMPLUGIN, new Object[0]);
	private static final String TASK_CATALOG = "taskcatalog";
	/**
	 * Page-cache key for the id of the catalog whose tasks the grid shows; nearly every action
	 * parses it as a long, and initTaskCatalog, tree clicks and the edit and copy callbacks
	 * overwrite it.
	 */
	private static final String FOCUS_NODE_ID = "focusnodeid";
	/**
	 * Page-cache key for the subtree row count that cacheMoveRows stores as JSON and the up and
	 * down handlers read to pick the row to reselect after a move.
	 */
	private static final String SELECT_TASK_TREE = "selecttasktree";
	/**
	 * Key of the tree grid; refrushBillList rebuilds its rows from scratch, so a row index stays
	 * valid only until the next reload.
	 */
	private static final String TREE_ENTRY_ENTITY = "treeentryentity";
	private static final String TASK_TYPE = "tasktype";
	private static final String LONG_NUMBER = "longnumber";
	private static final String LEVEL = "level";
	private static final String MODIFY_TIME = "modifytime";
	private static final String PRE_TASKS = "pretasks";
	private static final String MODEL = "model";
	private static final String COPY_FROM = "copyfrom";
	private static final String MODELBD = "modelbd";
	private static final String CATALOG_ID = "catalogid";
	private static final String NUMBER = "number";
	private static final String PARENT = "parent";
	private static final String MODIFIER = "modifier";
	private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
	/**
	 * Page-cache keys for a pending cut: the cut row id and the JSON set holding that row and its
	 * descendants; refrushBillList removes both, so any reload cancels the cut.
	 */
	private static final String CUTROW_ID = "cutrowid";
	/**
	 * Page-cache key for the catalog id returned by the copy form; the bcm_taskparamcopy callback
	 * parses it when the parameter form closes.
	 */
	private static final String COPY_CATALOG_ID = "copycatalogid";
	private static final String PARENT_ID = "parentid";
	private static final String ACTION_NAME = "actionname";
	private static final String START_TIME = "starttime";
	private static final String END_TIME = "endtime";
	private static final String ALL_CUT_PKS = "allcutpks";
	private static final String PLAN_USE_TIME = "planusetime";
	private static final String BTN_ADD_NEW = "btn_addnew";
	private static final String BTN_MODIFY = "btn_modify";
	private static final String BTN_DELETE = "btn_delete";
	private static final String BARITEMUP = "baritemup";
	private static final String NAME = "name";
	
	/**
	 * Registers the listeners once per view, before any data events arrive.
	 */
	@Override
	public void initialize() {
		super.initialize();
		addListeners();
	}
	
	/**
	 * Returns the key of the model selector field.
	 */
	public String getModelSign(){
		return MODELBD;
	}

	/**
	 * Wires the three catalog buttons, the grid toolbar, the catalog tree and the grid hyperlinks;
	 * the tree and grid listeners are anonymous classes that forward into this plugin.
	 */
	private void addListeners() {
		addClickListeners(BTN_ADD_NEW, BTN_DELETE, BTN_MODIFY);
		addItemClickListeners("toolbarap");

		TreeView tview = getControl(TASK_CATALOG);
		tview.addTreeNodeClickListener(new TreeNodeClickListener() {
			@Override
			public void treeNodeClick(TreeNodeEvent evt) {
				TreeNodeClickListener.super.treeNodeClick(evt);

				// The clicked node becomes the focused catalog before the reload, because
				// initTreeBill reads the catalog id from the cache; the grid then reselects row 0.
				getPageCache().put(FOCUS_NODE_ID, evt.getNodeId().toString());
				refrushBillList(0);
			}
		});
		TreeEntryGrid treeentry = this.getControl(TREE_ENTRY_ENTITY);
		treeentry.addHyperClickListener(new HyperLinkClickListener() {
			@Override
			public void hyperLinkClick(HyperLinkClickEvent evt) {
					// A hyperlink in the grid opens the editor that matches the clicked row's task
					// type, as hyperclick decides.
					hyperclick(evt);
			}
		});
	}

	/**
	 * Picks the starting model: a non-empty KEY_MODEL_ID other than "0" passed by the opener wins
	 * and is saved as the user's choice; otherwise the last saved selection is used. With no
	 * usable model the method returns and the tree and grid stay empty. When validator finds no
	 * model for the application, the checkbox, the catalog buttons and the model field are
	 * disabled and nothing else runs.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		if (!validator()) {
			getView().setEnable(Boolean.FALSE, new String[] { "treecheckbox", BTN_ADD_NEW, BTN_MODIFY, BTN_DELETE, MODELBD });
			return;
		}
        String modelId = (String)getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");//从主界面获取过来的体系Id
        if(!StringUtils.isEmpty(modelId) && !modelId.equals("0")){
            UserSelectUtil.saveUserSelectWhenModelChange(this.getView(),modelId);
        }else{
            modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), MODELBD);
        }
        if(modelId==null || modelId.equals("0")){
            return;
        }
        // modelChange caches the id as KEY_MODEL_ID, which later forms receive, and then rebuilds
        // the catalog tree and the grid.
        getModel().setValue("modelbd", modelId);
        modelChange(modelId);

	}

	/**
	 * Selects the first grid row after binding, so getClickRow has a selection to return before
	 * the user clicks.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		TreeEntryGrid teg = this.getControl(TREE_ENTRY_ENTITY);
		teg.selectRows(0);
	}

	/**
	 * Handles the three catalog buttons. validator only shows its tip here, and its result does
	 * not stop the handler. Add needs a model, since a getModelId of 0 means none is chosen;
	 * delete and modify need a focused catalog.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		 validator();
		Control c = (Control)evt.getSource();
		String nodeId = getPageCache().get(FOCUS_NODE_ID);
		long modelid = getModelId();
		switch (c.getKey().toLowerCase(Locale.ENGLISH)) {
		case BTN_ADD_NEW:
			if (modelid == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "OlapQueryDataPlugin_1",
						FI_BCM_FORMPLUGIN, new Object[0]));
				return;
			}
			// The "0" default would only matter in the edit branch of newTaskCatalog; with
			// isAddNew true the id is not used.
			if (nodeId == null)
				nodeId = "0";
			newTaskCatalog(nodeId, true);

			break;
		case BTN_DELETE:
			// Nothing is deleted here; the catalog is removed in confirmCallBack under
			// deletecatalog_comfirm once the user agrees.
			if (checkHaveTaskCatalog(nodeId))
				getView().showConfirm(ResManager.loadKDString("确定删除任务列表？", "TaskConfListPlugin_1", FI_BCM_FORMPLUGIN, new Object[0]), MessageBoxOptions.OKCancel,
						new ConfirmCallBackListener("deletecatalog_comfirm", this));
			break;
		case BTN_MODIFY:
		      if (checkHaveTaskCatalog(nodeId)) {
		    	  		Map<String, Object> openparams = new HashMap<>();
		        		openparams.put("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
		        		// The edit form reports back under bcm_taskcatalogedit, which rebuilds the
		        		// tree and refocuses the saved catalog.
		        		CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_taskcatalogedit");
		        		openparams.put(ACTION_NAME, "edit");
		        		openparams.put(CATALOG_ID, Long.valueOf(nodeId));
		        		showEditForm(openparams, closeCallBack, Long.parseLong(nodeId), ResManager.loadKDString("任务列表", "TaskConfListPlugin_2", FI_BCM_FORMPLUGIN, new Object[0]));
		      }
			break;
		}
	}
	
	/**
	 * Returns false and shows a tip when no catalog is focused; a null id and an empty id both
	 * count as none.
	 */
	private boolean checkHaveTaskCatalog(String catalogid) {
		if (StringUtils.isEmpty(catalogid)) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择一个任务列表。", "TaskConfListPlugin_3", FI_BCM_FORMPLUGIN, new Object[0]));
			return false;
		}
		return true;
	}
	
	/**
	 * Dispatches the grid toolbar items. Refresh works without a focused catalog, while every
	 * other item needs one and parses it as the catalog id. Row-based items read the selection
	 * through getClickRow, which also caches the row index under "row" for reselection after a
	 * reload.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		 validator();
		String key = evt.getItemKey();
		String catalogid = getPageCache().get(FOCUS_NODE_ID);

		if ("btn_refrush".equals(key)) {
			refrushBillList(0);
			return;
		}
		if (catalogid == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请先新增一个任务列表。", "TaskConfListPlugin_4", FI_BCM_FORMPLUGIN, new Object[0]));
			return;
		}
		long taskcatalogid = Long.parseLong(catalogid);
		if ("btn_del".equals(key)) {
			// Delete uses the grid's focus row rather than the selected rows; deleteTask reads the
			// focus row again after the confirm, so both reads have to see the same row.
			TreeEntryGrid teg = this.getControl(TREE_ENTRY_ENTITY);
			int focusrow = teg.getEntryState().getFocusRow();
			DynamicObject rowdo = getModel().getEntryRowEntity(TREE_ENTRY_ENTITY, focusrow);
			int typevalue = rowdo.getInt(TASK_TYPE);
			long selectpkid = rowdo.getLong("id");
			// Refused when the task is a prerequisite of some task outside the set being deleted;
			// for a label that set is the label plus all its descendants.
			boolean isexists = checkPreTask(selectpkid,typevalue);
			if(isexists){
				getView().showTipNotification(ResManager.loadKDString("该任务被设置为前置任务，不可删除。", "TaskConfListPlugin_5", FI_BCM_FORMPLUGIN, new Object[0]));
				return;
			}
			// The three preset types stop here with a tip; any other type asks for confirmation
			// and is deleted under taskdel_comfirm.
			if(TaskTypeEnum.ROOT.getValue() == typevalue || TaskTypeEnum.EXPLAIN.getValue() == typevalue || TaskTypeEnum.PARAM.getValue() == typevalue)
				getView().showTipNotification(ResManager.loadKDString("预置任务不可删除。", "TaskConfListPlugin_6", FI_BCM_FORMPLUGIN, new Object[0]));
			else
				getView().showConfirm(ResManager.loadKDString("确定删除？", "TaskConfListPlugin_7", FI_BCM_FORMPLUGIN, new Object[0]), MessageBoxOptions.OKCancel,
						new ConfirmCallBackListener("taskdel_comfirm", this));
		} else if ("btn_userdistribute".equals(key)) {
			// checkCanDistribute returns null to go ahead, the marker "confirm" when it has
			// already opened a confirm box (distribute_comfirm then opens the view), or a message
			// to show.
			String msg = checkCanDistribute(taskcatalogid);
			if (StringUtils.isNotEmpty(msg)) {
				if ("confirm".equals(msg))
					return;
				this.getView().showTipNotification(msg);
				return;
			}
			showUserDistributeView(taskcatalogid);
		} else if ("btn_details".equals(key)) {
			showUserDisDetailsView(taskcatalogid);
		} else if ("btn_temdistribute".equals(key)) {
			// The templates of the catalog's report and UNFITASK tasks are handed to the template
			// distribution tab.
			List<Object> pks = getTemplatePKs(taskcatalogid);
			showDistributionView(pks);
		} else if ("baritemaddsub".equals(key) || "baritemaddlevel".equals(key)) {
			BaritemAdd(key, taskcatalogid);
		} else if ("baritemcut".equals(key)) {
			DynamicObject dy = getClickRow();
			if (dy == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择要剪切的行。", "TaskConfListPlugin_8", FI_BCM_FORMPLUGIN, new Object[0]));
				return;
			}
			Long selectid = dy.getLong("id");
			Long parentid = dy.getLong(PARENT);// 父层节点id;
			String datatype = dy.getString(TASK_TYPE);
			// Root rows (parent 0) and rows of type "1" or "2" cannot be cut.
			if (0 == parentid || "1".equals(datatype) || "2".equals(datatype)) {
				getView().showTipNotification(ResManager.loadKDString("不可剪切预置任务。", "TaskConfListPlugin_9", FI_BCM_FORMPLUGIN, new Object[0]));
				return;
			}
			// The cut set holds the row and every descendant in this catalog; paste uses it to
			// reject targets inside the subtree and to move every member.
			Set<String> ls = getChildPks(selectid.toString(), catalogid); // 需要剪切的节点id集合

			// Cutting only records ids in the page cache; nothing is saved until the paste is
			// confirmed, and a grid reload in between discards the cut.
			getPageCache().put(CUTROW_ID, String.valueOf(selectid));
			getPageCache().put(ALL_CUT_PKS, SerializationUtils.toJsonString(ls));
			DynamicObjectCollection tasks = QueryServiceHelper.query("bcm_taskconfig", "name",
					new QFilter[] { new QFilter("id", "in", DataTypeConvertUtil.convert(ls)) });
			StringBuilder sb = new StringBuilder();
			for (DynamicObject task : tasks)
				sb.append("  ").append(task.getString(NAME));
			String opdescriptione = String.format(ResManager.loadKDString("“%1$s” 剪切成功。", "TaskConfListPlugin_10", FI_BCM_FORMPLUGIN, new Object[0]), new Object[] { sb.toString() });
			super.writeLog(ResManager.loadKDString("剪切", "TaskConfListPlugin_11", FI_BCM_FORMPLUGIN, new Object[0]), opdescriptione);
		} else if ("baritempaste".equals(key)) {
			DynamicObject dy = getClickRow();
			if (dy == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择要粘贴的行。", "TaskConfListPlugin_12", FI_BCM_FORMPLUGIN, new Object[0]));
				return;
			}
			Long selectid = dy.getLong("id");
			Long parentid = dy.getLong(PARENT);// 父层节点id;
			String tasktype = dy.getString(TASK_TYPE);
			// A paste needs a cut made earlier on this page and not cleared by a reload since
			// then.
			if (getPageCache().get(CUTROW_ID) == null) {
				getView().showTipNotification(ResManager.loadKDString("请先剪切维度成员。", "TaskConfListPlugin_13", FI_BCM_FORMPLUGIN, new Object[0]));
				writeLog(OpItemEnum.PASTE.getName(), OpItemEnum.PASTE.getName() + ResultStatusEnum.FAIL.getName());
				return;
			}
			Set<String> cutallpks = (Set<String>) SerializationUtils.fromJsonString(getPageCache().get(ALL_CUT_PKS), Set.class);
			// Pasting onto the cut row or one of its descendants would make the subtree its own
			// ancestor, so it is refused and logged as a failure.
			if (cutallpks.contains(String.valueOf(selectid))) {
				getView().showTipNotification(ResManager.loadKDString("不可粘贴到本身及其下级。", "TaskConfListPlugin_14", FI_BCM_FORMPLUGIN, new Object[0]));
				writeLog(OpItemEnum.PASTE.getName(), OpItemEnum.PASTE.getName() + ResultStatusEnum.FAIL.getName());
				return;
			}
			// Only a type "4" row or the root row (parent 0) can receive the cut subtree; the
			// target id is cached as pasterowid for pasteUpdate, which runs after the confirm.
			if ("4".equals(tasktype) || parentid == 0) {

				getPageCache().put("pasterowid", String.valueOf(selectid));
				getView().showConfirm(ResManager.loadKDString("是否确定将剪切选择的任务及其所有下级任务移动粘贴为选择任务的下级？", "TaskConfListPlugin_16", FI_BCM_FORMPLUGIN, new Object[0]),
						MessageBoxOptions.OKCancel, new ConfirmCallBackListener("paste_comfirm", this));
				return;
			}
			getView().showTipNotification(ResManager.loadKDString("只可新增根任务或标签类型任务的下级任务，无法完成新增处理。", "TaskConfListPlugin_15", FI_BCM_FORMPLUGIN, new Object[0]));
			writeLog(OpItemEnum.PASTE.getName(), OpItemEnum.PASTE.getName() + ResultStatusEnum.FAIL.getName());
		} else if (BARITEMUP.equals(key)) {
			DynamicObject dy = getClickRow();
			if (dy != null) {
				String moveTaskName = dy.getString(NAME);
				boolean success = BaritemMove(key);
				if (success) {
					// For an upward move the count is the selected row's subtree size (descendants
					// plus one), and the row reselected is the old index minus the count plus one;
					// for example row 5 with a count of 2 reselects row 4.
					int moverows = (int) SerializationUtils.fromJsonString(getPageCache().get(SELECT_TASK_TREE), Integer.class);
					refrushBillList(Integer.parseInt(getPageCache().get("row")) - moverows + 1);
					String opdescriptione = String.format(ResManager.loadKDString("“%1$s ”上移成功。", "TaskConfListPlugin_17", FI_BCM_FORMPLUGIN, new Object[0]), new Object[] { moveTaskName });
					super.writeLog(ResManager.loadKDString("上移", "TaskConfListPlugin_18", FI_BCM_FORMPLUGIN, new Object[0]), opdescriptione);
				}
			}
		} else if ("baritemdown".equals(key)) {
			DynamicObject dy = getClickRow();
			if (dy != null) {
				String moveTaskName = dy.getString(NAME);
				boolean success = BaritemMove(key);
				if (success) {
					// For a downward move the count is the neighbour's subtree size, so the
					// selected row is reselected below that subtree; for example row 3 with a
					// neighbour that has one child (count 2) reselects row 5.
					int moverows = (int) SerializationUtils.fromJsonString(getPageCache().get(SELECT_TASK_TREE), Integer.class);
					refrushBillList(Integer.parseInt(getPageCache().get("row")) + moverows);
					String opdescriptione = String.format(ResManager.loadKDString("“%1$s” 下移成功。", "TaskConfListPlugin_19", FI_BCM_FORMPLUGIN, new Object[0]), new Object[] { moveTaskName });
					super.writeLog(ResManager.loadKDString("下移", "TaskConfListPlugin_20", FI_BCM_FORMPLUGIN, new Object[0]), opdescriptione);
				}
			}
		} else if ("bar_copy".equals(key)) {
			String nodeId = getPageCache().get(FOCUS_NODE_ID);
			// Setting isOp to "false" arms the one-time task copy in the bcm_taskparamcopy
			// callback; copyTaskCatalog itself does not read the flag.
			getPageCache().put("isOp", "false");
			copyTaskCatalog(nodeId);
		}
	}

	/**
	 * Opens the distribution details modally for the catalog and logs the view; there is no close
	 * callback, so nothing reloads when that form closes.
	 */
	private void showUserDisDetailsView(long catalogid) {
		Map<String, Object> params = new HashMap<>();
		params.put(CATALOG_ID, Long.valueOf(catalogid));
		params.put("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
		showEditFormView("bcm_tasklistdis_details", params, null, ShowType.Modal, OperationStatus.ADDNEW);
		super.writeLog(ResManager.loadKDString("查看", "TaskConfListPlugin_21", FI_BCM_FORMPLUGIN, new Object[0]),
				ResManager.loadKDString("任务列表分配详情查看成功。", "TaskConfListPlugin_22", FI_BCM_FORMPLUGIN, new Object[0]));
	}

	/**
	 * Builds the set being removed (a label and all its descendants, or the single task) and looks
	 * up every bcm_taskforpre row that names a member as prerequisite. It returns true as soon as
	 * one of those rows belongs to a task outside the set, so links inside the removed subtree do
	 * not block. Example: label L with child C, where only L lists C, passes; if another task X
	 * also lists C, it fails.
	 */
	private boolean checkPreTask(long selectpkid, int tasktype){
		String catalogid = getPageCache().get(FOCUS_NODE_ID);
		Set<String> childs = new HashSet<>();
		if (TaskTypeEnum.LABEL.getValue() == tasktype){
			childs = getChildPks(String.valueOf(selectpkid), catalogid);
		}else {
			childs.add(String.valueOf(selectpkid));
		}
		// The map serves only as a membership check keyed by id string.
		Map<String, String> contains = new HashMap<>();
		childs.forEach(e -> {
			contains.put(e,"1");
		});
		
		QFilter qf = new QFilter("taskforpre","in",DataTypeConvertUtil.convert(childs));
		DynamicObjectCollection dot = QueryServiceHelper.query("bcm_taskforpre", "taskconfig", new QFilter[]{qf});
		for (DynamicObject d : dot){
			if(contains.get(d.getString("taskconfig")) ==null){
				return true;
			}
		}
		
		return false;
	}
	

	
	/**
	 * Opens the user distribution form for the catalog: an existing distribution row is opened by
	 * its id in edit mode, while id 0 lets showForm open a new one. On close, any message the form
	 * returns is shown as a success tip.
	 */
	private void showUserDistributeView(long catalogId) {
		Map<String, Object> params = new HashMap<>();
		params.put(CATALOG_ID, Long.valueOf(catalogId));
		params.put("model", getPageCache().get("KEY_MODEL_ID"));
		long id = 0L;
		QFilter filter1 = new QFilter("taskcatalog", "=", Long.valueOf(catalogId));
		QFilter[] filters = { filter1 };
		String selectProperties = "id";
		DynamicObject userdis = QueryServiceHelper.queryOne("bcm_userdistribute", selectProperties, filters);
		if (userdis != null)
			id = userdis.getLong("id");
		showForm("bcm_userdistribute", params, new CloseCallBack(this, "bcm_userdistribute"), ShowType.Modal, id, ResManager.loadKDString("任务分配", "TaskConfListPlugin_23", FI_BCM_FORMPLUGIN, new Object[0]));
	}

	/**
	 * Requires at least one task parameter row for the catalog. It then takes the task types of
	 * the rows currently loaded in the grid, not a fresh query, and drops the codes 0, 1, 2 and 4;
	 * when nothing remains it opens a confirm box and returns "confirm".
	 */
	private String checkCanDistribute(long catalogid) {
		QFilter filter1 = new QFilter("taskcatalog", "=", Long.valueOf(catalogid));
		QFilter[] filters = { filter1 };
		boolean result = QueryServiceHelper.exists("bcm_taskparam", filters);
		if (!result)
			return ResManager.loadKDString("当前任务列表的参数不全，请填写当前任务列表的任务参数后重试。", "TaskConfListPlugin_24", FI_BCM_FORMPLUGIN, new Object[0]);
		DynamicObjectCollection entrys = getModel().getEntryEntity(TREE_ENTRY_ENTITY);
		Set<Integer> tasktypes = new HashSet<>();
		for (DynamicObject row : entrys)
			tasktypes.add(Integer.valueOf(row.getInt(TASK_TYPE)));
		tasktypes.removeAll(Arrays.asList(new Integer[] { Integer.valueOf(0), Integer.valueOf(1), Integer.valueOf(2), Integer.valueOf(4) }));
		if (tasktypes.size() == 0) {
			getView().showConfirm(ResManager.loadKDString("当前任务列表没有包含任何具体任务，确定分配给用户执行？", "TaskConfListPlugin_25", FI_BCM_FORMPLUGIN, new Object[0]),
					MessageBoxOptions.OKCancel, new ConfirmCallBackListener("distribute_comfirm", this));
			return "confirm";
		}
		return null;
	}

	/**
	 * Queries the catalog's tasks of the report and UNFITASK types together with their template
	 * entries and returns the templates.template value of each returned row.
	 */
	private List<Object> getTemplatePKs(long catalogid) {
		QFilter filter2 = new QFilter("taskcatalog", "=", Long.valueOf(catalogid));
		QFilter filter3 = new QFilter(TASK_TYPE, "in", new Object[] { TaskTypeEnum.REPORT.getValue() + "", TaskTypeEnum.UNFITASK.getValue() + "" });
		QFilter[] filters = { filter2, filter3 };
		String selectProperties = "id,templates.template";
		DynamicObjectCollection dys = QueryServiceHelper.query("bcm_taskconfig", selectProperties, filters);
		return dys.stream().map(dy -> dy.get("templates.template")).collect(Collectors.toList());
	}

	/**
	 * Opens the task edit form in a new tab, either for a child (baritemaddsub) or for a sibling
	 * (baritemaddlevel) of the selected row. A child is allowed under the root row or a type "4"
	 * row; a sibling is allowed beside any row except the root, and the selected row's parent then
	 * becomes the new task's parent. The form reports under bcm_taskconfig, which reloads the
	 * grid.
	 */
	private void BaritemAdd(String key, long taskcatalogid) {
		DynamicObject dy = getClickRow();
		if (dy == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择行。", "TaskConfListPlugin_26", FI_BCM_FORMPLUGIN, new Object[0]));
			return;
		}
		String tasktype = dy.getString(TASK_TYPE);// 任务类型
		Long selectid = dy.getLong("id");
		// initTreeBill stores the parent as 0 for the root row, so the parsed value is 0 there and
		// a real id otherwise.
		Long parentid = Long.valueOf(dy.getString(PARENT).trim());// 父层节点id;

		Map<String, Object> params = new HashMap<>();
		if ("baritemaddsub".equals(key)) {
			if (0 == parentid || "4".equals(tasktype)) {
				params.put(PARENT_ID, selectid);
			} else {
				this.getView().showTipNotification(this.addmessage);
				return;
			}
		} else {
			if (0 == parentid) {
				this.getView().showTipNotification(this.addmessage);
				return;
			}

			params.put(PARENT_ID, parentid);
		}

		params.put("taskcatalogid", taskcatalogid);
		params.put("id", selectid);
		params.put(TASK_TYPE, tasktype);
		params.put("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));

		params.put(ACTION_NAME, key);
		CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_taskconfig");
		FormShowParameter param = new FormShowParameter();
		param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		param.setFormId("bcm_taskconfigedit");
		if (params.size() > 0)
			param.setCustomParams(params);
		if (closeCallBack != null)
			param.setCloseCallBack(closeCallBack);
		this.getView().showForm(param);
	}

	/**
	 * Caches the id before rebuilding; refrushTree then sets the focused catalog, which the grid
	 * reload that follows reads, so the two calls must run in this order.
	 */
	private void modelChange(String modelid) {
		getPageCache().put("KEY_MODEL_ID", modelid);
		refrushTree();
		refrushBillList(0);
	}

	/**
	 * Opens the catalog edit form in add mode with id 0, or in edit mode for nodeId, which must
	 * then parse as a long.
	 */
	private void newTaskCatalog(String nodeId, boolean isAddNew) {
		Map<String, Object> params = new HashMap<>();
		params.put("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
		CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_taskcatalogedit");
		if (isAddNew) {
			params.put(ACTION_NAME, "addnew");
			showEditForm(params, closeCallBack, 0L, ResManager.loadKDString("任务列表", "TaskConfListPlugin_2", FI_BCM_FORMPLUGIN, new Object[0]));
		} else {
			params.put(ACTION_NAME, "edit");
			long id = Long.parseLong(nodeId);
			params.put(CATALOG_ID, String.valueOf(id));
			showEditForm(params, closeCallBack, id, ResManager.loadKDString("任务列表", "TaskConfListPlugin_2", FI_BCM_FORMPLUGIN, new Object[0]));
		}
	}



	/**
	 * Copies the focused catalog into a new one. The clone gets a fresh id, the model's next
	 * serial number and the same copyfrom as the source. copyParams builds a parameter for the
	 * period after the latest one in that copy lineage; if there is none nothing is saved and a
	 * failure is logged. Otherwise the catalog, the parameter, the optional explanation, the
	 * system tasks and the copied distributions and tasks are saved in one transaction.
	 */
	private void copyTaskCatalog(String nodeId) {
		// 复制任务列表（包含任务分配、任务参数、任务说明和任务配置）
		DynamicObject catalog = BusinessDataServiceHelper.loadSingle(nodeId, "bcm_taskcatalog");
		DynamicObject dy = (DynamicObject) OrmUtils.clone(catalog, false, true);
		// A fresh global id makes the clone a separate catalog, and the parameter, explanation and
		// tasks below are attached to it through this id.
		dy.set("id", Long.valueOf(DBServiceHelper.genGlobalLongId()));
		dy.set("number", TaskUtil.getSeriaNextNumber(getModelId()));
		dy.set("copyfrom", catalog.getDynamicObject("copyfrom"));
		DimensionServiceHelper.initObject4BaseInfo(dy);

		// 复制任务参数，期间取下一期；没有下一期时返回null
		DynamicObject param = copyParams(Long.parseLong(nodeId), dy);
		if (param == null) {
			this.getView().showTipNotification(ResManager.loadKDString("财年不存在！", "TaskConfListPlugin_27", FI_BCM_FORMPLUGIN, new Object[0]));
			writeLog(OpItemEnum.COPYTASKLIST.getName(),
					OpItemEnum.SERIALNUMBER.getName() + dy.getString(NUMBER) + "," + OpItemEnum.COPY.getName()
							+ ResultStatusEnum.FAIL.getName());
			return;
		}
		// 复制预置任务说明信息
		DynamicObject explain = copyExplain(dy, Long.parseLong(nodeId));
		// 名称：任务参数名称 + 任务列表描述
		dy.set(NAME, TaskUtil.getParamTaskConfName(param) + catalog.getString("describe"));

		// Everything below runs in the bcm_taskCopy transaction; markRollback before the rethrow
		// undoes partial saves, such as a catalog saved without its tasks.
		try (TXHandle tx = TX.required("bcm_taskCopy")) {
			try {
				BusinessDataServiceHelper.save(dy.getDataEntityType(), new Object[] { dy });
				BusinessDataServiceHelper.save(param.getDataEntityType(), new Object[] { param });
				if (explain != null)
					BusinessDataServiceHelper.save(explain.getDataEntityType(), new Object[] { explain });
				TaskUtil.saveSysTaskConfig(catalog.getBoolean("issystaskexplain"), dy, param);
				// 根据复制来源id,填充任务配置相关的数据
				copyAboutTaskCatalog(dy.getLong("id"), Long.parseLong(nodeId));
				writeLog(OpItemEnum.COPYTASKLIST.getName(),
						OpItemEnum.SERIALNUMBER.getName() + dy.getString(NUMBER) + "," + OpItemEnum.COPY.getName()
								+ ResultStatusEnum.SUCCESS.getName());
			} catch (Throwable e) {
				tx.markRollback();
				writeLog(OpItemEnum.COPYTASKLIST.getName(),
						OpItemEnum.SERIALNUMBER.getName() + dy.getString(NUMBER) + "," + OpItemEnum.COPY.getName()
								+ ResultStatusEnum.FAIL.getName());
				throw e;
			}
		}
		// After the commit the tree is rebuilt and nodeId, the source catalog, is focused again,
		// so the grid reloads with the source's tasks.
		refrushTree();
		TreeView tview = getControl(TASK_CATALOG);
		TreeNode node = new TreeNode();
		node.setId(nodeId);
		tview.focusNode(node);
		getPageCache().put(FOCUS_NODE_ID, nodeId);
		getView().showSuccessNotification(ResManager.loadKDString("任务列表复制成功。", "TaskConfListPlugin_28", FI_BCM_FORMPLUGIN, new Object[0]));
		refrushBillList(0);
	}

	/**
	 * Only the model field is handled. An empty F7 selection puts the cached model back, selecting
	 * the current model again does nothing, and a different model is saved as the user's choice
	 * before the tree and grid are rebuilt.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		switch (key) {
		case MODELBD:
			String modelId = UserSelectUtil.getF7SelectId(this.getView(), MODELBD);
			if (modelId == null) {
				getModel().setValue(MODELBD,  getPageCache().get("KEY_MODEL_ID"));
				break;
			}
			if (modelId.equals(getPageCache().get("KEY_MODEL_ID")))
				return;
			UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);
			modelChange(modelId);
			break;
		}

	}

	/**
	 * Clears every node and rebuilds them; initTaskCatalog also resets the focused catalog to the
	 * first one, so callers that want another focus set it afterwards, as the edit and copy
	 * callbacks do.
	 */
	private void refrushTree() {
		TreeView Tree = getControl(TASK_CATALOG);
		Tree.deleteAllNodes();
		initTaskCatalog();

	}

	/**
	 * Builds one root node "0" with a child for each catalog of the current model, in taskOrder
	 * order. With no catalogs the focus key is removed, so the grid reload that follows finds no
	 * catalog and stays empty. Otherwise the first catalog in that order becomes the focus in both
	 * the cache and the tree.
	 */
	private void initTaskCatalog() {
		String selectFields = "id,name";
		QFilter filter1 = new QFilter(MODEL, "=", Long.valueOf(getModelId()));
		DynamicObjectCollection dcsFromDataBase = QueryServiceHelper.query("bcm_taskcatalog", selectFields, new QFilter[] { filter1 });
		if(dcsFromDataBase.size()==0)
		{
			getPageCache().remove(FOCUS_NODE_ID);
			return;
		}
		//获取任务列表的排序
		DynamicObjectCollection dcs = taskOrder(dcsFromDataBase);
		
		TreeNode taskcatalog = new TreeNode();// 根节点
		taskcatalog.setParentid("");
		taskcatalog.setId("0");

		for (DynamicObject dd : dcs) {
			TreeNode task = new TreeNode();
			task.setId(dd.getString("id"));
			task.setText(dd.getString(NAME));
			task.setParentid("0");
			taskcatalog.addChild(task);
		}
		getPageCache().put(FOCUS_NODE_ID, dcs.get(0).getString("id"));
		taskcatalog.setIsOpened(true);
		TreeView tview = getControl(TASK_CATALOG);
		tview.addNode(taskcatalog);
		
		//默认选中第一个节点
		TreeNode tn = taskcatalog.getChildren().get(0);
		tview.focusNode(tn);
		
	}

	/**
	 * Returns every row of the entity in the given model and catalog whose longnumber starts with
	 * the given row's longnumber followed by a dot, that is its descendants without the row
	 * itself. Example: for root.a it matches root.a.b and root.a.b.c but not root.ab.
	 */
	private DynamicObjectCollection queryAllChild(String entity, Long entityid, long modelid, long taskcatalogid) {
		QFilter filter = new QFilter("id", "=", entityid);
		String selectFields = "longnumber";
		DynamicObject orgmen = QueryServiceHelper.queryOne(entity, selectFields, new QFilter[] { filter });
		QFilter filter1 = new QFilter(MODEL, "=", Long.valueOf(modelid));
		QFilter filter2 = new QFilter("taskcatalog", "=", Long.valueOf(taskcatalogid));
		QFilter filter3 = new QFilter(LONG_NUMBER, "like", orgmen.get(LONG_NUMBER) + ".%");
		selectFields = "id,number,name";
		return QueryServiceHelper.query(entity, selectFields, new QFilter[] { filter1, filter2, filter3 });
	}

	/**
	 * Clears the grid, reloads it for the focused catalog and selects the given row, then removes
	 * the pending cut keys.
	 */
	private void refrushBillList(int row) {
		this.getModel().deleteEntryData(TREE_ENTRY_ENTITY);
		initTreeBill(row);
		getPageCache().remove(CUTROW_ID);
		getPageCache().remove(ALL_CUT_PKS);
	}

	/**
	 * Loads the focused catalog's tasks, turns each into a map keyed by the same property names
	 * and lets TreeEntryEntityUtil fill the tree grid from them. The property list is also the
	 * select list in queryTaskConfigration, so a property added here is both queried and copied
	 * into the row.
	 */
	private void initTreeBill(int row) {
		String catalogid = getPageCache().get(FOCUS_NODE_ID);

		List<String> properties = new ArrayList<>();
		properties.add(NAME);
		properties.add(TASK_TYPE);
		properties.add(START_TIME);
		properties.add(END_TIME);
		properties.add(PLAN_USE_TIME);
		properties.add(PRE_TASKS);
		properties.add("discription");
		properties.add(MODIFIER);
		properties.add(MODIFY_TIME);
		properties.add(PARENT);
		properties.add("id");
		properties.add("kseq");
		properties.add(LEVEL);

		// With no focused catalog the grid is left empty.
		DynamicObject[] dcs = (catalogid == null) ? null : queryTaskConfigration(Long.parseLong(catalogid), properties);
		if (dcs == null)
			return;
		IDataModel model = getModel();
		List<Map<String, Object>> newdcs = new ArrayList<>(dcs.length);
		for (DynamicObject dd : dcs) {
			Map<String, Object> map = new HashMap<>();
			for (String colname : properties) {
				Object coldata = null;
				switch (colname) {
				case "id":
					long id = dd.getLong("id");
					map.put("id", Long.valueOf(id));
					break;
				case MODIFIER:
					DynamicObject moid = dd.getDynamicObject(colname);
					if (moid != null)
						coldata = moid.getString(NAME);
					map.put(MODIFIER, coldata);
					break;
				case TASK_TYPE:
					coldata = Integer.valueOf(dd.getInt(TASK_TYPE));
					map.put(TASK_TYPE, coldata);
					break;
				// Zero days leaves the cell blank; any other value goes through the localized day
				// format, for example 3 days.
				case PLAN_USE_TIME:
					int usetime = dd.getInt(colname);
					if (usetime != 0)
						coldata = String.format(ResManager.loadKDString("%s天", "TaskConfListPlugin_29", FI_BCM_FORMPLUGIN, new Object[0]), new Object[] { Integer.valueOf(usetime) });
					map.put(PLAN_USE_TIME, coldata);
					break;
				case MODIFY_TIME:
					Date date = dd.getDate(colname);
					coldata = date;
					map.put(MODIFY_TIME, coldata);
					break;
				case START_TIME:
					Date date2 = dd.getDate(colname);
					coldata = date2;
					map.put(START_TIME, coldata);
					break;
				case END_TIME:
					Date date3 = dd.getDate(colname);
					coldata = date3;
					map.put(END_TIME, coldata);
					break;
				// A task without a parent gets 0, which the cut, paste, move and add checks use to
				// recognise the root row.
				case PARENT:
					DynamicObject parent = dd.getDynamicObject(colname);
					if (parent != null)
						coldata = Long.valueOf(parent.getLong("id"));
					else
						coldata = Integer.valueOf(0);
					map.put(PARENT, coldata);
					break;
				case LEVEL:
					coldata = Integer.valueOf(dd.getInt(LEVEL));
					map.put(LEVEL, coldata);
					break;
				// Prerequisite names are joined with a trailing comma, for example A and B give
				// "A,B,", and a missing name still adds its comma.
				case PRE_TASKS:
					DynamicObjectCollection pretasks = dd.getDynamicObjectCollection(colname);
					StringBuilder sb = new StringBuilder();
					for (DynamicObject task : pretasks) {
                        DynamicObject taskconf = task.getDynamicObject("taskconf");
                        boolean isEmpty = taskconf == null || taskconf.getString(NAME) == null;
                        sb.append(isEmpty ? "" : taskconf.getString(NAME));
						sb.append(',');
					}
					coldata = sb.toString();
					map.put(PRE_TASKS, coldata);
					break;
				default:
					coldata = dd.getString(colname);
					map.put(colname, coldata);
					break;
				}
			}
			newdcs.add(map);
		}
		// Without rows there is nothing to fill and no row to select.
		if (newdcs.size() == 0)
			return;
		TreeEntryEntityUtil.fillTreeEntryEntityUserSeq(model, newdcs, properties);

		// After filling, the grid view is updated, every level is expanded and the requested row
		// is selected.
		TreeEntryGrid teg = this.getControl(TREE_ENTRY_ENTITY);
		teg.getView().updateView();
		teg.setCollapse(false);
		teg.selectRows(row);
	}

	/**
	 * Turns the list's toString form into a select list by dropping the brackets, so [name,
	 * tasktype] becomes "name, tasktype", and then appends the prerequisite reference. Rows come
	 * back sorted by parent and then kseq.
	 */
	private DynamicObject[] queryTaskConfigration(long taskcatalogid, List<String> properties) {
		String selectFields = properties.toString();
		selectFields = selectFields.substring(1, selectFields.length() - 1);
		selectFields = selectFields + ",pretasks.taskconf";

		QFilter filter = new QFilter("taskcatalog", "=", Long.valueOf(taskcatalogid));
		return BusinessDataServiceHelper.load("bcm_taskconfig", selectFields, new QFilter[] { filter }, "parent,kseq");
	}

	/**
	 * Generic form opener: a non-zero id opens that record in edit mode, while id 0 keeps the
	 * parameter's default status. Custom parameters are set only when present, and the callback
	 * only when given.
	 */
	private void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType,
			long id, String caption) {
		BaseShowParameter param = new BaseShowParameter();
		if (StringUtils.isNotEmpty(caption))
			param.setCaption(caption);
		param.getOpenStyle().setShowType(showType);
		param.setFormId(formId);
		if (id != 0L) {
			param.setPkId(Long.valueOf(id));
			param.setStatus(OperationStatus.EDIT);
		}
		if (params.size() > 0)

			param.setCustomParams(params);

		if (closeCallBack != null)
			param.setCloseCallBack(closeCallBack);
		this.getView().showForm(param);
	}

	/**
	 * Opens template distribution in the sub main tab with the same template list passed as both
	 * tpks and rows, then logs the opening.
	 */
	private void showDistributionView(List<Object> pks) {

		FormShowParameter param = new FormShowParameter();

		param.setFormId("bcm_template_distribution");

		param.setStatus(OperationStatus.ADDNEW);
		param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		param.getOpenStyle().setTargetKey("_submaintab_");
		param.setCustomParam("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
		param.setCustomParam("tpks", pks.toArray());
		param.setCustomParam("rows", pks.toArray());
		param.setCaption(ResManager.loadKDString("模板分配", "TaskConfListPlugin_30", FI_BCM_FORMPLUGIN, new Object[0]));

		this.getView().showForm(param);
		super.writeLog(ResManager.loadKDString("模板分配", "TaskConfListPlugin_30", FI_BCM_FORMPLUGIN, new Object[0]),
				ResManager.loadKDString("打开模板分配界面", "TaskConfListPlugin_31", FI_BCM_FORMPLUGIN, new Object[0]));
	}

	/**
	 * Checks only while no model is cached yet. It looks for any bcm_model whose reporttype
	 * matches the current application ("4" for EB, the RPT index for RPT, otherwise "1"), and
	 * shows the missing-model tip and returns false when none exists. With a cached model it
	 * returns true without querying.
	 */
	private boolean validator() {
		String modulid = getPageCache().get("KEY_MODEL_ID");
		if (StringUtils.isEmpty(modulid)) {
			QFilter filter = null;
			if(ApplicationTypeEnum.EB == ModelUtil.queryApp(this.getView()))
				filter = new QFilter("reporttype", "=", "4");
			else 
				filter = new QFilter("reporttype", "=",ApplicationTypeEnum.RPT == ModelUtil.queryApp(this.getView())? ApplicationTypeEnum.RPT.getOIndex() : "1");
			if (!QueryServiceHelper.exists("bcm_model", new QFilter[] { filter })) {
				getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
				return false;
			}
		}
		return true;
	}

	/**
	 * Handles the results of forms opened from this page, chosen by the action id passed to their
	 * CloseCallBack.
	 */
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		switch (actionId) {
		case "bcm_userdistribute":
			Object msg = getView().getReturnData();
			if (!ObjectUtils.isEmpty(msg))
				getView().showSuccessNotification(msg.toString());
			break;
		case "explaincallback":
		case "paramcallback":
			// String.valueOf turns a null return into the text "null", so only an explicit
			// "savesuccess" reloads the grid.
			String paramdata = String.valueOf(evt.getReturnData());
			if ("savesuccess".equals(paramdata))
				refrushBillList(0);
			break;
		case "bcm_taskconfig":
			refrushBillList(0);
			break;
		// The copy form returns the new catalog's id, which is cached; the parameter form then
		// opens in copy mode for it and reports back under bcm_taskparamcopy.
		case "bcm_taskcatalogcopy":
			Map<String, Object> params = new HashMap<>();
			Object copycatalogid = evt.getReturnData();
			if (copycatalogid != null) {
				getPageCache().put(COPY_CATALOG_ID, copycatalogid.toString());
				params.put(ACTION_NAME, "copy");
				params.put(COPY_CATALOG_ID, copycatalogid);
				params.put(CATALOG_ID, getPageCache().get(FOCUS_NODE_ID));
				params.put(MODEL, getPageCache().get("KEY_MODEL_ID"));
				CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_taskparamcopy");
				showForm("bcm_taskparam", params, closeCallBack, ShowType.Modal, 0L, null);
			}
			break;
		case "bcm_taskcatalogedit":
			// A non-empty return is the saved catalog id: the tree is rebuilt, which focuses the
			// first catalog, and then the saved one is focused in the tree and the cache before
			// the grid reloads.
			Object id = evt.getReturnData();
			if (!ObjectUtils.isEmpty(id)) {
				refrushTree();
				String nodeid = id.toString();
				//选中本次新增/编辑的资源
				TreeView tview = getControl(TASK_CATALOG);
				TreeNode node = new TreeNode();
				node.setId(nodeid);
				tview.focusNode(node);
				getPageCache().put(FOCUS_NODE_ID, nodeid);
				this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "TaskConfListPlugin_32", FI_BCM_FORMPLUGIN, new Object[0]));
				refrushBillList(0);
			}
			break;
		case "bcm_taskparamcopy":
			String opkey = String.valueOf(evt.getReturnData());
			// Needs COPY_CATALOG_ID from the bcm_taskcatalogcopy step. A "copysuccess" result
			// copies the focused catalog's distributions and tasks into the copy once; isOp is
			// then set to "true", so a repeated callback copies nothing, and the copy becomes the
			// focused catalog.
			long copycatalog = Long.parseLong(getPageCache().get(COPY_CATALOG_ID));
			// A null return arrives as the text "null" and is handled like an empty one, meaning
			// the parameter form closed without saving.
			if (StringUtils.isNotEmpty(opkey) && !"null".equals(opkey)) {
				String isOp = getPageCache().get("isOp");
				if(opkey != null) {
					if("copysuccess".equals(opkey) && "false".equals(isOp)) {
						long catalogid = Long.parseLong(getPageCache().get(FOCUS_NODE_ID));
						copyAboutTaskCatalog(copycatalog,catalogid);
						this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "TaskConfListPlugin_32", FI_BCM_FORMPLUGIN, new Object[0]));
						getPageCache().put("isOp", "true");
						// 刷新树
						refrushTree();
						
						TreeView tree = this.getControl(TASK_CATALOG);
						TreeNode treeNode = new TreeNode();
						treeNode.setId(getPageCache().get(COPY_CATALOG_ID));
						tree.focusNode(treeNode);
						getPageCache().put(FOCUS_NODE_ID, String.valueOf(copycatalog));
						refrushBillList(0);
					}
				}
			} else {
				// 取消保存后，删除复制的任务列表
				// 查询需要删除的任务配置的id
				QFilter filter1 = new QFilter(TASK_TYPE, "in", Lists.newArrayList(
						String.valueOf(TaskTypeEnum.PARAM.getValue()), String.valueOf(TaskTypeEnum.EXPLAIN.getValue()),
						String.valueOf(TaskTypeEnum.ROOT.getValue())));
				// Cancelling removes the copy: its preset parameter, explanation and root task
				// rows and then the catalog itself, in one transaction. When none of those preset
				// rows exist, the catalog is not deleted either.
				QFilter filter2 = new QFilter("taskcatalog.id", "=", copycatalog);
				DynamicObjectCollection dys = QueryServiceHelper.query("bcm_taskconfig", "id",
						new QFilter[] { filter1, filter2 });
				// 获取到需要删除的配置id
				List<Long> deleteIds = dys.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
				if (CollectionUtils.isNotEmpty(deleteIds)) {
					try (TXHandle tx = TX.required()) {
						try {
							// 删除任务配置（特殊预置任务类型）
							DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_taskconfig"),
									new Object[] { deleteIds });
							// 删除复制的任务列表
							DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_taskcatalog"),
									new Object[] { copycatalog });
						} catch (Throwable e) {
							tx.markRollback();
							// The rollback is marked first, then the error's message is rethrown
							// as a business exception.
							throw new KDBizException(e.getMessage());
						}
					}
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Finishes the actions that asked for confirmation; each branch acts only on a Yes result.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent mbce) {
		super.confirmCallBack(mbce);
		String callBackId = mbce.getCallBackId();
		switch (callBackId) {
		case "deletecatalog_comfirm":
			if (mbce.getResult().equals(MessageBoxResult.Yes)) {
				long taskcatalogid = Long.parseLong((getPageCache().get(FOCUS_NODE_ID)));
				// 是否已被其他任务列表复制
				QFilter tc = new QFilter("copyfrom", "=", taskcatalogid);
				QFilter nextid = new QFilter("id", "!=", taskcatalogid);
				List<QFilter> qFilters = new ArrayList<>();
				qFilters.add(tc);
				qFilters.add(nextid);
				// A catalog that another catalog names as its copy source cannot be deleted.
				boolean flag = QueryServiceHelper.exists("bcm_taskcatalog", qFilters.toArray(new QFilter[0]));
				if (flag) {
					getView().showTipNotification(ResManager.loadKDString("当前任务列表已经被复制，删除失败。", "TaskConfListPlugin_33", FI_BCM_FORMPLUGIN, new Object[0]));
					return;
				} else {
					// 修改复制来源
					updateTaskCatalogBeforeDelete(taskcatalogid);
					// 查询根任务
					QFilter filter = new QFilter("taskcatalog", "=", Long.valueOf(taskcatalogid));
					QFilter numberFilter = new QFilter("number", "=", "root");
					// The root task is found by its number "root"; its id keys the catalog's task
					// status records, so it is read before the tasks are deleted.
					DynamicObject root = QueryServiceHelper.queryOne("bcm_taskconfig", "id", new QFilter[] { filter, numberFilter });
					Long rootId = root.getLong("id");
					QFilter rootIdFilter = new QFilter("root", "=", rootId);

					String number = QueryServiceHelper.queryOne("bcm_taskcatalog", NUMBER, new QFilter[] { new QFilter("id", "=", taskcatalogid) }).getString(NUMBER);

					// The log entry, the catalog, its tasks, its distributions and the root's
					// status records are all removed in one transaction.
					try (TXHandle tx = TX.required()) {
						try {
							super.writeSuccessLogWithEntityNumber("bcm_taskcatalog",
									ResManager.loadKDString("删除", "TaskConfListPlugin_34", FI_BCM_FORMPLUGIN, new Object[0]), number);
							BusinessDataServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_taskcatalog"), new Object[] { taskcatalogid });
							QFilter[] filters = {filter};
							DeleteServiceHelper.delete("bcm_taskconfig", filters);
							DeleteServiceHelper.delete("bcm_userdistribute", filters);
							MyTaskStatusHelper.deleteTaskStatusRecord(new QFilter[] { rootIdFilter });
						} catch (Throwable e) {
							// A failure rolls back, shows the error and skips the refresh and the
							// success tip below.
							tx.markRollback();
							getView().showTipNotification(e.getMessage());
							return;
						}
					}
				}
				refrushTree();
				refrushBillList(0);
				getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "TaskConfListPlugin_35", FI_BCM_FORMPLUGIN, new Object[0]));
			}
			break;
		case "paste_comfirm":
			if (mbce.getResult().equals(MessageBoxResult.Yes)) {
				// pasteUpdate saves the move; the cut keys are then cleared and the grid reloads
				// at the row cached when the paste target was selected.
				pasteUpdate();
				getPageCache().put(CUTROW_ID, null);
				getPageCache().put(ALL_CUT_PKS, null);
				refrushBillList(Integer.parseInt(getPageCache().get("row")));
			}
			break;
		case "distribute_comfirm":
			if (mbce.getResult().equals(MessageBoxResult.Yes)) {
				String catalogId = getPageCache().get(FOCUS_NODE_ID);
				showUserDistributeView(Long.parseLong(catalogId));
			}
			break;
		case "taskdel_comfirm":
			if (mbce.getResult().equals(MessageBoxResult.Yes)) {
				String delTackName = getPageCache().get("delTackName");
				String opdescriptione;
				if (deleteTask()) {
					this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "TaskConfListPlugin_35", FI_BCM_FORMPLUGIN, new Object[0]));
					refrushBillList(0);
					opdescriptione = String.format(ResManager.loadKDString("“%1$s” 删除成功。", "TaskConfListPlugin_36", FI_BCM_FORMPLUGIN, new Object[0]), new Object[] { delTackName });
				} else 
					opdescriptione = String.format(ResManager.loadKDString("“%1$s” 删除失败。", "TaskConfListPlugin_37", FI_BCM_FORMPLUGIN, new Object[0]), new Object[] { delTackName });
					// This log call runs after either branch, recording success or failure.
					super.writeLog(ResManager.loadKDString("删除", "TaskConfListPlugin_34", FI_BCM_FORMPLUGIN, new Object[0]), opdescriptione);
			}
			break;
		}
	}

	/**
	 * Deletes the task in the grid's focus row and, for a label, all its descendants found by
	 * longnumber prefix, together with their task status records, in one transaction. Each deleted
	 * task's number is logged first. On failure the transaction is marked for rollback, the error
	 * is shown and false is returned, so the caller skips the reload.
	 */
	private boolean deleteTask() {
		String catalogid = getPageCache().get(FOCUS_NODE_ID);
		long taskCatalogid = Long.parseLong(catalogid);
		long modelid = getModelId();
		TreeEntryGrid teg = this.getControl(TREE_ENTRY_ENTITY);
		int focusrow = teg.getEntryState().getFocusRow();

		DynamicObject rowdo = getModel().getEntryRowEntity(TREE_ENTRY_ENTITY, focusrow);
		int typevalue = rowdo.getInt(TASK_TYPE);
		long taskid = rowdo.getLong("id");
		Set<Long> taskids = new HashSet<>();
		taskids.add(Long.valueOf(taskid));
		StringBuilder taskNames = new StringBuilder();
		taskNames.append(rowdo.getString(NAME));
		if (TaskTypeEnum.LABEL.getValue() == typevalue) {
			DynamicObjectCollection doc = queryAllChild("bcm_taskconfig", Long.valueOf(taskid), modelid, taskCatalogid);
			for (DynamicObject dd : doc) {
				taskids.add(Long.valueOf(dd.getLong("id")));
				taskNames.append("  ").append(dd.getString(NAME));
			}
		}
		// The task and descendant names are cached under delTackName for the delete log.
		getPageCache().put("delTackName", taskNames.toString());
			
		QFilter filter = new QFilter("id", "in", taskids.toArray());
		DynamicObjectCollection tasksNumber = QueryServiceHelper.query("bcm_taskconfig", NUMBER, new QFilter[] { filter });
		boolean flag = true;
		try (TXHandle tx = TX.required()) {
			try {
				for (DynamicObject object : tasksNumber) {
					super.writeSuccessLogWithEntityNumber("bcm_taskconfig",
							ResManager.loadKDString("删除", "TaskConfListPlugin_34", FI_BCM_FORMPLUGIN, new Object[0]), object.getString(NUMBER));
				}
				DeleteServiceHelper.delete("bcm_taskconfig", new QFilter[] { filter });
				MyTaskStatusHelper.deleteTaskStatusRecord(new QFilter[] { new QFilter("reporttask", "in", taskids.toArray()) });
			} catch (Throwable e) {
				tx.markRollback();
				getView().showTipNotification(e.getMessage());
				flag = false;
			}
		}

		return flag;
	}

	/**
	 * Opens the editor for the clicked row's task type: the explanation form (the existing record
	 * when there is one), the catalog edit form for parameter rows and type 0, or the task edit
	 * form in a new tab for UNFITASK, label and report rows. A view entry is logged for every
	 * click, even for a type that opens nothing.
	 */
	protected void hyperclick(HyperLinkClickEvent evt) {
		hyperLinkClick(evt);

		long Taskcatalogid = Long.parseLong(getPageCache().get(FOCUS_NODE_ID));
		Object modelid = getPageCache().get("KEY_MODEL_ID");
		DynamicObjectCollection dyc = getModel().getEntryEntity(TREE_ENTRY_ENTITY);
		DynamicObject dy = dyc.get(evt.getRowIndex());
		Map<String, Object> params = new HashMap<>();
		params.put("taskcatalogid", Taskcatalogid);
		params.put("KEY_MODEL_ID", modelid);
		int typevalue = dy.getInt(TASK_TYPE);
		if (TaskTypeEnum.EXPLAIN.getValue() == typevalue) {
			CloseCallBack closeCallBack = new CloseCallBack(this, "explaincallback");
			// queryParam returns null when there are no rows, which opens a new explanation;
			// otherwise the first row's explanation is edited.
			DynamicObjectCollection dcs = queryParam(Taskcatalogid, "bcm_taskexplain", "text,id");
			if (dcs == null) {
				showForm("bcm_taskexplain", params, closeCallBack, ShowType.Modal, 0L, null);
			} else
				showForm("bcm_taskexplain", params, closeCallBack, ShowType.Modal,
						dcs.get(0).getLong("id"), null);
		} else if (TaskTypeEnum.PARAM.getValue() == typevalue) {
      			Map<String, Object> openparams = new HashMap<>();
      			openparams.put("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
      			CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_taskcatalogedit");
      			openparams.put(ACTION_NAME, "edit");
      			openparams.put(CATALOG_ID, Taskcatalogid);
      			showEditForm(openparams, closeCallBack, Taskcatalogid, ResManager.loadKDString("任务列表", "TaskConfListPlugin_2", FI_BCM_FORMPLUGIN, new Object[0]));
		} else if (TaskTypeEnum.UNFITASK.getValue() == typevalue || 
				(TaskTypeEnum.LABEL.getValue() == typevalue) || 
				(TaskTypeEnum.REPORT.getValue() == typevalue)) {
			CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_taskconfig");
			params.put("id", dy.getLong("id"));
			params.put("savetype", "edit");
			showEditFormView("bcm_taskconfigedit", params, closeCallBack, ShowType.MainNewTabPage, OperationStatus.EDIT);
		} else if (0 == typevalue) {
			String nodeId = getPageCache().get(FOCUS_NODE_ID);
    			Map<String, Object> openparams = new HashMap<>();
    			openparams.put("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
    			CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_taskcatalogedit");
    			openparams.put(ACTION_NAME, "edit");
    			openparams.put(CATALOG_ID, Long.valueOf(nodeId));
    			showEditForm(openparams, closeCallBack, Taskcatalogid, ResManager.loadKDString("任务列表", "TaskConfListPlugin_2", FI_BCM_FORMPLUGIN, new Object[0]));
		}
		String opdescriptione = String.format(ResManager.loadKDString("“%1$s” 查看成功。", "TaskConfListPlugin_38", FI_BCM_FORMPLUGIN, new Object[0]), new Object[] { dy.getString(NAME) });
		super.writeLog(ResManager.loadKDString("查看", "TaskConfListPlugin_21", FI_BCM_FORMPLUGIN, new Object[0]), opdescriptione);
	}
	
	/**
	 * Opens a form with an explicit show type and status; custom parameters and the callback are
	 * applied only when present.
	 */
	private void showEditFormView(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType,
            OperationStatus operationStatus) {
        FormShowParameter param = new FormShowParameter();

		param.getOpenStyle().setShowType(showType);
		param.setFormId(formId);
		param.setStatus(operationStatus);
		if (params.size() > 0)
			param.setCustomParams(params);

		if (closeCallBack != null)
			param.setCloseCallBack(closeCallBack);
		this.getView().showForm(param);
    }

	/**
	 * Returns null rather than an empty collection when the catalog has no rows, so callers test
	 * for null.
	 */
	private DynamicObjectCollection queryParam(long Taskcatalogid, String entityname, String selectFileds) {
		QFilter qf = new QFilter("taskcatalog", "=", Long.valueOf(Taskcatalogid));
		QFilter[] qfs = { qf };
		DynamicObjectCollection dcs = QueryServiceHelper.query(entityname, selectFileds, qfs);
		if (dcs == null || dcs.size() == 0)
			return null;

		return dcs;
	}

	/**
	 * Returns the last of the selected rows, or null when nothing is selected. It also caches that
	 * index under "row", which the move and paste handlers read after reloading; with no selection
	 * the previously cached value stays.
	 */
	private DynamicObject getClickRow() {
		DynamicObjectCollection dyc = getModel().getEntryEntity(TREE_ENTRY_ENTITY);
		TreeEntryGrid treeentry = this.getControl(TREE_ENTRY_ENTITY);
		int[] rows = treeentry.getSelectRows();
		int selectIndex = 0;
		if (rows != null && rows.length > 0) {
			selectIndex = rows[rows.length - 1];
			DynamicObject dy = dyc.get(selectIndex);
			getPageCache().put("row", String.valueOf(selectIndex));
			return dy;
		}
		return null;
	}

	/**
	 * Loads the id and parent pairs of every task in the catalog and lets QueryTreenodeHelper
	 * gather the node's descendants into a set seeded with the node itself. A catalog with no
	 * tasks yields an empty set, not one holding the node.
	 */
	private Set<String> getChildPks(String nodeId, String Taskcatalogid) {

		Set<String> allnodelist = new HashSet<>();
		allnodelist.add(nodeId);

		QFilter qf = new QFilter("taskcatalog", "=", Long.valueOf(Taskcatalogid));
		QFilter[] qfs = { qf };
		DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_taskconfig", "id,parent", qfs);

		if (dcs == null || dcs.size() == 0) {
			return new HashSet<>();
		} else {
			List<Map<String, String>> treeList = new ArrayList<>();
			for (DynamicObject dc : dcs) {
				Map<String, String> map = new HashMap<>();
				map.put("id", dc.getString(0));
				map.put("parentid", dc.getString(1));
				treeList.add(map);
			}
			return QueryTreenodeHelper.queryAllChildNodeSet(nodeId, treeList, allnodelist);
		}
	}

	/**
	 * Moves the cut subtree under the paste target. The cut row takes the target as parent, the
	 * target's level plus one, a kseq one past the target's largest child kseq, and the target's
	 * longnumber plus "." plus its own number. Each descendant keeps its level distance from the
	 * cut row, and its old parent prefix in longnumber is replaced with the target's.
	 */
	private void pasteUpdate() {
		String pasterowid = getPageCache().get("pasterowid");
		String cutrowid = getPageCache().get(CUTROW_ID);
		Set<String> pks = (Set<String>) SerializationUtils.fromJsonString(getPageCache().get(ALL_CUT_PKS), Set.class);
		
		DynamicObject cutTree = BusinessDataServiceHelper.loadSingle(Long.valueOf(cutrowid), "bcm_taskconfig");
		DynamicObject pasteTree = QueryServiceHelper.queryOne("bcm_taskconfig", "longnumber,level,name", new QFilter[] { new QFilter("id", "=", Long.valueOf(Long.parseLong(pasterowid))) });

		
		String cutTreeLongnumber = cutTree.getString("parent.longnumber");
		String oldParentName = cutTree.getString("parent.name");
		String pastrTreeLongnumber = pasteTree.getString("longnumber");
		int cutlevel = cutTree.getInt(LEVEL);
		int pastelevel = pasteTree.getInt(LEVEL);
		cutTree.set(PARENT, pasterowid);
		int newlevel = pastelevel + 1;
		cutTree.set(LEVEL, Integer.valueOf(newlevel));
		int dseq = getMaxDSeq(Long.parseLong(pasterowid));
		cutTree.set("kseq", Integer.valueOf(dseq + 1));
		cutTree.set(LONG_NUMBER, pasteTree.getString(LONG_NUMBER) + "." + cutTree.getString(NUMBER));

		// All moved rows share one modifier (the current user, set by id only) and one modify
		// time.
		Date createTime = TimeServiceHelper.getCurrentSystemTime();
		String userid = RequestContext.get().getUserId();
		DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
		user.set("id", userid);
		cutTree.set(MODIFIER, user);
		cutTree.set(MODIFY_TIME, createTime);

		List<DynamicObject> treeDataEntities = new ArrayList<>();
		treeDataEntities.add(cutTree);
		for (String set : pks) {
			if (!set.equals(cutrowid)) {
				DynamicObject dysubTree = BusinessDataServiceHelper.loadSingle(Long.valueOf(set), "bcm_taskconfig");
				// Example: cut row b at level 3 under root.a, pasted under root.x at level 2: b
				// becomes level 3 with root.x.b, and its child root.a.b.c at level 4 gets
				// levelshort 1, so level 4 with root.x.b.c.
				int levelshort = dysubTree.getInt(LEVEL) > cutlevel ? dysubTree.getInt(LEVEL) - cutlevel
						: cutlevel - dysubTree.getInt(LEVEL);
				dysubTree.set(LEVEL, newlevel + levelshort);
				dysubTree.set(MODIFIER, user);
				dysubTree.set(MODIFY_TIME, createTime);
				
				String newlongnumber = pastrTreeLongnumber
						+ dysubTree.getString(LONG_NUMBER).substring(cutTreeLongnumber.length());
				dysubTree.set(LONG_NUMBER, newlongnumber);
				treeDataEntities.add(dysubTree);
			}
		}
		SaveServiceHelper.save(treeDataEntities.toArray(new DynamicObject[0]));
		// 日志
		if(!treeDataEntities.isEmpty()) {
			String nodeName = treeDataEntities.get(0).getString(NAME);
			treeDataEntities.remove(0);
			StringBuilder sb = new StringBuilder();
			StringBuilder subnames = new StringBuilder();
			if(!treeDataEntities.isEmpty()) {
				for (DynamicObject dy : treeDataEntities)
					sb.append("  ").append(dy.getString(NAME));
				subnames.append(OpItemEnum.WITHSUB.getName()).append(sb);
			}
			writeLog(OpItemEnum.PASTE.getName(),
					nodeName + subnames + OpItemEnum.FROM.getName() + oldParentName + OpItemEnum.PASTE.getName() + OpItemEnum.TO.getName() + pasteTree.getString(NAME)
							+ OpItemEnum.SUB.getName() + "," + OpItemEnum.PASTE.getName() + ResultStatusEnum.SUCCESS.getName());
		}
	}

	/**
	 * Returns the largest kseq among the given task's children, or 0 when it has none, by sorting
	 * ascending and reading the last row. Example: children with kseq 1, 2 and 5 give 5, so a
	 * pasted row gets 6.
	 */
	public int getMaxDSeq(long id) {

		QFilter fdimenId = new QFilter(PARENT, "=", Long.valueOf(id));

		QFilter[] filters = { fdimenId };

		DynamicObjectCollection dcs = QueryServiceHelper.query(getClass().getName(), "bcm_taskconfig",
				"kseq", filters, "kseq");
		if (dcs != null) {
			if (dcs.size() == 0)
				return 0;

			return dcs.get(dcs.size() - 1).getInt("kseq");
		}
		return 0;
	}

	/**
	 * Swaps kseq with the nearest sibling in the chosen direction: up takes the sibling with the
	 * largest smaller kseq, down the one with the smallest larger kseq. Root rows, rows of type
	 * "1" or "2" and moves past a type "1" or "2" sibling are refused with a tip; having no
	 * sibling that way returns false without a tip. Example: siblings at 2, 4 and 7 with the
	 * selection at 4 moving down leave it at 7 and the neighbour at 4.
	 */
	private boolean BaritemMove(String key) {
		DynamicObject dy = getClickRow();
		if (dy == null) {
			return false;
		}
		String SelectTasktype = dy.getString(TASK_TYPE);// 任务类型
		Long selectid = dy.getLong("id");
		Long parentid = dy.getLong(PARENT);// 父层节点id;
		if ("1".equals(SelectTasktype) || "2".equals(SelectTasktype) || 0 == parentid) {
			getView().showTipNotification(ResManager.loadKDString("不可改变预置任务的顺序。", "TaskConfListPlugin_39", FI_BCM_FORMPLUGIN, new Object[0]));
			return false;
		}
		int kseq = dy.getInt("kseq");
		DynamicObjectCollection dcs = null;
		if (BARITEMUP.equals(key)) {
			QFilter qf1 = new QFilter("kseq", "<", Integer.valueOf(kseq));
			QFilter qf2 = new QFilter(PARENT, "=", parentid);
			QFilter[] qfs = { qf1, qf2 };
			dcs = QueryServiceHelper.query("bcm_taskconfig", "id,tasktype", qfs, "kseq desc", 1);
		} else {
			QFilter qf1 = new QFilter("kseq", ">", Integer.valueOf(kseq));
			QFilter qf2 = new QFilter(PARENT, "=", parentid);
			QFilter[] qfs = { qf1, qf2 };

			dcs = QueryServiceHelper.query("bcm_taskconfig", "id,tasktype", qfs, "kseq", 1);
		}

		if (dcs != null && dcs.size() > 0) {

			String tasktype = dcs.get(0).getString(TASK_TYPE);
			if ("1".equals(tasktype) || "2".equals(tasktype) || 0 == parentid) {
				getView().showTipNotification(ResManager.loadKDString("不可改变预置任务的顺序。", "TaskConfListPlugin_39", FI_BCM_FORMPLUGIN, new Object[0]));
				return false;
			}
			Long movedid = dcs.get(0).getLong("id");
			DynamicObject select = BusinessDataServiceHelper.loadSingle(selectid, "bcm_taskconfig");
			DynamicObject moved = BusinessDataServiceHelper.loadSingle(movedid, "bcm_taskconfig");
			
			// The row count is cached before the swap is saved; the up and down handlers read it
			// only after a successful move.
			cacheMoveRows(key,select,moved);
			
			int selectseq = select.getInt("kseq");
			int movedseq = moved.getInt("kseq");
			
			select.set("kseq", movedseq);
			moved.set("kseq", selectseq);

			DynamicObject[] dataEntities = { select, moved };

			SaveServiceHelper.save(dataEntities);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Counts the subtree that sets the reselection offset, the selected row's for up and the
	 * neighbour's for down, as its descendants in the focused catalog plus one for the row itself,
	 * and caches the count as JSON under SELECT_TASK_TREE.
	 */
	private void cacheMoveRows(String key, DynamicObject select, DynamicObject moved) {
		QFBuilder qfBuilder = new QFBuilder();
		if (BARITEMUP.equals(key)) {
			// The prefix ends with a dot, so only descendants match; the row itself is added below.
			qfBuilder.add("longnumber", "like", select.getString("longnumber") + ".%");
		} else {
			qfBuilder.add("longnumber", "like", moved.getString("longnumber") + ".%");
		}
		qfBuilder.add("taskcatalog.id", "=", Long.valueOf(getPageCache().get(FOCUS_NODE_ID)));
		DynamicObjectCollection dys = QueryServiceHelper.query("bcm_taskconfig", "id", qfBuilder.toArray());
		getPageCache().put(SELECT_TASK_TREE, SerializationUtils.toJsonString(dys.size() + 1));
	}

	/**
	 * Copies distributions and then task configurations from catalogId, the source, into
	 * copyCatalogId, the target. Task status records are refreshed for the copied tasks of types
	 * "3" and "5"; when no tasks were copied nothing is refreshed.
	 */
	private void copyAboutTaskCatalog(long copyCatalogId, long catalogId) {
		// 复制任务分配
		copyUserDistribute(copyCatalogId, catalogId);
		// 复制任务配置
		Object[] objs = copyTaskConfig(copyCatalogId, catalogId);
		// 处理任务执行状态记录的相关数据
		if (objs != null && objs.length > 0) {
			List<DynamicObject> list = new ArrayList<>();
			// 筛选任务类型为3、5的任务
			for (Object obj : objs) {
				if ("3".equals(((DynamicObject) obj).getString(TASK_TYPE))
						|| "5".equals(((DynamicObject) obj).getString(TASK_TYPE))) {
					list.add((DynamicObject) obj);
				}
			}
			MyTaskStatusHelper.refreshTaskStatusRecord(list.toArray(new DynamicObject[list.size()]));
		}
	}

	/**
	 * 复制任务分配
	 */
	private void copyUserDistribute(long copyCatalogId, long catalogId) {
		// 根据原id获取到任务分配数据
		QFilter filter = new QFilter("taskcatalog.id", "=", Long.valueOf(catalogId));
		// Each distribution of the source is cloned and pointed at this loaded target catalog
		// before all of them are saved together.
		DynamicObject disdy = BusinessDataServiceHelper.loadSingle(copyCatalogId, "bcm_taskcatalog");
		DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_userdistribute",
				getUserDistributeFiledStr() + ",userdisentry.seq", new QFilter[] { filter });
		DynamicObject[] objs;
		if (dys != null && dys.length > 0) {
			objs = new DynamicObject[dys.length];
			// 数据整理填充
			for (int i = 0; i < dys.length; i++) {
				DynamicObject dy = (DynamicObject) OrmUtils.clone(dys[i], false, true);
				dy.set("taskcatalog", disdy);
				objs[i] = dy;
			}
			SaveServiceHelper.save(objs);
		}
	}

	/**
	 * 复制任务配置
	 */
	private Object[] copyTaskConfig(long copyCatalogId, long catalogId) {
		// 复制除参数、说明、根之外的所有任务配置
		QFilter filter1 = new QFilter("taskcatalog.id", "=", Long.valueOf(catalogId));
		// Preset parameter, explanation and root rows are excluded; the target's own root row is
		// looked up further down by number "root" and must already exist.
		QFilter filter2 = new QFilter(TASK_TYPE, "!=", TaskTypeEnum.PARAM.getValue() + "");
		QFilter filter3 = new QFilter(TASK_TYPE, "!=", TaskTypeEnum.EXPLAIN.getValue() + "");
		QFilter filter4 = new QFilter(TASK_TYPE, "!=", TaskTypeEnum.ROOT.getValue() + "");
		DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_taskconfig", getTaskConfigFiledStr(),
				new QFilter[] { filter1, filter2, filter3, filter4 });

		// 原任务列表根任务的长编码
		QFilter filter5 = new QFilter("taskcatalog.id", "=", catalogId);
		QFilter filter6 = new QFilter(TASK_TYPE, "=", TaskTypeEnum.ROOT.getValue() + "");
		DynamicObjectCollection dysall = QueryServiceHelper.query("bcm_taskconfig", "longnumber,id",
				new QFilter[] { filter5, filter6 });
		List<Long> taskConfigIds = new ArrayList<>();
		Map<String, Long> map = new HashMap<>();
		Map<Long, Long> taskConfigOldNewIdMap = new HashMap<>();
		// The source root's longnumber is seeded so parent lookups can resolve; the later
		// target-root entry replaces it when both roots share the same longnumber.
		map.put(dysall.get(0).getString(LONG_NUMBER), dysall.get(0).getLong("id"));

		if (dys != null && dys.length > 0) {

			// 原始长编码与原始Id的映射
			Map<String, Long> oldLongNumberIdMap = new HashMap<>(16);
			for (int i = 0; i < dys.length; i++) {
				DynamicObject dy = dys[i];
				oldLongNumberIdMap.put(dy.getString(LONG_NUMBER), dy.getLong("id"));
			}

			DynamicObject[] objs = new DynamicObject[dys.length];
			// 数据整理填充
			for (int i = 0; i < dys.length; i++) {
				DynamicObject dy = (DynamicObject) OrmUtils.clone(dys[i], false, true);

				// 给任务模板的序号字段，按递增设置默认值
				DynamicObjectCollection doc = dy.getDynamicObjectCollection("templates");
				// Only blank template seq values are filled, counting from 0 over the blank ones
				// alone; for example blank, 5, blank become 0, 5, 1.
				int index = 0;
				for (DynamicObject obj : doc) {
					String seq = obj.getString("seq");
					if (StringUtils.isEmpty(seq)) {
						obj.set("seq", String.valueOf(index));
						index++;
					}
				}

				// 设置任务列表主键和新id
				dy.set("taskcatalog.id", Long.valueOf(copyCatalogId));
				dy.set("id", Long.valueOf(DBServiceHelper.genGlobalLongId()));
				taskConfigIds.add(dy.getLong("id"));

				objs[i] = dy;

				// 任务配置长编码和任务id的字典
				map.put(dy.getString(LONG_NUMBER), dy.getLong("id"));
				// 任务配置原始id和新id的字典
				taskConfigOldNewIdMap.put(oldLongNumberIdMap.get(dy.getString(LONG_NUMBER)),
						Long.valueOf(dy.getLong("id")));
			}

			// 处理前置任务，替换为新任务id
			for (int i = 0; i < objs.length; i++) {
				DynamicObject dy = objs[i];
				DynamicObjectCollection pretasks = (DynamicObjectCollection) dy.get(PRE_TASKS);
				// 不为空时，替换字段taskconf_id
				if (pretasks.size() > 0) {
					for (DynamicObject pretask : pretasks) {
						long oldPreTaskId = pretask.getLong("taskconf_id");
						Long newPreTaskId = taskConfigOldNewIdMap.get(Long.valueOf(oldPreTaskId));
						if (newPreTaskId != null)
							pretask.set("taskconf_id", newPreTaskId);
					}
					objs[i].set(PRE_TASKS, pretasks);
				}
			}

			SaveServiceHelper.save(objs);

			// The saved rows are reloaded by their new ids for a second pass that attaches the
			// catalog and resolves parents.
			Object[] objs2 = BusinessDataServiceHelper.load(taskConfigIds.toArray(),
					objs[0].getDataEntityType());
			DynamicObject dy = BusinessDataServiceHelper.loadSingle(copyCatalogId, "bcm_taskcatalog");
			// 新任务列表根任务的长编码
			QFilter filter7 = new QFilter("taskcatalog.id", "=", Long.valueOf(dy.getLong("id")));
			QFilter filter8 = new QFilter(NUMBER, "=", "root");
			DynamicObject root = QueryServiceHelper.queryOne(
					"bcm_taskconfig", "id," + LONG_NUMBER, new QFilter[] { filter7, filter8 });
			map.put(root.getString(LONG_NUMBER), Long.valueOf(root.getLong("id")));

			// 数据再次填充（系统字段）
			for (int j = 0; j < objs2.length; j++) {
				((DynamicObject) objs2[j]).set("taskcatalog", dy);
				String longnumber = ((DynamicObject) objs2[j]).getString(LONG_NUMBER);
				if (!"root".equals(longnumber)) {
					TaskUtil.assembleSysField((DynamicObject) objs2[j]);
					((DynamicObject) objs2[j]).set(PARENT, map.get(TaskUtil.getParentLongNumber(longnumber)));
				} else {
					((DynamicObject) objs2[j]).set(NAME, dy.getString(NAME));
				}
			}

			BusinessDataWriter.save(((DynamicObject) objs2[0]).getDataEntityType(), objs2);

			return objs2;
		}
		return null;

	}

	/**
	 * Builds the select list from every field that the bcm_userdistribute metadata declares, so
	 * the clones carry all of them.
	 */
	private String getUserDistributeFiledStr() {
		return String.join(",", EntityMetadataCache.getDataEntityType("bcm_userdistribute").getAllFields().keySet());
	}

	/**
	 * Fixed select list used to load the tasks being copied; a field missing here is not loaded
	 * from the source rows and so does not reach the copies.
	 */
	private String getTaskConfigFiledStr() {
		return "createtime,creator,modifytime,modifier,model,longnumber,level,isleaf,parent,taskcatalog,kseq,finishstatus,number,name,"
				+ "tasktype,discription,templates,templates.template,templates.seq,templates.fseqpretasks,pretasks.taskconf,"
				+ "starttime,endtime,planusetime,warningbegintime,warningbegintype,warningfrequency,outfrequency";
	}

	/**
	 * Opens bcm_taskcatalogedit modally in edit mode for a non-zero id and in add mode for 0;
	 * CATALOG_ID is set from the id before the given params are applied.
	 */
	private void showEditForm(Map<String, Object> params, CloseCallBack closeCallBack, long id, String caption) {

		FormShowParameter param = new FormShowParameter();

		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setFormId("bcm_taskcatalogedit");
		param.setStatus(OperationStatus.ADDNEW);
		if (id != 0L)
			param.setStatus(OperationStatus.EDIT);
		if (closeCallBack != null)
			param.setCloseCallBack(closeCallBack);
		param.setCustomParam(CATALOG_ID, String.valueOf(id));
		param.setCustomParams(params);

		this.getView().showForm(param);
	}

	/**
	 * Finds the latest parameter, ordered by year number and then period number descending, among
	 * catalogs sharing the copy's copyfrom. It clones that parameter with a new id and moves it to
	 * the next period of the copy's model, tied to the copy. Returns null when there is no
	 * parameter or no next period, which the caller reports as a missing fiscal year.
	 */
	private DynamicObject copyParams(long catalogid, DynamicObject copyCatalog) {
		// 取原id对应的copyfrom字段
		QFilter filter = new QFilter("taskcatalog.copyfrom", "=", copyCatalog.getLong("copyfrom.id"));
		DynamicObject[] params = BusinessDataServiceHelper.load("bcm_taskparam",
				String.join(",", EntityMetadataCache.getDataEntityType("bcm_taskparam").getAllFields().keySet()),
				new QFilter[] { filter }, "year.number desc,period.number desc", 1);
		DynamicObject param = (params != null && params.length > 0) ? params[0] : null;
		if (param != null) {
			// 取对应的下一个期间
			String modelId = copyCatalog.getString("model.id");
			String yearId = param.getString("year.id");
			String periodId = param.getString("period.id");
			String[] nextPeriod = QCfilterUtils.getNextPeriod(modelId, yearId, periodId, PeriodTypeEnum.NEXT.getIndex());

			DynamicObject copyparam = (DynamicObject) OrmUtils.clone(param, false, true);
			copyparam.set("id", DBServiceHelper.genGlobalLongId());
			if (nextPeriod == null) {
				return null;
			}
			// 加载下一期间对应的财年和期间
			DynamicObject fyYear = BusinessDataServiceHelper.loadSingle("bcm_fymembertree", "id,number,name",
					new QFilter[] { new QFilter("id", "=", Long.valueOf(nextPeriod[0])) });
			DynamicObject periodObj = BusinessDataServiceHelper.loadSingle("bcm_periodmembertree", "id,number,name",
					new QFilter[] { new QFilter("id", "=", Long.valueOf(nextPeriod[1])) });
			copyparam.set("year", fyYear);
			copyparam.set("period", periodObj);
			copyparam.set("taskcatalog", copyCatalog);

			return copyparam;
		} else {
			return null;
		}
	}

	/**
	 * 复制预置任务的说明信息
	 */
	private DynamicObject copyExplain(DynamicObject copyCatalog, long catalogid) {
		// Clones the source catalog's explanation with a new id and points it at the copy, or
		// returns null when the source has none, in which case the caller saves no explanation.
		QFilter filter = new QFilter("taskcatalog", "=", Long.valueOf(catalogid));
		DynamicObject dyObj = BusinessDataServiceHelper.loadSingle("bcm_taskexplain", "id,text,taskcatalog",
				new QFilter[] { filter });
		if (dyObj != null) {
			DynamicObject explain = (DynamicObject) OrmUtils.clone(dyObj, false, true);
			explain.set("id", Long.valueOf(DBServiceHelper.genGlobalLongId()));
			explain.set("taskcatalog", copyCatalog);
			return explain;
		}
		return null;
	}

	/**
	 * 删除前修改copyfrom
	 */
	private void updateTaskCatalogBeforeDelete(long catalogid) {
		// Among catalogs whose copy source is catalogid, picks the first one that is not catalogid
		// itself and makes it the copy source of them all; with one match or none nothing changes.
		// Example: B and C copied from A, deleting A: both now point at B.
		QFilter filter1 = new QFilter("copyfrom.id", "=", Long.valueOf(catalogid));
		DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_taskcatalog", "id,copyfrom",
				new QFilter[] { filter1 });
		// 至少有两个相同的copyfrom
		if (dys == null || dys.length <= 1)
			return;
		DynamicObject copysource = dys[0];
		for (DynamicObject dy : dys) {
			if (!dy.getString("id").equals(String.valueOf(catalogid))) {
				copysource = dy;
				break;
			}
		}
		for (DynamicObject dy : dys)
			dy.set("copyfrom", copysource);
		BusinessDataServiceHelper.save(dys[0].getDataEntityType(), dys);
	}
	
	/**
	 * 任务列表排序，默认按财年和期间进行树节点排序
	 */
	private DynamicObjectCollection taskOrder(DynamicObjectCollection taskCatalogs) {
		// 存放财年以FY开头、期间以M_M开头的任务列表，用于排序
		Map<String, List<DynamicObject>> mapForOrder = new HashMap<>();
		// Orders catalogs by their task parameter. Those whose year number starts with FY and
		// period number with M_M are grouped under the text after those prefixes joined, so FY10
		// and M_M02 give 1002; all others come first in query order. Groups follow in ascending
		// order of their keys after toPinYinString, which leaves digit keys unchanged, so the
		// order is by text: 1002 comes before 912.
		List<String> keyList = new ArrayList<>();
		DynamicObjectCollection orderedCollection = new DynamicObjectCollection();
		for (DynamicObject taskCatalog : taskCatalogs) {
			QFilter selectByIdFilter = new QFilter("taskcatalog.id", "=", taskCatalog.get("id"));
			DynamicObject dy = QueryServiceHelper.queryOne("bcm_taskparam", "year.number,period.number", new QFilter[]{selectByIdFilter});
			String fy = dy.getString("year.number");
			String period = dy.getString("period.number");
			if (fy.startsWith("FY") && period.startsWith("M_M")) {
				//财年的数字和期间的数字连接作为key，存入字典，用于排序
				mapForOrder.computeIfAbsent(fy.substring(2) + period.substring(3), k -> new ArrayList<>()).add(taskCatalog);
			} else {
				orderedCollection.add(taskCatalog);
			}
		}
		keyList.addAll(mapForOrder.keySet());
		
		//排序
		Collections.sort(keyList, new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				return toPinYinString(o1).compareTo(toPinYinString(o2));
			}
			
		});
		for (String key : keyList) {
			orderedCollection.addAll(mapForOrder.get(key));
		}
		return orderedCollection;
	}
	
	/**
	 * 将字符串转换为拼音
	 */
	private String toPinYinString(String str) {
		// Replaces each Chinese character with all of its pinyin readings from pinyin4j and keeps
		// characters without a reading, where the result is null, as they are; a character that
		// yields an empty array is dropped.
		StringBuilder sb = new StringBuilder();
		String[] arr = null;
		for(int i=0;i<str.length();i++) {
			arr = PinyinHelper.toHanyuPinyinStringArray(str.charAt(i));
			if(arr!=null && arr.length > 0) {
				for (String string : arr) {
					sb.append(string);
				}
			}else if(arr==null){
				sb.append(str.charAt(i));
			}
		}
		return sb.toString();
	}

}
