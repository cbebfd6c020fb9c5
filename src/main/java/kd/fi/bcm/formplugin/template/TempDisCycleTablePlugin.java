/*
 * Lets a user assign templates of a model to a chosen cycle data table, and remove those
 * assignments, by writing and deleting bcm_tempdiscycletable records. On creation the combo is
 * filled with the cycle tables the user may see. A template catalog tree is then built: it holds
 * only templates whose scenario range covers the table's scenario, with one per template group,
 * and it drops templates whose number is already assigned to another table. Checking nodes or
 * searching the tree refreshes a bill list, whose filter listener limits rows to the checked
 * templates and their same-number versions. Distribution drops out-of-range templates and skips
 * pairs that already exist, then adds the other in-range versions of each group and saves
 * everything in one transaction. Shared state between requests lives in the page cache under keys
 * such as rootNode, cache_search, templeteids, tempIds, idscenariomap and errorTemplateName.
 */
package kd.fi.bcm.formplugin.template;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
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
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassCache;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.MyTaskStatusHelper;
import kd.fi.bcm.business.template.TemplatePermCrossUtil;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.datatypeutil.DataTypeConvertUtil;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.util.ReportListUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 模板分配页面事件插件类。
 */
public class TempDisCycleTablePlugin extends AbstractBaseFormPlugin {
	private static final String ID = "id";
	private static final String NAME = "name";
	private static final String NUMBER = "number";
	private static final String MODEL = "model";
	private static final String GROUP = "group";
	private static final String ENTITY = "entity";
	private static final String TEMPLATE = "template";
	private static final String ROOT_NODE = "rootNode";
	private static final String CYCLETABLE = "cycletable";
	private static final String TEMPLATE_NAME = TEMPLATE + ".name";
	private static final String TEMPLATE_NUM = TEMPLATE + ".number";
	private static final String CACHE_SEARCH = "cache_search";
	/**
	 * Page-cache key for a JSON list of node ids that were pre-checked when the tree was built;
	 * getTemSelectedAndResultList reads it only when the tree has no selection, and removes it on
	 * that read.
	 */
	private static final String TEMPLATE_IDS = "templeteids";
	private static final String BILL_LIST_AP = "billlistap";
	/**
	 * Control key of the template catalog tree; it is also passed to getTemSelectedAndResultList
	 * to read the checked template ids.
	 */
	public static final String temCatalog_treeID = "temcatalogtree";
	private static final String CYCLETABLE_COMBO = "cycletablecombo";
	private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";

	/**
	 * The four helpers below load localized operation names and status words for writeOperationLog
	 * entries: distribute, undistribute, success and failure.
	 */
	private static  final String getOperationSend(){
		return ResManager.loadKDString("分配", "DistributionPlugin_0", FI_BCM_FORMPLUGIN, new Object[0]);
	}

	private static  final String getOperationBackSend(){
		return ResManager.loadKDString("反分配", "DistributionPlugin_20", FI_BCM_FORMPLUGIN, new Object[0]);
	}

	private static  final String getOperationStstusSuccess(){
		return ResManager.loadKDString("成功", "DistributionPlugin_1", FI_BCM_FORMPLUGIN, new Object[0]);
	}

	private static  final String getOperationStstusFail(){
		return ResManager.loadKDString("失败", "DistributionPlugin_2", FI_BCM_FORMPLUGIN, new Object[0]);
	}


	@Override
	public void initialize() {
		super.initialize();
	}

	/**
	 * Attaches the click, toolbar, tree-check, bill-list filter and search listeners through
	 * addListeners each time the platform calls this hook.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addListeners();
	}

	/**
	 * Re-queries the bill list on every check or uncheck in the catalog tree, so that the list
	 * follows the current tree selection through setFilterListener.
	 */
	private final TreeNodeCheckListener treeNodeCheckListener = new TreeNodeCheckListener() {

		@Override
		public void treeNodeCheck(TreeNodeCheckEvent evt) {
			refreshBillList();
		}
	};

	private final SetFilterListener setFilterListener = new SetFilterListener() {

		@Override
		public void setFilter(SetFilterEvent evt) {
			// Appends to the platform's own filters, which already carry the model and cycle-table
			// condition from the FilterParameter set in afterCreateNewData or propertyChanged.
			List<QFilter> filters = evt.getQFilters();
			QFilter filter = getTemQueryFilter();
			if (filter == null) {
				// With no template selected, the always-true condition 1 = 1 is added, so the list
				// shows every assignment that matches the FilterParameter alone.
				filters.add(new QFilter("1", "=", 1));
			} else {
				filters.add(filter);
			}
			evt.setOrderBy("template.sequence,template.number,template.versionnumber,template.name,cycletable.name,cycletable.belongtask");
		}
	};

	/**
	 * Builds the template-id filter for the bill list from the checked tree nodes. Catalog nodes
	 * are removed from the selection first. Template ids of assigned records that share a number
	 * with a checked template are then added. Returns null when nothing is left, and the caller
	 * turns that into a match-all filter.
	 */
	private QFilter getTemQueryFilter() {
		List<Long> rows = getTemSelectedAndResultList(TempDisCycleTablePlugin.temCatalog_treeID);
		DynamicObjectCollection temDis = getTemDis(true);
		// Example: checked template 101 has number T1, and the assigned records hold templates 101
		// and 102, both numbered T1. temNum becomes [T1], rows becomes [101, 101, 102], and both
		// versions appear in the list.
		List<String> temNum = new ArrayList<>(16);
		// 1.已分配模板中，找是否有与队列中的模板编码一致的模板。
		for (DynamicObject temdis : temDis) {
			for (Long templateId : rows) {
				if (templateId.equals(temdis.getLong(TempDisCycleTablePlugin.TEMPLATE))) {
					temNum.add(temdis.getString("template.number"));
				}
			}
		}
		// 2.如果存在编码一致的模板，则需要将从已分配模板中，找到一致编码的ID
		for (DynamicObject temdis : temDis) {
			if (temNum.contains(temdis.getString("template.number"))) {
				// rows may end up holding the same id more than once. This is harmless for the
				// "in" condition built below.
				rows.add(temdis.getLong(TempDisCycleTablePlugin.TEMPLATE));
			}
		}
		QFilter filter = null;
		if (!rows.isEmpty()) {
			filter = new QFilter(TempDisCycleTablePlugin.TEMPLATE, "in", rows.toArray());
		}
		return filter;
	}

