/*
 * Runs a data-collection list page for integration schemes. A left tree shows either the
 * organization hierarchy or scheme catalogs, depending on the active tab. The entry grid lists
 * each matching scheme and organization pair, together with its execution record status. Toolbar
 * actions start collection, open execution details or logs, and reset stuck records, while a
 * countdown control updates the queued and executing counts. Shared state is kept in the page
 * cache: the tree root, the search result, the selected org or scheme, the display types, the F7
 * selections and the collect parameters. doCollect must write the collect parameters and open the
 * mode dialog before closedCallBack reads them and calls collect.
 */
package kd.fi.bcm.formplugin.intergration.di;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CountDown;
import kd.bos.ext.form.control.events.CountDownEvent;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.integration.di.ctx.DIContextParam;
import kd.fi.bcm.business.integration.di.service.DIIntegrateDispatcher2;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.business.integrationnew.service.IntegrateEntity;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.integration.ISImpModeEnum;
import kd.fi.bcm.common.enums.integration.di.DIDataSrcTypeEnum;
import kd.fi.bcm.common.enums.integration.di.DIOperationEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.SearchResult;
import kd.fi.bcm.formplugin.eventcenter.BaseDataImportHelper;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

/**
 * The grid hyperlink is routed to hyperLinkClick through HyperLinkClickListener, and the countdown
 * control calls onCountDownEnd through CountDownListener.
 */
public class DISchemeDataCollectListPlugin extends DIAbstractListPlugin implements CountDownListener, HyperLinkClickListener {

	/**
	 * Shared static logger, used by reset, resetCount and collect.
	 */
	protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(DISchemeDataCollectListPlugin.class);

	/**
	 * Key of the entry grid; it is used both as the control key and as the entry collection name.
	 */
	private static final String ctl_entryentity = "entryentity";
	private static final String entry_scheme = "schemename";
	private static final String entry_org = "org";
	private static final String entry_collectstatus = "collectstatus";
	private static final String entry_step = "step";
	private static final String entry_modifier = "modifier";
	private static final String entry_modifydate = "modifydate";
	private static final String entry_optime = "optimestr";
	private static final String entry_enddate = "enddate";
	private static final String entry_exeip = "exeip";
	/**
	 * Row field that holds the id of the execution record behind a row; reset and hyperLinkClick
	 * read it.
	 */
	private static final String entry_exeid = "exeid";
	/**
	 * Name of the distributed lock that sysnBase takes while base data is imported, so concurrent
	 * collections do not sync at the same time.
	 */
	private static final String IS_SYNBASE = "is_synbase";
	/**
	 * Header fields whose stored F7 ids afterCreateNewData copies into the f7Cache map; unlike
	 * dimKeys, this list includes model.
	 */
	private static final List<String> f7KEYS = Arrays.asList("model", "scenario", "year", "period", "currency");
	/**
	 * Dimension header fields given to the single-member F7 setup, to refreshBillByUserSelect and
	 * to propertyChangedModelUse.
	 */
	private static final List<String> dimKeys = Arrays.asList("scenario", "year", "period","currency");
	private static final String treeview_scheme = "treeview_scheme";
	private static final String treeview_entity = "treeview_entity";
	/**
	 * Page-cache key of the serialized tree root, written by initSchemeTree and initOrgTree and
	 * read by searchTemplate.
	 */
	private static final String ROOT_NODE = "rootNode";
	/**
	 * Page-cache key of the serialized SearchResult that the up and down arrows step through.
	 */
	private static final String CACHE_SEARCH = "cache_search";
	private static final String CACHE_ORG_ID = "cache_org_id";
	private static final String CACHE_SCHEME_ID = "cache_scheme_id";
	/**
	 * Page-cache key of the root node id; refreshEntryEntity shows no rows while this node has
	 * focus.
	 */
	private static final String ROOT_NODE_ID = "rootNodeid";
	private static final String CACHE_SHOW_ORG_TYPE = "showorgtype";
	private static final String CACHE_SHOW_SCHEDULE_TYPE = "showscheduletype";
	private static final String cache_scheme_ids = "cache_scheme_ids";
	/**
	 * Key in the scheme-mapping maps whose scheme set applies to every organization number.
	 */
	private static final String ALL = "*";
	private static final String currency = "currency";
	/**
	 * Page-cache key of a JSON map from F7 field key to the selected id, updated in
	 * propertyChanged.
	 */
	private static final String f7CACHEKEY = "f7Cache";

	private static final String[] arr = new String[] { "Entity", "Scenario", "Year", "Period", "AuditTrail", "Process" };
	
	/**
	 * Each key in dimKeys is mapped to SingleF7TypeEnum.LEAF, and the map is handed to the
	 * inherited initSingleMemberF7.
	 */
	@Override
	public void initialize() {

		super.initialize();
		Map<String, SingleF7TypeEnum> map = new HashMap<>();
		asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
		initSingleMemberF7(map);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		
		// The up and down arrow images of both tabs come back through click(), which calls
		// searchNext.
		this.addClickListeners("imageup", "imagedown", "schemeimageup", "schemeimagedown");

		// The search box is picked by the tab that is active while listeners register, and the
		// enter listener goes on that box.
		Search schemesearchap = getCurrencySearch();

		
		// Empty input only shows a tip. Any other input is trimmed and searched in the current
		// tree.
		schemesearchap.addEnterListener(searchEvent -> {
			String text = searchEvent.getText();
			if (text == null || "".equals(text)) {
				getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
			} else {
				searchTemplate(text.trim());
			}

		});
		
		// The node-click listener goes on the tree of the tab that is active at registration time.
		TreeView tree = getCurrentTree();
		tree.addTreeNodeClickListener(new TreeNodeClickListener() {

			@Override
			public void treeNodeClick(TreeNodeEvent evt) {
				// Rows are rebuilt first, from the tree's focus state. On the entity tab,
				// cacheSchemeIds reads the rows just built, so it must come after this call.
				refreshEntryEntity();
				IPageCache pageCache = getPageCache();
				if (isEntityTab()) {
					pageCache.put(CACHE_ORG_ID, String.valueOf(evt.getNodeId()));
					// Stores the clicked org as the user's selection for the current model, so
					// findCacheNode can restore it on a later tree rebuild.
					UserSelectServiceHelper.setEntity(getUserId(), getModelId(), String.valueOf(evt.getNodeId()));
					cacheSchemeIds(pageCache);
				} else {
					pageCache.put(CACHE_SCHEME_ID, String.valueOf(evt.getNodeId()));
				}

			}

		});
		
		Tab subTab = this.getControl("tabap");
		// Switching tabs rebuilds the tree for the new tab before the rows are rebuilt from its
		// focus. A model must already be chosen, because the model value is dereferenced.
		subTab.addTabSelectListener((TabSelectEvent tabSelectEvent) -> {
			DynamicObject modelDyn = (DynamicObject) this.getModel().getValue("model");
			refreshLeftTree(modelDyn.getLong("id"));
			refreshEntryEntity();
		});

		// The grid hyperlink opens the collection log for the clicked row.
		EntryGrid billList = (EntryGrid) this.getView().getControl(ctl_entryentity);
		billList.addHyperClickListener(this);
		
		CountDown countdown = this.getView().getControl("countdownap");
		countdown.addCountDownListener(this);
	}

	/**
	 * Counts execution records for the chosen model, scenario, year and period whose status is 8
	 * (queued) or 2 (executing), across all orgs, schemes and currencies. If scenario, year or
	 * period is empty, the labels are not updated.
	 */
	@Override
	public void onCountDownEnd(CountDownEvent evt) {
		Long yearId = this.getModel().getValue("year") == null ? null
				: ((DynamicObject) this.getModel().getValue("year")).getLong("id");
		Long periodId = this.getModel().getValue("period") == null ? null
				: ((DynamicObject) this.getModel().getValue("period")).getLong("id");
		Long scenceId = this.getModel().getValue("scenario") == null ? null
				: ((DynamicObject) this.getModel().getValue("scenario")).getLong("id");
		if (yearId != null && periodId != null && scenceId != null) {
			QFilter modelQf = new QFilter("model", QCP.equals, Long.valueOf(this.getModelId()));
			QFilter scenceQf = new QFilter("scenario", QCP.equals, scenceId);
			QFilter fyQf = new QFilter("fy", QCP.equals, yearId);
			QFilter periodQf = new QFilter("period", QCP.equals, periodId);
			QFilter statusQf = new QFilter("collectstatus", QCP.in, new String[] { "2", "8" });
			DynamicObject[] load = BusinessDataServiceHelper.load("bcm_isschemeexecuterec", "collectstatus",
					new QFilter[] { modelQf, scenceQf, fyQf, periodQf, statusQf });
			// Records are grouped by status. For example, three records with status 8 and one with
			// status 2 show as 排队中:3 and 执行中:1, and a missing status shows 0.
			Map<String, List<DynamicObject>> collect = Arrays.asList(load).stream()
					.collect(Collectors.groupingBy(l -> l.getString("collectstatus")));
			Label label1 = this.getControl("labelap");
			Label label2 = this.getControl("labelap1");
			label1.setText(String.format(ResManager.loadKDString("排队中:%s", "DISchemeDataCollectListPlugin_35", "fi-bcm-formplugin"),
					collect.get("8") == null ? 0 : collect.get("8").size()));
			label2.setText(String.format(ResManager.loadKDString("执行中:%s", "DISchemeDataCollectListPlugin_36", "fi-bcm-formplugin"),
					collect.get("2") == null ? 0 : collect.get("2").size()));
		}

		CountDownListener.super.onCountDownEnd(evt);
		// Puts the countdown duration back to 3 without calling start.
		this.setTimeCount(false);
	}

	/**
	 * 缓存当前分录中所有方案id
	 */
	private void cacheSchemeIds(IPageCache pageCache) {

		// Stores the scheme ids of the current grid rows, skipping rows without a scheme, as a
		// serialized list under cache_scheme_ids.
		IDataModel model = this.getModel();
		DynamicObjectCollection entryEntity = model.getEntryEntity(ctl_entryentity);
		List<Long> ids = new ArrayList<>();
		entryEntity.forEach(row -> {

			DynamicObject scheme = row.getDynamicObject("schemename");
			if (scheme != null) {

				ids.add(scheme.getLong("id"));
			}

		});
		pageCache.put(cache_scheme_ids, ObjectSerialUtil.toByteSerialized(ids));
	}

	/**
	 * Returns entitysearchap on the organization tab and schemesearchap otherwise.
	 */
	private Search getCurrencySearch() {
		String control = "entitysearchap";
		if (!isEntityTab()) {
			control = "schemesearchap";
		}
		return this.getControl(control);
	}

	/**
	 * The organization tab is the one with key taborg; any other tab counts as the scheme tab.
	 */
	private boolean isEntityTab() {
		Tab subTab = (Tab) this.getControl("tabap");
		return "taborg".equals(subTab.getCurrentTab());
	}

	/**
	 * Searches the cached tree root, not the live control. If no root has been cached yet, the
	 * search does nothing.
	 */
	private void searchTemplate(String search) {
		TreeView tree = getCurrentTree();

		String rootNodeCache = getPageCache().get(ROOT_NODE);

		if (rootNodeCache != null) {
			TreeNode root = (TreeNode) ObjectSerialUtil.deSerializedBytes(rootNodeCache);
			List<TreeNode> hitNode = new ArrayList<>();
			List<String> paths = new ArrayList<>();
			List<String> path = new ArrayList<>();
			// The depth limit is 999 levels. paths receives one comma-joined ancestor chain for
			// each hit.
			getTreeNodeListByText(root, hitNode, search, 999, paths, path);
			SearchResult result = null;
			if (hitNode.size() > 0) {
				result = new SearchResult(hitNode);

				result.setPath(paths);

				// Focuses the hit returned by next(1), then repeats the node-click steps: rebuild
				// rows and cache the selected org or scheme id.
				TreeNode next = result.next(1);
				tree.focusNode(next);

				refreshEntryEntity();
				IPageCache pageCache = getPageCache();
				if (isEntityTab()) {
					pageCache.put(CACHE_ORG_ID, String.valueOf(next.getId()));
					cacheSchemeIds(pageCache);
				} else {
					pageCache.put(CACHE_SCHEME_ID, String.valueOf(next.getId()));
				}

				// Expands every ancestor id stored on the result, so each hit node is visible in
				// the tree.
				for (String pathId : result.getPath()) {
					tree.expand(pathId);
				}

			} else {
				this.getView().showTipNotification(ResManager.loadKDString("没有找到相关节点，请重新输入名称后重新搜索。", "DISchemeDataCollectListPlugin_0", "fi-bcm-formplugin"));
			}

			// The result is cached so the arrow buttons can step through it; when nothing matched,
			// null is stored instead.
			getPageCache().put(CACHE_SEARCH, result == null ? null : ObjectSerialUtil.toByteSerialized(result));
		}
	}

