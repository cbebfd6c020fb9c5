/*
 * Drives the analysis-helper plan list page, with a catalog tree on the left and a plan list on
 * the right that shows plans of the chosen model under the focused catalog node. State is shared
 * through the page cache: the model id, the focused node, the serialized tree list, its parent id,
 * the cached read-only catalog ids and the focused node's read-only flag. Toolbar items route
 * through itemClick to add, move, enable, disable, delete and copy. Disable and delete first ask
 * for confirmation and finish in confirmCallBack, while child forms report back through
 * closedCallBack, which refreshes the tree or the list. Read-only access is worked out per catalog
 * node, including its ancestors, and is cached; it switches toolbar buttons on or off and lets
 * checkPerm reject catalog actions.
 */
package kd.fi.bcm.formplugin.analysishelper;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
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
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.template.AbstractTemplateTreePlugin;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.TemplateConstant;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * @desc: 分析助手列表插件
 */
public class AnaysisHelperSettingPlugin extends AbstractTemplateTreePlugin {
	private static final String BILL_LIST_AP = "billlistap";
	private static final String ADDNEWANALYSISHELPER = "addnewanalysis";
	private static final String DELETEANALYSISHELPER = "deleteAnalysisHelper";
	/**
	 * Page-cache key for the focused catalog node id; while it is absent, setFilter shows no rows
	 * and bar_add only shows a tip.
	 */
	private static final String TREENODEID = "focusnodeid";
	/**
	 * Page-cache key for the JSON list of catalog ids the user may only read; isNodeReadOnly fills
	 * it on first use and refreshPermCache removes it so the next check reloads it.
	 */
	private static final String READONLY = "readOnlyList";
	/**
	 * Page-cache key holding "true" or "false" for whether the focused node is read-only, or
	 * "noperm" when no node id was given; listRowClick and checkPerm compare it only against
	 * "true".
	 */
	private static final String TREENODEPERM = "treenodeperm";