	private void addListeners() {
		this.addClickListeners("deletedistribution", "imageup", "imagedown");
		this.addItemClickListeners("toolbarap");
		TreeView tree = (TreeView) getControl(TempDisCycleTablePlugin.temCatalog_treeID);
		tree.addTreeNodeCheckListener(treeNodeCheckListener);
		BillList billList = getView().getControl(TempDisCycleTablePlugin.BILL_LIST_AP);
		billList.addSetFilterListener(setFilterListener);
		Search se = getControl("searchap");
		se.addEnterListener(new SearchEnterListener() {

			@Override
			public void search(SearchEnterEvent evt) {
				String text = evt.getText();
				// Only null or empty text is rejected here. The text is trimmed before the search,
				// so surrounding spaces do not affect matching.
				if (text == null || "".equals(text)) {
					getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
					return;
				}
				searchTemplate(text.trim());
			}

		});
	}

	/**
	 * Searches a deserialized copy of the tree that setTempalteDate2View cached under ROOT_NODE.
	 * If that cache is absent, nothing happens and no message is shown. On a hit, the first match
	 * taken by next(1) is checked and the list is refreshed. The SearchResult is cached so that
	 * the up and down buttons can step through the matches.
	 */
	private void searchTemplate(String search) {
		TreeView tree = getControl(TempDisCycleTablePlugin.temCatalog_treeID);
		String rootNodeCache = getPageCache().get(TempDisCycleTablePlugin.ROOT_NODE);
		if (rootNodeCache != null) {
			TreeNode root = (TreeNode) ObjectSerialUtil.deSerializedBytes(rootNodeCache);
			List<TreeNode> hitNode = new ArrayList<>(16);
			// Collects the nodes whose text matches the search into hitNode; 999 is passed as the
			// method's third argument.
			root.getTreeNodeListByText(hitNode, search, 999);
			SearchResult result = null;
			if (!hitNode.isEmpty()) {
				result = new SearchResult(hitNode);
				TreeNode next = result.next(1);
				tree.checkNode(next);
				refreshBillList();
			} else {
				this.getView().showTipNotification(
						ResManager.loadKDString("没有找到相关节点，请重新输入名称后重新搜索。", "TempDisCycleTablePlugin_1", FI_BCM_FORMPLUGIN, new Object[0]));
			}
			// A failed search stores null in place of a result, so that searchNext does not step
			// through the matches of an earlier search.
			getPageCache().put(TempDisCycleTablePlugin.CACHE_SEARCH, result == null ? null : ObjectSerialUtil.toByteSerialized(result));
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		switch (key) {
			// An empty list makes distributeMember fall back to the templates checked in the tree.
			case "btn_distribute":
				distributeMember(new ArrayList<>(16));
				break;
			// Auto distribution uses the cached ids of every template shown in the tree, not the
			// checked ones.
			case "autodis":
				autoDisMember();
				break;
			default:
				break;
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control c = (Control) evt.getSource();
		// Lower-casing with a fixed locale keeps the key comparison independent of the server's
		// default locale.
		switch (c.getKey().toLowerCase(Locale.ENGLISH)) {
			case "imageup":
				searchNext(-1);
				break;
			case "imagedown":
				searchNext(1);
				break;
			case "deletedistribution":
				deleteDistribution();
				break;
			default:
				break;
		}
	}

	/**
	 * Steps through the cached search matches: i is -1 for the up button and 1 for the down
	 * button. A null from next means there is no match beyond the current one in that direction,
	 * and the tip shown depends on the sign of i. After a successful step, the result is
	 * serialized back into the cache so that the new position carries over to the next click.
	 */
	private void searchNext(int i) {
		IPageCache pageCache = this.getPageCache();
		String searchResultCache = pageCache.get(TempDisCycleTablePlugin.CACHE_SEARCH);
		if (searchResultCache != null) {
			SearchResult result = (SearchResult) ObjectSerialUtil.deSerializedBytes(searchResultCache);
			TreeNode next = result.next(i);
			TreeView tree = getControl(TempDisCycleTablePlugin.temCatalog_treeID);
			if (next == null) {
				if (i > 0) {
					this.getView().showTipNotification(
							ResManager.loadKDString("当前选中的是最后一条内容。", "TempDisCycleTablePlugin_2", FI_BCM_FORMPLUGIN, new Object[0]));
				} else {
					this.getView().showTipNotification(
							ResManager.loadKDString("当前选中的是第一条内容。", "TempDisCycleTablePlugin_3", FI_BCM_FORMPLUGIN, new Object[0]));
				}
			} else {
				tree.checkNode(next); // 选中树节点
				tree.treeNodeClick(next.getParentid(), next.getId());// 临时树点击，会跳到那一行
				pageCache.put(TempDisCycleTablePlugin.CACHE_SEARCH, ObjectSerialUtil.toByteSerialized(result));
			}
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("请先搜索需要的内容。", "TempDisCycleTablePlugin_4", FI_BCM_FORMPLUGIN, new Object[0]));
		}
	}

	/**
	 * Only asks for confirmation here. The deletion itself runs in deleteDisCT when
	 * confirmCallBack receives the "delete_comfirm" callback id.
	 */
	private void deleteDistribution() {
		BillList billlist = this.getControl(TempDisCycleTablePlugin.BILL_LIST_AP);
		ListSelectedRowCollection list = billlist.getSelectedRows();
		if (list.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要反分配记录的数据行。", "TempDisCycleTablePlugin_5", FI_BCM_FORMPLUGIN, new Object[0]));
			return;
		}

		this.getView().showConfirm(ResManager.loadKDString("确认是否反分配？", "TempDisCycleTablePlugin_6", FI_BCM_FORMPLUGIN, new Object[0]), MessageBoxOptions.OKCancel,
				new ConfirmCallBackListener("delete_comfirm", this));
	}

	/**
	 * Distributes the given template ids, or the checked tree templates when the list is empty.
	 * Names and numbers are read before checkListForCt removes out-of-range ids, so the log lists
	 * every requested template.
	 */
	private void distributeMember(List<Long> temList) {
		if (temList.isEmpty()) {
			temList = getTemSelectedAndResultList(TempDisCycleTablePlugin.temCatalog_treeID);
		}
		if (temList.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要分配的模板。", "TempDisCycleTablePlugin_7", FI_BCM_FORMPLUGIN, new Object[0]));
			return;
		}
		QFilter qcf = new QFilter(TempDisCycleTablePlugin.ID, "in", temList);
		DynamicObjectCollection data = QueryServiceHelper.query("bcm_templateentity", "name,number", new QFilter[]{qcf});
		try{
			// Success entries are written before the range check and the save run. If either
			// throws, a failure entry is added for each template and the exception is rethrown.
			for (int i = 0; i < data.size(); i++){
				writeOperationLog(getOperationSend(),
						data.get(i).getString(TempDisCycleTablePlugin.NUMBER), data.get(i).getString(TempDisCycleTablePlugin.NAME), getOperationStstusSuccess());
			}
			// checkListForCt removes templates from temList in place, so getDisList and
			// saveDistributeRecord see only the templates that were kept.
			checkListForCt(temList);//检查模板的情景范围是否包含数据表的情景
			saveDistributeRecord(getDisList(temList), temList);
		}catch(Exception e){
			for (int i = 0; i < data.size(); i++){
				writeOperationLog(getOperationSend(),
						data.get(i).getString(TempDisCycleTablePlugin.NUMBER), data.get(i).getString(TempDisCycleTablePlugin.NAME), getOperationStstusFail());
			}
			throw e;
		}
	}

	// 检查模板的情景范围是否包含数据表的情景，不包含的模板从列表中移除并记录名称
	private void checkListForCt(List<Long> temList) {
		Object cycletable = this.getModel().getValue(TempDisCycleTablePlugin.CYCLETABLE_COMBO);
		// The cycle table is read from the combo's current value, not from the page parameter. If
		// no such table is found, no template is removed and no tip is cached.
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_cycletable", "id,scenario,scenario.name",
				new QFilter[]{new QFilter(TempDisCycleTablePlugin.ID, "=", LongUtil.toLong(cycletable))});
		if(dynamicObject != null){
			List<String> errorTemplateName = new ArrayList<>(16);
			// The loop runs over a distinct copy, because removing from temList while iterating
			// over it would fail.
			Set<Long> temSet = temList.stream().collect(Collectors.toSet());
			for (Long id : temSet){
				TemplateModel templateModel = ModelDataProvider.getTemplateModel(id);
				if(!TemplateRangeService.isInnerRange("bcm_scenemembertree", templateModel, dynamicObject.getLong("scenario"))){
					temList.remove(templateModel.getId());
					errorTemplateName.add(templateModel.getName());
				}
			}
			if(!errorTemplateName.isEmpty()){
				// These two keys are read and cleared by showTips after saving, or on the early
				// return when nothing new remains to save.
				this.getPageCache().put("errorTemplateName", ObjectSerialUtil.toByteSerialized(errorTemplateName));
				this.getPageCache().put("cycletablename", dynamicObject.getString("scenario.name"));
			}
		}
	}

