/*
 * Runs the list page for linkage mapping records (bcm_linkagemapping). A left tree shows report
 * templates under their catalogs, filtered by model, scenario, user permission and, unless
 * includenomapping is checked, by whether any mapping uses the template. Clicking a node stores
 * its id in the page cache and refreshes the list; setFilter then turns that focus into a filter
 * on record ids. The page cache carries shared state between events: KEY_MODEL_ID, the focused
 * node id, the cached tree (TREE_CACHE) and the catalog id list. refreshTemplateTree must run
 * before any code that reads CATALOG_ID_LIST or TREE_CACHE. A custom data provider writes
 * per-record display names into the cache for packageData, and toolbar items cover add, copy,
 * delete, enable, disable, import, export, duplicate check, upgrade and link tag update.
 */
package kd.fi.bcm.formplugin.linkagemapping;

import com.google.common.collect.ArrayListMultimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.link.LinkageMappingServiceHelper;
import kd.fi.bcm.business.adjust.util.ApplyEntityHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.permission.permclass.PermClassCache;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.papertemplate.PaperTemplateSceneSettingHelper;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.linkagemapping.util.LinkageMappingUtil;
import kd.fi.bcm.formplugin.util.CodeRuleUtil;
import kd.fi.bcm.formplugin.util.ReportListUtil;
import kd.fi.bcm.formplugin.util.SearchUtil;
import kd.fi.bcm.formplugin.util.ShowOperationMsgUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;

public class LinkageMappingListPlugin extends AbstractBaseListPlugin {
	private static final String TEMPLATE_TREE = "treeviewap";
	private static final String BILLLISTAP = "billlistap";
	private static final String ZERO_STR = "0";
	/**
	 * Page cache key for the JSON of the first top-level tree node. Search, arrow navigation and
	 * catalog filtering all walk this node.
	 */
	private static final String TREE_CACHE = "tree_cache";
	/**
	 * Id of the extra tree node added when includenomapping is checked. Selecting it filters the
	 * list on entries whose template is 0.
	 */
	private static final String NOTEMPLATEID = "NOTEMPLATEID123456";
	/**
	 * Page cache key for the JSON list of catalog ids kept in the tree. isTemplateCatalog reads it
	 * to tell catalog nodes from template nodes.
	 */
	private static final String CATALOG_ID_LIST = "CATALOG_ID_LIST";
	private static final String INCLUDENOMAPPING = "includenomapping";
	private static final String NUMBER = "number";
	/**
	 * Page cache keys for the serialized id-to-display-name maps. The list data provider writes
	 * them and packageData reads them.
	 */
	private static final String CACHE_KEY_SCENARIOTEXT = "cache_key_scenariotext";
	private static final String CACHE_KEY_ENTITYTEXT = "cache_key_entitytext";
	/**
	 * Operation names written to the operation log by the duplicate check and by the link tag
	 * update.
	 */
	private String getOperationDoubleCheck() {return ResManager.loadKDString("重复校验", "LinkageMappingListPlugin_6", "fi-bcm-formplugin");}
	private String getOperationUpdate() {return ResManager.loadKDString("更新全部标识", "LinkageMappingListPlugin_7", "fi-bcm-formplugin");}