	/**
	 * Returns treeview_entity on the organization tab and treeview_scheme otherwise.
	 */
	private TreeView getCurrentTree() {
		String control = "";
		if (isEntityTab()) {
			control = treeview_entity;
		} else {
			control = treeview_scheme;
		}
		return this.getControl(control);

	}

	// 根据名称查找树节点
	public void getTreeNodeListByText(TreeNode node, List<TreeNode> treeNodes, String text, int maxLevel,
			List<String> paths, List<String> path) {
		// paths 所有包含搜索关键字（text）的节点的父级节点 用于打开树勾
		// path 单个包含关键字子节点的父级节点 用于搜索上下条打开父级树勾
		List<String> temp = new ArrayList<>(path);
		// temp is a copy of the ancestor path with this node added, so siblings never share or
		// change each other's path. For example, for a child B under root A, temp is [A, B], and a
		// hit on B adds "A,B" to paths.
		temp.add(node.getId());
		if (node.getText().contains(text)) {
			treeNodes.add(node);
			List<TreeNode> nodes = new ArrayList<TreeNode>();
			nodes.add(node);
			paths.add(String.join(",", temp));

		}
		// Each level lowers maxLevel, and children are visited only while it stays above zero.
		if (maxLevel > 0) {
			if (node.getChildren() != null) {
				for (TreeNode child : node.getChildren()) {
					this.getTreeNodeListByText(child, treeNodes, text, maxLevel - 1, paths, temp);
				}
			}
		}
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The dimension fields are filled from the user's earlier choices before the scheme set
		// and the F7 map are read.
		refreshBillByUserSelect(dimKeys, false);
		initCslschemeValue(String.valueOf(this.getModelId()), false);
		Map<String, Object> f7KeyMap = new HashMap<>();
		// The stored F7 ids are collected only when a model id is cached. Otherwise the f7Cache
		// map stays empty.
		String modelId = this.getPageCache().get("KEY_MODEL_ID");
		if(!StringUtils.isEmpty(modelId)){
			for(String key : f7KEYS){
				String f7id = UserSelectUtil.getF7SelectId(this.getView(), key);
				if(!StringUtils.isEmpty(f7id)){
					f7KeyMap.put(key, f7id);
				}
			}
		}

		// toString assumes both display-type fields have a value. The values are copied to the
		// page cache because the tree builders read them from there.
		String showOrgType = this.getModel().getValue(CACHE_SHOW_ORG_TYPE).toString();
		String showScheduleType = this.getModel().getValue(CACHE_SHOW_SCHEDULE_TYPE).toString();

		this.getPageCache().put(CACHE_SHOW_ORG_TYPE, showOrgType);
		this.getPageCache().put(CACHE_SHOW_SCHEDULE_TYPE, showScheduleType);

		this.getPageCache().put(f7CACHEKEY, SerializationUtils.toJsonString(f7KeyMap));
		// A default currency is set before the tree is built, so the rows and filters can use it.
		refreshCurrency();
		DynamicObject modelDyn = (DynamicObject) this.getModel().getValue("model");
		if (modelDyn != null) {
			refreshLeftTree(modelDyn.getLong("id"));
		}
		// Rows are built last, once the model, dimensions and tree focus are in place.
		checkGradeOrgScheme();
		refreshEntryEntity();
		// The two reset buttons are shown only when the IntegrationReset parameter is not empty.
		if(StringUtils.isEmpty(ConfigServiceHelper.getStringParamNoModel("IntegrationReset"))){
			this.getView().setVisible(false,new String[]{"btn_exeingreset","btn_linereset"});
		}
		// The countdown is started and then hidden, so the queue labels refresh without a visible
		// timer.
		this.setTimeCount(true);
		this.getView().setVisible(false, new String[]{"countdownap"});
	}

	/**
	 * Every call sets the duration to 3, but only a true argument starts the countdown.
	 */
	private void setTimeCount(boolean start){
		CountDown countdown = this.getView().getControl("countdownap");
		countdown.setDuration(3);
		if(start){
			countdown.start();
		}
	}
	
	@Override
	public void click(EventObject evt) {

		super.click(evt);

		Control c = (Control) evt.getSource();
		
		
		// Keys are lower-cased with Locale.ENGLISH, so mixed-case control keys still match the
		// cases below.
		switch (c.getKey().toLowerCase(Locale.ENGLISH)) {
			case "imageup":
			case "schemeimageup":{
				this.searchNext(-1);
				break;
			}
			case "imagedown":
			case "schemeimagedown":{
				this.searchNext(1);
				break;
			}
			
		}
	}

