/*
 * Assigns paper templates to organization members and lists the resulting assignment records.
 * Templates are checked in a catalog tree, and organization rows are added to an entry grid
 * through a modal member selector. The bill list of assignment records is filtered by both
 * selections and by the focused catalog's long number. The page cache carries the model id, the
 * focused catalog node id, the checked template ids and an orgids list from one event to the next.
 * Assigning, unassigning (after a confirm box) and deleting organization rows each end by
 * refreshing the list and clearing its selection.
 */
package kd.fi.bcm.formplugin.papertemplate;

import com.google.common.collect.ArrayListMultimap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.papertemplate.PaperTemplateService;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetDistributeConstant;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;

/**
 *
 * @description 模版分配界面插件
 *
 */
public class TemplateAssignPlugin extends AbstractFormPlugin {

	/**
	 * Key of the organization entry grid; also used as the entry entity name when rows are
	 * created, read and deleted.
	 */
	public static final String CTL_ENTITY = "dentity";
	public static final String CTL_MODEL = "model";
	public static final String RANGEVALUE = "rangevalue";
	/**
	 * Page cache key under which the checked template node ids are kept as a JSON list.
	 */
	public static final String TEMPLATEIDS = "templeteids";
	public static final String CTL_CATALOGTREE = "temcatalogtree";
	public static final String CTL_BILLLISTAP = "billlistap";

	/**
	 * Binds the record list to the form named by getBillForm before any listener is added, so
	 * every later refresh queries that form.
	 */
	@Override
	public void initialize() {
		super.initialize();
		BillList billList = (BillList) getView().getControl(CTL_BILLLISTAP);
		billList.setBillFormId(getBillForm());
		addListeners();
	}

	/**
	 * Every selection change made here ends in refreshBillList, which re-runs the filter listener
	 * below and so requeries the records.
	 */
	private void addListeners() {
		// 单击
		this.addClickListeners("btn_selectentity", "btn_deleteentity", "btn_unassign", "btn_detail");
		// 按钮点击
		this.addItemClickListeners("toolbarap");
		TreeView tree = (TreeView) getControl(CTL_CATALOGTREE);
		tree.addTreeNodeCheckListener(this::treeNodeCheck);
		EntryGrid orgEntry = (EntryGrid) this.getControl(CTL_ENTITY);
		orgEntry.addRowClickListener(new RowClickEventListener() {

			@Override
			public void entryRowClick(RowClickEvent evt) {
				RowClickEventListener.super.entryRowClick(evt);
				refreshBillList();
			}
		});

		BillList billList = (BillList) getView().getControl(CTL_BILLLISTAP);
		// Rebuilt on each list refresh. If there is neither a template filter nor an organization
		// filter, the list gets 1 != 1 and shows no rows. Otherwise whichever filters exist are
		// ANDed. filter3 is added in every case and keeps only templates under the focused
		// catalog; for a long number X it matches "X%".
		billList.addSetFilterListener(evt -> {
			List<QFilter> filters = evt.getQFilters();
			QFilter filter1 = getTemQueryFilter(CTL_CATALOGTREE, "template");
			QFilter filter2 = getOrgQueryFilter(CTL_ENTITY, "oid", "entity");
			String longnumber = PaperTemplateService.getTemplateLongnumber(getPageCache().get("focusnodeid"));
			QFilter filter3 = new QFilter("template.templatecatalog.longnumber", "like", longnumber + "%");
			if (filter1 == null && filter2 == null) {
				filters.add(new QFilter("1", "!=", Integer.valueOf(1)));
			} else {
				if (filter1 == null) {
					filters.add(filter2);
				} else if (filter2 == null) {
					filters.add(filter1);
				} else {
					filters.add(filter1.and(filter2));
				}
			}
			filters.add(filter3);
		});

		// View "20" swaps columns 0↔3 and 2↔4 when columns are created; "10" and any other value
		// keep the default order.
		billList.addCreateListColumnsListener((BeforeCreateListColumnsArgs listener) -> {
			List<IListColumn> listCol = listener.getListColumns();
			String viewid = (String) this.getModel().getValue("viewcombo");
			if (!viewid.equals("10")) {
				if (viewid.equals("20")) {
					Collections.swap(listCol, 0, 3);
					Collections.swap(listCol, 2, 4);
				}
			}

		});
	}