	// 根据选择的模板、上下文数据构造分配的List
	private List<DynamicObject> getDisList(List<Long> temList) {
		// Builds one new, unsaved assignment record per template id. Each record carries the
		// model, the raw combo value as the cycle table, and the template. A duplicate id in
		// temList yields a duplicate record.
		Object cycletable = this.getModel().getValue(TempDisCycleTablePlugin.CYCLETABLE_COMBO);
		List<DynamicObject> disList = new ArrayList<>(16);
		for (Long tem : temList) {
			DynamicObject distribute = BusinessDataServiceHelper.newDynamicObject("bcm_tempdiscycletable");
			distribute.set(TempDisCycleTablePlugin.MODEL, getModelId());
			distribute.set(TempDisCycleTablePlugin.CYCLETABLE, cycletable);
			distribute.set(TempDisCycleTablePlugin.TEMPLATE, tem);
			disList.add(distribute);
		}
		return disList;
	}

	// 分配结果入库
	private void saveDistributeRecord(List<DynamicObject> disList, List<Long> temList) {

		// Loads the existing assignments of these templates in the model for any cycle table. The
		// loop then drops each new record whose template and cycle-table pair already exists.
		// Example: new (5, table 9) and (6, table 9) against existing (5, 9) and (6, 3) leaves
		// only (6, 9) to save.
		long modelid = getModelId();
		QFilter filter = new QFilter(TempDisCycleTablePlugin.MODEL, "=", modelid);
		QFilter temFilter = new QFilter(TempDisCycleTablePlugin.TEMPLATE, "in", temList);
		QFilter[] filters = new QFilter[] { filter, temFilter };
		String selectFields = "id, model, cycletable, template";
		DynamicObjectCollection oldDisData = QueryServiceHelper.query("bcm_tempdiscycletable", selectFields, filters);
		for (DynamicObject dis : oldDisData) {
			// The manual index allows removal by position. The break right after the removal stops
			// the iteration before the changed list is read again, and removes at most one new
			// record per existing one.
			int index = 0;
			for (DynamicObject newDis : disList) {
				// getLong returns a primitive long, so == compares the values rather than the
				// object references.
				if (dis.getLong(TempDisCycleTablePlugin.TEMPLATE) == newDis.getLong(TempDisCycleTablePlugin.TEMPLATE)
						&& dis.getLong(TempDisCycleTablePlugin.CYCLETABLE) == newDis.getLong(TempDisCycleTablePlugin.CYCLETABLE)) {
					disList.remove(index);
					break;
				}
				index++;
			}
		}
		// When every record already exists, only the range tip is shown. The list is not
		// refreshed, because nothing changed.
		if (disList.isEmpty()) {
			showTips();
			return;
		}

		// 在事务中保存分配记录，出错时回滚
		try (TXHandle tx = TX.required("bcm_actionsave")) {
			try {
				// Runs before the array is built, because it appends records for other in-range
				// versions to disList, and those must be saved too.
				copyVersionDistribute(disList);

				DynamicObject[] newdoc = disList.toArray(new DynamicObject[disList.size()]);
				Object[] oo = SaveServiceHelper.save(newdoc);

				// Collects the template ids of every saved record, including the sibling versions
				// that were added, for the task status refresh.
				Long[] templateids = new Long[newdoc.length];
				int i = 0;
				for (DynamicObject dd : newdoc) {
					Long tempid = dd.getLong("template");
					templateids[i] = tempid;
					i++;
				}
				MyTaskStatusHelper.refreshTaskStatusRecord4TempleteID(templateids);
				if (oo.length > 0) {
					this.getView().showSuccessNotification(ResManager.loadKDString("分配成功。", "TempDisCycleTablePlugin_8", FI_BCM_FORMPLUGIN, new Object[0]));
				}
				showTips();
			} catch (KDBizException e) {
				tx.markRollback();
				throw e;
			} catch (Throwable e) {
				tx.markRollback();
				throw e;
			}
		}
		refreshBillList();
	}
	
