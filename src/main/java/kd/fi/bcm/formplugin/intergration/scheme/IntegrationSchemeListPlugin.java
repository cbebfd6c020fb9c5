/*
 * Drives a list page of integration schemes for one selected model, with a catalog tree that
 * narrows the scheme grid. The model id and the focused tree node live in the page cache under
 * KEY_MODEL_ID and focusnodeid. modelChange caches the model, sets the grid's base filter and
 * rebuilds the tree. On each grid load, setFilter adds a catalog condition built from the focused
 * node and the include-children checkbox. Toolbar items open modal or tab forms for adding,
 * editing, moving, assigning, syncing and mapping schemes, and closedCallBack refreshes the tree
 * or grid when they return; both delete paths run inside a transaction.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterContainer;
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
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.integration.IntegrationServiceHelper;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

@Deprecated
public class IntegrationSchemeListPlugin extends AbstractBaseListPlugin {

	/**
	 * Key of the catalog tree control; the same string is the scheme field that links a scheme to
	 * its catalog in the query filters below.
	 */
	private final static String ctl_schemecatalog = "templatecatalog";// 方案分类树
	private final static String ctl_billlistap = "billlistap";// 列表
	private final static String ctl_model = "model"; // 所属模型
	/**
	 * Callback ids that tell the two confirm dialogs apart in confirmCallBack: one deletes a
	 * catalog, the other deletes the selected schemes.
	 */
	private final static String deletecatalog_confirm = "deletecatalog_confirm";
	private final static String deletescheme_confirm = "deletescheme_confirm";
	private final static String btn_addgroup = "btn_addgroup";
	private final static String btn_editgroup = "btn_editgroup";
	private final static String btn_delgroup = "btn_delgroup";
	/**
	 * Checkbox field: when true, getFilter also matches schemes in every descendant catalog, and
	 * ticking or clearing it reloads the grid through propertyChanged.
	 */
	private final static String ctl_checkbox_tree = "treecheckbox"; // 下级
	/**
	 * Close-callback id of the data-copy trigger form opened by actionSyncBd; closedCallBack
	 * routes it to callBackSync.
	 */
	private final static String closecallback_sync = "sync";
	@Override
	public void initialize() {
		super.initialize();
		// Points the filter panel at the scheme entity and gives it a localized title.
		FilterContainer fc = this.getControl("filtercontainerap");
		fc.setBillFormId("bcm_schemeentity");
		fc.setTitle(new LocaleString(ResManager.loadKDString("集成方案列表","IntegrationSchemeListPlugin_0","fi-bcm-formplugin", new Object[0])));
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only the three catalog buttons get click listeners here; toolbar items arrive through
		// itemClick instead.
		this.addClickListeners(btn_addgroup, btn_editgroup, btn_delgroup);
		TreeView treeView = this.getControl(ctl_schemecatalog);
		BillList billList = this.getControl(ctl_billlistap);
		FilterContainer fc = this.getControl("filtercontainerap");
		// A search in the filter panel only reloads the grid; the catalog condition is added again
		// by setFilter on that reload.
		fc.addSearchClickListener(evt -> {
			refreshBillList();
		});
		treeView.addTreeNodeClickListener(new TreeNodeClickListener() {
			@Override
			public void treeNodeClick(TreeNodeEvent evt) {
				TreeNodeClickListener.super.treeNodeClick(evt);
				// The clicked id must be cached before the refresh, because setFilter reads
				// focusnodeid while the grid reloads. The selection is cleared so rows picked
				// under the previous catalog are not acted on.
				getPageCache().put("focusnodeid", evt.getNodeId().toString());
				billList.clearSelection();
				refreshBillList();
			}
		});
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The opening page may pass the model id as a custom parameter; an empty value or "0"
		// means none was passed, so the user's saved model choice is used instead.
		String modelId = (String)getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
		if(StringUtils.isEmpty(modelId) || modelId.equals("0")) {
			modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model");
		}else {
			// 首次进入打开模型
			UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);
		}
		// With still no model, the grid gets a filter that matches no row (1 != 1), and because
		// KEY_MODEL_ID is never cached, validate() keeps blocking toolbar and catalog buttons.
		if (StringUtils.isEmpty(modelId) || modelId.equals("0")) {
			// 如果没有选中有模型的话，设置过滤，数据过滤掉
			BillList billList = this.getView().getControl(ctl_billlistap);
			billList.setFilter(new QFilter("1", "!=", "1"));
		} else {
			// Fills the model field, then modelChange caches the id, sets the grid filter and
			// builds the tree.
			this.getModel().setValue(ctl_model, modelId);
			modelChange(modelId);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Every handler except the model field waits until a model is in the page cache. Before
		// that, other property changes are ignored.
		if (!validate() && !ctl_model.equals(e.getProperty().getName())) {
			return;
		}
		String key = e.getProperty().getName();
		switch (key) {
		case ctl_model:
			// A cleared F7 selection (null) puts the cached model back into the field instead of
			// leaving it blank.
			String modelId = UserSelectUtil.getF7SelectId(this.getView(), ctl_model);
			if(modelId == null){
				getModel().setValue(ctl_model, getPageCache().get("KEY_MODEL_ID"));
				break;
			}
			String oldModelID =  getPageCache().get("KEY_MODEL_ID");
			// Reselecting the model that is already cached skips the save and the reload.
			if(modelId.equals(oldModelID)){
				return;
			}
			// The new choice is saved as the user's preference before modelChange rebuilds tree
			// and grid for it.
			UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);
			modelChange(modelId);
			break;
		case ctl_checkbox_tree:
			refreshBillList();
			break;
		default:
			break;
		}
	}
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		// No toolbar action runs until a model id is cached.
		if (!validate()) {
			return;
		}
		String key = evt.getItemKey();
		switch (key) {
		case "btn_addnew":
			// The integer is forwarded unchanged as the schemetype custom parameter of the
			// new-scheme form: 1 for the add button, 2 for the ledger button.
			actionAddNew(1);
			break;
		case "btn_addledger":
			actionAddNew(2);
			break;
		case "btn_delete":
			actionDelete();
			break;
		case "btn_move":
			actionMove();
			break;
		case "btn_assign":
			// 方案分配
			actionAssign();
			break;
		case "btn_dimmapping":
			// 维度映射
			actionDimmapping();
			break;
		case "btn_dimmember":
			// 成员映射
			actionDimmember();
			break;
		case "btn_dimcomb":
			// 组合映射
			actionDimcomb();
			break;
		case "btn_combformula":
			// 组合公式取数
			actionDimcombFormula();
			break;
		case "btn_syncbd":
			//基础数据同步
			actionSyncBd();
			break;
		case "btn_syncview":
			//查看同步结果界面
			actionSyncView();
			break;
		case "btn_refresh":
			actionRefresh();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Starts base-data sync for the first selected scheme. Only a scheme whose source system type
	 * number is not IERP is accepted; the data-copy trigger form then opens modally with that
	 * source system's number, and callBackSync runs the sync when it closes.
	 */
	private void actionSyncBd() {
		Object[] ids = getSelectedEntry();
		if(ids == null || ids.length == 0){
			getView().showTipNotification( ResManager.loadKDString("请勾选方案再进行移动操作","IntegrationSchemeListPlugin_1","fi-bcm-formplugin", new Object[0]));
			return;
		}
		QFBuilder qfbuiler = new QFBuilder();
		// Only ids[0] is used, even when several rows are selected.
		qfbuiler.add("id", "=", ids[0]);
		qfbuiler.add("sourcedatasys.srcsystype.number", "!=", "IERP");//非IERP系统
		DynamicObject dynaObj = QueryServiceHelper.queryOne("bcm_schemeentity", "sourcedatasys.srcsystype.number, sourcedatasys.number, sourcedatasys", qfbuiler.toArray());
		// A null row covers both an unknown scheme and one whose source system type is IERP, which
		// is why a single message serves both cases.
		if(dynaObj != null){
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("isc_data_copy_trigger_f7");
			Map<String,String> params = new HashMap<>();
			params.put("ds_srcsys_number", dynaObj.getString("sourcedatasys.number"));
			showParameter.setCustomParam("params", params);
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setCloseCallBack(new CloseCallBack(this, closecallback_sync));
			getView().showForm(showParameter);
		}else{
			getView().showTipNotification(ResManager.loadKDString("未找到来源系统或来源系统类型为当前系统。","IntegrationSchemeListPlugin_2","fi-bcm-formplugin", new Object[0]));
		}
	}

	/**
	 * Opens the data-copy execution list in a new main tab with an empty params map and no close
	 * callback, so this page does not refresh afterwards.
	 */
	private void actionSyncView() {
		ListShowParameter showParameter = new ListShowParameter();
		Map<String,String> params = new HashMap<>();
		showParameter.setCustomParam("params", params);
		showParameter.setBillFormId("isc_data_copy_execution");
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		this.getView().showForm(showParameter);
	}

	/**
	 * Handles the three catalog buttons. Each needs a cached model and a focused node, whose id is
	 * parsed from focusnodeid as a Long before the switch.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control c = (Control) evt.getSource();
		if(!validate()) {
			return;
		}
		if(StringUtils.isEmpty(getPageCache().get("focusnodeid"))) {
			return;
		}
		Long nodeId = Long.valueOf(getPageCache().get("focusnodeid"));
		switch (c.getKey().toLowerCase(Locale.ENGLISH)) {
		case btn_addgroup:
			// 新增分组
			newTemplateCatalog(nodeId, true);
			break;
		case btn_delgroup:
			// 删除方案分组
			if(nodeId.toString().equals(getPageCache().get("headnodeid"))){
				this.getView().showTipNotification(ResManager.loadKDString("根节点不能删除。","IntegrationSchemeListPlugin_3","fi-bcm-formplugin", new Object[0]));
				return;
			}
			// Refuses the delete when any scheme, in either scheme entity, sits in the focused
			// catalog or in one of its descendants.
			if(checkIsHasScheme(nodeId)){
				this.getView().showTipNotification(ResManager.loadKDString("当前分类下存在集成方案，不可删除。", "ISSchemeListPlugin_27", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			// The actual deletion happens in confirmCallBack after the user answers this dialog.
			this.getView().showConfirm(ResManager.loadKDString("删除方案分类将会删除该分类下所有方案，是否继续删除？","IntegrationSchemeListPlugin_4","fi-bcm-formplugin", new Object[0]),
					MessageBoxOptions.OKCancel, new ConfirmCallBackListener(deletecatalog_confirm, this));
			break;
		case btn_editgroup:
			//编辑分组
			newTemplateCatalog(nodeId, false);
			break;
		default:
			break;
		}
	}

	/**
	 * Collects the focused catalog and all its descendants, then probes both bcm_isscheme and
	 * bcm_schemeentity for one row whose catalog is among them; a hit in either entity is enough
	 * for true.
	 */
	private boolean checkIsHasScheme(Long nodeId) {
		List<Long> ids = getTempIds(nodeId);
		QFilter filter = new QFilter("templatecatalog", "in", ids);
		DynamicObject dyn_ids = QueryServiceHelper.queryOne("bcm_isscheme", "id",
				new QFilter[] { filter });
		DynamicObject dyn_ids_old = QueryServiceHelper.queryOne("bcm_schemeentity", "id",
				new QFilter[] { filter });
		return dyn_ids != null || dyn_ids_old != null;
	}

	/**
	 * Loads every catalog of the current model and keeps those whose ancestor chain reaches
	 * nodeId. The node itself is included, because isParent tests the starting row first. For
	 * example, with catalog 1 as root, 2 under 1 and 3 under 2, nodeId 2 yields [2, 3].
	 */
	private List<Long> getTempIds(Long nodeId) {
		List<Long> ids = new ArrayList<Long>(10);
		QFilter filter = new QFilter("model", "=", Long.valueOf(getModelId()));
		DynamicObjectCollection schemecatalogs = QueryServiceHelper.query("bcm_schemecatalog",
				"id,parent", new QFilter[] { filter });
		// Indexing the rows by id lets isParent climb the chain with one map lookup per level
		// rather than a query.
		Map<Long,DynamicObject> idDys = schemecatalogs.stream().collect(Collectors.toMap(e -> e.getLong("id"), e->e));
		schemecatalogs.forEach(e -> {
			if (isParent(e,nodeId, idDys)) {
				ids.add(e.getLong("id"));
			}
		});

		return ids;
	}

	/**
	 * Walks from e up through parent ids until it meets nodeId or leaves the map. The root's
	 * parent 0 is not a key, so the walk stops there with false. The comparison unboxes nodeId, so
	 * values are compared, not references.
	 */
	private boolean isParent(DynamicObject e, Long nodeId, Map<Long,DynamicObject> idDys) {
		while (e != null) {
			if (e.getLong("id") == nodeId) {
				return true;
			}
			e = idDys.get(e.getLong("parent"));
		}
		return false;
	}
	
	@Override
	public void listRowDoubleClick(ListRowClickEvent evt) {
		super.listRowDoubleClick(evt);
		actionEdit();
		evt.setCancel(true);
	}
	
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs e) {
		// A hyperlink click in the grid leads to the same custom edit form, and the default link
		// action is cancelled.
		super.billListHyperLinkClick(e);
		actionEdit();
		e.setCancel(true);
	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent mbce) {
		super.confirmCallBack(mbce);
		String callBackId = mbce.getCallBackId();
		switch (callBackId) {
		// Removes the focused catalog row, then every bcm_schemeentity scheme whose
		// templatecatalog is that catalog, together with the scheme's dependent data, all in one
		// transaction.
		case deletecatalog_confirm:
			if (MessageBoxResult.Yes.equals(mbce.getResult())) {
				TreeView tree = this.getControl(ctl_schemecatalog);
				// The id comes from the tree's focus state at confirm time, not from focusnodeid.
				Map<String, Object> map = tree.getTreeState().getFocusNode();
				String nodeId = (String) map.get("id");// 获取当前选中节点
				QFilter filter = new QFilter("id", "=", ConvertUtil.convertStrToLong(nodeId));
				// Any failure marks the transaction for rollback and is rethrown as a business
				// exception, so the refresh and success message below are skipped.
				try(TXHandle tx = TX.required()){
					try {
						BusinessDataWriter.delete("bcm_schemecatalog", new QFilter[] { filter });
						filter = new QFilter("templatecatalog", "=", ConvertUtil.convertStrToLong(nodeId));
						// Only schemes placed directly in the deleted catalog are collected, and
						// only from bcm_schemeentity.
						DynamicObjectCollection dyn_ids = QueryServiceHelper.query("bcm_schemeentity", "id",
								new QFilter[] { filter });
						// 删除该分类下的方案
						if (dyn_ids != null && dyn_ids.size() > 0) {
							List<Long> ids = new ArrayList<>();
							dyn_ids.forEach(dyn -> {
								ids.add(dyn.getLong("id"));
							});
							doDelete(ids);
						}
					} catch (Exception e1) {
						tx.markRollback();
						throw new KDBizException(e1.toString());
					}
				}
				refreshTree();
				refreshBillList();
				this.getView().showSuccessNotification(ResManager.loadKDString("删除成功","IntegrationSchemeListPlugin_5","fi-bcm-formplugin", new Object[0]));
			}
			break;
		case deletescheme_confirm:
			if (MessageBoxResult.Yes.equals(mbce.getResult())) {
				// The selection is read again at confirm time; with none, no delete runs and only
				// the refresh and message below happen.
				Object[] ids = getSelectedEntry();
				if (ids != null) {
					List<Long> idlist = new ArrayList<>(10);
					for (Object id : ids) {
						// Primary keys come back as Objects and are turned into Long values
						// through their string form.
						idlist.add(Long.valueOf(id.toString()));
					}
					try(TXHandle tx = TX.required()){
						try {
							doDelete(idlist);
						} catch (Exception e1) {
							tx.markRollback();
							throw new KDBizException(e1.toString());
						}
					}
				}
				refreshBillList();
				this.getView().showSuccessNotification(ResManager.loadKDString("删除成功","IntegrationSchemeListPlugin_5","fi-bcm-formplugin", new Object[0]));
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 模型切换
	 * 
	 * @param modelid 模型id
	 */
	private void modelChange(String modelid) {
		// The put must come first: initTree reads KEY_MODEL_ID from the cache, and validate()
		// starts passing only once it is set.
		getPageCache().put("KEY_MODEL_ID", modelid);
		// The model condition becomes the grid's base filter parameter; the catalog condition is
		// added separately on each load through setFilter.
		FilterParameter fp = new FilterParameter();
		QFilter filter = new QFilter("model", "=", modelid);
		fp.setFilter(filter);
		BillList billList = this.getControl(ctl_billlistap);
		billList.setFilterParameter(fp);
		refreshTree();
		refreshBillList();
	}

	/** 刷新树 */
	private void refreshTree() {
		TreeView tree = this.getControl(ctl_schemecatalog);
		// All nodes are dropped before initTree adds the rebuilt root, so old and new nodes do not
		// sit side by side.
		tree.deleteAllNodes();
		initTree();
	}

	/** 刷新方案列表 */
	private void refreshBillList() {
		BillList billList = this.getControl(ctl_billlistap);
		// Clearing after the refresh keeps rows selected before the reload from carrying over.
		billList.refresh();
		billList.clearSelection();
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		// Adds the catalog condition to the filters the grid already has on each load.
		e.getQFilters().add(getFilter());
	}

	/**
	 * 获得过滤条件
	 */
	private QFilter getFilter() {
		// Before any node is focused this returns 1 = 0, which matches nothing. Otherwise it
		// matches the focused catalog, or that catalog and its descendants when the box is ticked.
		// For example, with cached nodes 10 (parent 0), 11 (parent 10) and 12 (parent 11),
		// focusing 10 with the box ticked gives templatecatalog = 10 or templatecatalog in (11,
		// 12).
		String nodeid = getPageCache().get("focusnodeid");
		if (nodeid == null) {
			return new QFilter("1", "=", 0);
		}
		// 是否包含下级
		boolean isallchild = Boolean.parseBoolean(this.getModel().getValue(ctl_checkbox_tree).toString());
		QFilter qFilter1 = new QFilter("templatecatalog", "=", ConvertUtil.convertObjToLong(nodeid));

		QFilter qFilter2 = null;
		if (isallchild) {
			// Reads the flat node list cached by initTree rather than querying again; each entry
			// holds id, number, name and parentid as strings.
			List<Map<String, String>> treeList = (List<Map<String, String>>) SerializationUtils
					.fromJsonString(getPageCache().get("treelist"), List.class);
			List<String> list = new ArrayList<String>();
			queryAllChildNodeList(nodeid, treeList, list);
			// A leaf node gives an empty list, and then only the direct condition is returned.
			if (list.size() > 0) {
				qFilter2 = new QFilter("templatecatalog", "in", ConvertUtil.convertListToLong(list));
			}
		}
		if(qFilter2 == null) {
			return qFilter1;
		}
		// 过滤条件
		return qFilter1.or(qFilter2);
	}

	/**
	 * Depth-first collection of descendant ids: each entry whose parentid equals nodeid is added,
	 * then its own children are searched, so grandchildren follow their parent in the list. The
	 * list passed in is filled and also returned.
	 */
	private List<String> queryAllChildNodeList(String nodeid, List<Map<String, String>> treeList,
			List<String> allnodelist) {
		for (Map<String, String> m : treeList) {
			// Each cached entry has a parentid string, since initTree builds it from
			// parent.toString().
			if (m.get("parentid").equals(nodeid)) {
				allnodelist.add(m.get("id"));
				queryAllChildNodeList(m.get("id"), treeList, allnodelist);
			}
		}
		return allnodelist;
	}

	/**
	 * 初始化树形
	 */
	@SuppressWarnings("unchecked")
	private void initTree() {
		TreeNode schemecatalog = new TreeNode();
		String algoKey = this.getClass().getName();
		String modelID = getPageCache().get("KEY_MODEL_ID");
		String entityName = "bcm_schemecatalog";
		String selectFields = "id,name,number,parent";
		QFilter fmodelid = new QFilter("model", "=", ConvertUtil.convertObjToLong(modelID));
		QFilter[] filters = { fmodelid };
		String orderBys = "id";
		Long rootid = null;
		DynamicObjectCollection dcs = QueryServiceHelper.query(algoKey, entityName, selectFields, filters, orderBys);
		List<Map<String, String>> treeList = new ArrayList<>();
		if (dcs != null && dcs.size() > 0) {
			for (DynamicObject task : dcs) {
				Map<String, String> memberMap = new HashMap<>();
				memberMap.put("id", task.get("id").toString());
				memberMap.put("number", (String) task.get("number"));
				memberMap.put("name", (String) task.get("name"));
				memberMap.put("parentid", task.get("parent").toString());
				treeList.add(memberMap);
				// The row with parent 0 is the root; focus and the root marker are both reset to
				// it, so each rebuild moves focus back to the root.
				if ("0".equals(task.get("parent").toString())) {
					rootid = task.getLong("id");
					getPageCache().put("focusnodeid", rootid.toString());
					getPageCache().put("headnodeid", rootid.toString());
				}
			}
		} else {
			// The new root row is saved to the database, but no entry for it is added to treeList,
			// so the tree starts with only the root.
			rootid = GlobalIdUtil.genGlobalLongId();
			setDefaultRootNode(modelID, rootid);
			getPageCache().put("focusnodeid", rootid.toString());
			getPageCache().put("headnodeid", rootid.toString());
		}

		// If rows exist but none has parent 0, rootid stays null and the root node gets an empty
		// id.
		schemecatalog.setId(rootid != null ? rootid.toString() : "");
		schemecatalog.setParentid("");
		schemecatalog.setText(ResManager.loadKDString("方案分类","IntegrationSchemeListPlugin_6","fi-bcm-formplugin", new Object[0]));
		// The flat list is cached for getFilter and closedCallBack, which read it later without a
		// query.
		getPageCache().put("treelist", SerializationUtils.toJsonString(treeList));
		// BCMTreeUtils hangs the entries under the root id and expands them before the tree is
		// added and focused.
		BCMTreeUtils.setEntryNode(schemecatalog, treeList, rootid != null ? rootid.toString() : "");
		BCMTreeUtils.spreadAllNode(schemecatalog);
		TreeView tree = this.getControl(ctl_schemecatalog);
		tree.addNode(schemecatalog);
		tree.focusNode(schemecatalog);
	}

	/**
	 * 新增或编辑方案分组
	 */
	private void newTemplateCatalog(Long nodeId, boolean isAddNew) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("model", getPageCache().get("KEY_MODEL_ID"));
		CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_schemecatalog");
		if (isAddNew) {
			Long id = nodeId;
			params.put("parent", id);
			showForm("bcm_schemecatalog", params, closeCallBack, ShowType.Modal, 0L);
		} else{
			if (nodeId.toString().equals(getPageCache().get("headnodeid"))) {
				getView().showTipNotification(ResManager.loadKDString("根节点不能修改。","IntegrationSchemeListPlugin_7","fi-bcm-formplugin", new Object[0]));
			} else {
				showForm("bcm_schemecatalog", params, closeCallBack, ShowType.Modal, nodeId);
			}
		}
	}

	/**
	 * 打开页面
	 * 
	 * @param formId
	 * @param params
	 * @param closeCallBack
	 * @param showType
	 * @param id
	 */
	private void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType,
			Long id) {
		// An id of 0 means a new record: only a non-zero id sets the primary key and edit status.
		// An empty params map and a null callback are simply not applied.
		BaseShowParameter param = new BaseShowParameter();
		param.getOpenStyle().setShowType(showType);
		param.setFormId(formId);
		if (id != 0L) {
			param.setPkId(id);
			param.setStatus(OperationStatus.EDIT);
		}
		if (params.size() > 0) {
			param.setCustomParams(params);// 传递参数
		}
		if (closeCallBack != null) {
			param.setCloseCallBack(closeCallBack);
		}
		this.getView().showForm(param);
	}

	/**
	 * 回调修改树形或者列表数据
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		// Action ids match the form or callback names given when each child form was opened.
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		switch (actionId) {
		case "bcm_schemeentity":
			// The scheme add or edit form: a save_success return shows a message, and the grid
			// reloads whatever came back.
			if (evt.getReturnData() != null) {
				if ("save_success".equals(evt.getReturnData())) {
					this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。","IntegrationSchemeListPlugin_8","fi-bcm-formplugin", new Object[0]));
				}
			}
			refreshBillList();
			break;
		case "bcm_schemecatalog":
			// The catalog form returns a list of ids. After the rebuild has moved focus to the
			// root, the first returned id is refocused; a null or empty return leaves tree and
			// grid as they were.
			JSONArray ids = evt.getReturnData() == null ? null : new JSONArray((List<Object>) evt.getReturnData());
			if (ids != null && ids.size() > 0) {
				refreshTree();

				// Matching uses the treelist just cached by refreshTree, so a catalog added a
				// moment ago is found.
				String nodeid = ids.get(0).toString();
				List<Map<String, String>> treeList = (List<Map<String, String>>) SerializationUtils
						.fromJsonString(getPageCache().get("treelist"), List.class);
				for (Map<String, String> m : treeList) {
					if (nodeid.equals(m.get("id"))) {
						TreeNode node = new TreeNode(m.get("parentid"), m.get("id"), m.get("name"));
						((TreeView) this.getControl(ctl_schemecatalog)).focusNode(node);
						// Caching the id keeps getFilter in step with the visible focus before the
						// grid reloads.
						getPageCache().put("focusnodeid", nodeid);
					}
				}
				refreshBillList();
			}
			break;
		case "bcm_schememove":
			// Moving schemes changes their catalogs, so tree and grid are both rebuilt whatever
			// the form returns.
			refreshTree();
			refreshBillList();
			break;
		case closecallback_sync:
			callBackSync(evt.getReturnData());
			break;
		default:
			break;
		}
	}

	@SuppressWarnings("unchecked")
	private void callBackSync(Object returnData) {
		Object[] ids = getSelectedEntry();
		if (ids == null || ids.length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请勾选方案再进行删除操作","IntegrationSchemeListPlugin_9","fi-bcm-formplugin", new Object[0]));
			return;
		}
		// A null or empty return leaves schemes empty, and the method returns below without
		// syncing.
		List<Map<String, Object>> returnDataList = returnData == null ? null : (List<Map<String, Object>>) returnData;
		List<String> schemes = new ArrayList<>();
		if (returnDataList != null && returnDataList.size() > 0) {
			returnDataList.forEach(e -> {
				String number = e.get("number").toString();
				// The contains check drops repeats while keeping first-seen order; returned
				// numbers A, B, A give [A, B].
				if (!schemes.contains(number)) {
					schemes.add(number);
				}
			});
		}
		if (schemes.isEmpty()) {
			return;
		}
		QFBuilder qfbuiler = new QFBuilder();
		qfbuiler.add("id", "=", ids[0]);
		// Unlike actionSyncBd, this lookup has no IERP condition; it only reads the selected
		// scheme's source system.
		DynamicObject dynaObj = QueryServiceHelper.queryOne("bcm_schemeentity",
				"sourcedatasys.srcsystype.number, sourcedatasys.number, sourcedatasys",
				qfbuiler.toArray());
		if (dynaObj != null) {
			Map<String, Object> syncParam = new HashMap<>();
			syncParam.put("srcsysid", dynaObj.getLong("sourcedatasys"));
			syncParam.put("srcsysnumber", dynaObj.getString("sourcedatasys.number"));
			syncParam.put("srcsystype", dynaObj.getString("sourcedatasys.srcsystype.number"));
			syncParam.put("schemes", schemes);
			IntegrationServiceHelper.syncBaseData(syncParam);
			getView().showSuccessNotification(ResManager.loadKDString("同步成功","IntegrationSchemeListPlugin_10","fi-bcm-formplugin", new Object[0]));
		} else {
			getView().showTipNotification(ResManager.loadKDString("未找到来源系统或来源系统类型为当前系统。","IntegrationSchemeListPlugin_2","fi-bcm-formplugin", new Object[0]));
		}
	}

	/**
	 * 首次进入时，方案分类根节点的设置
	 * 
	 * @param modelid
	 *            模型id
	 * @param rootid
	 *            根节点id
	 */
	private static void setDefaultRootNode(String modelid, Long rootid) {
		// Builds and saves the root catalog row directly through BusinessDataWriter: parent 0
		// marks it as the root for initTree, number and longnumber are root, and creator and
		// modifier are the current request user.
		DynamicObject catalogTree = BusinessDataServiceHelper.newDynamicObject("bcm_schemecatalog");

		catalogTree.set("id", rootid);
		catalogTree.set("number", "root");
		catalogTree.set("model", modelid);
		catalogTree.set("name", new LocaleString(ResManager.loadKDString("方案分类","IntegrationSchemeListPlugin_6","fi-bcm-formplugin", new Object[0])));
		catalogTree.set("parent", 0);
		catalogTree.set("longnumber", "root");
		catalogTree.set("status", "C");
		catalogTree.set("enable", 1);
		catalogTree.set("modifier", RequestContext.get().getUserId());
		catalogTree.set("creator", RequestContext.get().getUserId());
		catalogTree.set("modifytime", TimeServiceHelper.now());
		catalogTree.set("createtime", TimeServiceHelper.now());
		BusinessDataWriter.save(catalogTree.getDynamicObjectType(), new Object[] { catalogTree });
	}

	/**
	 * 方案新增
	 */
	private void actionAddNew(int schemetype) {
		// The new-scheme form receives the cached model, the focused catalog id wrapped in a JSON
		// string under catalog, and the schemetype; its bcm_schemeentity close callback makes
		// closedCallBack reload the grid.
		String catalogId = getPageCache().get("focusnodeid");
		JSONObject catalog = new JSONObject();
		catalog.put("id", catalogId);
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bcm_schemeentity");
		formShowParameter.setCustomParam("KEY_MODEL_ID", this.getPageCache().get("KEY_MODEL_ID"));
		formShowParameter.setCustomParam("catalog", catalog.toJSONString());
		formShowParameter.setCustomParam("schemetype", schemetype);
		formShowParameter.setParentPageId(this.getView().getPageId());
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCaption(ResManager.loadKDString("方案新增","IntegrationSchemeListPlugin_11","fi-bcm-formplugin", new Object[0]));
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_schemeentity"));
		this.getView().showForm(formShowParameter);
	}

	/**
	 * Opens the focused row, not every selected row, in edit mode, and does nothing when no row is
	 * selected. The row is loaded through the list model only to read its id.
	 */
	private void actionEdit() {
		BillList list = this.getControl(ctl_billlistap);
		if (!list.getSelectedRows().isEmpty()) {
			DynamicObject dynamicObject = list.getModel().loadReferenceData(list.getEntityType(),
					list.getFocusRowPkId());
			String id = dynamicObject.get("id").toString();
			Map<String, Object> openParameter = new HashMap<String, Object>();
			openParameter.put("formId", "bcm_schemeentity");
			openParameter.put("pkId", id);
			FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(openParameter);
			formShowParameter.setStatus(OperationStatus.EDIT);
			formShowParameter.setCustomParam("KEY_MODEL_ID", this.getPageCache().get("KEY_MODEL_ID"));
			formShowParameter.setParentPageId(this.getView().getPageId());
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			formShowParameter.setCaption(ResManager.loadKDString("方案编辑","IntegrationSchemeListPlugin_12","fi-bcm-formplugin", new Object[0]));
			formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_schemeentity"));
			this.getView().showForm(formShowParameter);
		}
	}
	/**
	 * Looks up which selected schemes have assignment rows in the current model. If any do, their
	 * names are listed in the confirm text; otherwise a plain confirm is shown. Both answers go to
	 * deletescheme_confirm, which does the delete.
	 */
	private void actionDelete() {
		Object[] ids = getSelectedEntry();
		if (ids == null || ids.length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请勾选方案再进行删除操作","IntegrationSchemeListPlugin_9","fi-bcm-formplugin", new Object[0]));
			return;
		}
		List<Long> idlist = new ArrayList<>(ids.length);
		for (Object id : ids) {
			idlist.add(Long.valueOf(id.toString()));
		}
		DynamicObjectCollection assignSchemeCol = QueryServiceHelper.query("bcm_schemeassignentity", "scheme",
				new QFBuilder().add("model", "=", Long.valueOf(getModelId())).add("scheme", "in", idlist).toArray());
		// For example, selecting schemes 5 and 6 when only 6 is assigned gives a message that
		// names scheme 6 only.
		if (assignSchemeCol.size() != 0) {
			List<Object> assignSchemes = new ArrayList<>();
			assignSchemeCol.forEach(e -> {
				assignSchemes.add(e.getLong("scheme"));
			});
			DynamicObjectCollection schemeNamesColl = QueryServiceHelper.query("bcm_schemeentity", "name",
					new QFBuilder().add("model", "=", Long.valueOf(getModelId())).add("id", "in", assignSchemes).toArray());
			StringBuilder schemenames = new StringBuilder(ResManager.loadKDString("其中方案 ","IntegrationSchemeListPlugin_13","fi-bcm-formplugin", new Object[0]));
			for (DynamicObject name : schemeNamesColl) {
				schemenames.append(name.get("name").toString()).append(" ");
			}
			schemenames.append(ResManager.loadKDString("已分配，确认是否删除？","IntegrationSchemeListPlugin_14","fi-bcm-formplugin", new Object[0]));
			this.getView().showConfirm(schemenames.toString(), MessageBoxOptions.OKCancel,
					new ConfirmCallBackListener(deletescheme_confirm, this));
		} else {
			this.getView().showConfirm(ResManager.loadKDString("确认是否删除？","IntegrationSchemeListPlugin_15","fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
					new ConfirmCallBackListener(deletescheme_confirm, this));
		}
	}
	
	/**
	 * 移动至
	 */
	private void actionMove() {
		// Passes the cached model and the selected primary keys to the move form; on close the
		// bcm_schememove callback rebuilds tree and grid.
		Object[] ids = getSelectedEntry();
		if (ids == null || ids.length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请勾选方案再进行移动操作","IntegrationSchemeListPlugin_1","fi-bcm-formplugin", new Object[0]));
			return;
		}
		String modelkey = getPageCache().get("KEY_MODEL_ID");

		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("bcm_schememove");
		showParameter.setCustomParam("KEY_MODEL_ID", modelkey);
		showParameter.setCustomParam("nodeids", ids);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCloseCallBack(new CloseCallBack(this, "bcm_schememove"));
		this.getView().showForm(showParameter);

	}

	/**
	 * 方案分配
	 */
	private void actionAssign() {
		// Unlike the other actions this one opens with no selection too, in which case rows is
		// null; the form opens in a new main tab with no close callback.
		Object[] rows = getSelectedEntry();
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bcm_schemeassign");
		formShowParameter.setCustomParam("KEY_MODEL_ID", this.getPageCache().get("KEY_MODEL_ID"));
		formShowParameter.setCustomParam("rows", rows);
		formShowParameter.setParentPageId(this.getView().getPageId());
		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		formShowParameter.setCaption(ResManager.loadKDString("方案分配","IntegrationSchemeListPlugin_16","fi-bcm-formplugin", new Object[0]));
		this.getView().showForm(formShowParameter);
	}

	/**
	 * 维度映射
	 */
	private void actionDimmapping() {
		// Opens the dimension mapping form for the first selected scheme, or its welkin variant
		// when the scheme's adapter is 9. The form receives the scheme id, the adapter as
		// schemetype, and the source and target system ids.
		if (!selectSchemeValidator())
			return;
		// selectSchemeValidator has already shown the tip, so this second check only returns
		// quietly.
		Object[] selectedEntry = getSelectedEntry();
		if (selectedEntry == null || selectedEntry.length == 0)
			return;
		String id = selectedEntry[0].toString();
		String openPageEntity = "bcm_dimmapping";
		// getAdapter runs its own query, so the same scheme is queried again for each value read
		// below.
		if (getAdapter(Long.parseLong(id)) == 9) {
			openPageEntity = "bcm_dimmappingwelkin";
		}
		Map<String, Object> openParameter = new HashMap<>();
		openParameter.put("formId", openPageEntity);
		FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(openParameter);
		formShowParameter.setStatus(OperationStatus.EDIT);
		formShowParameter.setCustomParam("KEY_MODEL_ID", this.getPageCache().get("KEY_MODEL_ID"));
		formShowParameter.setParentPageId(this.getView().getPageId());
		formShowParameter.setCustomParam("schemeObj_id", id);
		formShowParameter.setCustomParam("schemetype", getAdapter(Long.parseLong(id)));
		formShowParameter.setCustomParam("schemeSrcSysId", getSchemeSrcSysId(Long.parseLong(id)));
		formShowParameter.setCustomParam("schemeTarSysId", getSchemeTarSysId(Long.parseLong(id)));
		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		formShowParameter.setCaption(ResManager.loadKDString("维度映射","IntegrationSchemeListPlugin_17","fi-bcm-formplugin", new Object[0]));
		formShowParameter.setCloseCallBack(new CloseCallBack(this, openPageEntity));
		this.getView().showForm(formShowParameter);
	}

	/**
	 * 成员映射
	 */
	private void actionDimmember() {
		// Member mapping needs saved dimension mapping data first: the dimension mapping rows for
		// this scheme and model are loaded from the matching entity, and an error is shown when
		// there are none. Adapter 9 switches both the checked entity and the opened form to their
		// welkin variants.
		if (!selectSchemeValidator())
			return;
		Object[] selectedEntry = getSelectedEntry();
		if (selectedEntry == null || selectedEntry.length == 0)
			return;
		String schemeId = selectedEntry[0].toString();
		// 根据方案适配器判断该打开哪个成员映射界面
		String openPageEntity = "bcm_dimmembermapping";
		String dimmappingPageEntity = "bcm_dimmapping";
		if (getAdapter(Long.parseLong(schemeId)) == 9) {
			openPageEntity = "bcm_dimmembwelkin";
			dimmappingPageEntity = "bcm_dimmappingwelkin";
		}
		String modelId = getPageCache().get("KEY_MODEL_ID");
		QFilter schemeIdFilter = new QFilter("scheme", "=", ConvertUtil.convertStrToLong(schemeId));
		QFilter modelFilter = new QFilter("model", "=", ConvertUtil.convertStrToLong(modelId));
		//校验维度映射是否有数据
		DynamicObject[] dimmappingObjs = BusinessDataServiceHelper.load(dimmappingPageEntity, "id, srcdim, tagdim",
				new QFilter[] { modelFilter, schemeIdFilter });
		if (dimmappingObjs == null || dimmappingObjs.length == 0) {
			this.getView().showErrorNotification(ResManager.loadKDString("请先进入维度映射界面保存数据","IntegrationSchemeListPlugin_18","fi-bcm-formplugin", new Object[0]));
			return;
		} else {
			Map<String, Object> openParameter = new HashMap<>();
			openParameter.put("formId", openPageEntity);
			FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(openParameter);
			formShowParameter.setStatus(OperationStatus.EDIT);
			formShowParameter.setCustomParam("KEY_MODEL_ID", this.getPageCache().get("KEY_MODEL_ID"));
			formShowParameter.setParentPageId(this.getView().getPageId());
			formShowParameter.setCustomParam("schemeObj_id", schemeId);
			formShowParameter.setCustomParam("schemetype", getAdapter(Long.parseLong(schemeId)));
			formShowParameter.setCustomParam("schemeSrcSysId", getSchemeSrcSysId(Long.parseLong(schemeId)));
			formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			formShowParameter.setCaption(ResManager.loadKDString("成员映射","IntegrationSchemeListPlugin_19","fi-bcm-formplugin", new Object[0]));
			formShowParameter.setCloseCallBack(new CloseCallBack(this, openPageEntity));
			this.getView().showForm(formShowParameter);
		}
	}

	/**
	 * 组合映射
	 */
	private void actionDimcomb() {
		// Same flow as actionDimmapping for the combination mapping form, without the target
		// system id.
		if (!selectSchemeValidator())
			return;
		Object[] selectedEntry = getSelectedEntry();
		if (selectedEntry == null || selectedEntry.length == 0)
			return;
		String id = selectedEntry[0].toString();
		String openPageEntity = "bcm_dimcombmapping";
		if (getAdapter(Long.parseLong(id)) == 9)
			openPageEntity = "bcm_dimcombwelkin";
		Map<String, Object> openParameter = new HashMap<>();
		openParameter.put("formId", openPageEntity);
		FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(openParameter);
		formShowParameter.setStatus(OperationStatus.EDIT);
		formShowParameter.setCustomParam("KEY_MODEL_ID", this.getPageCache().get("KEY_MODEL_ID"));
		formShowParameter.setParentPageId(this.getView().getPageId());
		formShowParameter.setCustomParam("schemeObj_id", id);
		formShowParameter.setCustomParam("schemeSrcSysId", getSchemeSrcSysId(Long.parseLong(id)));
		formShowParameter.setCustomParam("schemetype", getAdapter(Long.parseLong(id)));
		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		formShowParameter.setCaption(ResManager.loadKDString("组合映射","IntegrationSchemeListPlugin_20","fi-bcm-formplugin", new Object[0]));
		formShowParameter.setCloseCallBack(new CloseCallBack(this, openPageEntity));
		this.getView().showForm(formShowParameter);
	}

	/**
	 * 组合公式取数
	 */
	private void actionDimcombFormula() {
		// Opens the combination mapping form with isage set to true. Adapter 9 would pick the
		// welkin form, which this action turns away with an error, so only other adapters reach
		// the form.
		if (!selectSchemeValidator())
			return;
		Object[] selectedEntry = getSelectedEntry();
		if (selectedEntry == null || selectedEntry.length == 0)
			return;
		String id = selectedEntry[0].toString();
		String openPageEntity = "bcm_dimcombmapping";
		if (getAdapter(Long.parseLong(id)) == 9) {
			openPageEntity = "bcm_dimcombwelkin";
		}
		if (!"bcm_dimcombmapping".equals(openPageEntity)) {
			this.getView().showErrorNotification(ResManager.loadKDString("暂不支持设置公式取数","IntegrationSchemeListPlugin_21","fi-bcm-formplugin", new Object[0]));
			return;
		}
		Map<String, Object> openParameter = new HashMap<>();
		openParameter.put("formId", openPageEntity);
		FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(openParameter);
		formShowParameter.setStatus(OperationStatus.EDIT);
		formShowParameter.setCustomParam("KEY_MODEL_ID", this.getPageCache().get("KEY_MODEL_ID"));
		formShowParameter.setParentPageId(this.getView().getPageId());
		formShowParameter.setCustomParam("schemeObj_id", id);
		formShowParameter.setCustomParam("isage", true);
		formShowParameter.setCustomParam("schemeSrcSysId", getSchemeSrcSysId(Long.parseLong(id)));
		formShowParameter.setCustomParam("schemetype", getAdapter(Long.parseLong(id)));
		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		formShowParameter.setCaption(ResManager.loadKDString("组合公式取数","IntegrationSchemeListPlugin_22","fi-bcm-formplugin", new Object[0]));
		formShowParameter.setCloseCallBack(new CloseCallBack(this, openPageEntity));
		this.getView().showForm(formShowParameter);
	}

	/**
	 * 刷新列表页面
	 */
	private void actionRefresh() {
		refreshBillList();
	}
	
	/**
	 * Reads the scheme's adapter value. For an id with no scheme row, queryOne gives null and the
	 * getInt call then throws.
	 */
	private int getAdapter(long schemeid) {
		DynamicObject doc = QueryServiceHelper.queryOne("bcm_schemeentity", "adapter",
				new QFilter[] { new QFilter("id", "=", schemeid) });

		return doc.getInt("adapter");
	}

	/**
	 * Same single-field lookup as getAdapter, reading the scheme's source system id.
	 */
	private Long getSchemeSrcSysId(long schemeid) {
		DynamicObject doc = QueryServiceHelper.queryOne("bcm_schemeentity", "sourcedatasys",
				new QFilter[] { new QFilter("id", "=", schemeid) });

		return doc.getLong("sourcedatasys");
	}
	
	/**
	 * Same single-field lookup as getAdapter, reading the scheme's target system id.
	 */
	private Long getSchemeTarSysId(long schemeid) {
		DynamicObject doc = QueryServiceHelper.queryOne("bcm_schemeentity", "targetdatasys",
				new QFilter[] { new QFilter("id", "=", schemeid) });

		return doc.getLong("targetdatasys");
	}
	
	/**
	 * Returns the primary keys of the selected grid rows, or null rather than an empty array when
	 * nothing is selected, which is why callers test for both.
	 */
	private Object[] getSelectedEntry() {
		BillList billList =(BillList) getView().getControl(ctl_billlistap);
		ListSelectedRowCollection rows = billList.getSelectedRows();
		if (rows.size() > 0) {
			return rows.getPrimaryKeyValues();
		}
		
		return null;
	}

	/**
	 * Deletes the schemes and the data keyed to them. The order matters: mapping entry ids are
	 * read from bcm_dimmembermapping and bcm_dimcombmapping before those entities are deleted,
	 * because bcm_srcdimmembentry rows are found only through those entry ids. Both callers wrap
	 * this in a transaction, so a failure part way rolls every delete back.
	 */
	private void doDelete(List<Long> idlist) {
		//删除方案
		QFilter filter = new QFilter("id", "in", idlist);
		BusinessDataWriter.delete("bcm_schemeentity", new QFilter[] { filter });
		//删除方案分配数据
		filter = new QFilter("scheme", "in", idlist);
		BusinessDataWriter.delete("bcm_schemeassignentity", new QFilter[] { filter });
		//删除成员映射数据
		DynamicObjectCollection needDelMemEntrys = QueryServiceHelper.query("bcm_dimmembermapping", "entryentity.id", new QFilter[] { filter });
		DynamicObjectCollection needDelComEntrys = QueryServiceHelper.query("bcm_dimcombmapping", "entryentity.id", new QFilter[] { filter });
		List<Long> needDelEntryList = new ArrayList<Long>();
		needDelMemEntrys.forEach(entry -> {
			needDelEntryList.add(entry.getLong("entryentity.id"));
		});
		needDelComEntrys.forEach(entry -> {
			needDelEntryList.add(entry.getLong("entryentity.id"));
		});
		QFilter entryidFilter = new QFilter("dimmembentry", "in", needDelEntryList);
		BusinessDataWriter.delete("bcm_srcdimmembentry", new QFilter[] { entryidFilter });
		BusinessDataWriter.delete("bcm_dimcombmapping", new QFilter[] { filter });
		BusinessDataWriter.delete("bcm_dimmembermapping", new QFilter[] { filter });
		BusinessDataWriter.delete("bcm_dimmapping", new QFilter[] { filter });
	}
	
	/**
	 * True once modelChange has cached a model id; the event handlers use it as their gate.
	 */
	private boolean validate() {
		String modulid = getPageCache().get("KEY_MODEL_ID");
		if (StringUtils.isEmpty(modulid)) {
			return false;
		}
		return true;
	}

	/**
	 * Shows a tip and returns false when no row is selected; the mapping actions call it before
	 * reading the first selection.
	 */
	private boolean selectSchemeValidator(){
		Object[] ids = getSelectedEntry();
		if (ids == null || ids.length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请勾选一个方案再操作。","IntegrationSchemeListPlugin_23","fi-bcm-formplugin", new Object[0]));
			return false;
		}
		return true;
		
	}
}
