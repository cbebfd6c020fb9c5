/*
 * Drives a form that assigns report templates of one model to organization members and lists the
 * resulting bcm_distributionentity records. The user checks templates in a catalog tree and picks
 * rows in an organization grid; a shared set-filter listener turns those two selections into the
 * bill list's query. Distributing builds one record per template and grid row, drops ones already
 * stored, adds copies for the other versions of each template's group and saves them in one
 * transaction. Undistributing widens the chosen records to matching records of sibling versions,
 * then deletes them together with related page-select rows. State moves between requests through
 * the page cache: the model id, the serialized template tree, a serialized search cursor, template
 * ids handed in at open time and a flag marking a view-combo change.
 */
package kd.fi.bcm.formplugin.template;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.export.NewExportUtil;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.MyTaskStatusHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.util.TemplateDistributionOrgUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.datatypeutil.DataTypeConvertUtil;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.util.ReportListUtil;

/**
 * Form state lives in the page cache rather than in fields; the only instance fields are the two
 * listeners, which are attached again whenever the bill list is refreshed.
 */
public class DistributionPlugin extends AbstractBaseFormPlugin {
	/**
	 * Key of the organization entry grid; each row carries a display name (entity), a member id
	 * (oid), a property id (pid, blank for plain organization members), a range value and an
	 * effect way.
	 */
	public static final String selectOrg_entityID = "dentity";
	/**
	 * Key of the template catalog tree, which holds catalog nodes and template nodes side by side.
	 */
	public static final String temCatalog_treeID = "temcatalogtree";
	/**
	 * Page-cache key for the serialized template tree; setTempalteDate2View writes it under the
	 * same literal text.
	 */
	private static final String ROOT_NODE = "rootNode";
	/**
	 * Page-cache key for the serialized search cursor that searchTemplate writes and searchNext
	 * moves.
	 */
	private static final String CACHE_SEARCH = "cache_search";
	private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
	private static final String MODEL = "model";
	private static final String TEMPLATE = "template";
	private static final String ENTITY = "entity";

	private static final String VIEW_COMBO = "viewcombo";
	private static final String BILL_LIST_AP = "billlistap";

	/**
	 * Page-cache key for a JSON list of template ids that both distribute and undistribute leave
	 * out.
	 */
	private static final String ORG_IDS = "orgids";
	private static final String MEM_RANGE_COMBO = "memrangdecombo";

	private static final String GROUP = "group";

	// 添加组织维成员
	private static final String TEXT_NAME = "textname";

	private static final String RANGE_VALUE = "rangevalue";
	private static final String EFFECTWAY = "effectway";
	private static final String DEFINED_PROPERTY_VALUE = "definedpropertyvalue";

	private static final String DEFINED_PROPERTY = "definedproperty";

	private static final String COPY_FROM = "copyfrom";
	/**
	 * Page-cache key for template ids preselected at open time; getTemSelectedAndResultList
	 * removes it the first time it falls back to it.
	 */
	private static final String TEMPLATE_IDS = "templeteids";
	/**
	 * Holds the same preselected ids, but stays cached until the user checks or unchecks a tree
	 * node.
	 */
	private static final String TEMPLATELIST_TEMPLATE_IDS = "templatelist_template_ids";

	/**
	 * Localized operation names and statuses used in operation log lines, loaded through
	 * ResManager on every call.
	 */
	private static final String getOperationSend() {
		return ResManager.loadKDString("分配", "DistributionPlugin_0", FI_BCM_FORMPLUGIN, new Object[0]);
	}

	private static final String getOperationBackSend() {
		return ResManager.loadKDString("反分配", "DistributionPlugin_20", FI_BCM_FORMPLUGIN, new Object[0]);
	}

	private static final String getOperationStstusSuccess() {
		return ResManager.loadKDString("成功", "DistributionPlugin_1", FI_BCM_FORMPLUGIN, new Object[0]);
	}

	private static final String getOperationStstusFail() {
		return ResManager.loadKDString("失败", "DistributionPlugin_2", FI_BCM_FORMPLUGIN, new Object[0]);
	}

	@Override
	public void initialize() {
		super.initialize();
	}

	/**
	 * 事件注册
	 *
	 * @param e
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addListeners();
	}
	/**
	 * Any check change in the template tree drops the open-time fallback ids, so from then on the
	 * list filter follows only the live tree state.
	 */
	private final TreeNodeCheckListener treeNodeCheckListener = new TreeNodeCheckListener() {
		@Override
		public void treeNodeCheck(TreeNodeCheckEvent evt) {
			getPageCache().remove(TEMPLATELIST_TEMPLATE_IDS);
			refreshBillList();
		}
	};
	/**
	 * Builds the list query from the two selections: with no checked template the condition 1 != 1
	 * empties the list; checked templates with no organization filter show every distribution of
	 * those templates; when both exist they are ANDed.
	 */
	private final SetFilterListener setFilterListener = new SetFilterListener() {
		@Override
		public void setFilter(SetFilterEvent evt) {
			List<QFilter> filters = evt.getQFilters();
			QFilter filter1 = getTemQueryFilter(temCatalog_treeID, TEMPLATE);
			QFilter filter2 = getOrgQueryFilter(selectOrg_entityID, "oid", ENTITY);

			if (null == filter1 && null == filter2) {
				filters.add(new QFilter("1", "!=", 1));
			} else if (null == filter1) {
				filters.add(new QFilter("1", "!=", 1));
			} else if (null == filter2) {
				filters.add(filter1);
			} else {
				filters.add(filter1.and(filter2));
			}
		}
	};

	/**
	 * 添加事件
	 */
	private void addListeners() {
		// These keys must match the lowercase cases in click, which lowercases the control key
		// before switching on it.
		addClickListeners("selectorg","deleteorg","deletedistribution","details","imageup","imagedown");
		addItemClickListeners("toolbarap");
		TreeView tree = this.getControl(temCatalog_treeID);
		tree.addTreeNodeCheckListener(treeNodeCheckListener);
		//组织维网格点击事件监听
		EntryGrid orgeg = this.getControl(selectOrg_entityID);
		// Selecting another organization row changes the organization part of the filter, so the
		// list is refreshed.
		orgeg.addRowClickListener(new RowClickEventListener() {
			@Override
			public void entryRowClick(RowClickEvent evt) {
				RowClickEventListener.super.entryRowClick(evt);
				refreshBillList();
			}
		});
		//过滤列表数据
		BillList billList = this.getView().getControl("billlistap");
		billList.addSetFilterListener(setFilterListener);
		// Column order is fixed when the list builds its columns, so the view combo's choice takes
		// effect through this hook rather than through the filter.
		billList.addCreateListColumnsListener(new CreateListColumnsListener() {
			@Override
			public void createListColumns(BeforeCreateListColumnsArgs args) {
				List<IListColumn> listCol = args.getListColumns();
				String viewid = (String) getModel().getValue(VIEW_COMBO);
				if (StringUtils.isNotEmpty(viewid)) {
					swapColOrder(viewid, listCol);
				}
			}
		});
		//添加模板搜索事件
		Search se = this.getControl("searchap");
		// A null or empty text only shows a tip; whitespace-only text passes this check and is
		// searched after trim.
		se.addEnterListener(new SearchEnterListener() {
			@Override
			public void search(SearchEnterEvent evt) {
				String text = evt.getText();
				if (text == null || "".equals(text)) {
					getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
					return;
				}
				searchTemplate(text.trim());
			}
		});

	}