	/**
	 * Keys are lowercased first, so the case labels must stay lowercase.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control c = (Control) evt.getSource();
		switch (c.getKey().toLowerCase(Locale.ENGLISH)) {
		case "btn_selectentity":
			actionSelectOrg();
			break;
		case "btn_deleteentity":
			actionDeleteOrg();
			break;
		case "btn_unassign":
			actionUnAssign();
			break;
		case "btn_detail":
			actionViewDetail();
			break;
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		if ("btn_assign".equals(key)) {
			actionAssign();
		}
	}

	/**
	 * Applies the same two swaps as the column listener. Swapping twice restores the order, so
	 * each change of viewcombo flips the list between the two layouts.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// 属性值改变
		String key = e.getProperty().getName();
		if ("viewcombo".equals(key)) {
			BillList billlist = (BillList) getControl(CTL_BILLLISTAP);
			List<IListColumn> listCol = billlist.getShowListColumns();
			Collections.swap(listCol, 0, 3);
			Collections.swap(listCol, 2, 4);
			billlist.refresh();
			billlist.clearSelection();
		}
	}

	/**
	 * The model id and focus node id go into the page cache first, because setTemplateDate2View,
	 * setRangeAndExcept and the filter listener read them from there. The template tree is loaded
	 * only when a model id was passed.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		String modelid = (String) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
		getPageCache().put("KEY_MODEL_ID", modelid);

		String foucusId = (String) getView().getFormShowParameter().getCustomParam("focusnodeid");
		getPageCache().put("focusnodeid", foucusId);

		if (!StringUtils.isEmpty(modelid)) {
			setTemplateDate2View(Long.valueOf(modelid));
		}
		setRangeAndExcept();
		FilterParameter fp = new FilterParameter();
		// Base list filter that limits records to the current model; the set-filter listener adds
		// the selection conditions on top.
		QFilter filter = new QFilter("model", "=", LongUtil.toLong(modelid));
		fp.setFilter(filter);
		BillList billList = (BillList) getControl(CTL_BILLLISTAP);
		billList.setFilterParameter(fp);
		refreshBillList();
	}

	/**
	 * Only the member selector's callback with non-null return data changes the grid. Cancelling
	 * the selector leaves the grid unchanged.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		DynamicObjectCollection olddoc = this.getModel().getEntryEntity(CTL_ENTITY);
		if ("ccb_selectmember".equals(actionId)) {
			if (e.getReturnData() != null) {
				DynamicObjectCollection newdoc = (DynamicObjectCollection) e.getReturnData();
				selectOrgMember(olddoc, newdoc);
				refreshBillList();
			}
		}
	}

	/**
	 * Runs only on Yes for "delete_confirm". The records deleted are the list rows still selected
	 * when the box closes. With no primary keys nothing is deleted and no message is shown.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		String callBackId = e.getCallBackId();
		if ("delete_confirm".equals(callBackId) && e.getResult().equals(MessageBoxResult.Yes)) {
			BillList billlist = (BillList) getControl(CTL_BILLLISTAP);
			ListSelectedRowCollection listrows = billlist.getSelectedRows();
			Object[] rows = listrows.getPrimaryKeyValues();
			if (Objects.nonNull(rows) && rows.length != 0) {
				PaperTemplateService.deleteDistRecord(rows, this.getModelId());
				refreshBillList();
				this.getView().showSuccessNotification(
						ResManager.loadKDString("反分配完成。", "DistributionPlugin_19", "fi-bcm-formplugin", new Object[0]));
			}
		}
	}

	/**
	 * A returned member counts as already present when its mid1 equals a row's oid and its
	 * filltypevalue1 equals that row's rangevalue. Returned columns 3, 4, 5 and 6 fill entity,
	 * oid, rangevalue and pid. Afterwards the grid selects the new rows together with the rows
	 * selected before the merge. Example: row 0 selected, two new members added at rows 2 and 3 →
	 * rows {0, 2, 3} are selected.
	 */
	private void selectOrgMember(DynamicObjectCollection oldDoc, DynamicObjectCollection newDoc) {
		IDataModel model = this.getModel();
		boolean isexist;

		Set<Integer> list = new HashSet<>(10);
		EntryGrid eg = (EntryGrid) getControl(CTL_ENTITY);
		int[] rows = eg.getSelectRows();
		for (DynamicObject newOne : newDoc) {
			isexist = false;
			for (DynamicObject oldOne : oldDoc) {
				if (newOne.get("mid1").equals(oldOne.get("oid")) && newOne.get("filltypevalue1").equals(oldOne.get("rangevalue"))) {
					isexist = true;
					break;
				}
			}
			if (!isexist) {
				int index = model.createNewEntryRow(CTL_ENTITY);
				model.setValue("entity", newOne.get(3), index);
				model.setValue(RANGEVALUE, newOne.get(5), index);
				model.setValue("oid", newOne.get(4), index);
				model.setValue("pid", newOne.get(6), index);
				list.add(index);
			}
		}
		// rows was read before any row was added, so it holds the user's earlier selection only.
		for (int t : rows) {
			list.add(t);
		}

		if (list.isEmpty()) {
			return;
		}

		rows = new int[list.size()];
		int index = 0;
		for (Integer row : list) {
			rows[index++] = row;
		}

		// The focus row is the first element of a HashSet, not necessarily the first row added.
		eg.selectRows(rows, rows[0]);
	}