	/**
	 * Binds the right-hand list to bcm_analysishelper and routes its hyperlink, filter and
	 * row-click events to this plugin's own handlers.
	 */
	@Override
	public void initialize() {
		super.initialize();
		BillList billList = this.getView().getControl(BILL_LIST_AP);
		billList.setBillFormId("bcm_analysishelper");
		billList.addHyperClickListener(this::hyperLinkClick);
		billList.addSetFilterListener(this::setFilter);
		billList.addListRowClickListener(this);

	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Each catalog node click recomputes that node's read-only state through
		// cacheTreeNodePerm, which also switches the toolbar buttons.
		TreeView treeView = (TreeView) this.getControl("templatecatalog");
		treeView.addTreeNodeClickListener(new TreeNodeClickListener() {
			@Override
			public void treeNodeClick(TreeNodeEvent evt) {
				TreeNodeClickListener.super.treeNodeClick(evt);
				cacheTreeNodePerm(evt.getNodeId().toString());

			}
		});
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		String userSelectModel = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model");
		// A missing selection or the value "O" means no model was chosen; the method then returns
		// before the built-in data setup and before the parent's afterCreateNewData.
		if (Objects.isNull(userSelectModel) || "O".equals(userSelectModel)) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择体系", "AnaysisHelperSettingPlugin_20",
					"fi-bcm-formplugin", new Object[0]));
			return;
		}
		Long modelId = Long.parseLong(userSelectModel);
		// 初始化体系内置数据
		this.getModel().setValue("model", modelId);
		// Later handlers read the model id from this cache key rather than from the field, so it
		// is stored here as the selected string.
		this.getPageCache().put("KEY_MODEL_ID", userSelectModel);
		// Seeds the model's built-in analysis data before the parent initialization runs.
		AnalysisPageServiceHelper.initStaticAnalysisTemp(modelId);
		super.afterCreateNewData(e);

	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String opKey = evt.getItemKey();
		switch (opKey) {
		case "bar_add":
			// Adding needs a catalog node, because the new plan form receives the focused node id
			// as its template parameter.
			if (this.getPageCache().get(TREENODEID) == null) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请先选择一个方案分类。", "AnaysisHelperSettingPlugin_15", "fi-bcm-formplugin",
								new Object[0]));
				return;
			} else {
				showAnaysisHelper();
			}
			break;
		case "bar_refresh":
			// The tree is rebuilt, the read-only cache is dropped and the focused node
			// re-evaluated, and the list is refreshed with its selection cleared.
			refrushTree();
			refreshPermCache();
			refrushBillList();
			break;
		case "move":
			showMovePage();
			break;
		case "bar_enable":
			// Enabling saves at once, whereas disabling first asks for confirmation and reaches
			// setStatus(false) through confirmCallBack.
			setStatus(true);
			break;
		case "bar_disable":
			setDisable();
			break;
		case "bar_delete":
			deleteAnalysisHelperConfirm();
			break;
		case "bar_copy":
			copyTempalte();
			refrushBillList();
			break;
		default:

		}

	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control c = (Control) evt.getSource();
		String nodeId = this.getPageCache().get(TREENODEID);
		// 删除目录
		switch (c.getKey().toLowerCase(Locale.ENGLISH)) {
		case "deletecatalog":
			// Nothing to delete when no node is focused.
			if (Objects.isNull(nodeId)) {
				return;
			}
			if (StringUtils.equals(nodeId, this.getPageCache().get("headnodeid"))) {
				this.getView().showTipNotification(
						ResManager.loadKDString("根节点不能删除。", "AbstractTemplateTreePlugin_1", "fi-bcm-formplugin", new Object[0]));
				return;
			} else {
				// This class's confirmCallBack has no case for deletecatalog_comfirm; it only
				// forwards every callback to super before its own switch.
				this.getView().showConfirm(
						ResManager.loadKDString("方案分类被删除后，该分类下的方案将移至其直接上级方案分类，是否继续删除？",
								"AnaysisHelperSettingPlugin_10", "fi-bcm-formplugin", new Object[0]),
						MessageBoxOptions.OKCancel, new ConfirmCallBackListener("deletecatalog_comfirm", this));
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Only asks for confirmation; getSelectedIds already shows a tip and returns null when no row
	 * is selected.
	 */
	private void setDisable() {
		Object[] selectedIds = getSelectedIds();
		if (selectedIds != null && selectedIds.length > 0) {
			this.getView()
					.showConfirm(
							ResManager.loadKDString("请确认是否禁用？", "AnaysisHelperSettingPlugin_2", "fi-bcm-formplugin",
									new Object[0]),
							MessageBoxOptions.OKCancel, new ConfirmCallBackListener("disable_comfirm", this));
		}
	}

	private void setStatus(boolean status) {
		DynamicObject[] tempObjs = this.getSelectedPlan(ResManager.loadKDString("请选择具体行。",
				"AnaysisHelperSettingPlugin_3", "fi-bcm-formplugin", new Object[0]));
		if (tempObjs != null) {
			// With several rows, every row is overwritten without checking its current state; only
			// a single selection gets the already-enabled or already-disabled tip, which returns
			// before saving or logging. getSelectedPlan returns null rather than an empty array,
			// so at least one row reaches here.
			if (tempObjs.length > 1) {
				for (DynamicObject tempObj : tempObjs) {
					// The flag is written as the string "1" or "0" and read back elsewhere with
					// getBoolean.
					tempObj.set("status", status ? "1" : "0");
				}
			} else if (tempObjs.length == 1) {
				if (status && tempObjs[0].getBoolean("status")) {
					this.getView().showTipNotification(ResManager.loadKDString("分析助手方案“%s”已启用，无需重复操作。",
							"AnaysisHelperSettingPlugin_4", "fi-bcm-formplugin", new Object[]{
									tempObjs[0].getString("number") }));
					return;
				}
				if (!status && !tempObjs[0].getBoolean("status")) {
					this.getView().showTipNotification(ResManager.loadKDString("分析助手方案“%s”已禁用，无需重复操作。",
							"AnaysisHelperSettingPlugin_9", "fi-bcm-formplugin", new Object[]{
									tempObjs[0].getString("number") }));
					return;
				}
				tempObjs[0].set("status", status ? "1" : "0");
			}
			// Saves, writes one log entry per plan, shows the toast, then refreshes the list,
			// which also clears the selection.
			SaveServiceHelper.save(tempObjs);
			showNotifiction(status, tempObjs);
			refrushBillList();
		}
	}

	/**
	 * Writes one operation-log entry per plan and then shows the success toast; the two branches
	 * differ only in the enable or disable wording.
	 */
	private void showNotifiction(boolean status, DynamicObject[] tempObjs) {
		if (status) {
			writeLog(Arrays.asList(tempObjs),
					ResManager.loadKDString("启用", "TemplateListPlugin_9", "fi-bcm-formplugin", new Object[0]),
					ResManager.loadKDString("启用成功。", "AnaysisHelperSettingPlugin_5", "fi-bcm-formplugin",
							new Object[0]));
			this.getView().showSuccessNotification(
					ResManager.loadKDString("启用成功。", "AnaysisHelperSettingPlugin_5", "fi-bcm-formplugin", new Object[0]));
		} else {
			writeLog(Arrays.asList(tempObjs),
					ResManager.loadKDString("禁用", "TemplateListPlugin_8", "fi-bcm-formplugin", new Object[0]),
					ResManager.loadKDString("禁用成功。", "AnaysisHelperSettingPlugin_6", "fi-bcm-formplugin",
							new Object[0]));
			this.getView().showSuccessNotification(
					ResManager.loadKDString("禁用成功。", "AnaysisHelperSettingPlugin_6", "fi-bcm-formplugin", new Object[0]));
		}
	}

	/**
	 * @Description 获取列表中选中的方案
	 * @param noSelectedMsg 为空时不提示
	 */
	protected DynamicObject[] getSelectedPlan(String noSelectedMsg) {
		// Reloads full records by primary key, so the status, number and name used by setStatus
		// come from storage rather than from the list columns.
		BillList billList = this.getView().getControl("billlistap");
		if (billList.getSelectedRows().size() == 0) {
			if (StringUtils.isNotEmpty(noSelectedMsg)) {
				this.getView().showTipNotification(noSelectedMsg);
			}
			return null;
		}
		return BusinessDataServiceHelper.load(billList.getSelectedRows().getPrimaryKeyValues(),
				billList.getEntityType());
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		switch (actionId) {
		// The catalog editor returns a map with the operation status and the saved ids; the first
		// id becomes the focused node once the tree is rebuilt.
		case "bcm_anaysiscatalog":
			Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
			if (Objects.nonNull(returnData) && !returnData.isEmpty()) {
				OperationStatus status = (OperationStatus) returnData.get("status");
				List<Object> ids = (List<Object>) returnData.get("ids");
				if (ids != null && ids.size() > 0) {
					refrushTree();
					String nodeid = ids.get(0).toString();
					// Finds the saved node in the cached tree list to refocus it and to record its
					// parent id, which newTemplateCatalog sends when editing.
					List<Map<String, String>> treeList = (List<Map<String, String>>) SerializationUtils.fromJsonString(
							this.getPageCache().get("treelist"), List.class);
					for (Map<String, String> m : treeList) {
						if (nodeid.equals(m.get("id"))) {
							TreeNode node = new TreeNode(m.get("parentid"), m.get("id"), m.get("name"));
							((TreeView) this.getControl("templatecatalog")).focusNode(node);
							this.getPageCache().put(TREENODEID, nodeid);
							this.getPageCache().put("parent", m.get("parentid"));
						}
					}
					// Status values other than EDIT or ADDNEW show no toast.
					if (OperationStatus.EDIT == status) {
						this.getView().showSuccessNotification(
								ResManager.loadKDString("修改成功。", "AbstractTemplateTreePlugin_13", "fi-bcm-formplugin",
										new Object[0]));
					} else if (OperationStatus.ADDNEW == status) {
						this.getView().showSuccessNotification(
								ResManager.loadKDString("新增成功。", "AbstractTemplateTreePlugin_14", "fi-bcm-formplugin",
										new Object[0]));
					}
				}
			}
			// The list is refreshed whether or not the editor returned data.
			refrushBillList();
			// 刷新右侧列表
			break;
		case "bcm_templatemove":
			// A null return means the move form closed without moving, so there is no toast and no
			// refresh.
			if (Objects.nonNull(evt.getReturnData())) {
				this.getView().showSuccessNotification(
						ResManager.loadKDString("移动成功。", "AnaysisHelperSettingPlugin_11", "fi-bcm-formplugin", new Object[0]));
				refrushBillList();
			}
			break;
		// The add-new form and the edit form opened from the number hyperlink use these two
		// callback ids, so closing either one refreshes the list.
		case "addnewanalysis":
		case "bcm_analysishelper":
			refrushBillList();
		default:
			break;
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent mbce) {
		super.confirmCallBack(mbce);
		String callBackId = mbce.getCallBackId();
		// Only Yes acts; any other result leaves the data untouched.
		if ((MessageBoxResult.Yes.equals(mbce.getResult()))) {
			switch (callBackId) {
			case DELETEANALYSISHELPER:
				deleteAnalysisHelper();
				// The list refresh runs even when deletion stopped because a selected plan was
				// enabled.
				refrushBillList();
				break;
			case "disable_comfirm":
				// 禁用
				setStatus(false);
				break;

			default:
				break;
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		if ("model".equals(name)) {
			// Switching model drops the focused node, seeds built-in data, rebuilds the tree,
			// re-evaluates permissions and refreshes the list; with no focused node, setFilter
			// then shows no rows until a node is chosen.
			if (this.getModel().getValue("model") != null) {
				String modelId = ((DynamicObject) this.getModel().getValue("model")).getString("id");
				this.getPageCache().put("KEY_MODEL_ID", modelId);
				this.getPageCache().remove(TREENODEID);
				AnalysisPageServiceHelper.initStaticAnalysisTemp(LongUtil.toLong(modelId));
				refrushTree();
				refreshPermCache();
				refrushBillList();
			} else {
				// The field may not be cleared: the previous model id from the cache is written
				// back.
				this.getModel().setValue("model", this.getPageCache().get("KEY_MODEL_ID"));
			}

		}
	}

	@Override
	public void listRowClick(ListRowClickEvent evt) {
		super.listRowClick(evt);
		BillList billList = this.getView().getControl(BILL_LIST_AP);
		// Row-level checks run only when the focused catalog node itself is not cached as
		// read-only; otherwise the buttons stay as cacheTreeNodePerm left them.
		if (billList.getSelectedRows().size() > 0 && !StringUtil.equals("true", this.getPageCache().get(TREENODEPERM))) {
			Object[] selectNodeIds = billList.getSelectedRows().getPrimaryKeyValues();
			String catalogSelectField = "id,templatecatalog";
			QFBuilder catalogFilter = new QFBuilder();
			catalogFilter.add("id", "in", selectNodeIds);
			// Loads each selected plan's catalog id to test whether any of those catalogs, or one
			// of their ancestors, is read-only.
			DynamicObject[] catalog = BusinessDataServiceHelper.load(getEntryEntity(), catalogSelectField,
					catalogFilter.toArray());
			Set<String> cataLogIds = new HashSet<>(catalog.length);
			for (DynamicObject module : catalog) {
				String cataLogId = module.getString("templatecatalog.id");
				cataLogIds.add(cataLogId);
			}
			boolean isCatalogOnlyRead = isNodeReadOnly(cataLogIds);
			if (!isCatalogOnlyRead) {
				List<Long> readOnlyPerms = new ArrayList<>();
				// Reads the ids under key "2" of the permission map, which this class treats as
				// read-only; if any selected plan id is among them, the row buttons are disabled.
				readOnlyPerms.addAll(PermClassEntityHelper.getPermissionMap(getEntryEntity(),
						String.valueOf(getModelId()), String.valueOf(getUserId())).get("2"));
				// Buttons are first enabled and then disabled at the first selected plan found in
				// that list; bar_add is never touched here because isTreeClick is false.
				controlButtonEnable(true, false);
				for (DynamicObject module : catalog) {
					Long moduleId = module.getLong("id");
					if (readOnlyPerms.contains(moduleId)) {
						controlButtonEnable(false, false);
						break;
					}
				}
			} else {
				controlButtonEnable(false, false);
			}
		} else if (billList.getSelectedRows().size() == 0
				&& !StringUtil.equals("true", this.getPageCache().get(TREENODEPERM))) {
			// Clearing the selection re-enables the row buttons unless the focused node is cached
			// as read-only.
			controlButtonEnable(true, false);
		}
	}

	/**
	 * 列表标题点击打开事件
	 **/
	public void hyperLinkClick(HyperLinkClickEvent arg) {
		// Only the number column opens the plan; other hyperlink columns are ignored.
		if (arg.getFieldName().equals("number")) {
			ListSelectedRow currentRow = ((BillListHyperLinkClickEvent) arg).getCurrentRow();
			Long selectRowId = (Long) currentRow.getPrimaryKeyValue();

			IFormView mainview = getView().getMainView();
			// The page id joins entity, plan id, main page id and app id, so the same plan opened
			// from the same main page always gets the same page id; plan 42 gives
			// bcm_analysishelper42 followed by the page and app ids.
			String pageid = getEntryEntity() + selectRowId + mainview.getPageId() + getBizAppId();
			BaseShowParameter bs = new BaseShowParameter();
			bs.setFormId(getEntryEntity());
			bs.setPageId(pageid);
			bs.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			bs.setCustomParam("model", this.getPageCache().get("KEY_MODEL_ID"));
			bs.setCustomParam("template", this.getPageCache().get(TREENODEID));
			bs.setCustomParam("treelist", this.getPageCache().get("treelist"));
			bs.setCustomParam("type", "edit");
			// 设置返回监听事件
			CloseCallBack closeCallBack = new CloseCallBack(this, getEntryEntity());
			bs.setCloseCallBack(closeCallBack);
			bs.setPkId(selectRowId);
			bs.setStatus(OperationStatus.EDIT);
			getView().showForm(bs);
			getView().sendFormAction(getView());
		}

	}

	@Override
	protected String getTemplateCataLogEntryEntity() {
		return "bcm_anaysiscatalog";
	}

	@Override
	protected String getSelectFields() {
		return "id,name,number,parent";
	}

	@Override
	protected String getRootName() {
		return ResManager.loadKDString("方案分类", "AnaysisHelperSettingPlugin_0", "fi-bcm-formplugin", new Object[0]);
	}

	@Override
	protected void newTemplateCatalog(String nodeId, boolean isAddNew) {
		Map<String, Object> params = new HashMap<String, Object>(16);
		params.put("model", this.getPageCache().get("KEY_MODEL_ID"));
		CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_anaysiscatalog");
		if (isAddNew) {
			// 点击+号，新增一个子节点，传入父节点
			long id = Long.parseLong(nodeId);
			params.put("parent", id);
			params.put("type", "add");
			// 不传入id，代表新增
			showForm(getTemplateCataLogEntryEntity(), params, closeCallBack, ShowType.Modal, 0);
		} else {
			long id = Long.parseLong(nodeId);
			// 点击编辑，传入父节点，以及自身节点的id，代表修改
			params.put("parent", this.getPageCache().get("parent"));
			params.put("type", "edit");
			showForm(getTemplateCataLogEntryEntity(), params, closeCallBack, ShowType.Modal, id);

		}
	}

	@Override
	protected void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType,
			long id) {
		BaseShowParameter param = new BaseShowParameter();
		param.getOpenStyle().setShowType(showType);
		param.setFormId(formId);
		// Adds the catalog entity name to the caller's map, so the map passed in is changed by
		// this call.
		params.put("entity", this.getTemplateCataLogEntryEntity());
		param.setCaption(ResManager.loadKDString("方案分类", "AnaysisHelperSettingPlugin_0", "fi-bcm-formplugin", new Object[0]));
		// Id 0 marks a new record, and the form opens without a primary key; any other id opens
		// that record in EDIT status.
		if (id != 0) {
			param.setPkId(id);
			param.setStatus(OperationStatus.EDIT);
		}
		if (params.size() > 0) {
			param.setCustomParams(params);
		}
		if (closeCallBack != null) {
			param.setCloseCallBack(closeCallBack);
		}
		this.getView().showForm(param);
	}

	/**
	 * 打开分析助手设置页面
	 **/
	private void showAnaysisHelper() {
		// Opens the plan editor in a new main tab with the model, focused node, cached tree list
		// and type addnew; closing it fires addnewanalysis, which refreshes the list.
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		formShowParameter.setFormId(getEntryEntity());
		formShowParameter.setCustomParam("model", this.getPageCache().get("KEY_MODEL_ID"));
		formShowParameter.setCustomParam("classname", AnaysisHelperSettingPlugin.class.getName());
		formShowParameter.setCustomParam("template", this.getPageCache().get(TREENODEID));
		formShowParameter.setCustomParam("treelist", this.getPageCache().get("treelist"));
		formShowParameter.setCustomParam("type", "addnew");
		formShowParameter.setCloseCallBack(new CloseCallBack(this, ADDNEWANALYSISHELPER));
		this.getView().showForm(formShowParameter);
	}

	@Override
	protected void refrushBillList() {
		BillList billList = (BillList) this.getView().getControl(BILL_LIST_AP);
		// Clears the selection before reloading so rows picked earlier are not kept selected over
		// the new data.
		billList.setClearSelection(true);
		billList.refresh();
	}

	@Override
	public String getModelSign() {
		return "model";
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		// Both a model value and a focused node are required; otherwise the always-false condition
		// "1" != 1 leaves the list empty.
		if (this.getModel().getValue("model") != null && this.getPageCache().get(TREENODEID) != null) {
			BillList billList = (BillList) this.getView().getControl(BILL_LIST_AP);// 获取视图
			billList.setClearSelection(true);
			Long modelId = LongUtil.toLong(this.getPageCache().get("KEY_MODEL_ID"));// 获取模型
			Long focusTreeNodeId = LongUtil.toLong(this.getPageCache().get(TREENODEID));
			List<Map<String, String>> treeList = (List<Map<String, String>>) SerializationUtils
					.fromJsonString(this.getPageCache().get(TemplateConstant.TREELIST), List.class);
			List<String> list = new ArrayList<String>(16);
			// Fills the list from the cached tree starting at the focused node and then appends
			// the node itself, so the catalog filter always includes the focused node.
			queryAllChildNodeList(String.valueOf(focusTreeNodeId), treeList, list);
			list.add(String.valueOf(focusTreeNodeId));
			QFilter filter = new QFilter("model", "=", modelId).and(
					new QFilter("templatecatalog", "in", LongUtil.toLongList(list)));
			// Users with root permission on the model see every plan; for other users, the ids
			// that getPermCataLogIds returns for "1" are excluded.
			boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(
					Long.parseLong(RequestContext.get().getUserId()), String.valueOf(modelId));
			if (!adminUserBol) {
				Set<Long> noPermId = new HashSet<>(16);
				noPermId.addAll(AnalysisPageServiceHelper.getPermCataLogIds(getEntryEntity(), LongUtil.toLong(modelId),
						String.valueOf(this.getUserId()), "1"));
				// An empty set adds no clause, so no not-in condition with zero values is built.
				if (noPermId.size() != 0) {
					filter.and(new QFilter("id", "not in", noPermId));
				}
			}
			e.getQFilters().add(filter);// 添加过滤条件
			// Rows are listed in creation order.
			e.setOrderBy("createtime");
		} else {
			e.getQFilters().add(new QFilter("1", "!=", 1));
		}
	}

	/**
	 * 移动
	 **/
	private void showMovePage() {
		// The move form gets the model, entity names, plugin name and catalog-type filter; its
		// bcm_templatemove callback shows a toast and refreshes only when data comes back.
		BillList billList = (BillList) this.getView().getControl(BILL_LIST_AP);
		if (billList.getSelectedRows().size() == 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择要移动的助手方案。", "AnaysisHelperSettingPlugin_7", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		FormShowParameter para = new FormShowParameter();
		para.setFormId("bcm_templatemove");
		para.getOpenStyle().setShowType(ShowType.Modal);
		para.setCustomParam("KEY_MODEL_ID", this.getPageCache().get("KEY_MODEL_ID"));
		para.setCustomParam("entryentity", getEntryEntity());
		para.setCustomParam("cataLogEntryentity", getTemplateCataLogEntryEntity());
		para.setCustomParam("pluginName", getPluginName());
		para.setCustomParam("cataLogType", getCatalogtypeQFilter().recombine());
		CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_templatemove");
		para.setCloseCallBack(closeCallBack);
		this.getView().showForm(para);
	}

	private void deleteAnalysisHelperConfirm() {
		Object[] selectedIds = getSelectedIds();
		if (selectedIds != null && selectedIds.length > 0) {
			this.getView()
					.showConfirm(
							ResManager.loadKDString("请确认是否删除？", "AnaysisHelperSettingPlugin_1", "fi-bcm-formplugin",
									new Object[0]),
							MessageBoxOptions.OKCancel, new ConfirmCallBackListener(DELETEANALYSISHELPER, this));
		}
	}

	private void deleteAnalysisHelper() {
		// 获取列表中选中的方案
		Object[] selectIds = getSelectedIds();
		if (selectIds == null) {
			return;
		}
		QFilter filter = new QFilter("id", "in", selectIds);
		// All selected plans are checked first, and a single enabled plan cancels the whole
		// deletion, so nothing is deleted in part.
		Collection<DynamicObject> dys = BusinessDataServiceHelper
				.loadFromCache(selectIds, "bcm_analysishelper").values();
		for (DynamicObject dy : dys) {
			boolean status = dy.getBoolean("status");
			if (status) {
				this.getView().showTipNotification(ResManager.loadKDString("已启用的助手方案不可删除。", "AnaysisHelperSettingPlugin_8",
						"fi-bcm-formplugin", new Object[0]));
				return;
			}
		}
		// The returned count only decides whether to log and notify; when it is zero nothing is
		// shown.
		int issuccess = DeleteServiceHelper.delete("bcm_analysishelper", filter.toArray());
		if (issuccess != 0) {
			// Logs from the records loaded before the delete ran.
			writeOpLog(dys, true);
			this.getView().showSuccessNotification(
					ResManager.loadKDString("删除成功。", "FormListPlugin_6", "fi-bcm-formplugin", new Object[0]));
		}
	}

	/**
	 * Returns null with a tip when nothing is selected; callers treat null as a reason to stop.
	 */
	private Object[] getSelectedIds() {
		BillList billList = (BillList) this.getView().getControl(BILL_LIST_AP);
		if (billList.getSelectedRows().size() == 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择具体行。", "AnaysisHelperSettingPlugin_3", "fi-bcm-formplugin", new Object[0]));
			return null;
		}
		return billList.getSelectedRows().getPrimaryKeyValues();
	}

	/**
	 * 查询节点目录树键值对
	 */
	private SetMultimap<Long, Long> buildRelationMap() {
		SetMultimap<Long, Long> relationMap = HashMultimap.create();
		List<Map<String, String>> treeList = (List<Map<String, String>>) SerializationUtils
				.fromJsonString(this.getPageCache().get("treelist"), List.class);
		for (Map<String, String> tree : treeList) {
			Long parent = LongUtil.toLong(tree.get("parentid"));
			relationMap.put(parent, LongUtil.toLong(tree.get("id")));
		}
		return relationMap;
	}

	/**
	 * 递归获取目录下所有叶子节点
	 *
	 * @param focusNodeId
	 */
	private Set<Long> findLeafNodeList(Long focusNodeId, SetMultimap<Long, Long> relationMap) {
		Set<Long> leafNodeId = new HashSet<>(16);
		if (relationMap.get(focusNodeId) == null || relationMap.get(focusNodeId).size() == 0) {
			leafNodeId.add(focusNodeId);
		} else {
			Set<Long> childNodeList = relationMap.get(focusNodeId);
			for (Long childNode : childNodeList) {
				leafNodeId.addAll(findLeafNodeList(childNode, relationMap));
			}
		}
		return leafNodeId;
	}

	/**
	 * 复制助手方案
	 */
	private void copyTempalte() {
		// A model id is needed because permission classes for the copies are saved under it.
		if (Objects.isNull(this.getPageCache().get("KEY_MODEL_ID"))) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择体系", "AnaysisHelperSettingPlugin_20",
					"fi-bcm-formplugin", new Object[0]));
			return;
		}
		DynamicObject[] tempDy = this.getSelectedTempDynaObjs(ResManager.loadKDString("请选择具体行。",
				"DiscTemplateListPlugin_10", "fi-bcm-formplugin", new Object[0]));
		if (tempDy != null && tempDy.length > 0) {
			List<DynamicObject> saveDy = new ArrayList<>(tempDy.length);
			CloneUtils cloneUtils = new CloneUtils(true, true);
			Date date = new Date();
			Long currentUserId = RequestContext.get().getCurrUserId();
			for (DynamicObject obj : tempDy) {
				// Each copy appends "copy" to number and name; a result over 100 characters aborts
				// the whole copy before anything is saved, e.g. a 97-character number becomes 101
				// characters and stops.
				String newNumber = obj.getString("number") + "copy";
				if (newNumber.length() > 100) {
					this.getView().showErrorNotification(String.format(
							ResManager.loadKDString("所选数据复制时编码超长，请先修改编码。", "AnaysisHelperSettingPlugin_16",
									"fi-bcm-formplugin", new Object[0]),
							newNumber));
					return;
				}
				String newName = obj.getString("name") + "copy";
				if (newName.length() > 100) {
					this.getView().showErrorNotification(String.format(
							ResManager.loadKDString("所选数据复制时名称超长，请先修改名称。", "AnaysisHelperSettingPlugin_17",
									"fi-bcm-formplugin", new Object[0]),
							newNumber));
					return;
				}
				QFilter numberFilter = new QFilter("number", "=", newNumber).and(
						new QFilter("model", "=", obj.getLong("model.id")));
				// A copy whose number or name already exists in the same model is skipped with a
				// tip, while the other selected plans are still copied.
				if (QueryServiceHelper.exists("bcm_analysishelper", new QFilter[] { numberFilter })) {
					this.getView().showTipNotification(
							String.format(ResManager.loadKDString("%s：“方案编码”已存在。", "AnaysisHelperSettingPlugin_12",
									"fi-bcm-formplugin", new Object[0]), newNumber));
				} else {
					QFilter nameFilter = new QFilter("name", "=", newName).and(
							new QFilter("model", "=", obj.getLong("model.id")));
					if (QueryServiceHelper.exists("bcm_analysishelper", new QFilter[] { nameFilter })) {
						this.getView().showTipNotification(
								String.format(ResManager.loadKDString("%s：“方案名称”已存在。", "AnaysisHelperSettingPlugin_13",
										"fi-bcm-formplugin", new Object[0]), newName));
					} else {
						// The clone gets the current user and time as audit fields, starts
						// disabled and is not preset, so a copy never inherits an enabled state.
						DynamicObject newTemp = (DynamicObject) cloneUtils.clone(obj);
						newTemp.set("number", newNumber);
						newTemp.set("name", newName);
						newTemp.set("creator", currentUserId);
						newTemp.set("modifier", currentUserId);
						newTemp.set("createtime", date);
						newTemp.set("modifytime", date);
						newTemp.set("status", "0");
						newTemp.set("ispreset", false);
						saveDy.add(newTemp);
					}
				}
			}
			DynamicObject[] dyArr = new DynamicObject[saveDy.size()];
			// When every plan was skipped the array is empty; if the save returns no records, the
			// failure log covers all selected plans.
			DynamicObject[] successSave = SaveServiceHelper.save(saveDy.toArray(dyArr));
			Long modelId = Long.valueOf(this.getPageCache().get("KEY_MODEL_ID"));
			// Permission classes are stored for the objects in saveDy under the cached model id.
			PermClassEntityHelper.saveBathPermClass(saveDy, modelId, "permclass");
			String optionName = ResManager.loadKDString("复制", "TemplateListPlugin_2", "fi-bcm-formplugin", new Object[0]);
			String successOp = ResManager.loadKDString("复制成功。", "TemplateListPlugin_24", "fi-bcm-formplugin", new Object[0]);
			// 返回成功的记录的编码
			Set<String> successNumbers = new HashSet<>();
			for (DynamicObject success : successSave) {
				String number = success.getString("number");
				// Strips the four-character "copy" suffix to recover the source number, e.g.
				// A01copy gives A01, so writeCopyLog can match the sources that were copied.
				if (number.length() >= 4) {
					successNumbers.add(number.substring(0, number.length() - 4));
				}
			}
			if (successSave.length <= 0) {
				successOp = ResManager.loadKDString("复制失败。", "AnaysisHelperSettingPlugin_18", "fi-bcm-formplugin", new Object[0]);
				writeLog(Arrays.asList(tempDy), optionName, successOp);
			} else {
				this.writeCopyLog(tempDy, successNumbers, optionName, successOp);
			}
		}
	}

	/**
	 * Sorts the source plans by whether their number is among the recovered numbers; plans skipped
	 * for a duplicate number or name end up in the failure group.
	 */
	private void writeCopyLog(DynamicObject[] tempDy, Set<String> successNumbers, String optionName, String successOp) {
		List<DynamicObject> successList = new ArrayList<>(tempDy.length);
		List<DynamicObject> faildList = new ArrayList<>(tempDy.length);
		// 记录成功的写操作日志，记录失败的写操作日志
		for (DynamicObject dy : tempDy) {
			if (successNumbers.contains(dy.getString("number"))) {
				successList.add(dy);
			} else {
				faildList.add(dy);
			}
		}
		if (successList.size() > 0) {
			writeLog(successList, optionName, successOp);
		}
		if (faildList.size() > 0) {
			String faildOp = ResManager.loadKDString("复制失败。", "AnaysisHelperSettingPlugin_18", "fi-bcm-formplugin", new Object[0]);
			writeLog(faildList, optionName, faildOp);
		}
	}

	/**
	 * 记录操作日志
	 *
	 * @param dys
	 * @param optionName
	 * @param successOp
	 */
	private void writeLog(Collection<DynamicObject> dys, String optionName, String successOp) {
		// An empty collection writes nothing; otherwise each entry reads number;name followed by
		// the result text.
		if (dys.isEmpty()) {
			return;
		}
		List<String> opDescriptions = new ArrayList<>(16);
		for (DynamicObject dy : dys) {
			String option = dy.getString("number") + ";" + dy.getString("name") + " " + successOp;
			opDescriptions.add(option);
		}
		OperationLogUtil.batchWriteOperationLog(optionName, opDescriptions, Long.valueOf(getModelId()),
				getEntryEntity());
	}

	@Override
	protected void addListeners() {
		super.addListeners();
		addClickListeners("deletecatalog");
	}

	@Override
	public void checkPerm(String opkey) {
		// 目录事件、页面事件
		if ((opkey.equals("btn_addnew") || opkey.equals("btn_modify") || opkey.equals("deletecatalog")
				|| opkey.equals("btn_up") || opkey.equals("btn_down"))
				&& StringUtil.equals("true", this.getPageCache().get(TREENODEPERM))) {
			String tips = ResManager.loadKDString("当前方案分类您仅有“只读”权限，不能进行此操作。"
					,"AbstractBaseListPlugin_14","fi-bcm-formplugin",new Object[0]);
			throw new KDBizException(tips);
		}
		super.checkPerm(opkey);
	}

	/**
	 * A read-only node disables both the row buttons and bar_add, otherwise all are enabled; an
	 * empty id stores "noperm", which listRowClick and checkPerm treat like a writable node.
	 */
	protected void cacheTreeNodePerm(String treeNodeId) {
		if (!StringUtil.isEmptyString(treeNodeId)) {
			Set<String> treeNodeList = Sets.newHashSetWithExpectedSize(1);
			treeNodeList.add(treeNodeId);
			boolean isNodeOnlyRead = isNodeReadOnly(treeNodeList);
			this.getPageCache().put(TREENODEPERM, String.valueOf(isNodeOnlyRead));
			if (isNodeOnlyRead) {
				controlButtonEnable(false, true);
			} else {
				controlButtonEnable(true, true);
			}
		} else {
			this.getPageCache().put(TREENODEPERM, "noperm");
		}
	}

	/**
	 * 判断当前树节点是否只读
	 *
	 * @param nodeIds
	 */
	protected boolean isNodeReadOnly(Set<String> nodeIds) {
		String treeListCache = this.getPageCache().get("treelist");
		// Without a cached tree list nothing can be checked, and the result is false.
		if (Objects.nonNull(treeListCache)) {
			List<Map<String, String>> treeList = SerializationUtils.fromJsonString(treeListCache, List.class);
			List<Long> readOnlyIds = new ArrayList<>(16);
			// Read-only ids are fetched once and cached as JSON; refreshPermCache removes the
			// entry so the next call fetches them again.
			if (this.getPageCache().get(READONLY) == null) {
				readOnlyIds.addAll(this.getReadOnlyCataLogIds(getTemplateCataLogEntryEntity(), Long.valueOf(getModelId()),
						String.valueOf(this.getUserId())));
				this.getPageCache().put(READONLY, SerializationUtils.toJsonString(readOnlyIds));
			} else {
				readOnlyIds.addAll(SerializationUtils.fromJsonString(this.getPageCache().get(READONLY), List.class));
			}
			// Returns true at the first requested node that is read-only itself or has a read-only
			// ancestor; requested ids missing from the tree list are ignored.
			for (Iterator<Map<String, String>> iterator = treeList.iterator(); iterator.hasNext();) {
				Map<String, String> next = iterator.next();
				if (nodeIds.contains(next.get("id"))) {
					if (readOnlyIds.contains(LongUtil.toLong(next.get("id")))) {
						return true;
					} else {
						if (hasOnlyReadParentNode(treeList, next, readOnlyIds)) {
							return true;
						} 
					}
				}
			}
		}
		return false;
	}

	private List<Long> getReadOnlyCataLogIds(String entityName, Long modelId, String userId) {
		List<Long> readOnlyPerms = new ArrayList<>();
		readOnlyPerms.addAll(PermClassEntityHelper.getPermissionMap(entityName, String.valueOf(modelId), userId)
				.get("2"));
		return readOnlyPerms;
	}

	/**
	 * Walks up through parentid: at the matching parent entry it returns true or recurses one
	 * level higher, and when no entry matches, as at the root, it returns false. Node 30 under 20
	 * under 10, with 10 read-only: 30 finds 20, 20 finds 10, result true.
	 */
	private boolean hasOnlyReadParentNode(List<Map<String, String>> treeList, Map<String, String> node, List<Long> readOnlyIds) {
		for (Iterator<Map<String, String>> iterator = treeList.iterator(); iterator.hasNext();) {
			Map<String, String> next = iterator.next();
			if (node.get("parentid").equals(next.get("id"))) {
				if (readOnlyIds.contains(LongUtil.toLong(next.get("id")))) {
					return true;
				} else {
					return hasOnlyReadParentNode(treeList, next, readOnlyIds);
				}
			}
		}
		return false;
	}

	@Override
	public void refrushTree() {
		// All nodes are cleared before initTree rebuilds the tree, so nodes are not added twice.
		TreeView Tree = (TreeView) this.getControl("templatecatalog");
		Tree.deleteAllNodes();
		initTree();
	}

	/**
	 * Drops the cached read-only ids so the focused node is checked against freshly loaded
	 * permissions.
	 */
	private void refreshPermCache() {
		this.getPageCache().remove(READONLY);
		cacheTreeNodePerm(this.getPageCache().get(TREENODEID));
	}

	/**
	 * bar_add changes only on tree clicks, because it depends on the catalog node rather than on
	 * the selected rows.
	 */
	protected void controlButtonEnable(Boolean status, Boolean isTreeClick) {
		this.getView().setEnable(status, "bar_copy", "bar_delete", "bar_enable", "bar_disable",
				"move");
		if (isTreeClick) {
			this.getView().setEnable(status, "bar_add");
		}
	}

	@Override
	protected String getEntryEntity() {
		return "bcm_analysishelper";
	}

	/**
	 * 写日志
	 *
	 * @param dys
	 * @param issuccess
	 */
	private void writeOpLog(Collection<DynamicObject> dys, boolean issuccess) {
		String optionSuccess = "";
		if (issuccess) {
			optionSuccess = ResManager.loadKDString("删除成功", "RptAdjustdListPlugin_54",
					"fi-bcm-formplugin", new Object[0]);
		} else {
			optionSuccess = ResManager.loadKDString("删除失败", "RptAdjustdListPlugin_55",
					"fi-bcm-formplugin", new Object[0]);
		}
		List<String> opDescriptions = new ArrayList<>(dys.size());
		for (DynamicObject dy : dys) {
			String number = dy.getString("number");
			String name = dy.getString("name");
			// Entries without a name join the number directly to the result text, with no
			// separator.
			if (Objects.nonNull(name)) {
				String option = number + ";" + name + " " + optionSuccess;
				opDescriptions.add(option);
			} else {
				String option = number + optionSuccess;
				opDescriptions.add(option);
			}
		}
		// The log's model id comes from the form's modelId custom parameter, not from the page
		// cache.
		Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("modelId");
		OperationLogUtil.batchWriteOperationLog(
				ResManager.loadKDString("删除分析方案", "AnaysisHelperEditPlugin_16", "fi-bcm-formplugin", new Object[0]),
				opDescriptions, modelId, getEntryEntity());
	}
}