	private void showTips(){
		// The tip shows only when checkListForCt cached both keys. Both keys are removed
		// afterwards, so the message appears once per distribution. The names print in
		// List.toString form, for example "[A, B]".
		if(this.getPageCache().get("errorTemplateName") != null && this.getPageCache().get("cycletablename") != null){
			@SuppressWarnings("unchecked")
			List<String> errorTemplateName = (List<String>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("errorTemplateName"));
			String ctcyleName = this.getPageCache().get("cycletablename");
			this.getView().showTipNotification(String.format(ResManager.loadKDString("%1$s模板中情景不包含%2$s，分配失败。", "TempDisCycleTablePlugin_10", FI_BCM_FORMPLUGIN, new Object[0]), errorTemplateName.toString(), ctcyleName));
			this.getPageCache().remove("errorTemplateName");
			this.getPageCache().remove("cycletablename");
		}
	}

	/**
	 * 历史模板分配处理
	 *
	 * @param disList 分配传来的Dyn列表
	 */
	@SuppressWarnings({ "rawtypes", "unused" })
	public void copyVersionDistribute(List<DynamicObject> disList) {
		// 周期数据表
		DynamicObject cycleTable = getCycleTable();
		// 模板库中所有历史版本
		DataSet templateDs = null;
		// 模板组id与模板id的对应关系
		Map<Long, Long> tpl2Group = Maps.newHashMap();
		// 模板组中满足周期数据表范围的模板关系表(模板id -> 组id -> 模板id)
		Table<Long, Long, Long> tpl2group2tpl = HashBasedTable.create();
		// 模板id-Dyn关系
		Multimap<Long, DynamicObject> id2Dyn = ArrayListMultimap.create();
		// 初始化模板id-Dyn的关系，便于后续操作
		Set<Long> templateIds = Sets.newHashSet();
		// Indexes the new records by template id, because one template can have several records.
		// The id set drives the group lookup below.
		disList.forEach(d -> {
			templateIds.add(d.getLong("template"));
			id2Dyn.put(d.getLong("template"), d);
		});

		// 初始化模板id和组id关系
		templateDs = QueryServiceHelper.queryDataSet("TempDisCycleTablePlugin", "bcm_templateentity",
				"id, group", new QFilter("id", "in", templateIds).toArray(),
				null);
		// Despite the comment above it, tpl2Group maps group id to chosen template id. If two
		// chosen templates share a group, the one read last wins.
		try {
			templateDs.forEach(ds -> {
				tpl2Group.put(ds.getLong("group"), ds.getLong("id"));
			});
		} finally {
			// The DataSet is closed in finally so that its query resources are freed even when a
			// row fails.
			if (templateDs != null) {
				templateDs.close();
			}
		}

		// Loads every template in the chosen templates' groups, meaning all their versions. The
		// table keeps only those whose scenario range covers the cycle table's scenario. The row
		// key is the version id, the column key is the group, and the value is the chosen template
		// of that group.
		templateDs = QueryServiceHelper.queryDataSet("TempDisCycleTablePlugin", "bcm_templateentity",
				"id, group", new QFilter("group", "in", tpl2Group.keySet()).toArray(),
				null);
		try {
			templateDs.forEach(ds -> {
				Long groupId = ds.getLong("group");
				// 获取所有版本对应的模板模型
				TemplateModel templateModel = ModelDataProvider.getTemplateModel(ds.getLong("id"));
				// 判断与数据表是否兼容，兼容
				boolean innerRange = TemplateRangeService.isInnerRange("bcm_scenemembertree", templateModel,
						cycleTable.getLong("scenario"));
				if (innerRange) {
					tpl2group2tpl.put(ds.getLong("id"), groupId, tpl2Group.get(groupId));
				}
			});
		} finally {
			if (templateDs != null) {
				templateDs.close();
			}
		}
		// 目标：将所有符合与数据表的模板都被分配
		tpl2group2tpl.cellSet().forEach(v -> {
			// A cell whose row key equals its value is the chosen template itself, which already
			// has its record. The Long values are unboxed, so the subtraction compares ids by
			// value.
			if (v.getValue() - v.getRowKey() == 0) {
				// rowKey和 value都是模板ID, 说明当前模板就是当前可以兼容的，且符合分配范围，直接退出
				return;
			}
			// Example: template 10 of group 7 is chosen, and group 7 holds in-range versions 10,
			// 11 and 12. One record each is added for 11 and 12, mirroring every record of
			// template 10 in disList.
			Collection<DynamicObject> collection = id2Dyn.get(v.getValue());
			collection.forEach(c -> {
				DynamicObject distribute = BusinessDataServiceHelper.newDynamicObject("bcm_tempdiscycletable");
				distribute.set(TempDisCycleTablePlugin.MODEL, getModelId());
				// The cycle table comes from the combo, the same source getDisList uses, so the
				// added records sit on the same table as the originals.
				distribute.set(TempDisCycleTablePlugin.CYCLETABLE, this.getModel().getValue(TempDisCycleTablePlugin.CYCLETABLE_COMBO));
				distribute.set(TempDisCycleTablePlugin.TEMPLATE, v.getRowKey());
				disList.add(distribute);
			});

		});
	}