	/**
	 * Clearing the selection keeps list rows that fall out of the new filter from staying
	 * selected.
	 */
	private void refreshBillList() {
		BillList billlist = (BillList) getControl(CTL_BILLLISTAP);
		billlist.refresh();
		billlist.clearSelection();
	}

	/**
	 * 根据Tree entity 组装模版查询条件
	 *
	 * @param entityId
	 * @param columnName
	 * @return
	 */
	private QFilter getTemQueryFilter(String entityId, String columnName) {
		// Returns null when no template id remains. The filter listener reads null as "no template
		// condition".
		List<String> rows = getTemSelectedAndResultList(entityId);
		QFilter filter = null;
		if (!rows.isEmpty()) {
			filter = new QFilter(columnName, "in", LongUtil.toLongList(rows));
		}
		return filter;
	}

	/**
	 * 返回模板TreeEntry中选中的数据
	 * 
	 * @param entityId
	 * @return
	 */
	private List<String> getTemSelectedAndResultList(String entityId) {

		// Falls back to the cached ids when the tree reports no checked node, and caches the
		// checked ids otherwise. It then removes every id of the model's template catalog rows, so
		// only template node ids go into the "template in" filter.
		TreeView tree = (TreeView) getControl(entityId);
		List<String> tids = tree.getTreeState().getSelectedNodeId();
		if (tids.isEmpty()) {
			String cache = getPageCache().get(TEMPLATEIDS);
			tids = StringUtils.isNotEmpty(cache) ? SerializationUtils.fromJsonString(cache, List.class)
					: new ArrayList<>(10);
		} else {
			getPageCache().put(TEMPLATEIDS, SerializationUtils.toJsonString(tids));
		}
		List<Long> noPermCatalogIds = (List<Long>)getView().getFormShowParameter().getCustomParam("noPermCatalogIds");
		DynamicObjectCollection doc = PaperTemplateService.getTemplatecatalogList(getModelId(),noPermCatalogIds);
		List<String> clist = new LinkedList<>();
		for (DynamicObject dd : doc) {
			clist.add(dd.getString("id"));
		}
		tids.removeAll(clist);

		return tids;

	}