	@Override
	public void initialize() {
		// The scenario field becomes a single-member F7 limited to leaf members, and the list
		// control is bound to the bcm_linkagemapping form.
		super.initialize();
		Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
		asMapF7toType(Collections.singletonList("scenario"), SingleF7TypeEnum.LEAF, map);
		initSingleMemberF7(map);
		BillList billList = this.getView().getControl(BILLLISTAP);
		billList.setBillFormId("bcm_linkagemapping");
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("vectorap_up", "vectorap_down");
		TreeView tree = this.getControl(TEMPLATE_TREE);
		tree.addTreeNodeClickListener(new TreeNodeClickListener() {
			@Override
			public void treeNodeClick(TreeNodeEvent evt) {
				// Node clicks are ignored while no model is chosen; isNoModel shows the tip
				// itself.
				if (isNoModel()) {
					return;
				}
				// The stored id takes priority over the tree's own focus state in
				// getSelectFocusTreeId. refreshList then reloads the list, which makes setFilter
				// rebuild its filter from this node.
				getPageCache().put("selectFocusTemplateId", (String) evt.getNodeId());
				refreshList();
			}
		});
		IFormView view = this.getView();
		IPageCache pageCache = this.getPageCache();
		Search search = this.getControl("searchap");
		search.addEnterListener(event -> {
			// Non-empty text is searched in the tree held under TREE_CACHE. Empty text clears the
			// cached "resultlist" entry and asks for input.
			if (StringUtils.isNotEmpty(event.getText())){
				//处理查询
				SearchUtil.searchMember(event.getText(), false, view, pageCache, tree, TREE_CACHE);
			} else {
				pageCache.put("resultlist", null);
				getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
			}
		});
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);
		// The default hyperlink handling is cancelled, and the record opens in the config tab
		// instead.
		args.setCancel(true);
		BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
		List<Object> selectIds=new ArrayList<>(16);
		// Selected rows can share a primary key (the delete prompt counts rows and keys
		// separately), so duplicates are skipped and the first-seen order is kept.
		list.getSelectedRows().forEach(e -> {
            if (!selectIds.contains(e.getPrimaryKeyValue())){
            	selectIds.add(e.getPrimaryKeyValue());
			}
        });
		this.showLinkageMappingEditForm(list.getFocusRowPkId().toString(),null,selectIds);
		// The focused row is queried only to get its number and name for the lookup log.
		DynamicObject data = QueryServiceHelper.queryOne("bcm_linkagemapping", "id, status,name,number", new QFBuilder("id", "=", list.getFocusRowPkId()).toArray());
		writeOperationLog(OpItemEnum.LOOKUP.getName(), data.getString(NUMBER), data.getString("name"), ResultStatusEnum.SUCCESS.getName());
	}

	@Override
	public void listRowDoubleClick(ListRowClickEvent evt) {
		super.listRowDoubleClick(evt);
		BillList billList = getView().getControl(BILLLISTAP);
		// The first selected row opens without a selectIds list, and the default double-click
		// action is cancelled.
		this.showLinkageMappingEditForm(billList.getSelectedRows().get(0).getPrimaryKeyValue().toString(),null,null);
		evt.setCancel(true);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		String modelId = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
		// The user's saved selection is applied only when the page was opened with a real model id
		// (not empty and not "0") and not from the guide page.
		if (!GuidePageUtils.isFromGuide(this.getView()) && !StringUtils.isEmpty(modelId) && !ZERO_STR.equals(modelId)){
			UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);
			UserSelectModel userSelect = UserSelectUtil.getUserSelectAfterCreateNewData(getView(), modelId, false);
			String scenarioId = userSelect.getScene();
			// An empty or "0" scenario falls back to a leaf scene member of the model.
			// getDefaultScenarioId itself returns "0" when the model has none.
			if(StringUtil.isEmptyString(scenarioId) || ZERO_STR.equals(scenarioId)){
				scenarioId = getDefaultScenarioId(modelId);
				userSelect.setScene(scenarioId);
			}
			savetUserSelectWhenOtherChange("scenario", new UserSelectModel());
		}
		// Fills the scenario field from the saved user selection before the tree is built, because
		// the tree and the list filter both depend on the scenario.
		refreshBillByUserSelect(Collections.singletonList("scenario"), false);
		// Must be cached before refreshTemplateTree, which parses this value with Long.parseLong.
		// propertyChanged also compares against it to skip re-selecting the same model.
		getPageCache().put("KEY_MODEL_ID", this.getModel().getValue("model_id").toString());
		this.refreshTemplateTree();
		// Clears the list selection without reloading; the list loads through its normal setFilter
		// path.
		this.refreshList(false);
	}

	/**
	 * Returns the id of one leaf row in the model's scene member tree, or "0" when there is none.
	 * The query has no ordering, so this code does not fix which leaf is returned.
	 */
	private String getDefaultScenarioId(String modelId) {
		QFilter qf = new QFilter("model", "=", modelId);
		qf.and("isleaf", "=", true);
		DynamicObject object = QueryServiceHelper.queryOne("bcm_scenemembertree", "id", qf.toArray());
		return object == null ? ZERO_STR : object.getString("id");
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		// Every F7 except the model field is blocked while the model id is 0. Cancelling and
		// throwing stops the selector from opening.
		if (!this.getModelSign().equals(((BasedataEdit) beforeF7SelectEvent.getSource()).getKey()) && this.getModelId() == 0){
			beforeF7SelectEvent.setCancel(true);
			throw new KDBizException(ResManager.loadKDString("请先选择体系。", "LinkageMappingListPlugin_41", "fi-bcm-formplugin"));
		}
		super.beforeF7Select(beforeF7SelectEvent);
	}

	/**
	 * Rebuilds the template tree. It drops templates without mappings (optional), templates the
	 * user has no permission for, and catalogs that no longer lead to any kept template, then
	 * caches the result and focuses the top node.
	 */
	private void refreshTemplateTree(){
		long modelId = Long.parseLong(this.getPageCache().get("KEY_MODEL_ID"));
		TreeView treeView = getControl(TEMPLATE_TREE);
		treeView.deleteAllNodes();
		// When includenomapping is false, only templates that some mapping of this model and
		// scenario uses are kept.
		boolean flag = (boolean) this.getModel().getValue(INCLUDENOMAPPING);
		DynamicObjectCollection templateCollection = this.getTemplateCollection(modelId);
		if (!flag){
			removeTemNoLinkagemapping(templateCollection, modelId);
		}
		List<Long> noPermIds = null;
		// Users without root permission on the model lose the template ids the permission map
		// holds under key "1". Root users keep every template.
		if (!MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()),modelId+"")) {
			ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap("bcm_templateentity", String.valueOf(this.getModelId()), String.valueOf(this.getUserId()));
			noPermIds = map.get("1");
		}
		// A missing permission list becomes empty, so the loop below can call contains without a
		// null check.
		if (noPermIds == null) {noPermIds = Collections.emptyList();}
		TemplateUtil.filterVersionTemplateTree(templateCollection);
		Set<Long> parents = new HashSet<>();
		Iterator<DynamicObject> it = templateCollection.iterator();
		while (it.hasNext()) {
			DynamicObject object = it.next();
			long templateId = object.getLong("id");
			if (noPermIds.contains(templateId)) {
				it.remove();
			} else {
				// Each kept template seeds the set with its catalog id. The catalog ancestors are
				// added below.
				parents.add(object.getLong("templatecatalog"));
			}
		}
		DynamicObjectCollection templateCatalogCollection = this.getTemplateCatalogCollection(modelId);
		// 逐层向上收集目录，直到父目录集合不再增长
		int parentCount = parents.size();
		// Fixed-point loop: each pass adds the parent of every catalog already in the set, and the
		// loop stops when a pass adds nothing. Example: a template in catalog C with parent B and
		// grandparent A starts as {C}. Pass one adds B (size 1 then 2), pass two adds A (size 2
		// then 3), and pass three adds nothing (size 3 then 3), so the loop exits.
		for (int previousCount = -1; parentCount != previousCount; previousCount = parents.size()) { 
			parentCount = parents.size();
			for (DynamicObject object : templateCatalogCollection) {
				long id = object.getLong("id");
				if (parents.contains(id)) {
					parents.add(object.getLong("parent"));
				}
			}
		}
		// Catalogs off every kept template's path are removed, so empty branches are not shown.
		Iterator<DynamicObject> iterator = templateCatalogCollection.iterator();
		while (iterator.hasNext()) {
			DynamicObject object = iterator.next();
			long catalogId = object.getLong("id");
			if (!parents.contains(catalogId)) {
				iterator.remove();
			}
		}
		List<Long> catalogIdList = new ArrayList<>();
		templateCatalogCollection.forEach(e -> catalogIdList.add(e.getLong("id")));
		// Cached for isTemplateCatalog, which buildListQfilter and getFocusTemplateId call on
		// every node id.
		this.getPageCache().put(CATALOG_ID_LIST, SerializationUtils.toJsonString(catalogIdList));
		TreeNode rootNode = ReportListUtil.getTemplateTree(templateCatalogCollection, templateCollection, new ArrayList<>(),"0", new TreeNode());
		BCMTreeUtils.spreadAllNode(rootNode);

		List<TreeNode> children = rootNode.getChildren();
		// The extra node goes first under the first top-level node, but only when includenomapping
		// is checked and the tree is not empty. addChild is used when that node has no child list
		// yet.
		if (flag && children != null && !children.isEmpty()) {
			List<TreeNode> list = children.get(0).getChildren();
			if (list == null) {
				children.get(0).addChild(new TreeNode(children.get(0).getId(), NOTEMPLATEID, ResManager.loadKDString("不区分模板", "LinkageMappingListPlugin_12", "fi-bcm-formplugin")));
			}else {
				list.add(0, new TreeNode(children.get(0).getId(), NOTEMPLATEID, ResManager.loadKDString("不区分模板", "LinkageMappingListPlugin_12", "fi-bcm-formplugin")));
			}
		}
		treeView.addNode(rootNode);

		// The first top-level node is cached and focused. This focus is what getSelectFocusTreeId
		// falls back to when no node was clicked.
		if (children != null && !children.isEmpty()) {
			this.getPageCache().put(TREE_CACHE, SerializationUtils.toJsonString(children.get(0)));
			treeView.focusNode(children.get(0));
		}
	}

	/**
	 * Keeps only the templates that appear in some mapping entry of this model whose id is in
	 * LinkageMappingServiceHelper.queryIds for the current scenario. The collection is modified in
	 * place.
	 */
	private void removeTemNoLinkagemapping(DynamicObjectCollection templateCollection, long modelId) {
		Iterator<DynamicObject> iterator = templateCollection.iterator();
		ArrayList<Long> ids = new ArrayList<>();
		ArrayList<Long> dbTemplateIds = new ArrayList<>();
		while (iterator.hasNext()) {
			DynamicObject object = iterator.next();
			long templateId = object.getLong("id");
			ids.add(templateId);
		}
		QFilter q = new QFilter("entryentity.template", "in", ids);
		q.and(new QFilter("model", "=", modelId));

		q.and("id", "in", LinkageMappingServiceHelper.queryIds(modelId, LongUtil.toLong(getScenarioId())));

		// Grouping by template gives one row per distinct template id. Both data sets are closed
		// by try-with-resources.
		try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bcm_linkagemapping", "entryentity.template", q.toArray(),null)) {
			if (ds != null) {
				GroupbyDataSet groupByDataSet = ds.groupBy(new String[] { "entryentity.template" });
				try (DataSet resultSet = groupByDataSet.finish()) {
					for (Row row : resultSet) {
						dbTemplateIds.add(row.getLong("entryentity.template"));
					}
				}
			}
		}
		iterator = templateCollection.iterator();
		while (iterator.hasNext()) {
			DynamicObject object = iterator.next();
			long templateId = object.getLong("id");
			if (!dbTemplateIds.contains(templateId)) {
				iterator.remove();
			}
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Vector) evt.getSource()).getKey();
		// Only the two arrow buttons are handled. The pressed key, both button keys, the tree and
		// TREE_CACHE go to SearchUtil.getLeftOrRight.
		if ("vectorap_up".equals(key) || "vectorap_down".equals(key)) {
			String[] btns = new String[] { "vectorap_up", "vectorap_down" };
			SearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), key, this.getControl(TEMPLATE_TREE), btns, TREE_CACHE);
		}

	}

	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		super.beforeCreateListColumns(args);
		Map<String, Boolean> param = new HashMap<>(16);
		Map<String, String> userDefinedDimSet = DimensionServiceHelper.getUserDefineDimensionNameAndMapByModel(this.getModelId(), true);
		Map<String, String> temp = new HashMap<>(userDefinedDimSet.size());
		// Dimension numbers map to list field keys, for example "dim1" becomes
		// "userdefined1.name". Only the first "dim" is replaced.
		userDefinedDimSet.forEach((dimNum, dimName) -> temp.put(dimNum.replaceFirst("dim", "userdefined") + ".name", dimName));
		boolean isSpptMyCompany = DimensionServiceHelper.existsMyCompanyDim(this.getModelId());
		if (args.getListColumns() != null) {
			List<IListColumn> listColumns = args.getListColumns();
			listColumns.removeIf(e -> {
			    // Columns for user-defined dimensions not enabled in the model are removed.
			    // Enabled ones take the dimension's name as their caption.
			    if (e.getListFieldKey().contains("userdefined")) {
			    	//未启用的自定义维度列直接移除
			    	if(!temp.containsKey(e.getListFieldKey())){
			    		return true;
					}
			        e.setCaption(new LocaleString(temp.get(e.getListFieldKey())));
				} else if (e.getListFieldKey().equals("mycompany.name")) {
					// The my-company column is shown only when the model has a my-company
					// dimension.
					if (isSpptMyCompany) {
						e.setVisible(1);
					} else {
						e.setVisible(0);
					}
				}
				param.put(e.getListFieldKey(), e.getVisible() != 0);
				return false;
			});
		}
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// The order matches the sort handleDys reapplies in memory: number, modify time, entry
		// group number, then entry seq.
		e.getQFilters().add(buildListQfilter());
		e.setOrderBy("number,modifytime,entryentity.groupnum,entryentity.seq");
	}

	@Override
	public void handleDys(DynamicObject[] dys) {
		if (dys == null || dys.length == 0) {
			return;
		}
		// Headers are sorted by number, then by modify time.
		Arrays.sort(dys, Comparator.comparing((DynamicObject dy1) -> dy1.getString(NUMBER)).thenComparing((DynamicObject dy1) -> dy1.getDate("modifytime")));
		for (DynamicObject dy : dys) {
			DynamicObjectCollection entities = dy.getDynamicObjectCollection("entryentity");
			if (!CollectionUtil.isEmpty(entities)) {
				int size = entities.size();
				DynamicObject[] dynamicObjects = new DynamicObject[size];
				// Entries are copied in reverse before sorting. Arrays.sort on objects is stable,
				// so entries with equal groupnum and seq end up in reversed original order.
				for (int i = 0; i < size; i++) {dynamicObjects[size - 1 -i] = entities.get(i);}
				entities.clear();
				Arrays.sort(dynamicObjects, Comparator.comparing((DynamicObject row) -> row.getString("groupnum")).thenComparing((DynamicObject row) -> row.getInt("seq")));
				entities.addAll(Arrays.asList(dynamicObjects));
			}
		}
		Arrays.asList(dys).forEach(dynamicObject -> {
			if (dynamicObject.getDynamicObjectCollection("applyentity") != null && !dynamicObject.getDynamicObjectCollection("applyentity").isEmpty()){
				dynamicObject.getDynamicObjectCollection("applyentity").forEach(entry -> {
					if (entry.getDynamicObject("entitymeb") != null){
						// The apply entity column shows the member number when a member is set.
						// Otherwise it shows "property:value", for example "P1:V2".
						entry.set("entitynum",entry.getString("entitymeb.number"));
					}else{
						entry.set("entitynum",String.format("%s:%s",entry.getString("property.number"), entry.getString("propertyvalue.number")));
					}
				});
			}
		});
	}

	private void refreshList() {
		this.refreshList(true);
	}

	private void refreshList(boolean needRefresh) {
		BillList billList = getView().getControl(BILLLISTAP);
		// The selection is always cleared. The list reloads only when needRefresh is true, and
		// afterCreateNewData passes false.
		billList.clearSelection();
		if (needRefresh) {billList.refresh();}
	}

	/**
	 * Builds the list filter from the model, the current scenario's mapping ids and the focused
	 * tree node, then resolves the matches to header ids. The returned filter therefore restricts
	 * whole records and never entry fields.
	 */
	private QFilter buildListQfilter(){
		long modelID = (Long) this.getModel().getValue("model_id");
		String focusNodeId = this.getSelectFocusTreeId();
		QFilter qm = new QFilter("model", "=", modelID);
		QFilter qs = new QFilter("id", "in", LinkageMappingServiceHelper.queryIds(getModelId(), LongUtil.toLong(getScenarioId())));
		QFilter qt = null;
		if (StringUtils.isNotEmpty(focusNodeId)) {
			// The extra node selects records having an entry with template 0.
			if (NOTEMPLATEID.equals(focusNodeId)) {
				qt = new QFilter("entryentity.template", "=", 0L);
			} else {
				// A catalog node selects every template under it, minus the template ids in the
				// no-permission class.
				if (isTemplateCatalog(Long.parseLong(focusNodeId))) {
					String treeCache = this.getPageCache().get(TREE_CACHE);
					if (StringUtils.isNotEmpty(treeCache)) {
						TreeNode treenode = SerializationUtils.fromJsonString(treeCache, TreeNode.class);
						TreeNode selectedNode = findFocusNode(focusNodeId, treenode);
						if (selectedNode != null){
							// Nothing is filtered by template when the tree cache is missing or
							// the node is not found in it; qt then stays null.
							List<Long> list = TemplateUtil.getTemplateIds(getModelId(), Long.valueOf(selectedNode.getId()));
							list.removeAll(PermClassCache.getPermClassIds(getModelId(), "bcm_templateentity", DataTypeEnum.NO));
							// Focusing the top cached node also adds template 0, so records with
							// template-less entries are listed too.
							if (focusNodeId.equals(treenode.getId())) {
								list.add(0L);
							}
							qt = new QFilter("entryentity.template", "in", list);
						}
					}
				} else  {
					// A template node selects every record whose entry template has the same group
					// as this template. Templates of one group therefore show the same records.
					DynamicObject template = QueryServiceHelper.queryOne("bcm_templateentity", "group", new QFilter[] {new QFilter("id", "=", Long.valueOf(focusNodeId))});
		            if (template != null) {
		                Long groupId = template.getLong("group");
		                qt = new QFilter("entryentity.template.group", "=", groupId);
		            }
				}
			}
		}
		List<Long> list = new ArrayList<>();
		// Distinct is needed because one record can match on several entries.
		try(DataSet dataset = QueryServiceHelper.queryDataSet("bcm_linkagemapping","bcm_linkagemapping","id",new QFilter[] {qm, qs, qt},null)){
			dataset.distinct().forEachRemaining(row -> list.add(row.getLong("id")));
		}
		QFilter listQfilter = new QFilter("id", "in", list);
		listQfilter.and(qm);
		listQfilter.and(qs);
		return listQfilter;
	}

	/**
	 * Depth-first, pre-order search that returns the first node with the given id, or null when
	 * none has it.
	 */
	private TreeNode findFocusNode(String focusNodeId, TreeNode treenode) {
		String id = treenode.getId();
		if (focusNodeId.equals(id)) {
			return treenode;
		}
		List<TreeNode> subList = treenode.getChildren();
		if (subList == null || subList.isEmpty()) {
			return null;
		}
		for (TreeNode child : subList) {
			TreeNode found = this.findFocusNode(focusNodeId, child);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propName = e.getProperty().getName();
		// The template tree depends on both includenomapping and the scenario, so changes to
		// either rebuild the tree and reload the list.
		if (INCLUDENOMAPPING.equals(propName)) {
			this.refreshTemplateTree();
			this.refreshList();
		}  else if ("model".equals(propName)) {
        	String modelId = UserSelectUtil.getF7SelectId(this.getView(), "model");
			if (modelId != null) {
				// Choosing the model that is already cached does nothing.
				if (modelId.equals(this.getPageCache().get("KEY_MODEL_ID"))) {
					return;
				}
				this.getPageCache().put("KEY_MODEL_ID", modelId);
               	// A new model clears the scenario and the tree first, then saves the user
               	// selection and rebuilds the tree and list for the new model.
               	this.getModel().setValue("scenario", null);
		    	this.clearTreeAndList();
            	UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
            	this.refreshTreeAndList();
			} else {
                // A cleared model field is set back to the cached model id, so the page keeps a
                // model.
                this.getModel().setValue("model", this.getPageCache().get("KEY_MODEL_ID"));
			}
        } else if ("scenario".equals(propName)) {
        	String scenarioId = UserSelectUtil.getF7SelectId(this.getView(), "scenario");
			// The scenario is saved to the user selection only when one is chosen. The tree and
			// list are rebuilt either way.
			if (scenarioId != null) {savetUserSelectWhenOtherChange("scenario", new UserSelectModel());}
			this.refreshTemplateTree();
			this.refreshList();
		}
	}

	 /**
	  * Empties the tree and redisplays only the cached top node with its children stripped, plus
	  * the extra node when includenomapping is checked. The stripped node is written back to
	  * TREE_CACHE.
	  */
	 private void clearTreeAndList() {
	    	this.getPageCache().remove("selectFocusTemplateId");
	    	TreeView treeView = this.getControl(TEMPLATE_TREE);
	    	treeView.deleteAllNodes();
	    	String treeCache = this.getPageCache().get(TREE_CACHE);
	    	if (StringUtils.isNotEmpty(treeCache)) {
				TreeNode treenode = SerializationUtils.fromJsonString(treeCache, TreeNode.class);
				if (treenode != null) {
					List<TreeNode> childNodes = treenode.getChildren();
					if (childNodes != null) {childNodes.clear();}
					boolean flag = (boolean) this.getModel().getValue(INCLUDENOMAPPING);
					if (flag) {
						treenode.addChild(new TreeNode(treenode.getId(), NOTEMPLATEID, ResManager.loadKDString("不区分模板", "LinkageMappingListPlugin_12", "fi-bcm-formplugin")));
					}
					TreeNode wrapperNode = new TreeNode();
					wrapperNode.addChild(treenode);
					treeView.addNode(wrapperNode);
					BCMTreeUtils.spreadAllNode(wrapperNode);
					this.getPageCache().put(TREE_CACHE, SerializationUtils.toJsonString(treenode));
				}
			}
	    }
	
	/**
	 * 获取当前聚焦报表树模板
	 *
	 * @return 报表id
	 */
	private long getFocusTemplateId(boolean isShowTip) {
		// Returns a template id only when a template node is focused. No focus, the extra node and
		// catalog nodes all give 0, and the tip appears for no focus or a catalog when isShowTip
		// is true.
		String focusNodeId = this.getSelectFocusTreeId();
		if (StringUtils.isEmpty(focusNodeId)) {
			if (isShowTip){
			    this.getView().showTipNotification(ResManager.loadKDString("请选择报表模板。", "LinkageMappingListPlugin_13", "fi-bcm-formplugin"), 3000);
			}
			return 0;
		} else if (NOTEMPLATEID.equals(focusNodeId)) {
			return 0;
		} else if (isTemplateCatalog(Long.parseLong(focusNodeId))) {
			if (isShowTip){
				this.getView().showTipNotification(ResManager.loadKDString("请选择报表模板。", "LinkageMappingListPlugin_13", "fi-bcm-formplugin"), 3000);
			}
			return 0;
		} else {
			return Long.parseLong(focusNodeId);
		}
	}

	/**
	 * Relies on CATALOG_ID_LIST, which refreshTemplateTree writes.
	 */
	private boolean isTemplateCatalog(long focusNodeId) {
		List<Long> catalogIdList = (List<Long>) SerializationUtils.fromJsonString(this.getPageCache().get(CATALOG_ID_LIST), List.class);
		return catalogIdList.contains(focusNodeId);
	}

	private DynamicObjectCollection getTemplateCatalogCollection(long modelId) {
		QFilter filter = new QFilter("model", "=", modelId);
		// Catalogs of the model, in their sequence order.
		return QueryServiceHelper.query("bcm_templatecatalog", "id,number,name,parent,isleaf", filter.toArray(),"sequence");
	}

	private DynamicObjectCollection getTemplateCollection(long modelId) {
		QFBuilder filter = new QFBuilder("model", "=", modelId);
        // Excludes catalogs of no-template types, joined by or with the catalog numbered "root".
        // It also excludes three template types and keeps only templates with issavebydim "1",
        // ordered by number.
        filter.add("templatecatalog.catalogtype", "not in", TemplateCatalogTypeEnum.getNoTemplateCalcog()).or("templatecatalog.number","=","root");
        filter.and("templatetype", "not in", new String[]{Integer.toString(TemplateTypeEnum.MSN.getType()), Integer.toString(TemplateTypeEnum.OTHERWP.getType()), Integer.toString(TemplateTypeEnum.DYNAMICREPORT.getType())});
		filter.add(new QFilter("issavebydim", "=", "1"));
		return QueryServiceHelper.query("bcm_templateentity", "id,name,templatecatalog,number,versionnumber,group",
				filter.toArray(),NUMBER);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		switch (key) {
		case "bar_add":
			addLinkageMapping();
			break;
		case "bar_delete":
			BillList entryGrid = getView().getControl(BILLLISTAP);
			ListSelectedRowCollection idxs = entryGrid.getSelectedRows();
			if (idxs != null && !idxs.isEmpty()) {
				int length = idxs.getPrimaryKeyValues().length;
				// The prompt shows the selected row count and the primary key count separately,
				// because one record can span several rows.
				this.getView().showConfirm(String.format(ResManager.loadKDString("已选择%1$d条（%2$d）张，是否删除选择的数据？", "LinkageMappingListPlugin_15", "fi-bcm-formplugin"), idxs.size(), length),
						MessageBoxOptions.YesNo, new ConfirmCallBackListener("comfirm_delete", this));
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("请选择数据。", "LinkageMappingListPlugin_14", "fi-bcm-formplugin"));
			}
			break;
		case "bar_refresh":
			this.refreshTreeAndList();
			break;
		case "bar_import":
			// Success is logged before the import operation is invoked. The close callback
			// "LinkageMappingImport" refreshes the list.
			writeOperationLog(OpItemEnum.IMPORT.getName(), ResultStatusEnum.SUCCESS.getName());
			this.invokeOperation("bcm_linkagemapping", "kd.fi.bcm.formplugin.linkagemapping.LinkageMappingImport", ResManager.loadKDString("联动映射", "LinkageMappingListPlugin_16", "fi-bcm-formplugin"),
					"LinkageMappingImport");
			break;
		case "bar_export":
			try {
				BillList billList = this.getControl(BILLLISTAP);
				ListSelectedRowCollection ls = billList.getSelectedRows();
				if (!ls.isEmpty()) {
					// Export uses the distinct primary keys of the selected rows. Any failure is
					// logged and rethrown as a business exception.
					Set<Object> set = new HashSet<>();
					for (ListSelectedRow row : ls) {
						set.add(row.getPrimaryKeyValue());
					}
					this.exportData("bcm_linkagemapping", new QFilter("id", "in", set).toArray(), null);
					writeOperationLog(OpItemEnum.EXPORT.getName(), ResultStatusEnum.SUCCESS.getName());
				} else {
					this.getView().showTipNotification(ResManager.loadKDString("请选择记录。", "LinkageMappingListPlugin_17", "fi-bcm-formplugin"));
				}
			} catch (Exception e) {
				writeOperationLog(OpItemEnum.EXPORT.getName(), ResultStatusEnum.FAIL.getName());
				throw new KDBizException(e.getMessage());
			}
			break;
		case "bar_enable":
			// Enable and disable ask for confirmation only when rows are selected. The work runs
			// in confirmCallBack.
			if (this.isNoSelectedRow()) {
				return;
			}
			this.getView().showConfirm(ResManager.loadKDString("是否启用选择的数据？", "LinkageMappingListPlugin_18", "fi-bcm-formplugin"), MessageBoxOptions.YesNo,
					new ConfirmCallBackListener("comfirm_enable", this));
			break;
		case "bar_disable":
			if (this.isNoSelectedRow()) {
				return;
			}
			this.getView().showConfirm(ResManager.loadKDString("是否禁用选择的数据？", "LinkageMappingListPlugin_19", "fi-bcm-formplugin"), MessageBoxOptions.YesNo,
					new ConfirmCallBackListener("comfirm_disable", this));
			break;
		case "bar_check":
			this.check();
			break;
		case "bar_upgrade":
			this.upgrade();
			break;
		case "bar_updatelinktag":
			updateLinkTag();
			break;
		case "bar_copy":
			copy();
			// The tree is rebuilt too, because with includenomapping unchecked a copied mapping
			// can make more templates show.
			refreshTreeAndList();
			break;
		default:
			break;
		}
	}

	/**
	 * Copies the selected records in a new transaction. If any step throws, the transaction is
	 * marked for rollback, each record is logged as a failed copy and the message is rethrown.
	 */
	private void copy() {
		try (TXHandle txHandle = TX.requiresNew()) {
			DynamicObject[] records = getSelectedRecords(
					ResManager.loadKDString("请选择要复制的记录。", "LinkageMappingListPlugin_20", "fi-bcm-formplugin"));
			try {
				if (records != null) {
					DynamicObject[] copyDy = new DynamicObject[records.length];
					for (int i = 0; i < records.length; i++) {
						// Each copy is a clone of a fully loaded record, so entries and apply
						// settings are copied along with the header.
						copyDy[i] = (DynamicObject) OrmUtils.clone(records[i], false, true);
					}
					records = copyDy;
					for (DynamicObject obj : records) {
						// 复制生成的单据编号规则处理
						String codeRuleNumber = CodeRuleUtil.getCodeRuleNumber("bcm_linkagemapping", "modifytime");
						if (codeRuleNumber == null) {
							// Without a rule, "copy" is appended. Example: a 60-character number
							// becomes its first 55 characters plus "copy" (59 characters), while a
							// 56-character number just gets "copy" (60 characters). Names are
							// handled the same way.
							obj.set(NUMBER,obj.getString(NUMBER).length() > 56 ?
									obj.getString(NUMBER).substring(0, 55) + "copy" : obj.getString(NUMBER) + "copy");
						} else {
							obj.set(NUMBER, codeRuleNumber);
						}
						obj.set("name", new LocaleString(obj.getString("name").length() > 56 ?
								obj.getString("name").substring(0, 55) + "copy" : obj.getString("name") + "copy"));
						// Copies always start with status "0".
						obj.set("status", "0");
					}
					SaveServiceHelper.save(records);
					for (DynamicObject obj : records) {
						writeOperationLog(OpItemEnum.COPY.getName(), obj.getString(NUMBER),obj.getString("name"),
								ResultStatusEnum.SUCCESS.getName());
					}
					getView().showSuccessNotification(
							ResManager.loadKDString("复制成功。", "LinkageMappingListPlugin_42", "fi-bcm-formplugin"));
				}
			} catch (Exception e1) {
				txHandle.markRollback();
				for (DynamicObject obj : records) {
					writeOperationLog(OpItemEnum.COPY.getName(), obj.getString(NUMBER),obj.getString("name"),
							ResultStatusEnum.FAIL.getName());
				}
				throw new KDBizException(e1.getMessage());
			}
		}
	}

	/**
	 * Returns null, with an optional tip, when nothing is selected. Otherwise it loads full
	 * records by the selected keys using the list's entity type.
	 */
	private DynamicObject[] getSelectedRecords(String noSelectedMsg) {
		BillList billList = this.getView().getControl(BILLLISTAP);
		if (billList.getSelectedRows().isEmpty()) {
			if (StringUtils.isNotEmpty(noSelectedMsg)) {
				this.getView().showTipNotification(noSelectedMsg);
			}
			return null;
		} else {
		    return BusinessDataServiceHelper.load(billList.getSelectedRows().getPrimaryKeyValues(), billList.getEntityType());
		}
	}

	private void upgrade() {
		long modelId = this.getModelId();
		// Runs only for a real model that has a my-company member numbered "MCNone". The success
		// tip is shown in every case.
		if (modelId != 0L) {
			QFBuilder qf = new QFBuilder("model","=",modelId);
			qf.add("number","=","MCNone");
			DynamicObject mcNone = BusinessDataServiceHelper.loadSingle("bcm_mycompanymembertree", "id", qf.toArray());
			if (mcNone != null) {
				QFBuilder qfu = new QFBuilder("model", "=", modelId);
				qfu.add("entryentity.mycompany", "=", 0);
				// Loads mappings with an entry whose mycompany is 0. Only entries still lacking a
				// my-company get MCNone with range 10.
				DynamicObject[] toUpgrade = BusinessDataServiceHelper.load("bcm_linkagemapping", "entryentity.mycompany, entryentity.mycompanyrange", qfu.toArray());
				for (DynamicObject dy : toUpgrade) {
					DynamicObjectCollection entrys = dy.getDynamicObjectCollection("entryentity");
					for (DynamicObject entry : entrys) {
						if (entry.getDynamicObject("mycompany") != null) {
							continue;
						}
						entry.set("mycompany", mcNone);
						entry.set("mycompanyrange", 10);
					}
				}
				SaveServiceHelper.save(toUpgrade);
			}
		}
		this.getView().showSuccessNotification(ResManager.loadKDString("升级完成。", "LinkageMappingListPlugin_21", "fi-bcm-formplugin"));
	}

    private void check() {
		// The duplicate check needs a scenario. validateAll returns text describing problems, and
		// empty text means no duplicates.
		if (this.getScenarioId() == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择情景。", "LinkageMappingListPlugin_37", "fi-bcm-formplugin"));
			return;
		}
		List<Long> ids = new ArrayList<>();
		this.getSelectedRowIds().forEach(id -> ids.add(Long.valueOf(id.toString())));
		String validateResult = LinkageMappingServiceHelper.validateAll(this.getModelId(), LongUtil.toLong(this.getScenarioId()), ids);
		if (validateResult.length() > 0) {
			this.getView().showMessage(ResManager.loadKDString("检查结果如下，请点击“展示详情”。", "LinkageMappingListPlugin_22", "fi-bcm-formplugin"), validateResult, MessageTypes.Default);
		} else {
			this.getView().showSuccessNotification(ResManager.loadKDString("无重复数据。", "LinkageMappingListPlugin_23", "fi-bcm-formplugin"));
		}
		// Every selected record is logged as checked, whatever the result.
		DynamicObjectCollection data = QueryServiceHelper.query("bcm_linkagemapping", "id, status,name,number", new QFBuilder("id", "in", getSelectedRowIds()).toArray());
		for (DynamicObject datum : data) {
			writeOperationLog(getOperationDoubleCheck(), datum.getString(NUMBER), datum.getString("name"), ResultStatusEnum.SUCCESS.getName());
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent mbce) {
		super.confirmCallBack(mbce);
		String callBackId = mbce.getCallBackId();
		int result = mbce.getResult().getValue();
		switch (callBackId) {
		case "comfirm_delete":
			// Each confirmation runs its action only when the result value equals 6.
			if (result == 6) {
				this.deleteLinkageMapping();
			}
			break;
		case "comfirm_enable":
			if (result == 6) {
				this.setEnable();
			}
			break;
		case "comfirm_disable":
			if (result == 6) {
				this.setDisable();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Returns the scenario id as a boxed Long, or null when no scenario is chosen.
	 */
	private Object getScenarioId(){
		if (getModel().getDataEntity().getDynamicObject("scenario") != null) {
			return getModel().getDataEntity().getDynamicObject("scenario").getLong("id");
		}
		return null;
	}

	private void setEnable() {
		DynamicObject[] mappingCollection = BusinessDataServiceHelper.load("bcm_linkagemapping", "id, status,name,number",
				new QFBuilder("id", "in", getSelectedRowIds()).toArray(),NUMBER);
		StringBuilder failMessage = new StringBuilder();
		failMessage.append(ResManager.loadKDString("下列数据存在内部重复，启用失败\n", "LinkageMappingListPlugin_24", "fi-bcm-formplugin"));
		boolean hasFail = false;
		// Numbers of records already enabled are collected first for the failure message. Only
		// disabled records are switched to "1" and logged.
		List<String> status = Stream.of(mappingCollection).filter(r -> r.getBoolean("status"))
				.map(r -> r.getString(NUMBER))
				.collect(Collectors.toList());
		int count = mappingCollection.length;
		int successCount = 0;
		for (DynamicObject dy : mappingCollection) {
			if (!dy.getBoolean("status")) {
				dy.set("status", "1");
				successCount++;
				writeOperationLog(OpItemEnum.ENABLE.getName(), dy.getString(NUMBER),dy.getString("name"), ResultStatusEnum.SUCCESS.getName());
			}
		}
		if (hasFail) {
			this.getView().showMessage(ResManager.loadKDString("启用结果如下，请点击“展示详情”。", "LinkageMappingListPlugin_25", "fi-bcm-formplugin"), failMessage.toString(), MessageTypes.Default);
		}else {
			if (CollectionUtils.isEmpty(status)) {
				this.getView().showSuccessNotification(ResManager.loadKDString("启用成功。", "LinkageMappingListPlugin_26", "fi-bcm-formplugin"));
			} else {
				String msg = String.format(ResManager.loadKDString("\n存在已启用的数据不能再次启用。%s", "LinkageMappingListPlugin_27", "fi-bcm-formplugin"), status);
				// Example: 3 selected with 1 already enabled gives 2 succeeded and 1 failed,
				// followed by the list of already enabled numbers.
				this.getView().showTipNotification(String.format(ResManager.loadKDString("成功启用%1$d条，失败%2$d条。%3$s", "LinkageMappingListPlugin_28", "fi-bcm-formplugin"), successCount, (count - successCount), msg));
			}
		}
		// Saved after the message is shown. Records that were already enabled are saved unchanged.
		SaveServiceHelper.save(mappingCollection);
		this.refreshList();
	}

	private void setDisable() {
		DynamicObject[] mappingCollection = BusinessDataServiceHelper.load("bcm_linkagemapping", "id, status,name,number",
				new QFBuilder("id", "in", getSelectedRowIds()).toArray(),NUMBER);
		int count = mappingCollection.length;
		int sucessCount = 0;
		List<String> status = new ArrayList<>();
		// Mirror of setEnable: enabled records become "0", and already disabled numbers are listed
		// as failures. Here the save happens before the message.
		for (DynamicObject dyn : mappingCollection) {
			if (dyn.getBoolean("status")) {
				dyn.set("status", "0");
				sucessCount++;
				writeOperationLog(OpItemEnum.DISABLE.getName(), dyn.getString(NUMBER),dyn.getString("name"), ResultStatusEnum.SUCCESS.getName());
			} else {
				status.add(dyn.getString(NUMBER));
			}
		}
		SaveServiceHelper.save(mappingCollection);
		if (CollectionUtils.isEmpty(status)) {
			this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "LinkageMappingListPlugin_29", "fi-bcm-formplugin"));
		} else {
			String msg = String.format(ResManager.loadKDString("\n存在已禁用的数据不能再次禁用。%s", "LinkageMappingListPlugin_30", "fi-bcm-formplugin"), status);
			this.getView().showTipNotification(
					String.format(ResManager.loadKDString("成功禁用%1$d条，失败%2$d条。", "LinkageMappingListPlugin_31", "fi-bcm-formplugin"), sucessCount,
							(count - sucessCount)).concat(msg));
		}
		this.refreshList();
	}

	@Override
	public void packageData(PackageDataEvent e) {
		super.packageData(e);
		if (ColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
			String key = ((ColumnDesc) e.getSource()).getKey();
			// Scenario and entity text come from the maps the list data provider cached for the
			// current page. When there is no entry, the column keeps its default value.
			if ("scenariotext".equals(key)) {
				String name = getApplyNameFromPageCache(CACHE_KEY_SCENARIOTEXT, LongUtil.toLong(e.getRowData().getPkValue()));
				if (StringUtils.isNotEmpty(name)) {
					e.setFormatValue(name);
				}
			} else if ("entitytext".equals(key)) {
				String name = getApplyNameFromPageCache(CACHE_KEY_ENTITYTEXT, LongUtil.toLong(e.getRowData().getPkValue()));
				if (StringUtils.isNotEmpty(name)) {
					e.setFormatValue(name);
				}
			} else if ("audittrial.name".equals(key)) {
				Object audittrial = e.getRowData().get("entryentity.audittrial");
				if(audittrial instanceof DynamicObject){
					IDNumberTreeNode audittrialMember = MemberReader.findMemberById(this.getModelId(), "bcm_audittrialmembertree", ((DynamicObject)audittrial).getLong("id"));
					// A leaf member shows its name. A non-leaf shows the "all subordinate detail
					// members of %s" text, and a missing member shows blank. Accounts below follow
					// the same rule.
					if(audittrialMember.isLeaf()){
						e.setFormatValue(audittrialMember.getName());
					}else{
						e.setFormatValue(String.format(ResManager.loadKDString("%s的所有下级明细成员", "LinkageMappingDataListPlugin_0", "fi-bcm-formplugin"), audittrialMember.getName()));
					}
				}else{
					e.setFormatValue("");
				}
			}else if ("account.name".equals(key)) {
				Object account = e.getRowData().get("entryentity.account");
				if(account instanceof DynamicObject) {
					IDNumberTreeNode accountNode = MemberReader.findMemberById(this.getModelId(), "bcm_accountmembertree",
							((DynamicObject) account).getLong("id"));
					if (accountNode.isLeaf()) {
						e.setFormatValue(accountNode.getName());
					} else {
						e.setFormatValue(String.format(ResManager.loadKDString("%s的所有下级明细成员", "LinkageMappingDataListPlugin_0", "fi-bcm-formplugin"), accountNode.getName()));
					}
				}else{
						e.setFormatValue("");
					}
			}
		}
	}

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Wraps the default provider. After each page is fetched, it computes display text for the
        // scenario and apply entity columns of those records and caches it for packageData.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection doc = super.getData(start, limit);
                if (doc.isEmpty()) {return doc;}
                Set<Long> ids = doc.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());

                Map<Long, String> scenariosNameMap = new HashMap<Long, String>(16);
                DynamicObjectCollection scenariosDyns = QueryServiceHelper.query("bcm_linkagemapping", "id,scenarios.scenariomeb.id as scenariomeb.id,scenarios.scenariomeb.number as scenariomeb.number,scenarios.scenariomeb.name as scenariomeb.name,scenarios.scenarioscope as scenarioscope,scenarios.isexcept as isexcept",
                new QFilter[] { new QFilter("id", "in", ids) });
                // Scenario rows without a member (id 0) are dropped. The rest are grouped per
                // mapping, and the first value of the helper's pair is the display text.
                scenariosDyns.removeIf(o -> o.getLong("scenariomeb.id") == 0L);
                Map<Long, List<DynamicObject>> scenariosDynsMap = scenariosDyns.stream().collect(Collectors.groupingBy(e -> e.getLong("id")));
                scenariosDynsMap.forEach((id, entries) -> {
                    DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
                    dynamicObjects.addAll(entries);
                    Pair<String, List<Map<String, Object>>> p = PaperTemplateSceneSettingHelper.getItemAndNameByDyn(dynamicObjects);
                    scenariosNameMap.put(id, p.p1);
                });
                Map<Long, String> entityNameMap = new HashMap<Long, String>(16);
                DynamicObjectCollection entityDyns = QueryServiceHelper.query("bcm_linkagemapping", "id,applyentity.entityisexcept,applyentity.entitymeb.id,applyentity.property.id,applyentity.propertyvalue.id,applyentity.entityrange",
                new QFilter[] { new QFilter("id", "in", ids) });
                // Apply entity rows with an empty entityisexcept value are dropped before grouping
                // per mapping.
                entityDyns.removeIf(o -> StringUtil.isEmptyString(o.getString("applyentity.entityisexcept")));
                Map<Long, List<DynamicObject>> entityDynsMap = entityDyns.stream().collect(Collectors.groupingBy(e -> e.getLong("id")));
                entityDynsMap.forEach((id, entries) -> {
                    DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
                    dynamicObjects.addAll(entries);
                    Pair<String, List<Map<String, Object>>> p = ApplyEntityHelper.getItemAndNameByDyn(LinkageMappingListPlugin.this.getModelId(), dynamicObjects);
                    entityNameMap.put(id, p.p1);
                });
                // Both maps replace the previous page's maps. This must happen before packageData
                // runs for the rows of this page.
                LinkageMappingListPlugin.this.getPageCache().put(CACHE_KEY_SCENARIOTEXT, ObjectSerialUtil.toByteSerialized(scenariosNameMap));
                LinkageMappingListPlugin.this.getPageCache().put(CACHE_KEY_ENTITYTEXT, ObjectSerialUtil.toByteSerialized(entityNameMap));
                return doc;
            }
        });
	}

	 private String getApplyNameFromPageCache(String cacheKey, Long id){
	    	// The deserialized map is memoized in ThreadCache under a key derived from cacheKey,
	    	// so the bytes are not deserialized again for every cell. It returns null for ids with
	    	// no entry.
	    	Map<Long, String> nameMap = ThreadCache.get("ThreadCache" + cacheKey, () -> {
                Map<Long, String> result = new HashMap<>(16);
                String cached = getPageCache().get(cacheKey);
                if (StringUtils.isNotEmpty(cached)){
                    Map<Long, String> deserialized = (Map<Long, String>)ObjectSerialUtil.deSerializedBytes(cached);
                    result.putAll(deserialized);
                }
                return result;
            });
	    	return nameMap.get(id);
	    }

	 private String getSelectFocusTreeId(){
		 String focusId = this.getPageCache().get("selectFocusTemplateId");
		 if (StringUtils.isEmpty(focusId)){
			 // With no clicked node stored, the tree's focus is used, for example the top node
			 // that refreshTemplateTree focused.
			 focusId = this.<TreeView>getControl(TEMPLATE_TREE).getTreeState().getFocusNodeId();
		 }
		 return focusId;
	 }

	 private void refreshTreeAndList(){
		 TreeView treeView = this.getControl(TEMPLATE_TREE);
		 this.refreshTemplateTree();
		 // The id is read after the rebuild. A clicked id survives the rebuild and is refocused
		 // through a stub node that carries only that id.
		 String focusNodeId = this.getSelectFocusTreeId();
		 TreeNode node = new TreeNode("",focusNodeId,"");
		 treeView.focusNode(node);
		 this.refreshList();
	 }

	private void deleteLinkageMapping() {
		writeOperationLog(OpItemEnum.DELETE.getName(),ResultStatusEnum.SUCCESS.getName());
		// Only records with status "0" are deleted. Enabled ones remain and are re-queried below
		// to build one failure line each.
		int delete = DeleteServiceHelper.delete("bcm_linkagemapping", new QFBuilder("id", "in", getSelectedRowIds().toArray()).and("status","=","0").toArray());
		DynamicObjectCollection mappingCollection = QueryServiceHelper.query("bcm_linkagemapping",
				"id, status,name,number",new QFBuilder("id", "in", getSelectedRowIds()).toArray());
		List<String> failMsg = mappingCollection.stream().filter(r->r.getBoolean("status")).
				map(r -> String.format(ResManager.loadKDString("%s：只能删除未启用的数据。", "LinkageMappingListPlugin_33", "fi-bcm-formplugin"), r.getString(NUMBER))).collect(Collectors.toList());
		// Example: 5 selected with 2 enabled means delete returns 3, so the summary shows 5 in
		// total, 3 succeeded and 2 failed.
		String msg = String.format(ResManager.loadKDString("共%1$s张单据，成功%2$s张，失败%3$s张", "LinkageMappingListPlugin_34", "fi-bcm-formplugin"), this.getSelectedRowIds().size(),delete,
				this.getSelectedRowIds().size()-delete);

		ShowOperationMsgUtil.showOperationResultMulti(failMsg,"",this.getView(),msg);
		this.refreshList();
	}

	private boolean isNoSelectedRow() {
		BillList billList = this.getView().getControl(BILLLISTAP);
		if (billList.getSelectedRows().isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择数据。", "LinkageMappingListPlugin_14", "fi-bcm-formplugin"));
			return true;
		}
		return false;
	}

	/**
	 * A set, so a record spanning several selected rows counts once.
	 */
	private Set<Object> getSelectedRowIds() {
		Set<Object> set = new HashSet<>();
		BillList billList = this.getView().getControl(BILLLISTAP);
		for (ListSelectedRow row : billList.getSelectedRows()) {
			set.add(row.getPrimaryKeyValue());
		}
		return set;
	}

	private void addLinkageMapping() {
		if(this.getModel().getValue("model")==null){
			this.getView().showTipNotification(ResManager.loadKDString("体系不能为空。", "LinkageMappingListPlugin_35", "fi-bcm-formplugin"));
			return;
		}
		String focusNodeId = this.getSelectFocusTreeId();
		long focusTemplateId = this.getFocusTemplateId(true);
		// Proceeds only for a template node or the extra node. getFocusTemplateId already showed a
		// tip for a catalog or no focus.
		if (focusTemplateId == 0 && !NOTEMPLATEID.equals(focusNodeId)) {
			return;
		}
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("bcm_linkagebaseinfoset");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
		showParameter.setCustomParam("KEY_SCENARIO_ID", getScenarioId());
		DynamicObject template = QueryServiceHelper.queryOne("bcm_templateentity", "id, number", new QFBuilder("id", "=", focusTemplateId).toArray());
		// The suggested number is the template number, or "DEFAULT" for the extra node, joined by
		// "-" to the code rule number, for example "T01-" plus the rule number.
		showParameter.setCustomParam("number",( template == null? "DEFAULT":template.getString("number"))+"-"+CodeRuleUtil.getCodeRuleNumber("bcm_linkagemapping", "modifytime"));
		// When this modal closes, closedCallBack receives "addLinkageMapping" and opens the config
		// form with the returned base info.
		CloseCallBack callBack = new CloseCallBack(this, "addLinkageMapping");
		showParameter.setCloseCallBack(callBack);
		this.getView().showForm(showParameter);
	}

	private boolean isNoModel(){
		if (this.getModel().getValue("model") == null){
			this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "LinkageMappingListPlugin_38", "fi-bcm-formplugin"));
			return true;
		}
		return false;
	}

	private void showLinkageMappingEditForm(String viewId,Map<String,Object> addMap,List<Object> selectIds) {
		IFormView mainPageView = this.getView().getMainView();
        IFormView parentView = this.getView().getParentView();
		// The page id combines this page's id with the record id, so reopening the same record
		// activates its existing tab instead of opening a new one.
		String pageId = this.getView().getPageId() + viewId;
		if (mainPageView != null && mainPageView.getView(pageId) != null) {
			IFormView childFormView = mainPageView.getView(pageId);
            childFormView.activate();
            this.getView().sendFormAction(childFormView);
		} else {
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("bcm_linkagemappingconfig");
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			showParameter.setCustomParam("modelId", this.getModelId());
			showParameter.setCustomParam("KEY_SCENARIO_ID", getScenarioId());
			showParameter.setCustomParam("templateId", String.valueOf(this.getFocusTemplateId(false)));
			if (viewId != null) {
				showParameter.setCustomParam("viewId", viewId);
			}
			if (addMap != null) {
				showParameter.setCustomParam("baseInfo",addMap);
			}
			if (selectIds != null) {
				showParameter.setCustomParam("selectIds",selectIds);
			}
			showParameter.setPageId(pageId);
			CloseCallBack callBack = new CloseCallBack(this,"refresh");
			showParameter.setCloseCallBack(callBack);
			// When this list is embedded in a parent view, the form is shown through the parent,
			// and sendFormAction pushes the pending action to it.
			if (parentView == null) {
				this.getView().showForm(showParameter);
			} else {
				parentView.showForm(showParameter);
                this.getView().sendFormAction(parentView);
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt)
	{
	    String actionId = evt.getActionId();
	    // Editor close and import both reload the list. Import also reports success when data was
	    // returned.
	    if ("refresh".equals(actionId) || "import".equals(actionId)) {
	    	this.refreshList();
	    	if ("import".equals(actionId)) {
	    		if (evt.getReturnData() != null) {
	    			this.getView().showSuccessNotification(ResManager.loadKDString("导入成功。", "LinkageMappingListPlugin_39", "fi-bcm-formplugin"));
				}
			}
	    } else if ("addLinkageMapping".equals(actionId)) {
	    	Map<String,Object> addMap = (Map<String, Object>) evt.getReturnData();
	    	if (addMap != null) {
	    		this.showLinkageMappingEditForm(null, addMap,null);
	    	}
	    } else if ("LinkageMappingImport".equals(actionId)) {
	    	this.refreshList();

	    }
	}

	private void updateLinkTag(){
		if (this.getModelId() != 0){
			long modelId = this.getModelId();
			// All link tags of the model are cleared before being set again, so tags for mappings
			// that no longer exist do not remain.
			LinkageMappingUtil.clearAllLinkTag(modelId);
			LinkageMappingUtil.setLinkTag(modelId, null);
			this.getView().showMessage(ResManager.loadKDString("更新全部模板联动标识成功。", "LinkageMappingListPlugin_40", "fi-bcm-formplugin"));
			writeOperationLog(this.getOperationUpdate(), ResultStatusEnum.SUCCESS.getName());
		}else{
			// With no model selected, a failure is logged and a business exception asks for a
			// model.
			writeOperationLog(this.getOperationUpdate(), ResultStatusEnum.FAIL.getName());
			throw new KDBizException(ResManager.loadKDString("请先选择体系。",  "LinkageMappingListPlugin_41", "fi-bcm-formplugin") );
		}
	}

}