	/**
	 * 按所选视图调整列表列的顺序
	 *
	 * @param viewid
	 * @param listCol
	 */
	private void swapColOrder(String viewid, List<IListColumn> listCol) {
		// The first column shows which order is already in place: a template-number first column
		// already fits view 10 and a textname first column fits view 20, so a rebuild never
		// rotates twice.
		String listFieldKey = listCol.get(0).getListFieldKey();
		if (("template.number".equals(listFieldKey) && "10".equals(viewid)) || (TEXT_NAME.equals(listFieldKey) && "20".equals(viewid))) {
			return;
		}
		// The two swaps rotate the first three columns: for view 10, [A,B,C] becomes [B,A,C] then
		// [B,C,A], a left rotation; for view 20, [A,B,C] becomes [C,B,A] then [C,A,B], a right
		// rotation, so each view undoes the other.
		if ("10".equals(viewid)) {
			// 切换至按模板显示
			Collections.swap(listCol, 0, 1);
			Collections.swap(listCol, 1, 2);
		} else if ("20".equals(viewid)) {
			// 切换至按组织显示
			Collections.swap(listCol, 0, 2);
			Collections.swap(listCol, 1, 2);
		}
		// The change flag comes from propertyChanged; removing it before updating means the list
		// view is pushed once per combo change, not on every column build.
		if (getPageCache().get(VIEW_COMBO + "_change") != null) {
			getPageCache().remove(VIEW_COMBO + "_change");
			getView().updateView(BILL_LIST_AP);
		}
	}

	/**
	 * Finds tree nodes whose text matches, checks and focuses the first hit, and caches the hits
	 * as a cursor for the up and down buttons. Nothing happens while the tree has not been cached.
	 */
	private void searchTemplate(String search) {
		TreeView tree = getControl(temCatalog_treeID);
		String rootNodeCache = getPageCache().get(ROOT_NODE);
		if (rootNodeCache != null) {
			TreeNode root = (TreeNode) ObjectSerialUtil.deSerializedBytes(rootNodeCache);
			List<TreeNode> hitNode = new ArrayList<>();
			// 由于已经实现了多节点搜索，所以这里的numLimit需要一个较大的数来覆盖
			root.getTreeNodeListByText(hitNode, search, 999);
			SearchResult result = null;
			if (!hitNode.isEmpty()) {
				// 定位当前选中的节点
				result = new SearchResult(hitNode);
				// next(1) is the same forward step the down button uses; its node is the one shown
				// first.
				TreeNode next = result.next(1);
				tree.checkNode(next);
				tree.focusNode(next);
				// The list is refiltered to follow the newly checked template.
				this.refreshBillList();
			} else {
				getView().showTipNotification(ResManager.loadKDString("没有找到相关节点，请重新输入名称后重新搜索。", "DistributionPlugin_3", FI_BCM_FORMPLUGIN, new Object[0]));
			}

			// A miss stores null in place of the cursor, so an earlier search's hits are no longer
			// stepped through.
			getPageCache().put(CACHE_SEARCH, result == null ? null : ObjectSerialUtil.toByteSerialized(result));
		}
	}