	/**
	 * Returns the ids of the checked template nodes as Longs. With no checked node, it falls back
	 * once to the TEMPLATE_IDS cache and removes that entry. Catalog ids are always subtracted, so
	 * checked folders never count as templates.
	 */
	private List<Long> getTemSelectedAndResultList(String entityid) {
		TreeView tree = (TreeView) getControl(entityid);
		List<String> tids = tree.getTreeState().getSelectedNodeId();
		if (tids.isEmpty()) {
			String cache = this.getPageCache().get(TempDisCycleTablePlugin.TEMPLATE_IDS);
			// When the cache entry is empty as well, an empty list is returned, and callers report
			// that no template was chosen.
			tids = (StringUtils.isNotEmpty(cache)) ? (List<String>) SerializationUtils.fromJsonString(cache, List.class) : new ArrayList<>(16);
			this.getPageCache().remove(TempDisCycleTablePlugin.TEMPLATE_IDS);
		}
		DynamicObjectCollection doc = getTemplatecatalogList();
		List<String> clist = new LinkedList<>();
		for (DynamicObject dd : doc) {
			clist.add(dd.getString("id"));
		}
		tids.removeAll(clist);
		return DataTypeConvertUtil.convert(tids);
	}

	/**
	 * tempIds holds every template id placed in the tree by setTempalteDate2View. When that entry
	 * is missing or empty, the list stays empty and distributeMember falls back to the checked
	 * nodes.
	 */
	private void autoDisMember() {
		List<Long> templateIds = new ArrayList<>(16);
		String tempIds = this.getPageCache().get("tempIds");
		if (!StringUtils.isEmpty(tempIds)) {
			templateIds = (List<Long>) SerializationUtils.fromJsonString(tempIds, List.class);
		}
		distributeMember(templateIds);
	}