	/**
	 * i is -1 for the up arrows and 1 for the down arrows. Without a cached search, the user is
	 * told to search first.
	 */
	private void searchNext(int i) {
		IPageCache pageCache = getPageCache();
		String searchResultCache = pageCache.get(CACHE_SEARCH);

		if (searchResultCache != null) {
			SearchResult result = (SearchResult) ObjectSerialUtil.deSerializedBytes(searchResultCache);
			TreeNode next = result.next(i);

			TreeView tree = getCurrentTree();
			// A null step means the end was reached in that direction. The tip depends on the sign
			// of i: last item for down, first item for up.
			if (next == null) {
				if (i > 0) {
					this.getView().showTipNotification(
							ResManager.loadKDString("当前选中的是最后一条内容。", "DISchemeDataCollectListPlugin_1", "fi-bcm-formplugin"));
				} else {
					this.getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。", "DISchemeDataCollectListPlugin_2", "fi-bcm-formplugin"));
				}
			} else {
				for (String id : result.getPath()) {
					tree.expand(id);
				}

				tree.focusNode(next);
				// The same follow-up as a node click: rebuild rows, then cache the selected org
				// (plus the scheme ids) or the selected scheme.
				refreshEntryEntity();

				if (isEntityTab()) {

					pageCache.put(CACHE_ORG_ID, String.valueOf(next.getId()));

					cacheSchemeIds(pageCache);

				} else {

					pageCache.put(CACHE_SCHEME_ID, String.valueOf(next.getId()));
				}

				// The result is serialized again after next(), so the following click starts from
				// the object as it is now.
				pageCache.put(CACHE_SEARCH, ObjectSerialUtil.toByteSerialized(result));
			}
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("请先搜索需要的内容。", "DISchemeDataCollectListPlugin_3", "fi-bcm-formplugin"));
		}
	}
	/**
	 * Builds the scheme tree from catalogs and schemes. If no schedule display type is cached, it
	 * uses "1", which shows names only.
	 */
	private TreeNode setSchemeData2View(Long modelid) {
		DynamicObjectCollection temlist = this.getSchemeColls(modelid);
		String showType = getPageCache().get(CACHE_SHOW_SCHEDULE_TYPE);
		if (kd.fi.bcm.fel.common.StringUtils.isEmpty(showType)) {
			showType = "1";
		}
		// Catalogs whose parent id is "0" become children of a new empty root. spreadAllNode then
		// expands the whole tree.
		TreeNode rootview = this.getTemplateTree(this.mergeSchemeCatalogList(modelid), temlist, new ArrayList<>(), "0", new TreeNode(), showType);
		BCMTreeUtils.spreadAllNode(rootview);
		return rootview;
	}
	/**
	 * Recursive. Each call walks the whole catalog list and handles only the catalogs whose
	 * parentid equals rootid, so cost grows with catalogs times depth. With an empty catalog list,
	 * it returns a new node rather than root.
	 */
	public TreeNode getTemplateTree(List<Map<String, String>> templatecatalogList, DynamicObjectCollection templateColls, List<TreeNode> templateNodeList, String rootid, TreeNode root, String showType) {
		// On a recursive call, this list holds the scheme nodes of the current catalog. It becomes
		// the node's children, and sub-catalogs are appended to the same list afterwards.
		if (templateNodeList.size() != 0) {
			root.setChildren(templateNodeList);
		}
		if (templatecatalogList.size() == 0) {
			return new TreeNode();
		} else {
			Iterator<Map<String, String>> iter = templatecatalogList.iterator();
			String fieldId = "";
			String fieldName = "";
			String parentid = "";
			while (iter.hasNext()) {
				Map<String, String> map = iter.next();
				fieldId = map.get("id");
				fieldName = map.get("name");
				parentid = map.get("parentid");

				if (parentid.equals(rootid)) {
					if (templateColls != null && templateColls.size() > 0) {
						// Collects scheme nodes whose templatecatalog equals this catalog id. The
						// list is handed to the recursive call, which attaches it under the
						// catalog node.
						templateNodeList = new ArrayList<>();
						Iterator<DynamicObject> templateIter = templateColls.iterator();
						while (templateIter.hasNext()) {
							DynamicObject templateObject = templateIter.next();
							if (templateObject.get("templatecatalog").toString().equals(fieldId)) {
								TreeNode templateNode = new TreeNode();
								templateNode.setParentid(fieldId);
								templateNode.setId(templateObject.get("id").toString());
								// If the loaded type has no versionnumber property, the version is
								// blank. Otherwise it is formatted with one decimal, for example 2
								// as V2.0.
								String versionnumber = templateObject.getDynamicObjectType().getProperty("versionnumber") == null ? "" : String.format("V%.1f", templateObject.getBigDecimal("versionnumber").floatValue());
								// Display type "1" shows the name, "2" shows number and name, and
								// any other value also adds the version, for example "S01   Sales
								// V1.0".
								if ("1".equals(showType)) {
									templateNode.setText(templateObject.get("name").toString());
								} else if ("2".equals(showType)) {
									templateNode.setText(templateObject.get("number").toString() + "   " + templateObject.get("name").toString());
								} else {
									templateNode.setText(templateObject.get("number").toString() + "   " + templateObject.get("name").toString() + "   " + versionnumber);
								}
								templateNode.setData(null);
								templateNodeList.add(templateNode);
								continue;
							}
						}
					}
					TreeNode entry = new TreeNode();
					entry.setParentid(parentid);
					entry.setId(fieldId);
					entry.setText(fieldName);
					entry.setData(map.get("number"));
					// The catalog node is built first and then filled by the recursion. It is
					// added to root afterwards, creating root's child list on first use.
					entry = this.getTemplateTree(templatecatalogList, templateColls, templateNodeList, fieldId, entry, showType);
					List<TreeNode> children = root.getChildren();
					if (children == null) {
						children = new ArrayList<>();
						root.setChildren(children);
					}
					children.add(entry);
					entry.setIsOpened(true);
				}
			}
			return root;
		}
	}
	/**
	 * Loads schemes of the model whose catalog type is "2", excluding the EAS report push data
	 * source. If scenario, year and period are all chosen, the set is narrowed further.
	 */
	private DynamicObjectCollection getSchemeColls(Long modelid) {
		QFilter modelFilter = new QFilter("model", QCP.equals, modelid);
		QFilter typeFilter = new QFilter("templatecatalog.type", QCP.equals, "2");

		QFilter easPushFilter = new QFilter("datasrctype", QCP.not_equals, DIDataSrcTypeEnum.EASReportPush.getValue());

		QFilter[] filters = new QFilter[] { modelFilter, typeFilter, easPushFilter };
		String selectFields = "id, name, number,templatecatalog,versionnumber";
		DynamicObjectCollection result = new DynamicObjectCollection();
		DynamicObjectCollection schemeEntityNew = QueryServiceHelper.query(
				"bcm_isscheme", selectFields, filters);
		if (this.getModel().getValue("scenario") != null
				&& this.getModel().getValue("year") != null && this.getModel().getValue("period")!=null) {
			List<Long> schemeIds = new ArrayList<>(schemeEntityNew.size());
			schemeEntityNew.forEach(schemeDyn -> {
				schemeIds.add(schemeDyn.getLong("id"));
			});
			String scenarioNum = ((DynamicObject)this.getModel().getValue("scenario")).getString("number");
			String yearNum = ((DynamicObject)this.getModel().getValue("year")).getString("number");
			String periodNum = ((DynamicObject)this.getModel().getValue("period")).getString("number");


			// Only schemes whose id is still in schemeIds after this call are kept below.
			DIIntegrationUtil.filterSchemeByScenarioAndDate(getModelId(),scenarioNum, periodNum, yearNum,
					schemeIds, Boolean.TRUE);

			schemeEntityNew.forEach(scheme->{
				if (schemeIds.contains(scheme.getLong("id"))) {
					result.add(scheme);
				}
			});
		}else{
			result.addAll(schemeEntityNew);
		}
		return result;
	}
	
	/**
	 * Turns each catalog row into an id, name and parentid map. A missing parent becomes "0",
	 * which getTemplateTree treats as the root, so top-level catalogs hang under it.
	 */
	private List<Map<String, String>> mergeSchemeCatalogList(Long modelid) {
		DynamicObject[] doc = getSchemecatalogList();
		List<Map<String, String>> clist = new ArrayList<>(16);
		for (DynamicObject dd : doc) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("id", dd.getString("id"));
			map.put("name", dd.getLocaleString("name").getLocaleValue());
			map.put("parentid", dd.getString("parent_id") == null ? "0" : dd.getString("parent_id"));
			clist.add(map);
		}
		return clist;
	}

	/**
	 * The model comes from the cached KEY_MODEL_ID, not from a parameter. Ordering by longnumber
	 * fixes the order in which catalogs appear among their siblings.
	 */
	private DynamicObject[] getSchemecatalogList() {
		QFilter modelFilter = new QFilter("model", QCP.equals, LongUtil.toLong(this.getPageCache().get("KEY_MODEL_ID")));
		QFilter typeFilter = new QFilter("type", QCP.equals, "2");
		QFilter[] filters = new QFilter[] { modelFilter, typeFilter };
		String selectFields = "id,parent,name";
		String orderBys = "longnumber";
		return BusinessDataServiceHelper.load("bcm_schemecatalog", selectFields, filters, orderBys);
	}
	
	/**
	 * On the organization tab, the org tree is built with the cached org display type. Otherwise
	 * the scheme tree is built.
	 */
	private void refreshLeftTree(Long modelId) {
		if (isEntityTab()) {
			 AbstractTreeNode<Object> root = getOrgTree(modelId, getPageCache().get(CACHE_SHOW_ORG_TYPE));
			 if (root != null) {
				initOrgTree(root);
			 }

		} else {
			TreeNode root = setSchemeData2View(modelId);
			initSchemeTree(root);
		}
	}

	@Override
	public CslSchemeServiceHelper.QueryOrgParam buildQueryOrgParam(long modelId, QFBuilder builder){
		CslSchemeServiceHelper.QueryOrgParam param = super.buildQueryOrgParam(modelId, builder);
		param.setIncludeExchangeRateMembers(true);
		return param;
	}

	private void initSchemeTree(TreeNode root) {
		TreeView tree = getCurrentTree();
		// Clears the control before adding the new root, so nodes from the previous build do not
		// remain.
		tree.deleteAllNodes();
		tree.addNode(root);

		String orgId = getPageCache().get(CACHE_SCHEME_ID);

		// When a scheme was selected earlier, the node on its path is focused again.
		if (StringUtils.isNotEmpty(orgId)) {

			TreeNode findCacheNode = findCacheNode(root);
			tree.focusNode(findCacheNode);
		}

		// The root and its id are cached for searchTemplate and refreshEntryEntity.
		getPageCache().put(ROOT_NODE, ObjectSerialUtil.toByteSerialized(root));
		getPageCache().put(ROOT_NODE_ID, root.getId());

	}

	/**
	 * Finds the node to focus. On the organization tab, the user's stored org is used unless a
	 * page-cached org id overrides it; on the scheme tab, the cached scheme id is used.
	 */
	private TreeNode findCacheNode(TreeNode root) {
		String selectnode=null;
		if (isEntityTab()) {

			selectnode = GuidePageUtils.getUserSelectOrg(getView(), getUserId(), getModelId(), false, false);
				String selectedNodeId = getPageCache().get(CACHE_ORG_ID);
				if (!StringUtils.isEmpty(selectedNodeId)) {
					selectnode = selectedNodeId;
				}

		} else {
			selectnode = getPageCache().get(CACHE_SCHEME_ID);
		}
		// Opens every node on the path to the selection and returns the last node of that path. If
		// there is no selection, the selection is the root, or no path exists, it returns a node
		// built from the root's id and text, which focuses the root.
		if(selectnode != null && !selectnode.equals(root.getId())) {
			List<TreeNode> childPathNodes = root.getChildPathNodes(selectnode);
			childPathNodes.forEach(v->v.setIsOpened(true));
			if(childPathNodes.size()>0){
				return childPathNodes.get(childPathNodes.size()-1);
			}
			return new TreeNode("0",root.getId(),root.getText());
		}
		return new TreeNode("0",root.getId(),root.getText());
	}

	private AbstractTreeNode<Object> getOrgTree(Long modelId, String showOrgType) {
		// Builds the org tree through the parent class. On success, the thread-cached org names
		// are copied into the page cache under treeCacheMap.
		AbstractTreeNode<Object> root = (AbstractTreeNode) super.initOrgTree(modelId, showOrgType, false, false);

		if (root != null) {

			getPageCache().put("treeCacheMap",
					ObjectSerialUtil.toByteSerialized(ThreadCache.get("orgrealnames")));
		} else {
			// When the parent returns no tree, a single root with id "0" and text 全部 is used, so
			// callers get a non-null root.
			root = (AbstractTreeNode) new OrgTreeNode("0", ResManager.loadKDString("全部", "DISchemeDataCollectListPlugin_4", "fi-bcm-formplugin"));
		}
		return root;
	}

	private void initOrgTree(AbstractTreeNode<Object> root) {
		TreeView tree = this.getCurrentTree();

		if (root != null) {

			TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel<AbstractTreeNode<Object>>(root);

			// Fills the tree control from the model and returns the root of the built tree.
			TreeNode troot = treemodel.buildEntryTree(tree);

			// A root without children stops here, before focus and caching, so ROOT_NODE and
			// ROOT_NODE_ID keep the values they had before.
			if (troot.getChildren() == null) {
				return;
			}
			TreeNode findCacheNode = findCacheNode(troot);
			tree.focusNode(findCacheNode);
			getPageCache().put(ROOT_NODE, ObjectSerialUtil.toByteSerialized(troot));
			getPageCache().put(ROOT_NODE_ID, troot.getId());
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);

		String key = evt.getItemKey();
		// Collect passes service type 1. The two reset buttons reset records that are executing
		// (status 2) or queued (status 8).
		switch (key) {
		case "btn_collect":
			actionCollect(1);
			break;
		case "btn_executedetail":
			executeDetail();
			break;
		case "btn_collectlog":
			actionCollectLog(null, null);
			break;
		case "btn_refresh":
			actionRefresh();
			break;
		case "btn_exeingreset":
			reset("2");
			break;
		case "btn_linereset":
			reset("8");
			break;
		}
	}

	/**
	 * Opens the execution-detail report for exactly one selected row. Model, scenario, year and
	 * period must be chosen first.
	 */
	private void executeDetail() {

		if(!validate()) {
			return;
		}
		int[] selectedRows = getSelectedEntry();
		if (selectedRows == null || selectedRows.length == 0) {
			getView().showTipNotification(
					ResManager.loadKDString("请勾选待执行记录再查看执行过程详情。", "DISchemeDataCollectListPlugin_5", "fi-bcm-formplugin"));
			return;
		}
		if (selectedRows.length > 1) {
			getView().showTipNotification(ResManager.loadKDString("查看执行过程详情只能选择一条记录。", "DISchemeDataCollectListPlugin_6", "fi-bcm-formplugin"));
			return;
		}
		DynamicObjectCollection dyncol = this.getModel().getEntryEntity(ctl_entryentity);
		DynamicObjectCollection col = new DynamicObjectCollection();
		for (int row : selectedRows) {
			col.add(dyncol.get(row));
		}
		
		// Both ids come from the single selected row and fix which execution record the report
		// shows.
		Long schemeId = (Long) (col.get(0)).get("schemename.id");
		Long orgId = (Long) (col.get(0)).get("org.id");
		ReportShowParameter param = new ReportShowParameter();
		param.setStatus(OperationStatus.ADDNEW);
		param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		param.setCaption(ResManager.loadKDString("执行详情","DISchemeDataCollectListPlugin_39",  "fi-bcm-formplugin"));
		param.setFormId("di_executdetailreport");
		param.setCustomParam("modelId", this.getModelId());
		param.setCustomParam("scenarioId", getMemberId("scenario"));
		param.setCustomParam("yearId", getMemberId("year"));
		param.setCustomParam("yearNumber", getMemberNumber("year"));
		param.setCustomParam("periodId", getMemberId("period"));
		param.setCustomParam("periodNumber", getMemberNumber("period"));
		param.setCustomParam("currencyId", getMemberId("currency"));
		param.setCustomParam("cslschemeId", getMemberId("cslscheme"));
		param.setCustomParam("schemeId", schemeId);
		param.setCustomParam("orgId", orgId); 
		// getExecuteId creates a record when none exists, so the report always receives an
		// execution id.
		param.setCustomParam("executeId", getExecuteId(schemeId, orgId)); 
		this.getView().showForm(param);
	}

	/**
	 * Returns an empty string when the field has no value.
	 */
	private String getMemberNumber(String name) {
		return this.getModel().getValue(name) == null ? ""
				:((DynamicObject)this.getModel().getValue(name)).getString("number");
	}

	/**
	 * Returns the id of the record matching the current selection plus scheme and org, inserting
	 * one first when none matches.
	 */
	private Long getExecuteId(Long schemeId,Long orgId) {
		if(this.existExecuteLine(schemeId,orgId)) {
			return queryExecuteId(schemeId,orgId);
		}
		return this.addExecuteLine(schemeId,orgId);
	}

	/**
	 * Inserts a bcm_schemeexecuterec row with a new global id. Dimension fields that are empty are
	 * stored as 0, because getMemberId returns 0 for them.
	 */
	private Long addExecuteLine(Long schemeId, Long orgId) {
		DynamicObject dynaObj = BusinessDataServiceHelper.newDynamicObject("bcm_schemeexecuterec");
		Long id = GlobalIdUtil.genGlobalLongId();
		dynaObj.set("id", id);
		dynaObj.set("model",this.getMemberId("model"));
		dynaObj.set("scenario",this.getMemberId("scenario"));
		dynaObj.set("fy",this.getMemberId("year"));
		dynaObj.set("period",this.getMemberId("period"));
		dynaObj.set("currency",this.getMemberId("currency"));
		dynaObj.set("org", orgId);
		dynaObj.set("scheme", schemeId);
		SaveServiceHelper.save(dynaObj.getDynamicObjectType(), new DynamicObject[] { dynaObj });
		return id;
	}

	/**
	 * Uses the same seven conditions as existExecuteLine, so it finds the record whose existence
	 * was just checked.
	 */
	private Long queryExecuteId(Long schemeId, Long orgId) {
		DynamicObject object = BusinessDataServiceHelper.loadSingle("bcm_schemeexecuterec",
				"id", this.getFilters(schemeId, orgId));
		return object.getLong("id");
	}

	private Boolean existExecuteLine(Long schemeId, Long orgId) {
		return QueryServiceHelper.exists("bcm_schemeexecuterec", this.getFilters(schemeId, orgId));
	}

	/**
	 * Matches model, scenario, year, period, currency, org and scheme. Empty header fields match
	 * 0.
	 */
	private QFilter[] getFilters(Long schemeId, Long orgId) {
		QFilter modelQFilter = new QFilter("model", QCP.equals, this.getMemberId("model"));
		QFilter scenarioQFilter = new QFilter("scenario", QCP.equals, this.getMemberId("scenario"));
		QFilter yearQFilter = new QFilter("fy", QCP.equals, this.getMemberId("year"));
		QFilter periodQFilter = new QFilter("period", QCP.equals, this.getMemberId("period"));
		QFilter currencyQFilter = new QFilter("currency", QCP.equals, this.getMemberId("currency"));
		QFilter orgQFilter = new QFilter("org", QCP.equals, orgId);
		QFilter schemeQFilter = new QFilter("scheme", QCP.equals, schemeId);
		return new QFilter[] { modelQFilter, scenarioQFilter, yearQFilter, periodQFilter,
				currencyQFilter,orgQFilter,schemeQFilter };
	}

	/**
	 * Returns 0 when the field is empty, so filters and inserts get a value instead of null.
	 */
	private Long getMemberId(String name) {
		return this.getModel().getValue(name) == null ? 0L
				: ((DynamicObject)this.getModel().getValue(name)).getLong("id");
	}

	/**
	 * status == 2重置执行中status == 8重置排队中
	 */
	private void reset(String status) {
		// Selected rows give their execution ids. With no selection the id list stays empty and no
		// records are loaded or saved.
		int[] selectedRows = getSelectedEntry();
		DynamicObjectCollection dyncol = this.getModel().getEntryEntity(ctl_entryentity);
		List<Long> ids = new ArrayList<>(10);
		for (int row : selectedRows) {
			ids.add(dyncol.get(row).getLong("exeid"));
		}

		if (ids.size() > 0) {
			// Only records that are still in the given status are changed. Each one goes back to
			// status "1", and records that have already moved to another status are left as they
			// are.
			QFilter idQf = new QFilter("id", QCP.in, ids);
			QFilter statusQf = new QFilter("collectstatus", QCP.equals, status);
			DynamicObject[] load = BusinessDataServiceHelper.load("bcm_isschemeexecuterec", "id, collectstatus",
					new QFilter[] { idQf, statusQf });
			if (load.length > 0) {
				for (DynamicObject dynamicObject : load) {
					dynamicObject.set("collectstatus", "1");
				}
				SaveServiceHelper.save(load);
			}
		}
		logger.info("is open isIntegrationResetNum:"+ConfigServiceHelper.getGlobalBoolParam("isIntegrationResetNum"));
		// When the isIntegrationResetNum global flag is on, duplicate execution records are also
		// removed before the rows are rebuilt.
		if (ConfigServiceHelper.getGlobalBoolParam("isIntegrationResetNum")) {
			resetCount();
		}
		refreshEntryEntity();
	}

	/**
	 * Loads all execution records of the model and keys them by scheme, org, scenario, year,
	 * period and currency. The first record seen for a key in query order is kept, and each later
	 * one with the same key is deleted. For example, two records for scheme 5 and org 7 with the
	 * same dimensions lose the second id.
	 */
	private void resetCount() {
		DynamicObjectCollection exes = QueryServiceHelper.query("bcm_schemeexecuterec",
				"id,scheme,org,scenario,fy,period,currency",
				new QFilter[] {new QFilter("model",QCP.equals,this.getModelId())});
		logger.info("isIntegrationResetNum size:"+exes.size()+";modelid："+this.getModelId());
		Set<String> key = new HashSet<>();
		Set<Long> ids = new HashSet<>();
	    exes.forEach(e->{
	    	if(!key.add(""+e.getLong("scheme")+e.getLong("org")+e.getLong("scenario")+e.getLong("fy")+e.getLong("period")+e.getLong("currency"))) {
	    		ids.add(e.getLong("id"));
	    	}
	    });
	    logger.info("isIntegrationResetNum ids size:"+ids.size());
	    if(ids.size()>0) {
	    	DeleteServiceHelper.delete("bcm_schemeexecuterec",new QFilter[] {new QFilter("id",QCP.in,ids)});
	    }
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		// The F7 map is read from the page cache on every change and written back only by
		// commonChange.
		Map<String, Object> f7KeyMap = SerializationUtils.fromJsonString(this.getPageCache().get(f7CACHEKEY),
				Map.class);
		switch (key) {

			case "model": {

				DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();

				if (newValue != null) {

					// Puts the new model id into the thread cache under getModelId before
					// modelChange runs.
					ThreadCache.put("getModelId", newValue.getLong("id"));
				}

				modelChange(f7KeyMap);
				break;
			}

			// These four dimension fields share one path, which skips unchanged values and
			// rebuilds the tree and rows.
			case "period":
			case "year":
			case "scenario":
			case "currency":{
				commonChange(e, key, f7KeyMap);
				break;
			}

			case "cslscheme": {
				// Stores the user's chosen consolidation scheme, then rebuilds the tree and rows.
				this.saveUserChangedCslscheme((DynamicObject) e.getChangeSet()[0].getNewValue());
				refreshLeftTree(this.getModelId());
				refreshEntryEntity();
				break;
			}
			case "allsub":{
				// Only rows change here, because geneOrgEntity reads allsub when it collects the
				// sub-organizations.
				this.changeAllSub(e.getChangeSet()[0].getNewValue());
				break;
			}
			case "showorgtype":{
				// The display types are copied to the page cache because the tree builders read
				// them from there, not from the model.
				String showType  = (String) this.getModel().getValue(CACHE_SHOW_ORG_TYPE);
				this.getPageCache().put(CACHE_SHOW_ORG_TYPE, showType);
				refreshLeftTree(this.getModelId());
				refreshEntryEntity();
				break;
			}
			case "showscheduletype":{
				String showScheduleType  = (String) this.getModel().getValue(CACHE_SHOW_SCHEDULE_TYPE);
				this.getPageCache().put(CACHE_SHOW_SCHEDULE_TYPE, showScheduleType);
				refreshLeftTree(this.getModelId());
				refreshEntryEntity();
				break;
			}

		}
	}

	/**
	 * The argument is not read. Rows are rebuilt, and geneOrgEntity reads the new allsub value.
	 */
	private void changeAllSub(Object newValue) {
		refreshEntryEntity();
	}
	private void commonChange(PropertyChangedArgs e, String key,
			Map<String, Object> f7KeyMap) {
		DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue(), oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();

		// Selecting the same member again, with an equal primary key, changes nothing.
		if (newValue != null && oldValue != null && newValue.getPkValue().equals(oldValue.getPkValue())) {
			return;
		}


		// When the inherited dimension handler returns false, the F7 map, tree and rows stay as
		// they are.
		Boolean isSureReturn = propertyChangedDimUse(key, newValue, false, true);
		if (!isSureReturn) {
			return;
		}

		// Stores the new id, or drops the key when the field is cleared, then writes the map back
		// as JSON.
		if (newValue != null) {
			f7KeyMap.put(key, newValue.getLong("id"));
		} else {
			f7KeyMap.remove(key);
		}
		this.getPageCache().put(f7CACHEKEY, SerializationUtils.toJsonString(f7KeyMap));
		DynamicObject modelDyn = (DynamicObject) this.getModel().getValue("model");
		// The scheme tree depends on scenario, year and period through getSchemeColls, so it is
		// rebuilt here.
		refreshLeftTree(modelDyn.getLong("id"));
		refreshEntryEntity();
	}

	private void modelChange(Map<String, Object> f7KeyMap) {

		// Resets the dimension fields for the new model before the consolidation scheme and tree
		// are set up. The currency default is applied last.
		propertyChangedModelUse(dimKeys);
		initCslschemeValue(String.valueOf(this.getModelId()), false);
		f7KeyMap.clear();
		DynamicObject modelDyn = (DynamicObject) this.getModel().getValue("model");
		refreshLeftTree(modelDyn.getLong("id"));
		this.refreshCurrency();
		return;
	}

	/**
	 * Only when no currency is chosen, it looks up the model's EC member from the cached model id
	 * and selects it. If there is no such member, the field stays empty.
	 */
	private void refreshCurrency() {
		if (this.getModel().getValue("currency") == null) {
			QFilter modelFilter = new QFilter("model", "=", LongUtil.toLong(this.getPageCache().get("KEY_MODEL_ID")));
			QFilter currencyFilter = new QFilter("number", "=", CurrencyEnum.EC.getNumber());
			DynamicObject currencyDy = QueryServiceHelper.queryOne("bcm_currencymembertree", "id",
					new QFilter[] { modelFilter, currencyFilter });
			if (currencyDy != null) {
				this.getModel().setValue("currency", currencyDy.getLong("id"));
			}
		}
	}

	/**
	 * Starts collection as asynchronous with the given service type. The mode finally used is the
	 * one chosen in the mode dialog.
	 */
	protected void actionCollect(int type) {
		doCollect(false,type);
	}
	/**
	 * 执行采集：校验所选执行记录后弹出采集模式选择
	 * @param isSync 是否同步
	 * @param type 服务参数前端类型
	 */
	private void doCollect(boolean isSync, int type) {
		// The checks run in order: required dimensions, a selection, non-empty rows, no disabled
		// scheme, the base-data sync, no running or queued record, and the source-org check. The
		// first check that fails stops collection.
		if(!validate()) {
			return;
		}
		int[] selectedRows = getSelectedEntry();
		if (selectedRows == null || selectedRows.length == 0) {
			getView().showTipNotification(
					ResManager.loadKDString("请勾选待执行记录再进行采集。", "DISchemeDataCollectListPlugin_18", "fi-bcm-formplugin"));
			return;
		}

		DynamicObjectCollection dyncol = this.getModel().getEntryEntity(ctl_entryentity);
		if(dyncol.size()==0) {
			return;
		}
		DynamicObjectCollection col = new DynamicObjectCollection();
		for (int row : selectedRows) {
			col.add(dyncol.get(row));
		}
		if (this.checkExistDisableScheme(col)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("存在被禁用方案，请刷新后再试。", "DISchemeDataCollectListPlugin_38", "fi-bcm-formplugin"));
			return;
		}

		// Base data is synced before the queue check, so a sync can run even when that check then
		// stops collection.
		boolean synstatus = this.sysnBase(col);
		if (!synstatus) {
			this.getView().showTipNotification(ResManager.loadKDString("有其它采集正在同步基础资料，请稍后再试。",
					"DISchemeDataCollectListPlugin_22", "fi-bcm-formplugin"));
			return;
		}

		boolean repeatStatus = this.repeatVerification(col);
		if (repeatStatus) {
			this.getView().showTipNotification(ResManager.loadKDString(
					"所选执行记录或者互斥币别的执行记录包含采集状态‘排队中’或‘执行中’，请稍后再试。", "DISchemeDataCollectListPlugin_14", "fi-bcm-formplugin"));
			return;
		}

		String errMsg=this.checkSrcOrgRepeat(col);
		if(StringUtils.isNotEmpty(errMsg)) {
			this.getView().showTipNotification(errMsg);
			return;
		}

		// Finds the import modes of the selected schemes. If any mode is the replace code, the
		// dialog warns that data will be cleared before integration.
		Set<Long> schemeIds = col.stream().map(d->d.getLong("schemename.id")).collect(Collectors.toSet());
		QFilter qf=new QFilter("id", QCP.in, schemeIds);
		Set<Long> importmodeids = QueryServiceHelper.query("bcm_isscheme", "importmodeid", qf.toArray()).stream().map(imp->imp.getLong("importmodeid")).collect(Collectors.toSet());
		QFilter qFilterId=new QFilter("id", QCP.in, importmodeids);
		DynamicObjectCollection integrateimpmodes=QueryServiceHelper.query("bcm_isimportmode", "importmode",new QFilter[]{qFilterId});

		boolean isReplaceImport = integrateimpmodes.stream().anyMatch(s->ISImpModeEnum.REPLACEIMPORT.getCode().equals(s.getString("importmode")));
		this.cacheCollectParam(isSync, isReplaceImport, type);

		// Collection itself happens in closedCallBack, after the user picks a mode in this dialog.
		showAcquisitionModeForm();
	}

	/**
	 * 验证选中执行记录是否被禁用
	 * @param col
	 * @return true-包含被禁用执行记录，false-有效
	 */
	private boolean checkExistDisableScheme(DynamicObjectCollection col) {

		// Status "0" on bcm_isscheme marks a disabled scheme, so any match means at least one
		// selected scheme is disabled.
		Set<Long> schemeIds = col.stream().map(c->c.getLong("schemename.id")).collect(Collectors.toSet());

		return QueryServiceHelper.exists("bcm_isscheme", new QFilter[]{
				new QFilter("id", QCP.in, schemeIds),
				new QFilter("status", QCP.equals, "0")
		});
	}

	/**
	 * Returns true when a selected org and scheme pair already has a queued or executing record
	 * whose currency conflicts with the currently chosen one.
	 */
	private boolean repeatVerification(DynamicObjectCollection col) {
		Set<Pair<Long, Long>> orgSchemePairs = new HashSet<>();
		for (DynamicObject dynamicObject : col) {
			Pair<Long, Long> orgSchemePair = Pair.onePair(dynamicObject.getLong("org.id"),
					dynamicObject.getLong("schemename.id"));
			orgSchemePairs.add(orgSchemePair);
		}

		// The casts assume model, scenario, year and period are chosen, which validate() checks
		// earlier in doCollect. An empty currency counts as 0.
		long modelId = (Long) ((DynamicObject) this.getModel().getValue("model")).get("id");
		long scenarioId = (Long) ((DynamicObject) this.getModel().getValue("scenario")).get("id");
		long yearId = (Long) ((DynamicObject) this.getModel().getValue("year")).get("id");
		long periodId = (Long) ((DynamicObject) this.getModel().getValue("period")).get("id");
		long selectCurrency = this.getModel().getValue("currency") == null ? 0
				: (Long) ((DynamicObject) this.getModel().getValue("currency")).get("id");

		QFilter modelQFilter = new QFilter("model", QCP.equals, modelId);
		QFilter scenarioQFilter = new QFilter("scenario", QCP.equals, scenarioId);
		QFilter yearQFilter = new QFilter("fy", QCP.equals, yearId);
		QFilter periodQFilter = new QFilter("period", QCP.equals, periodId);
		QFilter collectStatusQFilter = new QFilter("collectstatus", QCP.in, new String[] { "2", "8" });
		QFilter[] filters = new QFilter[] { modelQFilter, scenarioQFilter, yearQFilter, periodQFilter,
				collectStatusQFilter };
		// Records of any currency are loaded, because currency conflicts are worked out below.
		DynamicObject[] executors = BusinessDataServiceHelper.load("bcm_schemeexecuterec",
				"id,org,scheme,collectstatus,currency", filters);
		if (ObjectUtils.isEmpty(executors)) {
			return Boolean.FALSE;
		}
		Set<Long> orgSet = orgSchemePairs.stream().map(x -> x.p1).collect(Collectors.toSet());
		Map<Long, Pair<Long, String>> currencys = DimensionServiceHelper.getCurrencyDynaByOrgIds(modelId,
				orgSet.toArray(new Long[0]));
		String modelNumber = MemberReader.findModelNumberById(modelId);
		IDNumberTreeNode ec = MemberReader.findCurrencyMemberByNum(modelNumber,
				"EC");
		IDNumberTreeNode dc = MemberReader.findCurrencyMemberByNum(modelNumber,
				"DC");
		// Holds the ids of the model's EC and DC currency members.
		List<Long> ecdc_id = new ArrayList<>(3);
		ecdc_id.add(ec.getId());
		ecdc_id.add(dc.getId());
		for (DynamicObject executor : executors) {
			long recCurrency = executor.getLong("currency_id");

			for (Pair<Long, Long> orgSchemePair : orgSchemePairs) {
				if (orgSchemePair.p1.equals(executor.get("org_id")) && orgSchemePair.p2.equals(executor.get("scheme_id"))) {

					Long orgCur = currencys.get(orgSchemePair.p1).p1;
					// Conflict when either currency is 0, or when both are equal. For two
					// different currencies, it is a conflict when one of them is EC or DC and the
					// other is EC, DC or the org's own currency. For example, choosing EC while
					// CNY runs for an org whose currency is CNY conflicts, but USD against CNY
					// does not.
					if ((selectCurrency == 0) || (recCurrency == 0)) {

						return Boolean.TRUE;
					} else if (selectCurrency != recCurrency) {
						if (ecdc_id.contains(selectCurrency) && (ecdc_id.contains(recCurrency) || orgCur == recCurrency))
							return Boolean.TRUE;
						if (ecdc_id.contains(recCurrency) && (ecdc_id.contains(selectCurrency) || orgCur == selectCurrency))
							return Boolean.TRUE;
					} else
						return Boolean.TRUE;
				}
			}
		}
		return Boolean.FALSE;
	}
	
	/**
	 * 校验所选执行记录的源组织，返回提示信息，为空表示通过
	 * @param col
	 * @return
	 */
	protected String checkSrcOrgRepeat(DynamicObjectCollection col) {
		// Returns null, which doCollect treats as passing.
		return null;
	}

	/**
	 * 需要时先同步基础资料，未取得锁返回false
	 */
	private boolean sysnBase(DynamicObjectCollection col) {


		// A sync is needed when any selected row's scheme has synbase set. Otherwise it returns
		// true without taking the lock.
		boolean needSyn = false;

		for (DynamicObject object : col) {
			if(object.get("schemename.synbase") != null && object.getBoolean("schemename.synbase")) {
				needSyn = true;break;
			}
		}

		if (!needSyn) {
			return true;
		}
		DLock lock = DLock.create(IS_SYNBASE);
		try {
			// Waits up to 3000 ms for the lock. The inner finally releases it after the import,
			// and the outer finally closes the lock whether or not it was acquired.
			if(lock.tryLock(3000L)) {
				try {

					BaseDataImportHelper baseDataImportHelper = new BaseDataImportHelper();
					baseDataImportHelper.importBaseData();
				} finally {
					lock.unlock();
				}
				return true;
			} else {
				return false;
			}
		} finally {
			if(lock!=null) {
				lock.close();
			}
		}
	}

	private void showAcquisitionModeForm() {

		// Reads the flag that cacheCollectParam stored just before. Only the caption that matches
		// the import mode is passed on; the other one is null.
		boolean isReplaceImport = Boolean.parseBoolean(this.getPageCache().get("isReplaceImport"));
		String caption1 = ResManager.loadKDString("提示：所选方案集成模式存在替换模式，会清除数据再集成，是否继续？", "DISchemeDataCollectListPlugin_19", "fi-bcm-formplugin");
		String caption2 = ResManager.loadKDString("提示：所选方案集成模式为合并模式，是否继续？", "DISchemeDataCollectListPlugin_20", "fi-bcm-formplugin");
		if (isReplaceImport) {
			caption2 = null;
		} else {
			caption1 = null;
		}

		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bcm_acquisitionmode");
		formShowParameter.setCustomParam("msg1", caption1);
		formShowParameter.setCustomParam("msg2", caption2);
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		// The callback id bcm_acquisitionmode is the action that closedCallBack checks for.
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_acquisitionmode"));
		this.getView().showForm(formShowParameter);
	}

	/**
	 * Values are stored as strings. closedCallBack reads the service parameter and then clears
	 * these keys through removeCollectParamCache.
	 */
	private void cacheCollectParam(boolean isSync, boolean isReplaceImport, int param) {
		IPageCache pageCache = this.getPageCache();
		pageCache.put("isSync", String.valueOf(isSync));
		pageCache.put("isReplaceImport", String.valueOf(isReplaceImport));
		pageCache.put(DIContextParam.SERVICE_PARAM, String.valueOf(param));
	}
	
	private void removeCollectParamCache() {
		IPageCache pageCache = this.getPageCache();
		pageCache.remove("isSync");
		pageCache.remove("isReplaceImport");
		pageCache.remove(DIContextParam.SERVICE_PARAM);
	}
	
	/**
	 * Builds an integration request from the header dimensions and the selected org and scheme
	 * pairs, and submits it. Scenario, year and period must be set; an empty currency is sent as 0
	 * and "".
	 */
	private void collect(boolean isSync, int firstType, String serviceParam, List<Long> selectTemplate, DynamicObjectCollection col) {
		IDataModel dataModel = this.getModel();
		DynamicObject modelObj  = (DynamicObject) dataModel.getValue("model");
		boolean hasShowMessage = false;
		try {
			IntegrateEntity intEntity = new IntegrateEntity();
			DynamicObject sceneObj = (DynamicObject) dataModel.getValue("scenario");
			DynamicObject yearObj = (DynamicObject) dataModel.getValue("year");
			DynamicObject periodObj = (DynamicObject) dataModel.getValue("period");
			DynamicObject currencyObj = (DynamicObject) dataModel.getValue("currency");
			intEntity.setModel(modelObj.getLong("id"), modelObj.getString("number"));
			intEntity.setScene(sceneObj.getLong("id"), sceneObj.getString("number"));
			intEntity.setYear(yearObj.getLong("id"), yearObj.getString("number"));
			intEntity.setPeriod(periodObj.getLong("id"), periodObj.getString("number"));
			intEntity.setCurrency(currencyObj == null ? 0L : currencyObj.getLong("id"),
				currencyObj == null ? "" : currencyObj.getString("number"));
			intEntity.putCustomParam("operation",DIOperationEnum.OpExecuteAll);
			intEntity.putCustomParam(DIContextParam.FIRST_TYPE, firstType);
			intEntity.putCustomParam(DIContextParam.SERVICE_PARAM, serviceParam);
			// Selected templates are sent only when the list is not empty.
			if (!(selectTemplate == null || selectTemplate.isEmpty())) {
				intEntity.putCustomParam("selecttemplate", selectTemplate);
			}

			// 设置组织方案对
			for (DynamicObject row : col) {
				DynamicObject orgDyn = row.getDynamicObject("org");
				DynamicObject scheme = row.getDynamicObject("schemename");
				intEntity.addOrgSchemePair(orgDyn.getLong("id"), orgDyn.getString("number"), scheme.getLong("id"), scheme.getString("number"));
			}

			// A false return means the task went to the background. The success notice is shown
			// here, and hasShowMessage stops a second "采集完成" notice later.
			if(! DIIntegrateDispatcher2.submitTaskDistribute(intEntity, isSync)) {
				this.refreshEntryEntity();
				this.getView().showSuccessNotification(
						ResManager.loadKDString("执行时间较长已进入后台执行中，执行情况请查看具体日志。", "DISchemeDataCollectListPlugin_21", "fi-bcm-formplugin"));
				hasShowMessage = true;
			}
		} catch (Exception e) {

			// Business exceptions show their own message. Any other exception is logged and
			// replaced by a generic message. Either way, rows are rebuilt and no operation log is
			// written.
			if (e instanceof KDBizException) {

				this.getView().showErrorNotification(e.getMessage());
			} else {
				logger.error("datacollect error", e);
				this.getView().showErrorNotification(
						ResManager.loadKDString("系统异常，请联系技术人员分析日志。", "DISchemeDataCollectListPlugin_15", "fi-bcm-formplugin"));
			}
			this.refreshEntryEntity();
			return;
		}
		Map<Integer, List<Object>> map = null;
		try {
			// The log data is read from the selected rows before refreshEntryEntity deletes and
			// rebuilds them.
			map = getlogMessageMap();
		} catch (Exception e) {
			logger.error(e);
		}
		this.refreshEntryEntity();
		String doName = null;
		String doSuccesss = null;
		if(isSync) {
			if(!hasShowMessage) {
				this.getView().showSuccessNotification(
						ResManager.loadKDString("采集完成。", "DISchemeDataCollectListPlugin_24", "fi-bcm-formplugin"));
			}
			doName = ResManager.loadKDString("执行采集", "DISchemeDataCollectListPlugin_25", "fi-bcm-formplugin");
			doSuccesss = ResManager.loadKDString("执行采集完成", "DISchemeDataCollectListPlugin_26", "fi-bcm-formplugin");
			if(null != map) {
				printLogMessage(doName, map, doSuccesss);
			}
		} else {
			// The pending count covers records with status 2 or 8 across all models, not only the
			// selected ones.
			QFilter collectStatusQFilter = new QFilter("collectstatus", QCP.in, new String[] { "2", "8" });
			DynamicObject[] executors = BusinessDataServiceHelper.load("bcm_schemeexecuterec", "id",
									new QFilter[] {collectStatusQFilter});
			this.getView().showSuccessNotification(
					String.format(ResManager.loadKDString("异步采集中，请刷新日志查看采集进度，系统当前还有%s个任务待执行。", "DISchemeDataCollectListPlugin_23", "fi-bcm-formplugin"),executors.length));
			doName = ResManager.loadKDString("实时抽取", "DISchemeDataCollectListPlugin_28", "fi-bcm-formplugin");
			doSuccesss = ResManager.loadKDString("实时抽取成功", "DISchemeDataCollectListPlugin_29", "fi-bcm-formplugin");
			if(null != map) {
				printLogMessage(doName, map, doSuccesss);
			}
		}

	}

	/**
	 * Writes one operation log entry for each selected row, in the form "<org number> <org name>
	 * <scheme number> <scheme name>,<success text>".
	 */
	private void printLogMessage(String doName, Map<Integer, List<Object>> map, String doSuccesss) {
		for (Iterator<Map.Entry<Integer, List<Object>>> iterator = map.entrySet().iterator(); iterator.hasNext();) {
			List<Object> value = iterator.next().getValue();
			String orgName = (String) value.get(0);
			String number = (String) value.get(1);
			String schemeNumber = (String) value.get(2);
			String schemeName = (String) value.get(3);
			OperationLogUtil.writeOperationLog(getView(), doName,
					orgName + " " + number + " " + schemeNumber + " " + schemeName + "," + doSuccesss, getModelId());
		}
	}
	
	/**
	 * Keys start at 0 in selection order. Each value holds the org number, org name, scheme number
	 * and scheme name, in that order.
	 */
	private Map<Integer, List<Object>> getlogMessageMap() {
		int[] selectRows = getSelectedEntry();
		Map<Integer, List<Object>> map = new HashMap<>(16);
		Integer i = 0;
		for (int selectRow : selectRows) {
			List<Object> list = new ArrayList<>(10);
			DynamicObject entryentityData = this.getModel().getEntryRowEntity(ctl_entryentity, selectRow);
			list.add(entryentityData.getString("org.number"));
			list.add(entryentityData.getString("org.name"));
			list.add(entryentityData.getString("schemename.number"));
			list.add(entryentityData.getString("schemename.name"));
			map.put(i, list);
			i++;
		}
		return map;
	}

	/**
	 * The toolbar calls this with nulls, and a grid hyperlink calls it with a row's execution id
	 * and index. Without an execution id, a log page that is already open is brought to the front.
	 */
	private void actionCollectLog(Long exeId, Integer rowIndex) {
		DynamicObject sceneObj = (DynamicObject) this.getModel().getValue("scenario");
		DynamicObject yearObj = (DynamicObject) this.getModel().getValue("year");
		DynamicObject periodObj = (DynamicObject) this.getModel().getValue("period");
		DynamicObject currencyObj = (DynamicObject) this.getModel().getValue("currency");
		IFormView mainPageView = this.getView().getMainView();
	    if (mainPageView == null) {
	      mainPageView = this.getView();
	    }
	    String pageId = "dischemecollectlog" + mainPageView.getPageId();
	    // The existing page is looked up with the id built from the main page. When an execution
	    // id is given, a fresh id from the current time is used instead, so each link opens a new
	    // tab.
	    IFormView childView = mainPageView.getView(pageId);
		if (exeId != null) {
			pageId = "dischemecollectlog" + System.currentTimeMillis();
		}
		if (childView != null && exeId == null)  {
			IFormView childFormView = mainPageView.getView(pageId);
			childFormView.activate();
			this.getView().sendFormAction(childFormView);
		} else {
			ListShowParameter parameter = new ListShowParameter();
			Map<String, Object> fmap = new HashMap<>();

			// Adds the scheme and org numbers of the clicked row, or of all selected rows, as
			// filters for the log list.
			this.dealWhileFilterData(fmap, rowIndex);

			parameter.getCustomParams().putAll(fmap);
			parameter.setCustomParam("KEY_MODEL_ID", this.getPageCache().get("KEY_MODEL_ID"));
			parameter.setCustomParam(DimTypesEnum.YEAR.getNumber(),
					yearObj == null ? null : yearObj.getLong("id"));
			parameter.setCustomParam(DimTypesEnum.PERIOD.getNumber(),
					periodObj == null ? null : periodObj.getLong("id"));
			parameter.setCustomParam(DimTypesEnum.SCENARIO.getNumber(),
					sceneObj == null ? null : sceneObj.getLong("id"));
			parameter.setCustomParam(DimTypesEnum.CURRENCY.getNumber(),
					currencyObj == null ? null : currencyObj.getLong("id"));
			
			DynamicObjectCollection dyncol = this.getModel().getEntryEntity(ctl_entryentity);
			// Only a hyperlink click passes a row, so only then is the log list narrowed to that
			// row's scheme.
			if (rowIndex != null && rowIndex >= 0) {
				DynamicObject schemeObj = dyncol.get(rowIndex).getDynamicObject("schemename");
				parameter.setCustomParam("scheme", schemeObj == null ? null : schemeObj.getLong("id"));
			}
			
			parameter.setFormId("di_isschemeloglist");
			parameter.setPageId(pageId);
			parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			parameter.getOpenStyle().setTargetKey("_submaintab_");
			parameter.setStatus(OperationStatus.EDIT);
			parameter.setCustomParam("exeId", exeId);

			IFormView appPageView = this.getView().getParentView();
			if (appPageView == null) {
				appPageView = this.getView();
			}
			// Opened from the parent view when there is one, in the _submaintab_ target, and with
			// the execution id as a custom parameter.
			appPageView.showForm(parameter);
			this.getView().sendFormAction(appPageView);

		}
	}

	private void actionRefresh() {
		refreshLeftTree(getModelId());
		refreshEntryEntity();
	}

	/**
	 * A given row wins over the grid selection. Both sets remove duplicate numbers.
	 */
	private void dealWhileFilterData(Map<String, Object> fmap, Integer rowIndex) {
		EntryGrid teg = (EntryGrid) this.getControl(ctl_entryentity);
		int[] sRows = teg.getSelectRows();
		Set<String> temNumbers = new HashSet<>(16);
		Set<String> orgNumbers = new HashSet<>();
		if (rowIndex != null) {

			temNumbers.add(this.getModel().getEntryRowEntity(ctl_entryentity, rowIndex).getString("schemename.number"));
			orgNumbers.add(this.getModel().getEntryRowEntity(ctl_entryentity, rowIndex).getString("org.number"));
		} else {

			for (int i : sRows) {
				temNumbers.add(this.getModel().getEntryRowEntity(ctl_entryentity, i).getString("schemename.number"));
				orgNumbers.add(this.getModel().getEntryRowEntity(ctl_entryentity, i).getString("org.number"));

			}
		}
		fmap.put("temNumbers", temNumbers);
		fmap.put("orgNumbers", orgNumbers);
	}

	private int[] getSelectedEntry() {
		EntryGrid teg = (EntryGrid) this.getControl(ctl_entryentity);
		return teg.getSelectRows();
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		// Every list query is limited to the chosen model.
		e.getQFilters().add(getModelIdFilter());
	}

	/**
	 * Without a model, it uses a condition on field "2" equal to 1 in place of the model
	 * condition. It is also used by geneOrgEntity and geneSchemeEntity.
	 */
	private QFilter getModelIdFilter() {
		QFilter qf;
		if (this.getModel().getValue("model") == null) {
			qf = new QFilter("2", QCP.equals, 1);
		} else {
			Long modelid = ((DynamicObject) this.getModel().getValue("model")).getLong("id");
			qf = new QFilter("model", QCP.equals, modelid);
		}
		return qf;
	}

	/**
	 * When scenario, year and period are set, it matches model, scenario, year, period and
	 * currency, where an empty currency matches 0. The model must then be set too, because it is
	 * dereferenced. Otherwise it uses the same "2" equals 1 condition.
	 */
	private QFilter getMembFilter() {
		QFilter qf = null;
		if (this.getModel().getValue("scenario") != null && this.getModel().getValue("year") != null
				&& this.getModel().getValue("period") != null) {
			Long modelid = ((DynamicObject) this.getModel().getValue("model")).getLong("id");
			qf = new QFilter("model", QCP.equals, modelid);
			Long scenarioid = ((DynamicObject) this.getModel().getValue("scenario")).getLong("id");
			qf.and(new QFilter("scenario", QCP.equals, scenarioid));
			Long fyid = ((DynamicObject) this.getModel().getValue("year")).getLong("id");
			qf.and(new QFilter("fy", QCP.equals, fyid));
			Long periodid = ((DynamicObject) this.getModel().getValue("period")).getLong("id");
			qf.and(new QFilter("period", QCP.equals, periodid));
			Long currencyid = this.getModel().getValue("currency") == null ? 0L
					: ((DynamicObject) this.getModel().getValue("currency")).getLong("id");
			qf.and(new QFilter("currency", QCP.equals, currencyid));
		} else {
			qf = new QFilter("2", QCP.equals, 1);
		}
		return qf;

	}

	/**
	 * Clears the rows and rebuilds them from the focused tree node. There are no rows when no
	 * model is chosen or when the focus is empty, "0" or the root.
	 */
	private void refreshEntryEntity() {

		this.getModel().deleteEntryData(ctl_entryentity);

		if (!this.validateConditionNoTip()) {
			return;
		}
		TreeView tree = getCurrentTree();
		String focusNodeId = tree.getTreeState().getFocusNodeId();
		String rootNodeId = getPageCache().get(ROOT_NODE_ID);
		if("0".equals(focusNodeId)||StringUtils.isEmpty(focusNodeId)){
			return;
		}else if(focusNodeId.equals(rootNodeId)) {
			return;
		}
		// Rows of the table are scheme ids and columns are org ids. A cell holds the scheme
		// object, or the execution record when one exists.
		Table<Long, Long, DynamicObject> schemeOrgIdMaps = null;
		Long focusid = LongUtil.toLong(focusNodeId);
		if (isEntityTab()) {

			schemeOrgIdMaps = this.geneOrgEntity(focusid);
		} else {

			schemeOrgIdMaps = this.geneSchemeEntity(focusid);
		}

		if (this.getModel().getValue("scenario")!=null){
			List<Long> schemeIds = new ArrayList<>(schemeOrgIdMaps.rowKeySet());
			String scenarioNum = ((DynamicObject)this.getModel().getValue("scenario")).getString("number");
			if(this.getModel().getValue("year")!=null && this.getModel().getValue("period")!=null){
				String yearNum = ((DynamicObject)this.getModel().getValue("year")).getString("number");
				String periodNum = ((DynamicObject)this.getModel().getValue("period")).getString("number");


				// The scheme ids go through year, period and currency in turn. At each step, the
				// schemes mapped for that member are kept and those listed in the second map under
				// the same number are removed. The output of one step is the input of the next.
				DIIntegrationUtil.filterSchemeByScenarioAndDate(getModelId(),scenarioNum, periodNum, yearNum,
						schemeIds, Boolean.TRUE);
				Long yearDimId = ((DynamicObject)this.getModel().getValue("year")).getDynamicObject("dimension").getLong("id");
				Long periodDimId = ((DynamicObject)this.getModel().getValue("period")).getDynamicObject("dimension").getLong("id");
				Pair<Map<String, Set<Long>>, Map<String, Set<Long>>> yearMemberPair = DIIntegrationUtil.getSimpleMapAndDefaultTar(yearDimId, schemeIds,
						new ArrayList<String>() {
							{
								this.add(yearNum);
							}
						});

				Set<Long> set = new HashSet<>();
				yearMemberPair.p1.values().forEach(set::addAll);
				if (yearMemberPair.p2.get(yearNum) != null) {
					set.removeAll(yearMemberPair.p2.get(yearNum));
				}

				Pair<Map<String, Set<Long>>, Map<String, Set<Long>>> periodMemberPair = DIIntegrationUtil.getSimpleMapAndDefaultTar(periodDimId, set,
						new ArrayList<String>() {
							{
								this.add(periodNum);
							}
						});
				Set<Long> set1 = new HashSet<>();
				periodMemberPair.p1.values().forEach(set1::addAll);
				if (periodMemberPair.p2.get(periodNum) != null) {
					set1.removeAll(periodMemberPair.p2.get(periodNum));
				}
				if (this.getModel().getValue("currency")!=null){
					Long currencyDimId = ((DynamicObject)this.getModel().getValue("currency")).getDynamicObject("dimension").getLong("id");
					String currencyNum = ((DynamicObject)this.getModel().getValue("currency")).getString("number");
					Pair<Map<String, Set<Long>>, Map<String, Set<Long>>> currencyMemberPair = DIIntegrationUtil.getSimpleMapAndDefaultTar(currencyDimId, set1,
							new ArrayList<String>() {
								{
									this.add(currencyNum);
								}
							});
					Set<Long> set3 = new HashSet<>();
					currencyMemberPair.p1.values().forEach(set3::addAll);
					if (currencyMemberPair.p2.get(currencyNum) != null) {
						set3.removeAll(currencyMemberPair.p2.get(currencyNum));
					}
					// Without a currency, the ids left after the period step are used.
					schemeIds = new ArrayList<>(set3);
				}else {
					schemeIds = new ArrayList<>(set1);
				}

			}else{
				// Without a year or period, schemes are filtered by scenario alone. Only enabled
				// (status "1") schemes are kept, ordered by number and then by newest version.
				Set<Long> scenarioSchemeIds = DIIntegrationUtil.filterSchemeByScenePeriod(
						getModelId(), scenarioNum, schemeIds);

				QFBuilder qFBuilder = new QFBuilder();
				qFBuilder.add("id", "in", scenarioSchemeIds);
				qFBuilder.add("status", "=", "1");
				DynamicObject[] dynamics = BusinessDataServiceHelper.load("bcm_isscheme",
						"id, number, effectivedate, expiringdate, versionnumber", qFBuilder.toArray(),
						"number asc, versionnumber desc");
				schemeIds.clear();
				for (DynamicObject dynamic : dynamics) {
					schemeIds.add(dynamic.getLong("id"));
				}
			}

			// Cells whose scheme is not in the scenario-filtered set are dropped. They are
			// collected first and removed afterwards, because changing the table while iterating
			// its cellSet would break the loop.
			Set<Long> sidSet = DIIntegrationUtil.filterByScenario(this.getCurModelNumber(),
					schemeIds, scenarioNum);
			List<String> needRemove = Lists.newArrayList();
			for (Table.Cell<Long, Long, DynamicObject> cell : schemeOrgIdMaps.cellSet()) {
				if(!sidSet.contains(cell.getRowKey())){
					needRemove.add(cell.getRowKey() + "_" + cell.getColumnKey());
				}
			}

			for(String s : needRemove){
				String[] idArray = s.split("_");
				schemeOrgIdMaps.remove(Long.parseLong(idArray[0]), Long.parseLong(idArray[1]));
			}
		}

		int count = 0;
		// Up to 100 cells are written through the model field by field. Larger tables are added
		// straight into the entry collection and shown with a single updateView.
		if(schemeOrgIdMaps.size() <= 100){

			if (!schemeOrgIdMaps.isEmpty()) {
				this.getModel().batchCreateNewEntryRow(ctl_entryentity, schemeOrgIdMaps.size());
			}

			DynamicObject[] schemes = BusinessDataServiceHelper.load("bcm_isscheme",
					"id, number, name, versionnumber",
					new QFilter("id", QCP.in, schemeOrgIdMaps.rowKeySet()).toArray());
			Map<Long, DynamicObject> schemeIdMap = Stream.of(schemes).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
			for(Table.Cell<Long, Long, DynamicObject> cell : schemeOrgIdMaps.cellSet()){

				this.getModel().setValue(entry_scheme, cell.getRowKey(), count);
				this.getModel().setValue(entry_org, cell.getColumnKey(), count);
				// Each row shows its scheme's version with one decimal, for example V3.0.
				this.getModel().setValue("versionnum", String.format("V%.1f",
						schemeIdMap.get(cell.getRowKey()).getBigDecimal("versionnumber").floatValue()), count);
				DynamicObject excutor = cell.getValue();
				// Only a cell that holds an execution record copies its status, step, times and
				// id. Other cells get status 1 when scenario, year and period are all chosen.
				if (excutor!=null && excutor.getDataEntityType().getName().equals("bcm_isschemeexecuterec")) {

					this.getModel().setValue(entry_collectstatus, excutor.get(entry_collectstatus), count);
					this.getModel().setValue(entry_modifier, excutor.get(entry_modifier), count);
					this.getModel().setValue(entry_step, excutor.get(entry_step), count);

					Date startDate = excutor.getDate(entry_modifydate);
					Date endDate = excutor.getDate("endtime");
					this.getModel().setValue(entry_optime, excutor.getDate("optime")==null ? "": excutor.getDate("optime"), count);
					this.getModel().setValue(entry_exeip, excutor.getString(entry_exeip), count);
					this.getModel().setValue(entry_exeid, excutor.getLong("id"), count);
					this.getModel().setValue(entry_modifydate, startDate, count);
					this.getModel().setValue(entry_enddate, endDate, count);
					if (startDate != null && endDate != null) {
						// The time spent is the end time minus the modify date, in milliseconds,
						// formatted by calculate.
						Long spend = endDate.getTime() - startDate.getTime();
						StringBuffer sb = calculate(spend);
						this.getModel().setValue("spend", sb.toString(), count);

					}
				} else {
					if(valicateMembConditionNoTip()){
						this.getModel().setValue(entry_collectstatus, 1, count);
					}
				}
				count++;
			}
		}else{
			DynamicObject dataEntity = this.getModel().getDataEntity(true);
			DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection(ctl_entryentity);
			DynamicObject[] schemes = BusinessDataServiceHelper.load("bcm_isscheme",
					"id, number, name, versionnumber",
					new QFilter("id", QCP.in, schemeOrgIdMaps.rowKeySet()).toArray());
			DynamicObject[] orgs = BusinessDataServiceHelper.load("bcm_entitymembertree", "id, number, name",
					new QFilter("id", QCP.in, schemeOrgIdMaps.columnKeySet()).toArray());
			Map<Long, DynamicObject> schemeIdMap = Stream.of(schemes).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
			Map<Long, DynamicObject> orgIdMap = Stream.of(orgs).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));		
			
			Stream.of(orgs).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
			for(Table.Cell<Long, Long, DynamicObject> cell : schemeOrgIdMaps.cellSet()){
				
				DynamicObject addNew = dynamicObjectCollection.addNew();
				addNew.set("schemename", schemeIdMap.get(cell.getRowKey()));
				addNew.set("org", orgIdMap.get(cell.getColumnKey()));
				addNew.set("versionnum", String.format("V%.1f",
				schemeIdMap.get(cell.getRowKey()).getBigDecimal("versionnumber").floatValue()));
				
				DynamicObject excutor = cell.getValue();
				if (excutor!=null && excutor.getDataEntityType().getName().equals("bcm_isschemeexecuterec")) {

					addNew.set("collectstatus", excutor.get(entry_collectstatus));				
					addNew.set("modifier", excutor.get(entry_modifier));

					Date startDate = excutor.getDate(entry_modifydate);
					Date endDate = excutor.getDate("endtime");
					
					addNew.set(entry_optime, excutor.getDate("optime")==null ? "": excutor.getDate("optime"));
					addNew.set(entry_exeip, excutor.getString(entry_exeip));
					addNew.set(entry_exeid, excutor.getLong("id"));
					addNew.set(entry_modifydate, startDate);
					addNew.set(entry_enddate, endDate);					
					addNew.set(entry_step, excutor.get(entry_step));

					
					if (startDate != null && endDate != null) {
						Long spend = endDate.getTime() - startDate.getTime();
						StringBuffer sb = calculate(spend);
						addNew.set("spend", sb.toString());
					}
				} else {
					if(valicateMembConditionNoTip()){
						addNew.set(entry_collectstatus, 1);
					}
				}
			}
			this.getView().updateView(ctl_entryentity);
		}
		// The org columns are made visible on the organization tab.
		if (isEntityTab()) {
			this.getView().setVisible(true, "orgnumber", "org");
		}
	}
	
	/**
	 * Splits milliseconds into hours, minutes, seconds and milliseconds, skipping zero parts. For
	 * example, 3723450 gives 1小时2分钟3秒450毫秒. When no part is positive, as with 0 or a negative
	 * value, the result is 0秒.
	 */
	public StringBuffer calculate(Long spend) {
		long mi = spend % 1000;
		long se = spend / 1000 % 60;
		long min = spend / 1000 / 60 % 60;
		long hour = spend / 1000 / 60 / 60;
		StringBuffer sb = new StringBuffer();
		if (hour > 0) {
			sb.append(hour).append(ResManager.loadKDString("小时", "DISchemeDataCollectListPlugin_30", "fi-bcm-formplugin"));
		}
		if (min > 0) {
			sb.append(min).append(ResManager.loadKDString("分钟", "DISchemeDataCollectListPlugin_31", "fi-bcm-formplugin"));
		}
		if (se > 0) {
			sb.append(se).append(ResManager.loadKDString("秒", "DISchemeDataCollectListPlugin_32", "fi-bcm-formplugin"));
		}
		if (mi > 0) {
			sb.append(mi).append(ResManager.loadKDString("毫秒", "DISchemeDataCollectListPlugin_33", "fi-bcm-formplugin"));
		}
		if (StringUtils.isEmpty(sb.toString())) {
			sb.append(ResManager.loadKDString("0秒", "DISchemeDataCollectListPlugin_34", "fi-bcm-formplugin"));
		}
		return sb;
	}
	
	/**
	 * Collects the schemes assigned to the focused org, and to all its descendants when allsub is
	 * set and the org is not a leaf. Only enabled, active schemes of catalog type "2" with target
	 * NG and a data source other than EAS report push are considered. Each result cell is then
	 * replaced by its execution record when one exists.
	 */
	private Table<Long, Long, DynamicObject> geneOrgEntity(Long focusNodeId) {

		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add(getModelIdFilter());
		qfBuilder.add(QFilter.of("scheme.status = ?", "1"));
		qfBuilder.add(QFilter.of("scheme.enable = ?", true));
		qfBuilder.add(QFilter.of("scheme.templatecatalog.type = ?", "2"));
		qfBuilder.add(QFilter.of("scheme.istarg.number = ?", "NG"));

		qfBuilder.add(QFilter.of("scheme.datasrctype != ?", DIDataSrcTypeEnum.EASReportPush.getValue()));

		String selectProperties = "scheme,entity,property,propertyvalue,range";
		DynamicObject[] schemeAssignEntitys = BusinessDataServiceHelper.load("bcm_isschemeassignentity",
				selectProperties, qfBuilder.toArray());
		Table<Long, Long, DynamicObject> schemeOrgIdMaps = HashBasedTable.create();
		DynamicObject orgTemp  = BusinessDataServiceHelper.loadSingle(focusNodeId , "bcm_entitymembertree");
		boolean allSub = (boolean)this.getModel().getValue("allsub");
		Map<String, Long> orgRangeId = new HashMap<>(16);
		Set<String> shareOrgs = new HashSet<>(16);

		// Descendants come from a rebuilt org tree. handleALLNodes records each number with its id
		// and notes which ones are not storage orgs.
		if(!orgTemp.getBoolean("isleaf") && allSub){
			AbstractTreeNode<Object> root =  getOrgTree(this.getModelId(), getPageCache().get(CACHE_SHOW_ORG_TYPE));

			ITreeNode<Object> treeNode = root.getTreeNode(Long.toString(focusNodeId), 999);
			handleALLNodes(treeNode, orgRangeId, shareOrgs);
		}
		// The focused org is always included. When it is the only org, its number is also passed
		// to reSetShareOrgs, so its id is replaced by the storage org with the same number.
		orgRangeId.put(orgTemp.getString("number"), orgTemp.getLong("id"));
		if(orgRangeId.size() == 1){
			shareOrgs.add(orgTemp.getString("number"));
		}

		// 共享组织替换为同编码的存储组织id
		reSetShareOrgs(orgRangeId, shareOrgs);


		List<String> orgNums = new ArrayList<>(orgRangeId.keySet());
		List<Long> schemes = new ArrayList<>(schemeAssignEntitys.length);
		Arrays.stream(schemeAssignEntitys).forEach(s->schemes.add(s.getDynamicObject("scheme").getLong("id")));
		// Works out, for each org number, which schemes map to it and which are excluded. The key
		// "*" covers schemes that apply to every org.
		Pair<Map<String, Set<Long>>, Map<String, Set<Long>>> orgMember2Pair = 
				DIIntegrationUtil.getSimpleMapAndDefaultTar(orgTemp.getDynamicObject("dimension").getLong("id"), schemes, orgNums);
		for (DynamicObject schemeAssign : schemeAssignEntitys) {
			DynamicObject entity = schemeAssign.getDynamicObject("entity");
			Long mId = 0L;
			String mnumber = null;
			boolean isCustom = false;
			// An assignment without an entity uses its custom property value as the member, and is
			// skipped when that value is empty.
			if(entity == null){
				isCustom = true;
				DynamicObject propertyvalue =schemeAssign.getDynamicObject("propertyvalue");
				if(ObjectUtils.isEmpty(propertyvalue)){
					continue;
				}
				mId = propertyvalue.getLong("id");
				mnumber = propertyvalue.getString("number");
			}else{
				mId = entity.getLong("id");
				mnumber = entity.getString("number");
			}
			MembRangeItem rangItem = new MembRangeItem("bcm_entitymembertree", mId,
					mnumber, RangeEnum.getRangeByVal(schemeAssign.getInt("range")), isCustom, getModelId());
			// A matched member counts only when its number is in the org set, its scheme is mapped
			// for that number or for "*", and the scheme is not excluded for that number.
			rangItem.matchItems((c) -> {

				if(orgRangeId.containsKey(c.number)){
					DynamicObject scheme = schemeAssign.getDynamicObject("scheme");
					Long schemeid = scheme.getLong("id");
					if (scheme != null 
							&& (
									((orgMember2Pair.p1.get(c.number) != null && orgMember2Pair.p1.get(c.number).contains(schemeid)) 
									|| (orgMember2Pair.p1.get(ALL) != null && orgMember2Pair.p1.get(ALL).contains(schemeid))
								)
							&& (orgMember2Pair.p2.get(c.number) == null 
								|| !orgMember2Pair.p2.get(c.number).contains(schemeid)))
						){
						schemeOrgIdMaps.put(schemeid, orgRangeId.get(c.number), scheme);
					}
				}
			});

		}

		selectProperties = "scheme,org,checkstatus,collectstatus,step,batch,modifier,modifydate,endtime,optime,exeip";

        // The builder is reused for the execution-record query, limited to the current dimensions
        // and to the schemes and orgs already in the table.
        qfBuilder.clear();
		qfBuilder.add(this.getMembFilter());
		qfBuilder.add(new QFilter("scheme",QCP.in,schemeOrgIdMaps.rowKeySet()));
		qfBuilder.add(new QFilter("org", QCP.in, schemeOrgIdMaps.columnKeySet()));
		
		DynamicObject[] excutors = BusinessDataServiceHelper.load("bcm_isschemeexecuterec",
				selectProperties, qfBuilder.toArray());

		for(DynamicObject excutor:excutors) {
			Long schemeId = excutor.getLong("scheme.id");
			Long orgId = excutor.getLong("org.id");
			// A record replaces the scheme object only for pairs already in the table, so records
			// never add new rows.
			if(schemeOrgIdMaps.contains(schemeId, orgId)) {

				schemeOrgIdMaps.put(schemeId, orgId, excutor);
			}
		}
		
		return  schemeOrgIdMaps;
	}

	/**
	 * For each number in shareOrgs, the id is replaced by the storage-type member of the model
	 * with the same number. Numbers without such a member keep their earlier id.
	 */
	private void reSetShareOrgs(Map<String, Long> orgRangeId, Set<String> shareOrgs) {
		if (shareOrgs.size() > 0) {
			QFBuilder qfBuilder1 = new QFBuilder("model", QCP.equals, this.getModelId());
			qfBuilder1.add("number", QCP.in, shareOrgs);
			qfBuilder1.add("storagetype", QCP.in, StorageTypeEnum.STORAGE.index);
			DynamicObject[] baseOrgs = BusinessDataServiceHelper.load("bcm_entitymembertree", "id,number",
					qfBuilder1.toArray());
			Arrays.stream(baseOrgs).forEach(d -> {
				orgRangeId.put(d.getString("number"), d.getLong("id"));
					});
		}
	}

	/**
	 * Walks the subtree depth first and maps each org number to its id. Orgs whose storage type is
	 * not STORAGE are added to shareOrgs.
	 */
	private void handleALLNodes(ITreeNode<Object> node, Map<String, Long> orgRangeId,Set<String> shareOrgs){

		OrgTreeNode orgNode = (OrgTreeNode) (Object) node;
		orgRangeId.put(((OrgTreeNode) (Object) node).getNumber(), LongUtil.toLong(node.getId()));
		if(!StorageTypeEnum.STORAGE.index.equals(orgNode.getStoragetype())){
			shareOrgs.add(orgNode.getNumber());
		}

		if(!node.isLeaf()) {
			node.getChildren().forEach(children->{
				handleALLNodes(children, orgRangeId, shareOrgs);
			});
		}
	}
	
	/**
	 * The focused node may be a scheme catalog or a single scheme. The filter combines catalog
	 * equality, the EAS push exclusion, an id match and status "1" through chained and and or
	 * calls.
	 */
	private Table<Long, Long, DynamicObject> geneSchemeEntity(Long focusNodeId) {
		QFilter qf = new QFilter("templatecatalog", QCP.equals, focusNodeId);
		qf.and("datasrctype", QCP.not_equals, DIDataSrcTypeEnum.EASReportPush.getValue());
		qf.or("id",QCP.equals,focusNodeId);
		qf.and("status",QCP.equals,"1");

		DynamicObject[] schemes = BusinessDataServiceHelper.load("bcm_isscheme", "id",
				new QFilter[] { this.getModelIdFilter(), qf });

		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add(getModelIdFilter());
		if (schemes!=null && schemes.length > 0) {
			List<Long> schemeids = new ArrayList<>(schemes.length);
			for (DynamicObject scheme : schemes) {
				schemeids.add(scheme.getLong("id"));
			}
			qfBuilder.add("scheme",QCP.in, schemeids);
		} else {
			// When no scheme matches, assignments are loaded for the focused id taken as a scheme
			// id.
			qfBuilder.add(QFilter.of("scheme = ?", focusNodeId));
		}
		
		String selectProperties = "scheme,entity,property,propertyvalue,range";
		DynamicObject[] schemeAssignEntitys = BusinessDataServiceHelper.load("bcm_isschemeassignentity",
				selectProperties, qfBuilder.toArray());
		Map<String, Long> orgRangeId = new HashMap<>();
		Set<String> shareOrgs = new HashSet<>(16);
			// Every org in the tree is a candidate, not only the focused branch.
			AbstractTreeNode<Object> root =  getOrgTree(this.getModelId(), getPageCache().get(CACHE_SHOW_ORG_TYPE));

			handleALLNodes(root, orgRangeId, shareOrgs);

		reSetShareOrgs(orgRangeId, shareOrgs);

		Table<Long, Long, DynamicObject> schemeOrgIdMaps = HashBasedTable.create();
		// The lambda below needs a variable that is effectively final, because schemeOrgIdMaps is
		// reassigned further down. This alias holds the same table.
		Table<Long, Long, DynamicObject> tempSchemeOrgIdMaps = schemeOrgIdMaps;
			
		for (DynamicObject schemeAssign : schemeAssignEntitys) {
				DynamicObject entity = schemeAssign.getDynamicObject("entity");
				DynamicObject schemeDyn = schemeAssign.getDynamicObject("scheme");
			if (schemeDyn != null) {
					Long mId = 0L;
					String mnumber =null;
					boolean isCustom = false;
				if (entity == null) {
						isCustom = true;
						DynamicObject propertyvalue = schemeAssign.getDynamicObject("propertyvalue");
						// As in geneOrgEntity, an assignment with neither entity nor property
						// value is skipped.
						if (ObjectUtils.isEmpty(propertyvalue)) {
							continue;
						}
						mId = propertyvalue.getLong("id");
						mnumber = propertyvalue.getString("number");
					} else {
						mId = entity.getLong("id");
						mnumber = entity.getString("number");
					}
					MembRangeItem rangItem = new MembRangeItem("bcm_entitymembertree", mId, mnumber,
							RangeEnum.getRangeByVal(schemeAssign.getInt("range")), isCustom, getModelId());
					// At this stage an assignment adds a cell for every matched member whose
					// number is in the org set. The mapping check comes afterwards.
					rangItem.matchItems((c1) -> {
						if(orgRangeId.containsKey(c1.number)){

							tempSchemeOrgIdMaps.put(schemeDyn.getLong("id"), orgRangeId.get(c1.number), schemeDyn);
						}

					});
				}

			}
		// 已匹配组织的id与编码映射
		Map<Long, String> shareOrg = orgRangeId.entrySet().stream().filter(o->tempSchemeOrgIdMaps.columnKeySet().contains(o.getValue())).collect(Collectors.toMap(k->k.getValue(), v->v.getKey(), (v1,v2)->v1));
		// Only the numbers of orgs that matched are sent to the mapping lookup. When two numbers
		// share an id, the first one is kept.
		List<String> orgNums = new ArrayList<>(shareOrg.values());
		// The mapping is looked up for the scheme of every assignment against the model's entity
		// dimension.
		List<Long> schemeIds = Arrays.stream(schemeAssignEntitys).map(s->s.getDynamicObject("scheme").getLong("id")).collect(Collectors.toList());
		Pair<Map<String, Set<Long>>, Map<String, Set<Long>>> orgMember2Pair =
				DIIntegrationUtil.getSimpleMapAndDefaultTar(MemberReader.getDimensionIdByNum(getModelId(), DimTypesEnum.ENTITY.getNumber()), schemeIds, orgNums);

		Table<Long, Long, DynamicObject> result = HashBasedTable.create();
		for (Table.Cell<Long, Long, DynamicObject> c : schemeOrgIdMaps.cellSet()) {
			String orgNum = shareOrg.get(c.getColumnKey());
			// The same mapping rule as in geneOrgEntity. For example, if "*" lists scheme 10,
			// every org keeps scheme 10 unless the exclusion set for its number also lists 10.
			if (((orgMember2Pair.p1.get(orgNum) != null && orgMember2Pair.p1.get(orgNum).contains(c.getRowKey()))
					|| (orgMember2Pair.p1.get(ALL) != null && orgMember2Pair.p1.get(ALL).contains(c.getRowKey())))
					&& (orgMember2Pair.p2.get(orgNum) == null
							|| !orgMember2Pair.p2.get(orgNum).contains(c.getRowKey()))) {
				result.put(c.getRowKey(), c.getColumnKey(), c.getValue());
			}
		}
		schemeOrgIdMaps=result;
		    selectProperties = "org, scheme,checkstatus,collectstatus,step,batch,modifier,modifydate,endtime,optime,exeip";
		qfBuilder.clear();
		// Execution records are limited to the current dimensions and to the surviving schemes and
		// orgs. They replace cell values only for pairs already present.
		qfBuilder.add(this.getMembFilter());
		qfBuilder.add(new QFilter("scheme", QCP.in, schemeOrgIdMaps.rowKeySet()));
		qfBuilder.add(new QFilter("org", QCP.in, schemeOrgIdMaps.columnKeySet()));

		DynamicObject[] excutors = BusinessDataServiceHelper.load("bcm_isschemeexecuterec",
				selectProperties, qfBuilder.toArray());

		for (DynamicObject excutor : excutors) {
			Long schemeId = excutor.getLong("scheme.id");
			Long orgId = excutor.getLong("org.id");
			if (schemeOrgIdMaps.contains(schemeId, orgId)) {
				schemeOrgIdMaps.put(schemeId, orgId, excutor);
			}
		}
		return schemeOrgIdMaps;
	}
	

	/**
	 * Rows need only a model. Scenario, year and period affect filtering and the default status.
	 */
	private boolean validateConditionNoTip() {

		if (this.getModel().getValue("model") == null) {
			return false;
		}
		return true;
	}

	
	/**
	 * True only when scenario, year and period all have values. It decides whether a row without
	 * an execution record gets status 1.
	 */
	private boolean valicateMembConditionNoTip() {
		if (this.getModel().getValue("scenario") == null || this.getModel().getValue("year") == null
				|| this.getModel().getValue("period") == null) {
			return false;
		}
		return true;
	}
	
	/**
	 * Checks model, scenario, year and period in that order, and shows a tip for the first one
	 * that is missing.
	 */
	private boolean validate() {
		if (this.getModel().getValue("model") == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "DISchemeDataCollectListPlugin_8", "fi-bcm-formplugin"));
			return false;
		}
		if (this.getModel().getValue("scenario") == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择情景。", "DISchemeDataCollectListPlugin_9", "fi-bcm-formplugin"));
			return false;
		}
		if (this.getModel().getValue("year") == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择财年。", "DISchemeDataCollectListPlugin_10", "fi-bcm-formplugin"));
			return false;
		}
		if (this.getModel().getValue("period") == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择期间。", "DISchemeDataCollectListPlugin_11", "fi-bcm-formplugin"));
			return false;
		}
		return true;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		Object returnData = closedCallBackEvent.getReturnData();
		// Only the acquisition-mode dialog is handled here. A null or FALSE return cancels
		// collection and clears the cached template list.
		if(actionId.equals("bcm_acquisitionmode")){
			if (returnData == Boolean.FALSE || returnData == null) {
				getPageCache().remove("template");
				return;
			}

			Boolean isSync = Boolean.TRUE;
			Map<String, Object> dataMap = (Map<String, Object>) returnData;
			Integer modeType = (Integer) dataMap.get("modeType");
			Integer firstType = (Integer) dataMap.get("firstType");
			// Mode 1 runs collection synchronously and mode 2 asynchronously. Any other mode keeps
			// the synchronous default.
			if (modeType == 1) {
				isSync = Boolean.TRUE;
			} else if (modeType == 2) {
				isSync = Boolean.FALSE;
			}

			IPageCache pageCache = this.getPageCache();
			// The service parameter is read before removeCollectParamCache clears it.
			String serviceParam = pageCache.get(DIContextParam.SERVICE_PARAM);
			removeCollectParamCache();
			String template = pageCache.get("template");
			// An optional template list is deserialized from the page cache and then removed, so
			// it is used only once.
			List<Long> selectTemplate = template == null ? null : (List) ObjectSerialUtil.deSerializedBytes(template);
			pageCache.remove("template");

			// The rows are taken from the selection as it is when the dialog closes.
			DynamicObjectCollection selectRowsData = getSelectRowsData();
			
			collect(isSync, firstType, serviceParam, selectTemplate, selectRowsData);
		}
	}

	/**
	 * Copies the selected rows, in selection order, into a new collection.
	 */
	private DynamicObjectCollection getSelectRowsData() {
		int[] selectedRows = getSelectedEntry();
		DynamicObjectCollection allDc = this.getModel().getEntryEntity(ctl_entryentity);
		DynamicObjectCollection dc = new DynamicObjectCollection();
		for (int row : selectedRows) {
			dc.add(allDc.get(row));
		}
		return dc;
	}

	/**
	 * 超链接点击，查看日志详情
	 */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent event) {
		// Passes the row's execution id and index, so actionCollectLog opens a new log tab
		// narrowed to that row's scheme and org.
		int rowIndex = event.getRowIndex();
		DynamicObjectCollection allDc = this.getModel().getEntryEntity(ctl_entryentity);
		DynamicObject dynamicObject = allDc.get(rowIndex);
		Long exeid = dynamicObject.getLong("exeid");
		this.actionCollectLog(exeid, rowIndex);
	}
}