	/**
	 * Selected rows with a blank pid are matched on columnName through their base member id:
	 * copyfrom.id when it is non-zero, otherwise the row's own id. Rows with a pid are matched on
	 * propertyvalue by their own id. The two conditions are ORed. Example: oid 5 copied from 2
	 * with blank pid → entity in (2); oid 9 with pid 7 → propertyvalue in (9). With no selected
	 * rows the result is null.
	 */
	private QFilter getOrgQueryFilter(String entityId, String idName, String columnName) {
		List<DynamicObject> orglist = getOrgSelectedAndResultList(entityId);
		Set<Long> orgids = orglist.stream().map(e -> e.getLong("oid")).collect(Collectors.toSet());
		QFBuilder qf = new QFBuilder();
		qf.add("model", "=", this.getModelId());
		qf.add("id", "in", orgids);
		Map<Long, Long> idMap = new HashMap<>(orgids.size());
		QueryServiceHelper.query("bcm_entitymembertree", "id, copyfrom.id", qf.toArray()).forEach(e -> {
			long baseId = e.getLong("copyfrom.id");
			Long id = e.getLong("id");
			if (baseId != 0) {
				idMap.put(id, baseId);
			} else {
				idMap.put(id, id);
			}
		});
		List<Long> mrows = new LinkedList<>();
		List<Long> lrows = new LinkedList<>();
		for (DynamicObject org : orglist) {
			if (StringUtils.isEmpty(org.getString("pid").trim())) {
				mrows.add(idMap.get(Long.valueOf(org.get(idName).toString())));
			} else {
				lrows.add(org.getLong(idName));
			}
		}
		QFilter filter = null;
		if (!mrows.isEmpty()) {
			filter = new QFilter(columnName, "in", mrows.toArray());
		}
		if (!lrows.isEmpty()) {
			QFilter filter2 = new QFilter("propertyvalue", "in", lrows.toArray());
			filter = filter == null ? filter2 : filter.or(filter2);
		}
		return filter;
	}

	/**
	 * Reads the selected indexes from the grid state; indexes with no row entity are skipped.
	 */
	private List<DynamicObject> getOrgSelectedAndResultList(String entityId) {

		EntryGrid eg = (EntryGrid) getControl(entityId);
		int[] rows = eg.getEntryState().getSelectedRows();
		List<DynamicObject> list = new ArrayList<>(10);
		for (int row : rows) {
			DynamicObject dd = this.getModel().getEntryRowEntity(entityId, row);
			if (dd != null) {
				list.add(dd);
			}
		}
		return list;

	}

	/**
	 * 选择组织按钮 -- 打开F7维度选择器
	 */
	private void actionSelectOrg() {
		// Opens a modal selector for dimension "1" and passes the focused catalog's template type.
		// The result comes back through "ccb_selectmember" to closedCallBack.
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bcm_mulmemberf7base_dis");
		formShowParameter.setCustomParam("dimension", "1");
		formShowParameter.setCustomParam("templatetype", PaperTemplateService.getTemplateType(getPageCache().get("focusnodeid")));
		formShowParameter.setCaption(
				ResManager.loadKDString("成员选择 - 组织", "DistributionPlugin_15", "fi-bcm-formplugin", new Object[0]));
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		CloseCallBack closeCallBack = new CloseCallBack(this, "ccb_selectmember");
		formShowParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(formShowParameter);
	}

	/**
	 * 删除组织行
	 */
	private void actionDeleteOrg() {
		// A selection is required. The list is refreshed after deleting because the grid selection
		// feeds the organization filter.
		EntryGrid eg = (EntryGrid) getControl(CTL_ENTITY);
		int[] row = eg.getEntryState().getSelectedRows();
		if (row.length < 1) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择操作数据行。", "DistributionPlugin_16", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		this.getModel().deleteEntryRows(CTL_ENTITY, row);
		refreshBillList();
	}