	/**
	 * Re-adds the filter listener before each refresh. The selection is cleared so that rows
	 * selected before the refresh cannot feed a later undistribute.
	 */
	private void refreshBillList() {
		BillList billlist = this.getControl(TempDisCycleTablePlugin.BILL_LIST_AP);
		billlist.addSetFilterListener(setFilterListener);
		billlist.refresh();
		billlist.clearSelection();
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		// The combo must be filled and set before the tree is built. getTemplateColls reads the
		// idscenariomap cache that setcycleTableComboEdit writes.
		long modelid = getModelId();
		setcycleTableComboEdit();
		getPageCache().put("KEY_MODEL_ID", String.valueOf(modelid));
		// With a zero model id, no tree is built. The bill list still gets its model and
		// cycle-table filter below.
		if (modelid != 0L) {
			setTempalteDate2View(modelid, null, (String) this.getView().getFormShowParameter().getCustomParam("cycletableid"));
		}
		FilterParameter fp = new FilterParameter();
		QFilter filter = new QFilter(TempDisCycleTablePlugin.MODEL, "=", modelid);
		// The list is bound to the cycle table passed in the page parameter cycletableid;
		// propertyChanged replaces this filter when the combo changes.
		QFilter ctFilter = new QFilter(TempDisCycleTablePlugin.CYCLETABLE, "=",
				LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam("cycletableid")));
		fp.setFilter(filter.and(ctFilter));
		BillList billList = this.getControl(TempDisCycleTablePlugin.BILL_LIST_AP);
		billList.setFilterParameter(fp);
		billList.addSetFilterListener(setFilterListener);
	}

	/**
	 * Fills the combo with the model's cycle tables whose parent id is not 0, ordered by sequence.
	 * For users who are not model managers, tables marked with NO permission are skipped. The
	 * id-to-scenario map of the listed tables is cached as idscenariomap, and the combo is preset
	 * to the passed cycletableid.
	 */
	private Map<String, String> setcycleTableComboEdit() {
		QFilter qFilter = new QFilter(MODEL, "=", this.getModelId());
		qFilter = qFilter.and(new QFilter("parent.id", "!=", 0));
		DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), "bcm_cycletable", "id,name,number,scenario,parent",
				new QFilter[] { qFilter }, "sequence");
		List<ComboItem> items = new ArrayList<>(16);
		Map<String, String> idScenarioMap = new HashMap<>(16);
		if (CollectionUtils.isNotEmpty(dcs)) {
			List<Long> noPerms = new ArrayList<>(16);
			boolean adminUserBol = MemberPermHelper.isModelManager(this.getModelId());
			if (!adminUserBol) {
				PermClassCache.cacheNewPermission(this.getPageCache(), "bcm_cycletable", String.valueOf(this.getModelId()));
				noPerms = PermClassCache.getPermissionMap(this.getPageCache(), "bcm_cycletable", DataTypeEnum.NO);
			}
			for (DynamicObject cycletable : dcs) {
				if (!adminUserBol && noPerms.contains(cycletable.getLong("id"))) {
					continue;
				}
				items.add(new ComboItem(new LocaleString(cycletable.getString(TempDisCycleTablePlugin.NAME)), cycletable.getString("id")));
				idScenarioMap.put(cycletable.getString("id"), cycletable.getString("scenario"));
			}
		}
		ComboEdit edit = (ComboEdit) this.getView().getControl("cycletablecombo");
		edit.setComboItems(items);
		// 默认选中传入的周期数据表
		final String cycletableid = (String) this.getView().getFormShowParameter().getCustomParam("cycletableid");
		this.getModel().setValue(TempDisCycleTablePlugin.CYCLETABLE_COMBO, cycletableid);

		this.getPageCache().put("idscenariomap", toByteSerialized(idScenarioMap));
		return idScenarioMap;
	}

	/**
	 * Rebuilds the catalog tree for a scenario and cycle table. The root is serialized into
	 * ROOT_NODE before spreadAllNode runs, and searches work on that copy. Templates whose number
	 * is in the rows parameter are checked, their ids are cached as TEMPLATE_IDS, and all template
	 * ids shown are cached as tempIds.
	 */
	private void setTempalteDate2View(long modelid, String scenario, String cycletableId) {
		DynamicObjectCollection temlist = getTemplateColls(modelid, scenario, cycletableId);
		TreeNode rootview = ReportListUtil.getTemplateTree(mergeTemplatecatalogList(modelid), temlist, new ArrayList<>(8), "0", new TreeNode());
		getPageCache().put(TempDisCycleTablePlugin.ROOT_NODE, ObjectSerialUtil.toByteSerialized(rootview));
		TreeView tree = getControl(TempDisCycleTablePlugin.temCatalog_treeID);
		BCMTreeUtils.spreadAllNode(rootview);
		// 传递过来的数据
		List<String> rows = (List<String>) getView().getFormShowParameter().getCustomParam("rows");
		List<TreeNode> selNodes = new ArrayList<>(16);
		List<Long> templateIds = temlist.stream().map(o -> o.getLong(ID)).collect(Collectors.toList());
		Map<Long, List<DynamicObject>> templateDimensionMap = getTemplateDimension(templateIds);
		for (DynamicObject dd : temlist) {
			if (rows != null && rows.contains(dd.getString(NUMBER))) {
				TreeNode node = rootview.getTreeNode(dd.getString(ID), 10);
				selNodes.add(node);
			}
			// 设置树的节点颜色
			for (DynamicObject dim : templateDimensionMap.get(dd.getLong(ID))) {
				if (ENTITY.equals(dim.getString("mnumber"))) {
					TreeNode node = rootview.getTreeNode(dd.getString(ID), 10);
					if (node != null) {
						node.setColor("#999999");
					}
				} else {
					TreeNode node = rootview.getTreeNode(dd.getString(ID), 10);
					if (node != null) {
						node.setColor("#333333");
					}
				}
			}

		}
		// The node is added before it is checked, because checkNodes acts on nodes that are
		// already in the tree.
		tree.addNode(rootview);
		if (!selNodes.isEmpty()) {
			tree.checkNodes(selNodes);
			getPageCache().put(TempDisCycleTablePlugin.TEMPLATE_IDS, SerializationUtils
					.toJsonString(selNodes.stream().map(selNode -> (selNode.getId())).collect(Collectors.toList())));
		}
		getPageCache().put("tempIds", SerializationUtils.toJsonString(templateIds));
	}

	/**
	 * Queries the templates the helper's filter allows, ordered by sequence, number and version. A
	 * null scenarioId is resolved from the cached id-to-scenario map using the page's cycletableid
	 * parameter. In-range templates are kept, one per group: the first that appears in query
	 * order. Templates whose number is assigned to a different cycle table in the model are then
	 * dropped.
	 */
	private DynamicObjectCollection getTemplateColls(long modelid, String scenarioId, String cycletableId) {
		QFilter filter = TemplatePermCrossUtil.getCommonTemplateQfilter(false, modelid, true);
		QFilter[] filters = new QFilter[] { filter };
		String selectFields = "id, name, templatecatalog, number, group";
		DynamicObjectCollection templateObjs = QueryServiceHelper.query("bcm_templateentity", selectFields, filters,
				"sequence,number asc,versionnumber asc");
		DynamicObjectCollection result = new DynamicObjectCollection();
		Set<Long> groupIds = Sets.newHashSet();
		if (scenarioId == null) {
			String idScenarioMapStr = this.getPageCache().get("idscenariomap");
			@SuppressWarnings("unchecked")
			Map<String, String> idScenarioMap = (Map<String, String>) deSerializedBytes(idScenarioMapStr);
			scenarioId = idScenarioMap.get(this.getView().getFormShowParameter().getCustomParam("cycletableid"));
		}

		// 下面这段代码主要处理了新版本中的模板兼容问题, 首先遍历当前列表
		for (DynamicObject temp : templateObjs) {
			Long groupId = temp.getLong(GROUP);
			// 获取所有版本对应的模板模型
			TemplateModel templateModel = ModelDataProvider.getTemplateModel(temp.getLong("id"));
			// 判断与数据表是否兼容，
			boolean innerRange = TemplateRangeService.isInnerRange("bcm_scenemembertree", templateModel,
					LongUtil.toLong(scenarioId));
			// 兼容且所在模板组尚未加入时，才加入结果
			if (innerRange && groupIds.add(groupId)) {
				result.add(temp);
			}
		}

		// 已分配到其他数据表的模板需要过滤掉
		DynamicObjectCollection removeTemp = new DynamicObjectCollection();
		DynamicObjectCollection temDis = getTemDis(false);
		for (DynamicObject temp : result) {
			for (DynamicObject temdis : temDis) {
				// cycletableId must not be null, because equals is called on it. A template
				// matching several records is added to removeTemp several times, and removeAll
				// handles that.
				if (temp.getString("number").equals(temdis.getString("template.number")) && !cycletableId.equals(temdis.getString("cycletable"))) {
					removeTemp.add(temp);
				}
			}
		}
		result.removeAll(removeTemp);
		return result;
	}

	/**
	 * Groups the template's view-point entries by template id, with one row per entry giving the
	 * dimension number as mnumber. A template with no entries gets no key in the map.
	 */
	private Map<Long, List<DynamicObject>> getTemplateDimension(List<Long> temIds) {
		QFilter filter = new QFilter("id", "in", temIds);
		QFilter[] filters = { filter };
		String selectFields = "id,viewpointmembentry.viewdimension.number as mnumber";
		DynamicObjectCollection query = QueryServiceHelper.query("bcm_templateentity", selectFields, filters);
		Map<Long, List<DynamicObject>> result = Maps.newHashMapWithExpectedSize(16);
		for (DynamicObject obj : query) {
			Long key = obj.getLong("id");
			List<DynamicObject> dynamicObjects = result.get(key);
			// The list is created on the first row of each template id; later rows append to it.
			if (dynamicObjects == null) {
				dynamicObjects = Lists.newArrayListWithExpectedSize(16);
			}
			dynamicObjects.add(obj);
			result.put(key, dynamicObjects);
		}
		return result;
	}

	private List<Map<String, String>> mergeTemplatecatalogList(long modelid) {
		DynamicObjectCollection doc = getTemplatecatalogList();
		List<Map<String, String>> clist = new ArrayList<>(16);
		for (DynamicObject dd : doc) {
			// Catalog rows whose parent is "0" and whose long number is null or empty are left out
			// of the tree nodes.
			if ("0".equals(dd.getString("parent")) && (dd.getString("longnumber") == null || dd.getString("longnumber").isEmpty())) {
				continue;
			} else {
				Map<String, String> map = new HashMap<>(1);
				map.put(TempDisCycleTablePlugin.ID, dd.getString(TempDisCycleTablePlugin.ID));
				map.put(TempDisCycleTablePlugin.NAME, dd.getString(TempDisCycleTablePlugin.NAME));
				map.put("parentid", dd.getString("parent"));
				clist.add(map);
			}
		}
		return clist;
	}

	/**
	 * Lists the model's template catalogs of the types in the enum filter, ordered by long number.
	 * It serves both for building the tree and for removing catalog ids from the selection.
	 */
	private DynamicObjectCollection getTemplatecatalogList() {
		QFilter filter = new QFilter(TempDisCycleTablePlugin.MODEL, "=", this.getModelId());
		QFilter[] filters = new QFilter[] { filter, TemplateCatalogTypeEnum.getTemplateCalcogFilter() };
		String selectFields = "id,parent,name,longnumber";
		String orderBys = "longnumber";
		return QueryServiceHelper.query("bcm_templatecatalog", selectFields, filters, orderBys);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		switch (key) {
			// A new cycle table can have a different scenario. The tree is therefore emptied and
			// rebuilt with that table's scenario, and the bill list is rebound to the table before
			// it refreshes.
			case TempDisCycleTablePlugin.CYCLETABLE_COMBO:
				String cycletableId = ((this.getModel().getValue(TempDisCycleTablePlugin.CYCLETABLE_COMBO)).toString());
				DynamicObject cycleTable = getCycleTable();
				// 重置树节点
				TreeView tree = getControl(TempDisCycleTablePlugin.temCatalog_treeID);
				tree.deleteAllNodes();
				setTempalteDate2View(getModelId(), cycleTable.getString("scenario"), cycletableId);
				this.getView().updateView();

				FilterParameter fp = new FilterParameter();
				QFilter filter = new QFilter(TempDisCycleTablePlugin.MODEL, "=", getModelId());
				fp.setFilter(filter.and(new QFilter(CYCLETABLE, "=", LongUtil.toLong(cycletableId))));
				BillList billList = this.getControl(TempDisCycleTablePlugin.BILL_LIST_AP);
				billList.setFilterParameter(fp);
				refreshBillList();
				break;
			default:
				break;
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		super.confirmCallBack(event);
		String callBackId = event.getCallBackId();
		// Routes the undistribute confirmation to deleteDisCT, which acts only on Yes.
		switch (callBackId) {
			case "delete_comfirm":
				deleteDisCT(event);
				break;
			default:
				break;
		}
	}

	/**
	 * Deletes the selected assignments together with the records that share their template
	 * numbers, as found by findAll, in one transaction. One log entry is written per template
	 * number, marked success or failure. The list refreshes and the completion tip shows even when
	 * nothing was deleted.
	 */
	private void deleteDisCT(MessageBoxClosedEvent event) {
		if (MessageBoxResult.Yes == event.getResult()) {
			BillList billlist = this.getControl(TempDisCycleTablePlugin.BILL_LIST_AP);
			ListSelectedRowCollection listRows = billlist.getSelectedRows();
			String selectFields = "id, model, cycletable, template, template.number, template.name";
			Object[] rows = listRows.getPrimaryKeyValues();
			QFilter filter = new QFilter("id", "in", rows);
			DynamicObjectCollection doc = QueryServiceHelper.query("bcm_tempdiscycletable", selectFields,
					new QFilter[] { filter });
			// findAll appends to doc, so a selected row can appear twice. idList may then hold
			// duplicate ids, which is harmless for the "in" condition.
			doc = findAll(doc);
			List<Long> idList = new ArrayList<>(16);
			//业务日志用
			HashMap<String, String> numberNameMap = new HashMap<>(doc.size());
			for (DynamicObject d : doc) {
				idList.add(d.getLong("id"));
				String templateName = d.getString(TEMPLATE_NAME);
				String templateNumber = d.getString(TEMPLATE_NUM);
				// Rows without a template name are left out of the log. Several records with the
				// same number log once, because the map is keyed by number.
				if(templateName != null){
					numberNameMap.put(templateNumber, templateName);
				}
			}

			if (!idList.isEmpty()) {
				try (TXHandle tx = TX.required("bcm_deleteDisCT")) {
					try {
						DeleteServiceHelper.delete("bcm_tempdiscycletable", new QFilter[] { new QFilter("id", "in", idList) });
						backSendOpLog(numberNameMap, getOperationStstusSuccess());
					} catch (KDBizException e) {
						backSendOpLog(numberNameMap, getOperationStstusFail());
						tx.markRollback();
						throw e;
					} catch (Throwable e) {
						backSendOpLog(numberNameMap, getOperationStstusFail());
						tx.markRollback();
						throw e;
					}
				}
			}
			refreshBillList();
			this.getView().showSuccessNotification(ResManager.loadKDString("反分配完成。", "TempDisCycleTablePlugin_9", FI_BCM_FORMPLUGIN, new Object[0]));
		}
	}

	/**
	 * Appends to doc every record from getTemDis(true) whose template number matches a record
	 * already in doc, and returns that same collection.
	 */
	private DynamicObjectCollection findAll(DynamicObjectCollection doc) {
		List<String> tempNum = new ArrayList<>(16);
		doc.forEach(d -> {
			tempNum.add(d.getString("template.number"));
		});
		DynamicObjectCollection temDis = getTemDis(true);
		for (DynamicObject temdis : temDis) {
			if (tempNum.contains(temdis.getString("template.number"))) {
				doc.add(temdis);
			}
		}
		return doc;
	}

	/**
	 * Looks up the combo's cycle table within the current model, with its scenario. It returns
	 * null when the id does not belong to the model.
	 */
	private DynamicObject getCycleTable() {
		String cycletableId = ((this.getModel().getValue(TempDisCycleTablePlugin.CYCLETABLE_COMBO)).toString());
		QFilter filter = new QFilter(TempDisCycleTablePlugin.MODEL, "=", getModelId());
		QFilter ctFilter = new QFilter(TempDisCycleTablePlugin.ID, "=", LongUtil.toLong(cycletableId));
		return QueryServiceHelper.queryOne("bcm_cycletable", "id, number, name, scenario", new QFilter[] { filter, ctFilter });
	}

	/**
	 * Loads the model's assignment records with template number and version. When isCheckNode is
	 * true, a condition on the combo's cycle table is joined to filter through and().
	 */
	private DynamicObjectCollection getTemDis(boolean isCheckNode) {
		QFilter filter = new QFilter(TempDisCycleTablePlugin.MODEL, "=", getModelId());
		if (isCheckNode) {
			String cycletableId = ((this.getModel().getValue(TempDisCycleTablePlugin.CYCLETABLE_COMBO)).toString());
			filter.and(new QFilter("cycletable", "=", LongUtil.toLong(cycletableId)));
		}
		String selectFields = "id, cycletable, template, template.number, template.versionnumber";
		return QueryServiceHelper.query("bcm_tempdiscycletable", selectFields, new QFilter[] { filter });
	}

	//反分配业务日志
	private void backSendOpLog(HashMap<String, String> numberNameMap, String status){
		// Writes one undistribute log entry per template number with the given status.
		for(Map.Entry<String, String> numberName : numberNameMap.entrySet()){
			writeOperationLog(getOperationBackSend(), numberName.getKey(), numberName.getValue(), status);
		}
	}
}