	/**
	 * Dispatches toolbar items; btn_clear drops the model's cached template distribution data and
	 * reports success once that call returns.
	 */
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		switch (key) {
		case "btn_distribute":
			distributeMember();
			break;
		case "btn_import":
			importData();
			break;
		case "btn_export":
			exportData();
			break;
		case "btn_clear":
			// The cache is keyed by model number, so the model id is resolved to its number first.
			String modelNum = MemberReader.findModelNumberById(getModelId());
			AppCacheServiceHelper.removeTemplateDispenseCache(modelNum);
			getView().showSuccessNotification(String.format(ResManager.loadKDString("清理分配缓存%s。", "DistributionPlugin_28", FI_BCM_FORMPLUGIN, new Object[0]),
					ResultStatusEnum.SUCCESS.getName()));
			writeOperationLog(ResManager.loadKDString("清理分配缓存", "DistributionPlugin_27", FI_BCM_FORMPLUGIN, new Object[0]), ResultStatusEnum.SUCCESS.getName());
			break;
		default:
			break;
		}
	}

	/**
	 * Opens the generic batch-import form as a modal, passing DistributionImport as its plugin
	 * along with the model id; its close callback id is the one closedCallBack handles after an
	 * import.
	 */
	private void importData() {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("bcm_batch_bos_importstart");
		Map<String, Object> parameter = new HashMap<String, Object>();
		List<Object> plugins = new ArrayList<Object>();
		Map<String, Object> plugin = new LinkedHashMap<String, Object>();
		plugin.put("Type", 0);
		plugin.put("_Type_", "Plugin");
		plugin.put("ClassName", "kd.fi.bcm.formplugin.template.DistributionImport");
		plugin.put("Enabled", true);
		plugin.put("rowKey", null);

		plugin.put("modelid", getModelId());
		plugins.add(plugin);
		parameter.put("plugins", plugins);

		showParameter.setCustomParams(parameter);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);

		showParameter.setCustomParam("ServiceAppId", getBizAppId());
		showParameter.setCustomParam("modelid", getModelId());
		showParameter.setCustomParam("ListName", ResManager.loadKDString("模板分配组织记录", "DistributionPlugin_23", FI_BCM_FORMPLUGIN, new Object[0]));
		showParameter.setCustomParam("BillFormId", "bcm_distributionentity");
		showParameter.setCloseCallBack(new CloseCallBack(this, "bcm_distributionentity_IMPT_S"));
		getView().showForm(showParameter);
	}

	/**
	 * Chooses which records to export: the rows selected in the list, re-queried so only ids still
	 * stored are used; failing that, every record of the checked templates; otherwise null, which
	 * exportData widens further.
	 */
	private QFilter getExportFilter() {
		QFilter exportFilter = null;
		BillList billlist = (BillList) getControl("billlistap");
		ListSelectedRowCollection listrows = billlist.getSelectedRows();
		String selectFields = "id," + ENTITY + "," + TEMPLATE + "," + MEM_RANGE_COMBO + "," + DEFINED_PROPERTY + ","
				+ DEFINED_PROPERTY_VALUE + "," + TEXT_NAME;
		Object[] rows = listrows.getPrimaryKeyValues();
		if (rows.length != 0) {
			QFilter filter = new QFilter("id", "in", rows);
			DynamicObjectCollection doc = QueryServiceHelper.query("bcm_distributionentity", selectFields, new QFilter[] { filter });
			if (!doc.isEmpty()) {
				// The filter lists only ids the query returned, so selected rows deleted since the
				// list was drawn are dropped.
				exportFilter = new QFilter("id", "in", doc.stream().map(dyo -> {
					return dyo.getLong("id");
				}).collect(Collectors.toList()));
			}
		}

		if (exportFilter == null) {
			// 获取勾选的报表模板ID ：
			List<Long> tempIds = getTemSelectedAndResultList(temCatalog_treeID);
			if (!tempIds.isEmpty()) {
				exportFilter = new QFilter(TEMPLATE, "in", tempIds);
			}
		}
		return exportFilter;
	}

	/**
	 * Exports distribution records of the current model. The model filter is always combined with
	 * the narrower one, so the 1 = 1 fallback means every record of the model.
	 */
	private void exportData() {
		String routeAppId = getView().getFormShowParameter().getServiceAppId();
		long modelid = getModelId();
		QFilter filter = new QFilter(MODEL, 	"=",modelid);

		QFilter exportFilter = getExportFilter();
		// With nothing selected or checked, the export covers the common templates of the model,
		// one version per group as getTemplateColls returns them.
		if (exportFilter == null){
			DynamicObjectCollection templateColls = getTemplateColls(modelid);
			if (templateColls == null || templateColls.isEmpty())
				exportFilter = new QFilter("1", "=",1);
			else
				exportFilter = new QFilter(TEMPLATE, "in", templateColls.stream().map(d -> d.getLong("id")).collect(Collectors.toSet()));
		}

		String selectFields = "id," + ENTITY + "," + TEMPLATE + "," + MEM_RANGE_COMBO + "," + DEFINED_PROPERTY + ","
				+ DEFINED_PROPERTY_VALUE + "," + TEXT_NAME + "," + EFFECTWAY;

		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bcm_distributionentity", selectFields, new QFilter[] { filter,exportFilter });
		boolean flag = false;
		// flag becomes true only when the export returns without throwing; an empty result or an
		// exception both log a failed operation.
		if (dynamicObjects.length != 0) {
			try {
				String url = NewExportUtil.export(routeAppId, dynamicObjects, "bcm_distributionentity_IMPT_S", "bcm_distributionentity",
						ResManager.loadKDString("模板分配组织记录", "DistributionPlugin_23", FI_BCM_FORMPLUGIN, new Object[0]));
				if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(url)) {
					getClientViewProxy().addAction("download", url);
				}
				flag = true;
			} catch (Exception e) {
				getView().showTipNotification(String.format(ResManager.loadKDString("模板分配组织记录导出失败：%s", "DistributionPlugin_22", FI_BCM_FORMPLUGIN, new Object[0]),
						e.getMessage()));
			}

		} else
			getView().showTipNotification(ResManager.loadKDString("不存在模板分配记录，无法导出。", "DistributionPlugin_24", FI_BCM_FORMPLUGIN, new Object[0]));

		writeOperationLog(ResManager.loadKDString("模板分配组织记录导出", "DistributionPlugin_21", FI_BCM_FORMPLUGIN, new Object[0]),
				flag ? ResultStatusEnum.SUCCESS.getName() : ResultStatusEnum.FAIL.getName());
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control c = (Control) evt.getSource();
		// Lowercasing with a fixed locale makes the match independent of the server's default
		// locale, so keys compare against the lowercase literals below.
		switch (c.getKey().toLowerCase(Locale.ENGLISH)) {
			case "selectorg":
				showSelectOrgView();
				break;
			case "deleteorg":
				deleteOrgMember();
				break;
			case "deletedistribution":
				deleteDistribution();
				break;
			case "details":
				showDetailsView();
				break;
			case "imageup":
				// Up and down move the search cursor by -1 and +1.
				searchNext(-1);
				break;
			case "imagedown":
				searchNext(1);
				break;
			default:
				break;
		}
	}

	/**
	 * 遍历缓存中的搜索结果，i 为移动方向
	 * @param i
	 */
	private void searchNext(int i) {
		IPageCache pageCache = getPageCache();
		String searchResultCache = pageCache.get(CACHE_SEARCH);
		if (searchResultCache != null) {
			SearchResult result = (SearchResult) ObjectSerialUtil.deSerializedBytes(searchResultCache);
			// The cursor is a deserialized copy, so after it moves it has to be written back or
			// the next click would start from the old position.
			TreeNode next = result.next(i);
			TreeView tree = getControl(temCatalog_treeID);
			// A null step means the cursor is at an end; the sign of i picks which end is
			// reported.
			if (next == null) {
				if (i > 0) {
					getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。", "DistributionPlugin_4", FI_BCM_FORMPLUGIN, new Object[0]));
				} else {
					getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。", "DistributionPlugin_5", FI_BCM_FORMPLUGIN, new Object[0]));
				}
			} else {
				tree.checkNode(next);
				tree.treeNodeClick(next.getParentid(), next.getId());
				pageCache.put(CACHE_SEARCH, ObjectSerialUtil.toByteSerialized(result));
			}
		} else {
			getView().showTipNotification(ResManager.loadKDString("请先搜索需要的内容。", "DistributionPlugin_6", FI_BCM_FORMPLUGIN, new Object[0]));
		}
	}

	/**
	 * Shows details for the selected list rows, or for every row of the current list when none is
	 * selected; the ids go over as a JSON string with the cached model id.
	 */
	private void showDetailsView() {
		BillList billlist = (BillList) getControl("billlistap");
		FormShowParameter param = new FormShowParameter();
		param.setFormId("bcm_distribution_details");
		param.setCaption(ResManager.loadKDString("模板分配详情", "DistributionPlugin_7", FI_BCM_FORMPLUGIN, new Object[0]));
		Object[] ids = null;
		if (billlist.getSelectedRows().getPrimaryKeyValues().length < 1) {
			ids = billlist.getCurrentListAllRowCollection().getPrimaryKeyValues();
		} else {
			ids = billlist.getSelectedRows().getPrimaryKeyValues();
		}
		param.setCustomParam("ids", SerializationUtils.toJsonString(ids));
		param.setCustomParam("modelid", getPageCache().get("KEY_MODEL_ID"));
		param.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(param);
	}

	/**
	 * Only asks for confirmation; the records are removed in confirmCallBack under the
	 * delete_comfirm callback id.
	 */
	private void deleteDistribution() {
		BillList billlist = (BillList) getControl("billlistap");
		ListSelectedRowCollection list = billlist.getSelectedRows();
		if (list.isEmpty()) {
			getView().showTipNotification(ResManager.loadKDString("请选择要反分配记录的数据行。", "DistributionPlugin_8", FI_BCM_FORMPLUGIN, new Object[0]));
		} else {
			getView().showConfirm(ResManager.loadKDString("确认是否反分配？", "DistributionPlugin_9", FI_BCM_FORMPLUGIN, new Object[0]), MessageBoxOptions.OKCancel,
					new ConfirmCallBackListener("delete_comfirm", this));
		}
	}

	/**
	 * Distributes the checked templates to the selected grid rows. Templates listed under ORG_IDS
	 * are taken out first, and when that leaves none the method returns without any message.
	 */
	private void distributeMember() {
		List<Long> temlist = getTemSelectedAndResultList(temCatalog_treeID);
		List<DynamicObject> orglist = getOrgSelectedAndResultList(selectOrg_entityID);
		if (temlist.isEmpty()) {
			getView().showTipNotification(ResManager.loadKDString("请选择要分配的模板。", "DistributionPlugin_10", FI_BCM_FORMPLUGIN, new Object[0]));
			return;
		}
		if (orglist.isEmpty()) {
			getView().showTipNotification(ResManager.loadKDString("请选择要分配的组织。", "DistributionPlugin_11", FI_BCM_FORMPLUGIN, new Object[0]));
			return;
		}
		// removeOrgMenberTemplate removes ids from temlist in place and returns the skip note that
		// the success message carries.
		String msg = removeOrgMenberTemplate(temlist);

		if (temlist.isEmpty()) {
			return;
		}
		String modelid = getPageCache().get("KEY_MODEL_ID");

		QFilter qcf = new QFilter("id", "in", temlist);
		// Names and numbers are read before saving so one log line per template can be written
		// whichever way the save ends.
		DynamicObjectCollection data = QueryServiceHelper.query("bcm_templateentity", "name,number", new QFilter[] { qcf });
		try {
			// The success entries are written after the save returns. If the save fails, failure
			// entries are written for the same templates and the exception is rethrown.
			saveDistributeRecord(mergeResult(orglist, temlist, modelid), msg);
			for (int i = 0; i < data.size(); i++) {
				writeOperationLog(getOperationSend(), data.get(i).getString("number"),
						data.get(i).getString("name"), DistributionPlugin.getOperationStstusSuccess());
			}
		} catch (Exception e) {
			for (int i = 0; i < data.size(); i++) {
				writeOperationLog(getOperationSend(), data.get(i).getString("number"),
						data.get(i).getString("name"), DistributionPlugin.getOperationStstusFail());
			}
			throw e;
		}
	}

	@SuppressWarnings("unchecked")
	private String removeOrgMenberTemplate(List<Long> tlist) {
		String oo = getPageCache().get(ORG_IDS);
		if (!kd.bos.dataentity.utils.StringUtils.isEmpty(oo)) {
			List<Long> temids = (List<Long>) SerializationUtils.fromJsonString(oo, List.class);
			if (tlist.removeAll(temids)) {
				return String.format(ResManager.loadKDString("已跳过组织维度名称（%s）在视点维的报表模板", "DistributionPlugin_12", FI_BCM_FORMPLUGIN, new Object[0]),
						getEntityName().getString("name"));
			}
		}
		return "";
	}

	/**
	 * Reads the name of the model's entity dimension, found by the cached model id and the entity
	 * dimension number.
	 */
	private DynamicObject getEntityName() {
		QFilter filter1 = new QFilter(MODEL, "=", getPageCache().get("KEY_MODEL_ID"));
		QFilter filter2 = new QFilter("number", "=", DimTypesEnum.ENTITY.getNumber());
		QFilter[] filters = new QFilter[] {filter1, filter2};
		return QueryServiceHelper.queryOne("bcm_dimension", "name", filters);
	}

	/*
	 * 获取模板
	 */
	@SuppressWarnings("unchecked")
	private List<Long> getTemSelectedAndResultList(String entityid) {
		TreeView tree = getControl(entityid);
		List<String> tids = tree.getTreeState().getSelectedNodeId();
		if (tids.isEmpty()) {
			String cache = getPageCache().get(TEMPLATE_IDS);
			tids = kd.bos.dataentity.utils.StringUtils.isNotEmpty(cache) ? (List<String>) SerializationUtils.fromJsonString(cache, List.class) : new ArrayList<>();
			// 取到勾选的值之后，删除缓存中的模板ID集合
			getPageCache().remove(TEMPLATE_IDS);
			if (tids.isEmpty()) {
				cache = getPageCache().get(TEMPLATELIST_TEMPLATE_IDS);
				tids = kd.bos.dataentity.utils.StringUtils.isNotEmpty(cache) ? (List<String>) SerializationUtils.fromJsonString(cache, List.class) : new ArrayList<>();
			}
		}
		DynamicObjectCollection doc = getTemplatecatalogList();
		List<String> clist = new LinkedList<>();
		for (DynamicObject dd : doc) {
			clist.add(dd.getString("id"));
		}
		tids.removeAll(clist);
		return DataTypeConvertUtil.convert(tids);
	}

	/*
	 * 获组织成员
	 */
	private List<DynamicObject> getOrgSelectedAndResultList(String entityid) {
		EntryGrid eg = this.getControl(entityid);
		int[] rows = eg.getEntryState().getSelectedRows();
		List<DynamicObject> list = new ArrayList<>();
		for (int row : rows) {
			DynamicObject dd = (this.getModel().getEntryRowEntity(entityid, row));
			if (dd == null) {
				continue;
			}
			list.add(dd);
		}
		return list;
	}

	/*
	 * 保存到分配记录中 成功后，记录数据同步到查询条件中并刷新列表
	 */
	private void saveDistributeRecord(List<DynamicObject> dlist, String msg) {
		long modelid = getModelId();
		QFilter filter = new QFilter(MODEL, "=", modelid);
		QFilter[] filters = new QFilter[] { filter };
		String selectFields = "id," + ENTITY + "," + TEMPLATE + "," + MEM_RANGE_COMBO + "," + DEFINED_PROPERTY_VALUE + " ";
		DynamicObjectCollection oldoc = QueryServiceHelper.query("bcm_distributionentity", selectFields, filters);
		int index = 0;
		// A stored record matches a new one when template, range and key field agree; the key
		// field is entity for organization rows and definedpropertyvalue for property rows, chosen
		// from the new record. Each stored record removes at most one new record, and the break
		// right after remove stops iterating the shifted list.
		for (DynamicObject tem : oldoc) {
			index = 0;
			for (DynamicObject dd : dlist) {
				Object entityid = dd.get(ENTITY);
				String cloname = !(ObjectUtils.isEmpty(entityid)) ? ENTITY : DEFINED_PROPERTY_VALUE;
				if (tem.getLong(TEMPLATE) == dd.getLong(TEMPLATE) && tem.get(MEM_RANGE_COMBO).equals(dd.get(MEM_RANGE_COMBO))
						&& tem.getLong(cloname) == dd.getLong(cloname)) {
					dlist.remove(index);
					break;
				}
				++index;
			}
		}
		// When everything was already distributed the method returns before any notification or
		// list refresh.
		if (dlist.isEmpty()) {
			return;
		}
		TXHandle tx = TX.required("bcm_actionsave");
		try {

			// copyVersionDistribute appends rows to dlist, so it has to run before the array to
			// save is built.
			copyVersionDistribute(dlist);

			DynamicObject[] newdoc = dlist.toArray(new DynamicObject[dlist.size()]);
			Object[] oo = SaveServiceHelper.save(newdoc);
			Long[] templateids = new Long[newdoc.length];
			index = 0;
			for (DynamicObject dd : newdoc) {
				Long tempid = dd.getLong(TEMPLATE);
				templateids[index] = tempid;
				index++;
			}
			// 刷新相关模板的任务状态记录
			MyTaskStatusHelper.refreshTaskStatusRecord4TempleteID(templateids);

			// The success note includes the skip text from removeOrgMenberTemplate, which is empty
			// when nothing was skipped.
			if (oo.length > 0) {
				getView().showSuccessNotification(String.format(ResManager.loadKDString("分配成功%s。", "DistributionPlugin_13", FI_BCM_FORMPLUGIN, new Object[0]),msg));
			}

			// The model's cached distribution data is cleared only after a save that did not
			// throw.
			AppCacheServiceHelper.removeTemplateDispenseCache(MemberReader.findModelNumberById(modelid));
		} catch (KDBizException e) {
			tx.markRollback();
			throw e;
		} catch (Throwable e) {
			tx.markRollback();
			throw e;
		} finally {
			if (tx != null) {
				tx.close();
			}
		}

		// Reached only when something was saved, and after the transaction has closed.
		this.refreshBillList();
	}

	/**
	 * Adds, for each new record, a copy for every other template version in the same group.
	 * Example: records target template 100 in group 7, which also holds template 101; the table
	 * gets cells (100,7,100) and (101,7,100), the first is skipped as the template itself and the
	 * second copies every record of 100 with template 101. id2Dyn is filled before copies are
	 * added, so copies are never copied again.
	 */
	public void copyVersionDistribute(List<DynamicObject> dlist) {
		Set<Long> templateIds = Sets.newHashSet();
		Map<Long, Long> tpl2Group = Maps.newHashMap();
		Table<Long, Long, Long> tpl2group2tpl = HashBasedTable.create();
		Multimap<Long, DynamicObject> id2Dyn = ArrayListMultimap.create();
		dlist.forEach(d -> {
			templateIds.add(d.getLong(TEMPLATE));
			id2Dyn.put(d.getLong(TEMPLATE), d);
		});

		// 找出当前版本对应的分组
		DataSet templateDs = QueryServiceHelper.queryDataSet("kd.fi.bcm.formplugin.template.DistributionPlugin.saveDistributeRecord", "bcm_templateentity", "id, group", new QFilter("id", "in", templateIds).toArray(), null);
		try {
			// If two selected templates share a group, the later row wins and only its records are
			// copied across that group.
			templateDs.forEach(ds -> tpl2Group.put(ds.getLong(GROUP), ds.getLong("id")));
		} finally {
			if (templateDs != null) {
				templateDs.close();
			}
		}
		// 找出当前模板对应的其他版本
		DataSet templateDs1 = QueryServiceHelper.queryDataSet("kd.fi.bcm.formplugin.template.DistributionPlugin.saveDistributeRecord", "bcm_templateentity", "id, group", new QFilter(GROUP, "in", tpl2Group.keySet()).toArray(), null);
		try {
			templateDs1.forEach(ds->{
				Long groupId = ds.getLong(GROUP);
				// The row key is each template found in those groups, and the value is the
				// selected template of its group.
				tpl2group2tpl.put(ds.getLong("id"), groupId, tpl2Group.get(groupId));
			});
		} finally {
			if (templateDs1 != null) {
				templateDs1.close();
			}
		}

		tpl2group2tpl.cellSet().forEach(v -> {
			// The difference of the two Long values is zero only for the selected template itself,
			// which already has its records; subtracting compares values, not boxed references.
			if (v.getValue() - v.getRowKey() == 0) {
				return;
			}
			Collection<DynamicObject> collection = id2Dyn.get(v.getValue());
			collection.forEach(d -> {
				DynamicObject distribute = BusinessDataServiceHelper.newDynamicObject("bcm_distributionentity");
				distribute.set(ENTITY, d.get(ENTITY));
				distribute.set(DEFINED_PROPERTY, d.get(DEFINED_PROPERTY));
				distribute.set(DEFINED_PROPERTY_VALUE, d.get(DEFINED_PROPERTY_VALUE));
				distribute.set(MEM_RANGE_COMBO, d.get(MEM_RANGE_COMBO));
				distribute.set(EFFECTWAY, d.get(EFFECTWAY));
				distribute.set(TEMPLATE, v.getRowKey());
				distribute.set(MODEL, d.get(MODEL));
				// 添加组织维的成员
				distribute.set(TEXT_NAME, d.get(TEXT_NAME));
				dlist.add(distribute);
			});
		});
	}

	@Override
	public String getBizEntityNumber() {
		return "bcm_distributionentity";
	}

	/**
	 * 刷新列表数据
	 */
	private void refreshBillList() {
		BillList billlist = (BillList) getControl("billlistap");
		billlist.addSetFilterListener(setFilterListener);
		billlist.refresh();
		billlist.clearSelection();
	}

	/**
	 * Null when no template is checked or cached; the set-filter listener turns that into an empty
	 * list.
	 */
	private QFilter getTemQueryFilter(String entityid, String columnname) {
		List<Long> rows = getTemSelectedAndResultList(entityid);
		QFilter filter = null;
		if (!rows.isEmpty()) {
			filter = new QFilter(columnname, "in", rows.toArray());
		}
		return filter;
	}


	/**
	 * 此处需要区分组织维和其他属性维度成员，属性维度的语义为：属性为指定值的组织
	 * @param entityid
	 * @param idname
	 * @param columnname
	 * @return
	 */
	private QFilter getOrgQueryFilter(String entityid, String idname, String columnname) {
		List<DynamicObject> orglist = getOrgSelectedAndResultList(entityid);
		List<Long> mrows = new LinkedList<>();
		// 组织属性维度
		List<Long> lrows = new LinkedList<>();
		/**
		 * 先查出所有对应的组织维度记录，然后看该组织成员是否有复制自信息。
		 */
		Long[] orgids = new Long[orglist.size()];
		for (int i = 0; i < orglist.size(); i++) {
			orgids[i] = orglist.get(i).getLong("oid");
		}
		// Members are loaded in one batch keyed by id, and each grid row looks itself up by oid.
		Map<Object, DynamicObject> orgs = BusinessDataServiceHelper.loadFromCache(orgids, "bcm_entitymembertree");
		// Plain members filter on entity, using the copyfrom target when one is set; property rows
		// filter on definedpropertyvalue. The two are ORed: member 5 copied from 3 plus property
		// value 9 gives entity in (3) or definedpropertyvalue in (9).
		for (DynamicObject org : orglist) {
			if (kd.bos.dataentity.utils.StringUtils.isEmpty(org.getString("pid").trim())) {
				DynamicObject nowOrg = orgs.get(org.getLong(idname));
				Object copyfrom = nowOrg.get("copyfrom");
				if (copyfrom != null){
					mrows.add(((DynamicObject)copyfrom).getLong("id"));
				}else {
					mrows.add(Long.valueOf(org.getString(idname)));
				}
			} else {
				lrows.add(Long.valueOf(org.getString(idname)));
			}
		}
		QFilter filter = null;
		if (!mrows.isEmpty()) {
			filter = new QFilter(columnname, "in", mrows.toArray());
		}
		if (!lrows.isEmpty()) {
			QFilter filter2 = new QFilter("definedpropertyvalue", "in", lrows.toArray());
			filter = null == filter ? filter2 : filter.or(filter2);
		}
		return filter;
	}

	/**
	 * Builds one unsaved record per template and grid row, template-major: 2 templates and 3 rows
	 * give 6 records, the first three for the first template. Plain members store entity (the
	 * copyfrom target when set, else oid); property rows store pid as definedproperty and oid as
	 * definedpropertyvalue. Range, effect way, model and the row's display name are copied to
	 * every record.
	 */
	private List<DynamicObject> mergeResult(List<DynamicObject> orglist, List<Long> temlist, String modelid) {
		// 获取组织是否有复制自信息
		Long[] orgids = new Long[orglist.size()];
		for (int i = 0; i < orglist.size(); i++) {
			orgids[i] = orglist.get(i).getLong("oid");
		}
		Map<Object, DynamicObject> orgs = BusinessDataServiceHelper.loadFromCache(orgids, "bcm_entitymembertree");

		List<DynamicObject> dlist = new ArrayList<>();
		for (Long tem : temlist) {
			for (DynamicObject org : orglist) {
				DynamicObject distribute = BusinessDataServiceHelper.newDynamicObject("bcm_distributionentity");
				if (kd.bos.dataentity.utils.StringUtils.isEmpty(org.getString("pid").trim())) {
					DynamicObject nowOrg = orgs.get(org.getLong("oid"));
					Object copyfrom = nowOrg.get("copyfrom");
					if (copyfrom != null) {
						distribute.set(ENTITY, ((DynamicObject) copyfrom).get("id"));
					} else {
						distribute.set(ENTITY, org.get("oid"));
					}
				} else {
					distribute.set(DEFINED_PROPERTY, org.get("pid"));
					distribute.set(DEFINED_PROPERTY_VALUE, org.get("oid"));
				}
				distribute.set(MEM_RANGE_COMBO, org.get("rangevalue"));
				distribute.set(TEMPLATE, tem);
				// modelid is the string held in the page cache.
				distribute.set(MODEL, modelid);
				// 添加组织维的成员
				distribute.set(TEXT_NAME, org.get(ENTITY));
				distribute.set(EFFECTWAY, org.get("org_effectway"));
				dlist.add(distribute);
			}
		}
		return dlist;
	}

	/**
	 * 增加组织成员
	 */
	private void showSelectOrgView() {
		FormShowParameter formShowParameter = new FormShowParameter();// 组织维度成员选择
		formShowParameter.setFormId("bcm_mulmemberf7base_dis");
		formShowParameter.setCustomParam("dimension", "1");
		formShowParameter.setCustomParam("isFilterRateScheme",Boolean.TRUE);
		formShowParameter.setCaption(ResManager.loadKDString("成员选择 - 组织", "DistributionPlugin_15", FI_BCM_FORMPLUGIN, new Object[0]));
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		CloseCallBack closeCallBack = new CloseCallBack(this, "selectmember");
		formShowParameter.setCloseCallBack(closeCallBack);

		this.getView().showForm(formShowParameter);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 得到模型;
		long modelid = getModelId();
		getPageCache().put("KEY_MODEL_ID", String.valueOf(modelid));
		if (modelid != 0l) {
			// 同步旧模板分配记录
			TemplateDistributionOrgUtil.updateOldDistribuition(modelid);
			setTempalteDate2View(modelid);
		}
		// 过滤数据列表
		FilterParameter fp = new FilterParameter();
		QFilter filter = new QFilter(MODEL, "=", modelid);
		fp.setFilter(filter);

		BillList billList = getControl("billlistap");
		billList.setFilterParameter(fp);
		billList.addSetFilterListener(setFilterListener);
	}

	@SuppressWarnings("unchecked")
	private void setTempalteDate2View(long modelid) {
		TreeNode rootview = null;
		DynamicObjectCollection temlist = getTemplateColls(modelid);
		rootview = ReportListUtil.getTemplateTree(mergeTemplatecatalogList(modelid), temlist, new ArrayList<>(), "0", new TreeNode());
		getPageCache().put("rootNode", ObjectSerialUtil.toByteSerialized(rootview));
		TreeView tree = this.getControl(temCatalog_treeID);
		BCMTreeUtils.spreadAllNode(rootview);
		List<String> rows = (List<String>) this.getView().getFormShowParameter().getCustomParam("rows");
		List<String> orgIds = new ArrayList<>();
		List<TreeNode> selNodes = new ArrayList<>();


		// Only templates kept by getTemplateColls can be preselected, so a number belonging to a
		// dropped version is not checked.
		for (DynamicObject dd : temlist) {
			if (rows != null && rows.contains(dd.getString("number"))) {
				TreeNode node = rootview.getTreeNode(dd.getString("id"), 10);
				selNodes.add(node);
			}
		}
		tree.addNode(rootview);
		// 模板树勾选模板
		if (!selNodes.isEmpty()) {
			tree.checkNodes(selNodes);
			getPageCache().put(TEMPLATELIST_TEMPLATE_IDS, SerializationUtils.toJsonString(selNodes.stream().map(selNode-> selNode.getId()).collect(Collectors.toList())));
			getPageCache().put(TEMPLATE_IDS, SerializationUtils.toJsonString(selNodes.stream().map(selNode-> selNode.getId()).collect(Collectors.toList())));
		}
		// 缓存分配和反分配时需跳过的模板ID
		getPageCache().put(ORG_IDS, SerializationUtils.toJsonString(orgIds));
		getView().updateView(temCatalog_treeID);
	}

	/**
	 * 查询模型下的通用模板，每个分组只保留一个版本
	 *
	 * @param modelid
	 * @return
	 */
	private DynamicObjectCollection getTemplateColls(long modelid) {
		QFilter filter = new QFilter(MODEL, "=", modelid);
		filter.and("templatetype", "in", TemplateTypeEnum.getCommonTemplateType());
		// The optional tpks parameter narrows the templates to the given ids.
		Object pks = this.getView().getFormShowParameter().getCustomParam("tpks");
		if (pks != null) {
			QFilter filter1 = new QFilter("id", "in", pks);
			filter.and(filter1);
		}
		QFilter[] filters = new QFilter[] { filter };
		String selectFields = "id,name,templatecatalog,number," + GROUP;
		DynamicObjectCollection queryResult = QueryServiceHelper.query("bcm_templateentity", selectFields, filters, "sequence,number asc,versionnumber asc");
		DynamicObjectCollection result = new DynamicObjectCollection();
		Set<Long> groupIds = Sets.newHashSet();
		// The query order decides which version of a group survives: the first row of each group
		// by sequence, then number, then versionnumber is kept, since Set.add returns false for
		// every later row of that group.
		queryResult.forEach(c -> {
			Long groupId = c.getLong(GROUP);
			if (groupIds.add(groupId)) {
				result.add(c);
			}
		});

		return result;
	}

	/**
	 * Turns catalog rows into id, name and parentid maps for the tree builder.
	 */
	private List<Map<String, String>> mergeTemplatecatalogList(long modelid) {
		DynamicObjectCollection doc = getTemplatecatalogList();
		List<Map<String, String>> clist = new ArrayList<>();
		for (DynamicObject dd : doc) {
			// Root-level catalog rows without a long number are left out of the tree. Both a null
			// and an empty long number are caught.
			if ("0".equals(dd.getString("parent")) && (dd.getString("longnumber") == null || "".equals(dd.getString("longnumber")))) {
				continue;
			}
			Map<String, String> map = new HashMap<>();
			map.put("id", dd.getString("id"));
			map.put("name", dd.getString("name"));
			map.put("parentid", dd.getString("parent"));
			clist.add(map);
		}
		return clist;
	}

	/**
	 * Catalogs of the current model, filtered by catalog type and ordered by longnumber; used both
	 * to build the tree and to strip catalog ids from checked ids.
	 */
	private DynamicObjectCollection getTemplatecatalogList() {
		QFilter filter = new QFilter(MODEL, "=", getModelId());
		QFilter[] filters = new QFilter[] { filter, TemplateCatalogTypeEnum.getTemplateCalcogFilter() };
		String selectFields = "id,parent,name,longnumber,number";
		String orderBys = "longnumber";
		return QueryServiceHelper.query("bcm_templatecatalog", selectFields, filters, orderBys);
	}

	/**
	 * The change flag tells swapColOrder that the next column build comes from a combo change, so
	 * it updates the list view after rotating.
	 */
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		switch (key) {
		case VIEW_COMBO:
			getPageCache().put(VIEW_COMBO + "_change", "true");
			refreshBillList();
			break;
		default:
			break;
		}
	}

	/*
	 * 选择组织成员
	 */
	private void selectOrgMember(DynamicObjectCollection olddoc, DynamicObjectCollection newdoc) {
		IDataModel model = this.getModel();
		boolean isexist = false;
		Set<Integer> list = new HashSet<>(16);
		EntryGrid eg = this.getControl(selectOrg_entityID);
		// The selection is read before any row is added, so the earlier selection is kept.
		int[] rows = eg.getSelectRows();
		for (DynamicObject newone : newdoc) {
			isexist = false;
			for (DynamicObject oldone : olddoc) {
				if (newone.get(4).equals(oldone.get("oid")) && newone.get(5).equals(oldone.get("rangevalue"))) {
					isexist = true;
					break;
				}
			}
			if (!isexist) {
				int index = model.createNewEntryRow(selectOrg_entityID);
				model.setValue(ENTITY, newone.get(3), index); // 显示名称
				model.setValue(RANGE_VALUE, newone.get(5), index); // 类型
				model.setValue("oid", newone.get(4), index); // 组织成员ID
				model.setValue("pid", newone.get(6), index); // 属性ID
				list.add(index);
			}
		}
		for (int t : rows) {
			list.add(t);
		}
		if (list.isEmpty()) {
			return;
		}
		// The set is copied into an array, so rows[0], the focus row passed to selectRows, is
		// whichever index the HashSet yields first.
		rows = new int[list.size()];
		int index = 0;
		for (Integer row : list) {
			rows[index++] = row;
		}
		eg.selectRows(rows, rows[0]);
	}

	/**
	 * 删除组织成员
	 */
	private void deleteOrgMember() {
		EntryGrid eg = this.getControl(selectOrg_entityID);
		int[] row = eg.getEntryState().getSelectedRows();
		if (row.length < 1) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。", "DistributionPlugin_16", FI_BCM_FORMPLUGIN, new Object[0]));
		} else {
			this.getModel().deleteEntryRows(selectOrg_entityID, row);
			refreshBillList();
		}
	}

	/**
	 * Handles the member picker and the import form. After an import, and only while the isImport
	 * flag is cached, every node below the tree root is checked and the grid selection cleared, so
	 * the list shows all records of all templates; the flag is then removed so a later close does
	 * nothing.
	 */
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		DynamicObjectCollection olddoc = this.getModel().getEntryEntity(selectOrg_entityID);
		switch (actionId) {
		case "selectmember":
			// 选择组织成员
			if (e.getReturnData() != null) {
				DynamicObjectCollection newdoc = (DynamicObjectCollection) e.getReturnData();
				selectOrgMember(olddoc, newdoc);
				this.refreshBillList();
			}
			break;
		case "bcm_distributionentity_IMPT_S":
			if (getPageCache().get("isImport") != null) {
				TreeView tree = this.getControl(temCatalog_treeID);
				// 由于页面当前显示的模板树中根节点不是模板节点，因此需要过滤掉
				String rootNodeCache = getPageCache().get(ROOT_NODE);
				if (rootNodeCache != null) {
					List<TreeNode> treeNodes = new ArrayList<>(16);
					TreeNode root = (TreeNode) ObjectSerialUtil.deSerializedBytes(rootNodeCache);
					tree.checkNodes(getAllTreeNodes(root, treeNodes));
				}
				EntryGrid orgEg = this.getControl(selectOrg_entityID);
				orgEg.clearEntryState();
				this.refreshBillList();
				getPageCache().remove("isImport");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 递归获取根节点下的所有子节点
	 *
	 * @param root
	 * @param treeNodes
	 * @return
	 */
	private List<TreeNode> getAllTreeNodes(TreeNode root, List<TreeNode> treeNodes) {
		if (root != null) {
			List<TreeNode> children = root.getChildren();
			if (children != null && !children.isEmpty()) {
				treeNodes.addAll(children);
				for (TreeNode child : children) {
					if (child.getChildren() != null && !child.getChildren().isEmpty()) {
						getAllTreeNodes(child, treeNodes);
					}
				}
			}
		}
		return treeNodes;
	}

	@SuppressWarnings("unchecked")
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		String callBackId = e.getCallBackId();
		switch (callBackId) {
		case "delete_comfirm":
			// Only Yes deletes. The selected records are widened to matching records of other
			// versions, records of skipped templates are left out with a note, and the rest are
			// deleted with the page-select rows of the members they covered.
			if (MessageBoxResult.Yes == e.getResult()) {
				BillList billlist = (BillList) getControl("billlistap");
				ListSelectedRowCollection listrows = billlist.getSelectedRows();
				String selectFields = "id," + TEMPLATE + "," + TEMPLATE + ".number," + TEMPLATE + ".name,"
						+ ENTITY + "," + MEM_RANGE_COMBO + "," + DEFINED_PROPERTY_VALUE + "," + DEFINED_PROPERTY_VALUE + ".id,"
						+ DEFINED_PROPERTY_VALUE + ".number";
				Object[] rows = listrows.getPrimaryKeyValues();
				QFilter filter = new QFilter("id", "in", rows);
				DynamicObjectCollection doc = QueryServiceHelper.query("bcm_distributionentity", selectFields, new QFilter[] { filter });
				doc = findAllVersionNeedDelete(doc);

				List<Long> idlist = new ArrayList<>();
				HashMap<String, String> numberNameMap = new HashMap<>(doc.size());
				Set<Long> removeTempidList = new HashSet<Long>();
				QFilter removeacct = null;
				List<String> temids = new ArrayList<>();
				String oo = getPageCache().get(ORG_IDS);
				if (!kd.bos.dataentity.utils.StringUtils.isEmpty(oo)) {
					temids = (List<String>) SerializationUtils.fromJsonString(oo, List.class);
				}
				String orgmsg = "";
				for (DynamicObject d : doc) {
					Long tid = d.getLong(TEMPLATE);
					// The skip list is read as strings here, so the template id is compared in
					// string form; the note is built once however many records are skipped.
					if (temids.contains(tid.toString())) {
						if (kd.bos.dataentity.utils.StringUtils.isEmpty(orgmsg)) {
							orgmsg = String.format(ResManager.loadKDString("已跳过%s在隐藏维的报表模板", "DistributionPlugin_17", FI_BCM_FORMPLUGIN, new Object[0]), getEntityName().getString("name"));
						}
						continue;
					}
					Long oid = d.getLong(ENTITY);
					Set<Long> oids = new HashSet<>();
					// An entity of 0 marks a property-value record; its members come from the
					// defined range, and stay an empty set when the property value id is 0 or its
					// number is null.
					if (0L == oid) {
						if (d.getLong("definedpropertyvalue.id") != 0L && d.getString("definedpropertyvalue.number") != null) {
							oids = QueryMemberDetailsHelper.getMemberIdsByDefinedRange("bcm_entitymembertree",
									d.getLong("definedpropertyvalue.id"), d.getString("definedpropertyvalue.number"),
									d.getInt(MEM_RANGE_COMBO), getPageCache().get("KEY_MODEL_ID"), DetailTypeEnum.TEMPLATEDIS);

						}
					} else {
						oids = QueryMemberDetailsHelper.queryMemberIdsByRange("bcm_entitymembertree", oid,
								d.getInt(MEM_RANGE_COMBO), getPageCache().get("KEY_MODEL_ID"), DetailTypeEnum.TEMPLATEDIS);
					}
					idlist.add(d.getLong("id"));
					String templateName = d.getString("template.name");
					String templateNumber = d.getString("template.number");
					// Keyed by template number, so the log gets one line per template, not per
					// record.
					numberNameMap.put(templateNumber, templateName);
					removeTempidList.add(tid);
					// The page-select cleanup uses the per-template member filter built below.
					if (null == removeacct) {
						removeacct = new QFilter(TEMPLATE, "=", tid).and("org", "in", oids);
					} else {
						removeacct.or(new QFilter(TEMPLATE, "=", tid).and("org", "in", oids));
					}

				}
				// removeacct is set in the same iteration that adds to idlist, so it is never null
				// once idlist has entries.
				if (!idlist.isEmpty()) {
					TXHandle tx = TX.required("bcm_actionDelete");
					// Delete, task-status refresh and page-select cleanup share one transaction;
					// on failure one failed log line per template is written before rollback and
					// rethrow.
					try {
						BusinessDataServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_distributionentity"), idlist.toArray());
						Long[] removeTempArray = new Long[removeTempidList.size()];
						MyTaskStatusHelper.refreshTaskStatusRecord4TempleteID(removeTempidList.toArray(removeTempArray));
						deletePageSelectRecordByFilter(removeacct);
						backSendOpLog(numberNameMap, getOperationStstusSuccess());
					} catch (KDBizException COMIT) {
						backSendOpLog(numberNameMap, getOperationStstusFail());
						tx.markRollback();
						throw COMIT;
					} catch (Throwable THROW) {
						backSendOpLog(numberNameMap, getOperationStstusFail());
						tx.markRollback();
						throw THROW;
					} finally {
						if (tx != null) {
							tx.close();
						}
					}
				}
				// These run even when every record was skipped, in which case the success note
				// carries only the skip text.
				AppCacheServiceHelper.removeTemplateDispenseCache(MemberReader.findModelNumberById(getPageCache().get("KEY_MODEL_ID")));
				refreshBillList();
				getView().showSuccessNotification(String.format(ResManager.loadKDString("反分配完成。%s", "DistributionPlugin_18", FI_BCM_FORMPLUGIN, new Object[0]), orgmsg));

			}
			break;

		default:
			break;
		}
	}

	/**
	 * Writes one undistribute log line per template number with the given status.
	 */
	private void backSendOpLog(HashMap<String, String> numberNameMap, String status) {
		for (Map.Entry<String, String> numberName : numberNameMap.entrySet()) {
			writeOperationLog(getOperationBackSend(), numberName.getKey(), numberName.getValue(), status);
		}
	}

	/**
	 * Returns doc with records of other template versions appended when they carry the same
	 * entity, range and property value as a selected record of the same group.
	 */
	private DynamicObjectCollection findAllVersionNeedDelete(DynamicObjectCollection doc) {
		Set<Long> templateIds = Sets.newHashSet();
		Multimap<Long, String> id2CommonInfo = ArrayListMultimap.create();
		doc.forEach(d -> {
			long templateId = d.getLong(TEMPLATE);
			templateIds.add(templateId);
			StringBuilder sBuild = new StringBuilder();
			// Key example: entity 5, range 10 and property value 0 give 5|10|0; a property-value
			// record reads entity as 0.
			sBuild.append(d.getLong(ENTITY)).append('|');
			sBuild.append(d.getLong(MEM_RANGE_COMBO)).append('|');
			sBuild.append(d.getLong(DEFINED_PROPERTY_VALUE));
			id2CommonInfo.put(templateId, sBuild.toString());
		});

		Map<Long, Long> group2Id = Maps.newHashMap();
		DataSet queryDataSet = QueryServiceHelper.queryDataSet("kd.fi.bcm.formplugin.template.DistributionPlugin.findAllVersionNeedDelete(DynamicObjectCollection)", "bcm_templateentity", "id, group",new QFilter("id", "in", templateIds).toArray(), null);
		try {
			queryDataSet.forEach(q ->{
				Long groupId = q.getLong(GROUP);
				Long id = q.getLong("id");
				// If several selected templates share a group, the last one read becomes that
				// group's origin.
				group2Id.put(groupId, id);
			});
		} finally {
			if (queryDataSet != null) {
				queryDataSet.close();
			}
		}

		Map<Long, Long> tpl2Origin = Maps.newHashMap();
		// Only templates of common types are included when widening to other versions.
		QFilter templateTypeFilter = new QFilter("templatetype", "in", TemplateTypeEnum.getCommonTemplateType());
		QFilter groupFilter = new QFilter("group", "in", group2Id.keySet());
		DataSet templateDs = QueryServiceHelper.queryDataSet("kd.fi.bcm.formplugin.template.DistributionPlugin.findAllVersionNeedDelete(DynamicObjectCollection)", "bcm_templateentity", "id, group", new QFilter[] {templateTypeFilter, groupFilter}, null);
		try {
			templateDs.forEach(ds -> {
				Long groupId = ds.getLong(GROUP);
				tpl2Origin.put(ds.getLong("id"), group2Id.get(groupId));
			});
		} finally {
			if (templateDs != null) {
				templateDs.close();
			}
		}

		DynamicObjectCollection distributeRecord = QueryServiceHelper.query("bcm_distributionentity", "id,template,template.number,template.name,entity,memrangdecombo,definedpropertyvalue,definedpropertyvalue.id,definedpropertyvalue.number", new QFilter(TEMPLATE, "in", tpl2Origin.keySet()).toArray(), null);
		distributeRecord.forEach(d -> {
			Long templateId = d.getLong(TEMPLATE);
			StringBuilder sBuild = new StringBuilder();
			sBuild.append(d.getLong(ENTITY)).append('|');
			sBuild.append(d.getLong(MEM_RANGE_COMBO)).append('|');
			sBuild.append(d.getLong(DEFINED_PROPERTY_VALUE));
			// Records of another version count as the same distribution only when the concatenated
			// entity, range and property-value string matches one built for the selected record of
			// that group. The pieces are joined with a separator so different values cannot run
			// together into the same text.
			if (id2CommonInfo.get(tpl2Origin.get(templateId)).contains(sBuild.toString())) {
				doc.add(d);
			}
		});
		return doc;
	}


	/**
	 * Deletes bcm_pageselect rows matching the filter, using the entity type of the first loaded
	 * row; nothing is deleted when none match.
	 */
	private void deletePageSelectRecordByFilter(QFilter filter) {
		DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_pageselect", "id", new QFilter[] { filter });
		if (dys.length > 0) {
			Object[] ids = new Object[dys.length];
			for (int i = 0; i < dys.length; i++) {
				ids[i] = dys[i].getLong("id");
			}
			BusinessDataServiceHelper.delete(dys[0].getDataEntityType(), ids);
		}
	}
}