	/**
	 * 反分配记录
	 */
	private void actionUnAssign() {
		// Only asks for confirmation; the records are deleted in confirmCallBack under
		// "delete_confirm".
		BillList billlist = (BillList) getControl(CTL_BILLLISTAP);
		ListSelectedRowCollection list = billlist.getSelectedRows();
		if (list.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要反分配记录的数据行。", "DistributionPlugin_8",
					"fi-bcm-formplugin", new Object[0]));
			return;
		}
		this.getView().showConfirm(ResManager.loadKDString("确认是否反分配？", "DistributionPlugin_9", "fi-bcm-formplugin", new Object[0]),
				MessageBoxOptions.OKCancel, new ConfirmCallBackListener("delete_confirm", this));
	}

	/**
	 * 分配动作，保存模板与组织的分配记录
	 */
	private void actionAssign() {
		// Template ids come from the tree or, when nothing is checked, from the cached ids. The
		// template check runs before the organization check, so it gives the first tip.
		List<String> tplList = getTemSelectedAndResultList(CTL_CATALOGTREE);
		List<DynamicObject> orgList = getOrgSelectedAndResultList(CTL_ENTITY);
		if (tplList.isEmpty()) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择要分配的模板。", "DistributionPlugin_10", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		if (orgList.isEmpty()) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择要分配的组织。", "DistributionPlugin_11", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		// May remove ids from tplList in place. The skip message it returns is saved with the
		// records, or "" when nothing was skipped.
		String msg = removeOrgMemberTemplate(tplList);
		List<Long> tplIds;
		// Adjustment-type catalogs use the chosen ids as they are; other types resolve them
		// through getSameGroup for this model.
		if (PaperTemplateService.isTemplateType(getPageCache().get("focusnodeid"),
				TemplateCatalogEnum.PRTADJUST.getNumber())) {
			tplIds = LongUtil.toLongList(tplList);
		} else {
			tplIds = PaperTemplateService.getSameGroup(tplList, this.getModelId());
		}

		PaperTemplateService.saveDistributeRecord(orgList, tplIds, this.getModelId(), msg);
		refreshBillList();
		this.getView()
				.showSuccessNotification(ResManager.loadKDString("分配成功。", "DistributionPlugin_14", "fi-bcm-formplugin", new Object[0]));
	}

	/**
	 * Removes from tplList every id in the cached orgids list. Only when something was removed
	 * does it return a message built from the model's Entity dimension name.
	 */
	private String removeOrgMemberTemplate(List<String> tplList) {
		String orgIds = getPageCache().get("orgids");
		if (StringUtils.isNotEmpty(orgIds)) {
			List<String> tplIds = SerializationUtils.fromJsonString(orgIds, List.class);
			if (tplList.removeAll(tplIds)) {
				return String.format(ResManager.loadKDString("已跳过组织维度名称（%s）在视点维的报表模板",
						"DistributionPlugin_12", "fi-bcm-formplugin", new Object[0]),getEntityByNumber().getString("name"));
			}
		}

		return "";
	}

	/**
	 * Looks up the name of the dimension numbered "Entity" within the current model.
	 */
	private DynamicObject getEntityByNumber() {
		QFilter filter1 = new QFilter(CTL_MODEL, "=", this.getModelId());
		QFilter filter2 = new QFilter("number", "=", "Entity");
		QFilter[] filters = { filter1, filter2 };
		return QueryServiceHelper.queryOne("bcm_dimension", "name", filters);
	}

	/**
	 * 跳转至模板分配详情界面
	 */
	private void actionViewDetail() {
		// With no list row selected, the detail form gets the ids of every row in the current
		// list. Otherwise it gets only the selected ids, serialized as JSON together with the
		// model id.
		BillList billlist = (BillList) getControl(CTL_BILLLISTAP);
		FormShowParameter param = new FormShowParameter();
		param.setFormId(getTemplateAssignDetailEntityName());
		param.setCaption(
				ResManager.loadKDString("模板分配详情", "DistributionPlugin_7", "fi-bcm-formplugin", new Object[0]));

		Object[] ids;
		if (billlist.getSelectedRows().getPrimaryKeyValues().length < 1) {
			ids = billlist.getCurrentListAllRowCollection().getPrimaryKeyValues();
		} else {
			ids = billlist.getSelectedRows().getPrimaryKeyValues();
		}

		param.setCustomParam("ids", SerializationUtils.toJsonString(ids));
		param.setCustomParam("modelid", getPageCache().get("KEY_MODEL_ID"));
		param.getOpenStyle().setShowType(ShowType.Modal);
		getView().showForm(param);
	}

	/**
	 * 加载模板到主界面
	 * 
	 * @param modelId
	 */
	private void setTemplateDate2View(Long modelId) {
		// 获取报表模板数据

		DynamicObjectCollection tplList = getTemplateColl(modelId);
		// 过滤掉同组不是最高版本的数据
		DynamicObject[] dynamicObjects = new DynamicObject[0];
		// Adjustment-type catalogs keep every template. Other types keep one template per group:
		// the one with the higher versionnumber, and on a tie the later one, since the merge test
		// is strictly greater. Example: group G with versions 1.0 and 2.0 → 2.0 remains.
		// LinkedHashMap keeps the query order (number, then sequence).
		if (PaperTemplateService.isTemplateType(getPageCache().get("focusnodeid"),
				TemplateCatalogEnum.PRTADJUST.getNumber())) {
			dynamicObjects = tplList.toArray(dynamicObjects);
		} else {
			Map<String, DynamicObject> filterdlist = tplList.stream().collect(Collectors.toMap(s -> s.getString("group"), s -> s,
					(a, b) -> a.getBigDecimal("versionnumber").compareTo(b.getBigDecimal("versionnumber")) > 0 ? a : b,
					LinkedHashMap::new));
			dynamicObjects = filterdlist.values().toArray(dynamicObjects);
		}

		// The focused catalog is loaded to become the root of the template tree.
		Long catalogId = LongUtil.toLong(getPageCache().get("focusnodeid"));
		DynamicObject catalogObj = BusinessDataServiceHelper.loadSingle(catalogId, getTemplateCatalogEntityName(),
				"id,number,name,longnumber");

		List<Long> noPermCatalogIds = (List<Long>)getView().getFormShowParameter().getCustomParam("noPermCatalogIds");
		TreeNode rootview = PaperTemplateService.getTemplateTree(catalogObj, getModelId(), dynamicObjects,
				new ArrayList<>(10), "0", new TreeNode(),noPermCatalogIds);
		TreeView tree = (TreeView) getControl("temcatalogtree");

		// All nodes are expanded before the root is added to the tree.
		BCMTreeUtils.spreadAllNode(rootview);
		// 批量设置模板选中
		List<Long> rows = (List<Long>) getView().getFormShowParameter().getCustomParam("rows");
		List<String> orgIds = new ArrayList<>(10);
		List<TreeNode> selNodes = new ArrayList<>(10);
		// A template is pre-checked when its group or its id is in the "rows" parameter.
		for(DynamicObject dd : dynamicObjects) {
			if(rows != null && (rows.contains(dd.getLong("group")) || rows.contains(dd.getLong("id")))) {
				TreeNode node = rootview.getTreeNode(dd.getString("id"), 10);
				selNodes.add(node);
			}
		}
		tree.addNode(rootview);
		if(!selNodes.isEmpty()) {
			tree.checkNodes(selNodes);
			// Caching the pre-checked ids lets the list filter use them even before the user
			// touches the tree.
			getPageCache().put(TEMPLATEIDS, SerializationUtils.toJsonString(selNodes.stream().map(selNode -> selNode.getId()).collect(Collectors.toList())));
		}
		// Written on every load; removeOrgMemberTemplate reads this key during assignment.
		getPageCache().put("orgids", SerializationUtils.toJsonString(orgIds));
	}

	// 获取模版列表,按编码、序号升序排列
	private DynamicObjectCollection getTemplateColl(Long modelId) {

		// Limited to the model, and also to the "tpks" ids when that parameter is present.
		QFilter filter = new QFilter(CTL_MODEL, "=", modelId);
		Object pks = getView().getFormShowParameter().getCustomParam("tpks");
		if (pks != null) {
			filter.and("id", "in", pks);
		}
		// Model managers get the always-true filter. Other users have the ids under key "1" of the
		// permission map excluded.
		boolean modelManager = MemberPermHelper.isModelManager(modelId);
		QFilter fpermfilter = new QFilter("1", "=", 1);
		if (!modelManager) {
			ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap("bcm_papertemplate",
					String.valueOf(this.getModelId()), String.valueOf(RequestContext.get().getUserId()));
			List<Long> noPermIds = map.get("1");//无权限的对象ID.
			if(!CollectionUtils.isEmpty(noPermIds)) {
				fpermfilter = new QFilter("id", "not in", noPermIds);
			}
		}

		QFilter[] filters = { filter,fpermfilter };
		String selectFields = "id, name, number,templatecatalog,templatecatalog.longnumber,versionnumber,group";
		// Sorted by number and then sequence ascending; setTemplateDate2View depends on this order
		// when it keeps one template per group.
		return QueryServiceHelper.query(getTemplateEntityName(), selectFields, filters, "number asc,sequence asc");

	}

	/**
	 * Replaces the range combo items on a clone of the rangevalue control. Investment-type
	 * catalogs get one item per MemRangeComboEnum code, and inner-trade catalogs get only VALUE_10
	 * and VALUE_110. Other types are left unchanged. Any exception is rethrown as KDBizException.
	 */
	private void setRangeAndExcept() {

		try {
			ComboEdit rangeEntity = (ComboEdit) this.getControl(RANGEVALUE).clone();

			List<ComboItem> items = new ArrayList<>(6);
			if (PaperTemplateService.isTemplateType(this.getPageCache().get("focusnodeid"),
					TemplateCatalogEnum.INVELIM.getNumber())) {
				// 投资类模板：成员范围取自分配常量中的范围枚举

				InvSheetDistributeConstant.MemRangeComboEnum[] comboEnums = InvSheetDistributeConstant.MemRangeComboEnum
						.values();
				for (InvSheetDistributeConstant.MemRangeComboEnum comboEnum : comboEnums) {
					RangeEnum rangeByNumberOrName = RangeEnum.getRangeByNumberOrName(comboEnum.getCode());
					items.add(new ComboItem(new LocaleString(rangeByNumberOrName.getName()), comboEnum.getCode()));
				}

				rangeEntity.setComboItems(items);
			} else if (PaperTemplateService.isTemplateType(this.getPageCache().get("focusnodeid"),
					TemplateCatalogEnum.INNERTRADE.getNumber())) {
				// 内部交易模板：成员范围仅保留 VALUE_10 与 VALUE_110
				items.add(new ComboItem(new LocaleString(RangeEnum.VALUE_10.getName()), RangeEnum.VALUE_10.getValue()+""));
				items.add(new ComboItem(new LocaleString(RangeEnum.VALUE_110.getName()), RangeEnum.VALUE_110.getValue()+""));
				rangeEntity.setComboItems(items);
			}
		} catch (Exception e) {
			throw new KDBizException(ThrowableHelper.toString(e));
		}
	}

	/**
	 * Removing the key when nothing is checked stops getTemSelectedAndResultList from falling back
	 * to stale ids. The refresh then re-applies the filter.
	 */
	public void treeNodeCheck(TreeNodeCheckEvent evt) {
		// 检查选择树节点
		TreeView source = (TreeView) evt.getSource();
		List<String> tids = source.getTreeState().getSelectedNodeId();
		if (tids.isEmpty()) {
			getPageCache().remove(TEMPLATEIDS);
		} else {
			getPageCache().put(TEMPLATEIDS, SerializationUtils.toJsonString(tids));
		}
		refreshBillList();
	}

	/**
	 * Parses the model id cached in afterCreateNewData; callers running before that read an absent
	 * value.
	 */
	private Long getModelId() {
		return ConvertUtil.convertStrToLong(getPageCache().get("KEY_MODEL_ID"));
	}

	/**
	 * Record form bound to the list in initialize.
	 */
	public String getBillForm() {
		return "bcm_templateassignrecord";
	}

	public String getTemplateCatalogEntityName() {

		return "bcm_papertemplatecatalog";
	}

	public String getTemplateEntityName() {
		return "bcm_papertemplate";
	}

	public String getTemplateAssignDetailEntityName() {
		return "bcm_templateassigndetail";
	}

	/**
	 * Returns the name of the data entity type of the form's model.
	 */
	public String getBizEntityNumber() {
		return this.getModel().getDataEntityType().getName();
	}

}
