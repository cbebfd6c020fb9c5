/*
 * Form plugin for the member list page of extension dimensions, built on ICEntityDisplayList. When
 * the page cache key "isExtDim" holds "true", it takes over the left-tree click, the toolbar, list
 * hyperlinks and confirm and close callbacks; otherwise it hands each event to the base class.
 * Extension members live in bcm_structofextend as a three-level tree: level 1 is the root, level 2
 * a business group and level 3 a field member. The tree control shows levels 1 and 2, and the bill
 * list shows the rows under the selected node. The handlers share state through page-cache keys:
 * the selected tree node id, the member entity name, the dimension id, the comma-joined cut ids,
 * the paste target, the field mapping as JSON and the ids to delete. Cut stores ids that paste
 * reads later, and both paste and delete validate first, ask for confirmation, and write only in
 * confirmCallBack inside a transaction.
 */
package kd.fi.bcm.formplugin.dimension;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.data.BusinessDataReader;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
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
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.ExtDimensionHelper;
import kd.fi.bcm.business.dimension.helper.MemberServiceHelper;
import kd.fi.bcm.business.dimension.helper.SaveDimMemberHelper;
import kd.fi.bcm.business.export.strategy.ExportExecuteStrategyContext;
import kd.fi.bcm.business.export.strategy.ExtendsPropertyExportStrategy;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.mq.consumer.MQMessagePublisherServiceHelper;
import kd.fi.bcm.business.papertemplate.PaperTemplateService;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.cache.factory.CacheGenFactory;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.log.DimMemberOperateTypeEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.BcmBasePluginUtil;
import kd.fi.bcm.formplugin.dimension.action.DimemberBaseAction;
import kd.fi.bcm.formplugin.dimension.factory.DimensionFactory;
import kd.fi.bcm.formplugin.tree.dimension.ICEntityTreeBuilder;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

/**
 * Adds extension-dimension behaviour to the entity display list; the base class still handles
 * every event whose branch here falls through to super.
 */
public class ExtDimDisplayList extends ICEntityDisplayList {

	/**
	 * 拓展字段成员列表.
	 */
	private static final String EXTDIMBILLLISTAP = "extdimbilllistap";

	/**
	 * 树列表.
	 */
	private static final String EXTDIMTREEVIEW = "extdimtreeview";
	/**
	 * 树节点单击事件.
	 */
	private static final String EXTDIMTREENODECLICK = "extdimtreenodeclick";
	/**
	 * Action id used on the close callbacks of the child forms opened from here; closedCallBack
	 * reloads the extension tree when a form carrying this id closes.
	 */
	private static final String EXTDIMTREEREFRESH = "extDimTreeRefresh";
	/**
	 * 查看所有下级复选框.
	 */
	private static final String INCLUDEEXTSUBORDINATES = "includeextsubordinates";
	/**
	 * 新增下级.
	 */
	private static final String BARITEMADDSUB = "baritemaddsub";

	/**
	 * 新增平级.
	 */
	private static final String BARITEMADDLEVEL = "baritemaddlevel";
	/**
	 * 删除.
	 */
	private static final String BARITEMDEL = "baritemdel";

	/**
	 * 关闭.
	 */
	private static final String BARITEMCLOSE = "baritemclose";

	/**
	 * 拓展字段_数字字典.
	 */
	private static final String EXTFIELD_NUM = "ExtField_Num";

	/**
	 * 拓展字段_文本字典.
	 */
	private static final String EXTFIELD_TEXT = "ExtField_Text";

	/**
	 * 拓展字段_日期字典.
	 */
	private static final String EXTFIELD_DATE = "ExtField_Date";

	/**
	 * 文本字段前缀.
	 */
	private static final String textPrefix = "textext";

	/**
	 * 数字字段前缀.
	 */
	private static final String numPrefix = "numext";

	/**
	 * 日期字段前缀.
	 */
	private static final String datePrefix = "dateext";

	/*
	 * 页面初始化
	 */
	public void initialize() {
		// The base initialization runs first; the extension tree then gets its own click listener
		// on top of it.
		super.initialize();

		// The listener below is the single entry point through which a tree click reaches the bill
		// list refresh.
		TreeView treeEntry = this.getView().getControl(EXTDIMTREEVIEW);
		treeEntry.addTreeNodeClickListener(new TreeNodeClickListener() {
			@Override
			public void treeNodeClick(TreeNodeEvent evt) { // 重载树节点刷新事件
				// The clicked id is cached as a string before the refresh, because validate,
				// addExtEntityFilter, refreshExtDimTreeView and the reload paths all read the
				// current node from this key.
				ExtDimDisplayList.this.getPageCache().put(EXTDIMTREENODECLICK, evt.getNodeId() + "");
				// Rebuilds the list filter for the clicked node and refreshes the list.
				ExtDimDisplayList.this.extDimTreeRefresh(evt);
			}
		});

		// When the blacklist helper reports the "CMApp" feature, the setmapping control is hidden.
		if (BlackListUtils.hasFeatureInCm("CMApp")) {
			this.getView().setVisible(false, "setmapping");
		}

		// When the "CMMerge" feature is reported, the extendsmodel button is hidden; itemClick
		// handles that key before checking the extension mode.
		if (BlackListUtils.hasFeatureInCm("CMMerge")) {
			this.getView().setVisible(false, "extendsmodel");
		}
	}

	/*
	 * 注册事件的方法
	 */
	public void registerListener(EventObject e) {
		// The base listeners are registered first; the two listeners below are added only to the
		// extension member list.
		super.registerListener(e);

		// 注册拓展字段成员列表的超链接点击事件.
		BillList billList = (BillList) this.getControl(EXTDIMBILLLISTAP);
		// A hyperlink click on a list row opens the edit form chosen by the row's level in
		// extDimHyperLinkClick.
		billList.addHyperClickListener(hyperLinkClickEvent -> {
			this.extDimHyperLinkClick(hyperLinkClickEvent);
		});
		// 注册setFilter事件,添加过滤.
		billList.addSetFilterListener(event -> {
			// Runs each time the list loads. The checkbox value is unboxed, so it must hold a
			// Boolean; treeOnClick sets it to TRUE when extension mode is entered.
			boolean includeextsubordinates = (Boolean) this.getModel().getValue(INCLUDEEXTSUBORDINATES);
			// The filter depends on the node cached under EXTDIMTREENODECLICK, so the list follows
			// the last tree selection.
			QFilter qFilter = this.addExtEntityFilter(includeextsubordinates);
			event.getQFilters().add(qFilter);
			// Sorting by level and then dseq puts the root first, then groups, then fields, each
			// in sibling order.
			event.setOrderBy("level,dseq");
		});
	}

	/*
	 * 拓展字段树刷新
	 */
	private void extDimTreeRefresh(TreeNodeEvent evt) {

		// The filter built here is set on the list directly; the setFilter listener from
		// registerListener also contributes its own filter when the list loads.
		BillList extDimBillListAp = (BillList) this.getControl(EXTDIMBILLLISTAP);

		// Every branch is limited to the current model.
		QFilter qf = new QFilter("model", "=", getModelId());
		boolean includeextsubordinates = (Boolean) this.getModel().getValue(INCLUDEEXTSUBORDINATES);
		// A non-empty parent id marks a non-root node. With subordinates the list shows that node
		// and its direct children; for the root it shows all three levels. For example, clicking
		// group 200 gives parent = 200 or id = 200.
		if (includeextsubordinates) {
			if (evt.getParentNodeId() != null && !"".equals(evt.getParentNodeId())) {
				// The node id is parsed with Long.parseLong, so it must be a numeric string.
				qf.and(new QFilter("parent", "=", Long.parseLong((String) evt.getNodeId()))
						.or(new QFilter("id", "=", Long.parseLong((String) evt.getNodeId()))));
			} else {
				qf.and(new QFilter("level", "in", Arrays.asList(1, 2, 3)));
			}
		} else {
			// Without subordinates a non-root node lists only its direct children, and the root
			// lists only level 2, the business groups.
			if (evt.getParentNodeId() != null && !"".equals(evt.getParentNodeId())) {
				qf.and(new QFilter("parent", "=", Long.parseLong((String) evt.getNodeId())));
			} else {
				qf.and(new QFilter("level", "=", 2));
			}
		}
		// Clearing the selection keeps rows from the previous node from staying selected;
		// getSelectMembers reads that selection for add, cut, move and delete.
		extDimBillListAp.setClearSelection(Boolean.TRUE);
		extDimBillListAp.setOrderBy("level,dseq");
		extDimBillListAp.setFilter(qf);
		extDimBillListAp.refresh();
	}

	/*
	 * 新建对象数据时
	 */
	public void afterCreateNewData(EventObject e) {
		// After the base data is created, the extension-model button state is switched by the
		// inherited helper.
		super.afterCreateNewData(e);
		this.switchExtendsModelBtnMode();

	}
	
	/*
	 * 左树的单击方法
	 */
	@Override
	protected void treeOnClick(TreeView tree) {
		// Extension mode is decided only by the cached "isExtDim" flag, compared as the text
		// "true".
		if (Boolean.TRUE.toString().equals(this.getPageCache().get("isExtDim"))) {
			// Resolves the clicked dimension and passes its number to the shared click handling
			// before the extension tree is loaded.
			String dimensionID = getSelectDimensionId(tree);
			DynamicObject dimension = this.getDimension(dimensionID);
			String dimensionNumber = dimension.getString("number");
			this.handleOnClickCommonEvent(dimensionNumber);

			// 先刷拓展字段的树，再展示树和BillList.
			initExtDimTreeView(null);

			// Other methods compare memberformCacheKey against bcm_structofextend to decide
			// whether the extension list or the base list is in use.
			this.getPageCache().put(memberformCacheKey, "bcm_structofextend");
			// The dimension id is cached for the edit, share, enum, property, import and delete
			// paths.
			this.getPageCache().put(dimensionCacheKey, dimensionID);

			// Sync, search and image move actions do not apply to extension members, so they are
			// disabled.
			this.getView().setEnable(false, "barsycn", "barsycnbymember", "searchap", "imageup", "imagedown");
			// Only split container 3, which holds the extension tree and list, stays visible; the
			// scheme button and flex panel 7 are hidden.
			this.getView().setVisible(false, "splitcontainerap2");
			this.getView().setVisible(false, "splitcontainerap1");
			this.getView().setVisible(true, "splitcontainerap3");
			this.getView().setVisible(false, "baritemaddscheme");
			this.getView().setVisible(false, "flexpanelap7");
			this.getView().setVisible(true, "datatype");
			// 默认展示所有下级
			this.getModel().setValue(INCLUDEEXTSUBORDINATES, Boolean.TRUE);
			this.getView().setEnable(true, "baritemmove", "baritemap");
		} else {
			// Leaving extension mode drops the cached extension node so that no later handler
			// reads a stale id, and the controls disabled above are enabled again.
			this.getPageCache().remove(EXTDIMTREENODECLICK);
			this.getView().setEnable(true, "barsycn", "barsycnbymember", "searchap", "imageup", "imagedown");
			// Non-extension dimensions use the base tree click.
			super.treeOnClick(tree);
		}
	}

	/**
	 * 拓展维度树加载
	 * 
	 * @param clickId 点击节点Id
	 */
	private void initExtDimTreeView(String clickId) {
		// 通过QFBuilder来组织查询条件
		QFBuilder qfBuilder = new QFBuilder();
		// 获取模型id
		qfBuilder.add(new QFilter("model", "=", this.getModelId()));
		// Level 3 field members are left out, so the tree holds only the root and the business
		// groups; fields appear only in the list.
		qfBuilder.add(new QFilter("level", "!=", 3));

		// Ordering by dseq keeps siblings in their stored order when the tree is built.
		DynamicObjectCollection doc = QueryServiceHelper.query("bcm_structofextend",
				"id,name,number,parent,storagetype,dseq", qfBuilder.toArray(), "dseq");

		// The builder turns the flat rows into a node hierarchy; when it returns null the old tree
		// nodes are left as they are.
		AbstractTreeNode root = ICEntityTreeBuilder.getICEntityTreeNode(doc);
		if (root != null) {
			TreeView tree = this.getControl(EXTDIMTREEVIEW);
			// 清空上次数据,再展示.
			tree.deleteAllNodes();
			// Passing clickId lets the tree reselect the node the user was on before the reload.
			this.buildExtDimTree(root, clickId);
		}
	}

	/**
	 * 拓展字段树渲染
	 * 
	 * @param root 根节点
	 * @param clickId 点击节点Id
	 */
	private void buildExtDimTree(AbstractTreeNode<Object> root, String clickId) {
		TreeView tree = this.getControl(EXTDIMTREEVIEW);
		if (root != null) {
			// The model converts the node hierarchy into the TreeView's node structure.
			TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel(root);
			TreeNode nodeRoot = treemodel.buildEntryTree(tree);
			// The node-open flags are first cleared for the nodes reached by the 999-level
			// iteration, then set again for those reached at level 0, so only the top stays
			// expanded.
			nodeRoot.iterate(999, v -> {
				v.setIsOpened(false);
			});
			nodeRoot.iterate(0, v -> {
				v.setIsOpened(true);
			});
			// When the root has no children, no node click is issued, so neither the list nor the
			// cached node id changes.
			if (root.getChildren() == null) {
				return;
			}
			// 有传入节点树Id,就选中传入树Id.
			if (StringUtils.isNotEmpty(clickId) && !clickId.equals(root.getId())) {
				// The cache is written before the simulated click so that the filter listener
				// reads the same id even if the click event is not raised.
				this.getPageCache().put(EXTDIMTREENODECLICK, clickId);
				tree.treeNodeClick("root", clickId);
				tree.focusNode(new TreeNode(root.getId(), clickId, ""));
			} else {
				// With no usable clickId, or when clickId is the root itself, the root becomes the
				// selected node.
				this.getPageCache().put(EXTDIMTREENODECLICK, root.getId());
				tree.treeNodeClick("", root.getId());
				tree.focusNode(new TreeNode("0", root.getId(), root.getName()));
			}
		}

	}

	/**
	 * 新建拓展字段
	 * 
	 * @param key 操作key
	 */
	private void addNewExtDim(String key) {

		// A single selected list row overrides the tree node as the target of the add operation.
		List<Long> selectMembers = this.getSelectMembers();

		// The result map carries "code" and "msg"; on success "msg" holds the target row and not a
		// message.
		Map<String, Object> validateResult = this.validate(key, selectMembers);
		// On failure "msg" is the localized tip text.
		if (ResultStatusEnum.FAIL.getCode().equals(validateResult.get("code"))) {
			this.getView().showTipNotification(validateResult.get("msg").toString());
			return;
		}
		// The cast is valid only because the failure case has already returned.
		DynamicObject dynamicObject = (DynamicObject) validateResult.get("msg");

		// The key decides whether the new member becomes a sibling or a child of this row.
		openView(key, dynamicObject);
	}

	/**
	 * 待操作的树节点验证
	 * 
	 * @param key 操作key
	 * @param selectMembers 列表选中成员ids
	 * @return 验证结果
	 */
	private Map<String, Object> validate(String key, List<Long> selectMembers) {
		// Holds exactly two entries, "code" and "msg".
		Map<String, Object> result = new HashMap<>(2);
		// 校验业务分组节点不存在时，不允许创建业务分组和字段成员.
		if (StringUtils.isEmpty(this.getPageCache().get(EXTDIMTREENODECLICK))) {
			result.put("code", ResultStatusEnum.FAIL.getCode());
			result.put("msg",
					ResManager.loadKDString("请选择业务分组行。", "ExtDimEditPlugin_12", "fi-bcm-formplugin", new Object[0]));
			return result;
		}
		// 默认取左树选中节点，列表仅选中单行时取该行.
		QFilter qf = new QFilter("id", "=", Long.valueOf(this.getPageCache().get(EXTDIMTREENODECLICK)));
		// For example, with group 200 selected in the tree and row 305 selected in the list, the
		// checks below run against 305.
		if (selectMembers.size() == 1) {
			qf = new QFilter("id", "=", selectMembers.get(0));
		} else if (selectMembers.size() > 1) {
			result.put("code", ResultStatusEnum.FAIL.getCode());
			result.put("msg", ResManager.loadKDString("该操作暂不支持多行。", "DimensionDisplayList_54",
					"fi-bcm-formplugin", new Object[0]));
			return result;
		}
		// parent.id and grouptype are loaded here because openView needs them for the new member's
		// parent and group type.
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_structofextend",
				"id,number,level,parent.id, grouptype", qf.toArray());

		// The id may point to a row deleted since it was cached or selected.
		if (dynamicObject == null) {
			result.put("code", ResultStatusEnum.FAIL.getCode());
			result.put("msg", ResManager.loadKDString("成员不存在，请联系管理员。", "ExtDimEditPlugin_184",
					"fi-bcm-formplugin", new Object[0]));
			return result;
		}

		// 根业务分组节点不能创建新的平级
		if (1 == dynamicObject.getInt("level") && BARITEMADDLEVEL.equals(key)) {
			result.put("code", ResultStatusEnum.FAIL.getCode());
			result.put("msg", ResManager.loadKDString("根业务分组不能新增平级成员", "ExtDimEditPlugin_15",
					"fi-bcm-formplugin", new Object[0]));
			return result;
		}

		// 字段成员节点不能创建新的下属
		if (dynamicObject.getInt("level") == 3 && BARITEMADDSUB.equals(key)) {
			result.put("code", ResultStatusEnum.FAIL.getCode());
			result.put("msg", ResManager.loadKDString("字段成员节点不允许新增下级。", "ExtDimEditPlugin_13",
					"fi-bcm-formplugin", new Object[0]));
			return result;
		}

		// The loaded row is returned in "msg" for openView.
		result.put("code", ResultStatusEnum.SUCCESS.getCode());
		result.put("msg", dynamicObject);
		return result;
	}

	/**
	 * 新建拓展维度成员跳转
	 * 
	 * @param key 操作key
	 * @param dynamicObject 拓展字段
	 */
	private void openView(String key, DynamicObject dynamicObject) {

		// A sibling gets the selected row's parent and a child gets the selected row itself. For
		// example, adding a sibling to field 305 whose parent is 200 creates the member under 200.
		Long extDimMemId =
				BARITEMADDLEVEL.equals(key) ? dynamicObject.getLong("parent.id") : dynamicObject.getLong("id");
		BaseShowParameter showParameter = new BaseShowParameter();
		showParameter.setFormId("bcm_structofextend");
		showParameter.setCustomParam("isExtDim", this.getPageCache().get("isExtDim"));
		showParameter.setCustomParam("modelnumber", getCurModelNumber());
		showParameter.setFormId("bcm_structofextend");
		showParameter.setCustomParam("KEY_MODEL_ID", this.getModelId() + "");
		showParameter.setCustomParam("dimensionID", this.getPageCache().get(dimensionCacheKey));
		showParameter.setCustomParam("actionName", key);
		// The target form opens in add-new mode with the context passed as custom parameters.
		showParameter.setStatus(OperationStatus.ADDNEW);
		// A new field member (level 3) results from adding a sibling to a field or a child to a
		// group; the group type is passed on from the selected row.
		if ((BARITEMADDLEVEL.equals(key) && 3 == dynamicObject.getInt("level"))
				|| (BARITEMADDSUB.equals(key) && 2 == dynamicObject.getInt("level"))) {
			showParameter.setCustomParam("level", String.valueOf(3));
			showParameter.setCustomParam("parent", extDimMemId);
			showParameter.setCustomParam("grouptype", dynamicObject.getString("grouptype"));
			showParameter.setCaption(ResManager.loadKDString("拓展维字段成员", "ExtDimEditPlugin_17", "fi-bcm-formplugin", new Object[0]));
		} else if ((BARITEMADDLEVEL.equals(key) && 2 == dynamicObject.getInt("level"))
				|| 1 == dynamicObject.getInt("level")) {
			showParameter.setCustomParam("parent", extDimMemId);
			showParameter.setCustomParam("level", String.valueOf(2));
			showParameter.setCaption(ResManager.loadKDString("拓展维业务分组成员", "ExtDimEditPlugin_16", "fi-bcm-formplugin", new Object[0]));
		} else {
			this.getView().showTipNotification(
					ResManager.loadKDString("业务错误，请联系管理员。", "ExtDimEditPlugin_14", "fi-bcm-formplugin", new Object[0]));
			return;
		}

		// The editor opens as a new tab inside the sub-main tab area.
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.getOpenStyle().setTargetKey("_submaintab_");

		// Closing the editor triggers closedCallBack, which reloads the tree with the same node
		// selected.
		CloseCallBack closeCallBack = new CloseCallBack(this, EXTDIMTREEREFRESH);
		showParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(showParameter);

	}

	/**
	 * 页面关闭刷新
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

		// Handles only the close of forms that were opened with the tree-refresh action id.
		if (EXTDIMTREEREFRESH.equals(closedCallBackEvent.getActionId())) {
			// The reload runs only if at least one bcm_dimension_ext row exists for the current
			// model.
			boolean upDimTree =
					QueryServiceHelper.exists("bcm_dimension_ext",
							new QFilter[] {new QFilter("model", "=", Long.valueOf(this.getModelId()))});

			if (upDimTree) {
				// Reselects the cached node so the list shows the same position after an add or
				// edit.
				this.initExtDimTreeView(this.getPageCache().get(EXTDIMTREENODECLICK));
			}
		} else {
			// Other action ids, such as dimenRefreshKey and "isfileimport", are left to the base
			// class.
			super.closedCallBack(closedCallBackEvent);
		}
	}

	/**
	 * 拓展字段编辑页面各按钮事件入口.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {

		String itemKey = evt.getItemKey();

		// 这个按钮较特殊,直接放出.
		if (itemKey.equals("extendsmodel")) {
			this.checkPerm(itemKey);

			// 弹出扩展字段模型列表.
			FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId("bcm_extendsmodel_list");
			// The page id is built from this page's id and the list form id, so every click uses
			// the same page id.
			parameter.setPageId(this.getView().getPageId() + "bcm_extendsmodel_list");
			parameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
			parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			this.getView().showForm(parameter);

			return;
		}

		if (Boolean.TRUE.toString().equals(this.getPageCache().get("isExtDim"))) {

			// The permission check runs before any extension action; a missing model id or "0"
			// also stops every action.
			this.checkPerm(itemKey);
			if (StringUtils.isEmpty(this.getPageCache().get("KEY_MODEL_ID"))
					|| this.getPageCache().get("KEY_MODEL_ID").equals("0")) {
				this.getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
				return;
			}

			switch (itemKey) {
				case BARITEMADDSUB:
				case BARITEMADDLEVEL:
					this.addNewExtDim(itemKey);
					break;
				case BARITEMDEL:
					this.deleteMember();
					break;
				case "newenumtype":
					enumEvent();
					break;
				case "newenum":
					newEnum();
					break;
				case "definedproperty":
					this.definedproperty();
					break;
				case "datapermission":
					// After treeOnClick in extension mode the member form key is
					// bcm_structofextend, so in that state this item only shows the not-supported
					// tip.
					if ("bcm_structofextend".equals(this.getPageCache().get(memberformCacheKey))) {
						this.getView().showTipNotification(
								ResManager.loadKDString("该维度不支持此操作。", "ExtDimEditPlugin_21", "fi-bcm-formplugin", new Object[0]));
					} else {
						this.showMemberPermView();
					}
					break;
				case "baritemaddshare":
					this.addShare();
					break;
				case "baritemcut":
				case "baritempaste":
					// Cut and paste share one method; the key decides which half runs.
					this.memberCutAndPaste(itemKey);
					break;
				case "baritemdowm":
				case "baritemup":
					// Both move keys go to one method, which swaps dseq with the nearest sibling
					// in the chosen direction.
					this.downAndUpMember(itemKey);
					break;
				case "barimportcc":
					this.barimportcc();
					break;
				case "barexportcc":
					this.barexportcc();
					break;
				case "baritemsysimp":
					this.getView().showTipNotification(
							ResManager.loadKDString("该维度不支持此操作。", "ExtDimEditPlugin_21", "fi-bcm-formplugin", new Object[0]));
					break;
				case BARITEMCLOSE:
					this.getView().close();
					break;
				case "baritemrefresh":
					// Refresh drops any pending cut, then the add buttons are enabled again.
					baritemrefresh();
					this.getView().setEnable(true, BARITEMADDSUB, BARITEMADDLEVEL);
					break;
				case "dimensionmodifylog":
					// The modification log is the same for every dimension, so the base handles
					// it.
					super.itemClick(evt);
					break;
				// Any other toolbar key is rejected in extension mode with a not-supported tip.
				default:
					this.getView().showTipNotification(
							ResManager.loadKDString("目前不支持此操作。", "ExtDimEditPlugin_10", "fi-bcm-formplugin", new Object[0]));
					break;
			}
		} else {
			super.itemClick(evt);
		}
	}

	/**
	 * 切换是否包含下级后刷新拓展字段树.
	 */
	public void propertyChanged(PropertyChangedArgs e) {

		super.propertyChanged(e);
		// Only a change of the include-subordinates checkbox reloads the tree; other properties
		// stop at the base handler.
		if (INCLUDEEXTSUBORDINATES.equals(e.getProperty().getName())) {
			// 先刷拓展字段的树，再展示树和BillList.
			initExtDimTreeView(this.getPageCache().get(EXTDIMTREENODECLICK));
		}
	}

	/**
	 * 编辑拓展字段
	 * 
	 * @param hyperLinkClickEvent hyperLinkClick对象
	 */
	private void extDimHyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {

		// The no-arg checkPerm throws KDBizException when the user lacks both the operation
		// permission and model root permission, so nothing below runs.
		this.checkPerm();

		// The listener is registered only on the BillList, so the event is a
		// BillListHyperLinkClickEvent.
		ListSelectedRow currentRow = ((BillListHyperLinkClickEvent) hyperLinkClickEvent).getCurrentRow();
		if (currentRow == null) {
			return;
		}

		// Adding the model filter means a row id from another model loads nothing and the click is
		// ignored.
		QFilter qf = new QFilter("id", "=", currentRow.getPrimaryKeyValue());
		qf.and(new QFilter("model", "=", Long.valueOf(this.getModelId())));
		// Loads every field that the group or field editor is prefilled with, including enumitem.
		String selectFields =
				"id,name,number,simplename,enumitem,permclass,parent.id,member.id,exchange,entryrate,datatype,fieldmapped,level,description,grouptype,isparticipmerge,isaccountoffset,storagetype";
		DynamicObject extDimMem = BusinessDataServiceHelper.loadSingle("bcm_structofextend", selectFields, qf.toArray());
		if (extDimMem == null) {
			return;
		}
		// 根节点：编辑拓展维度
		if (1 == extDimMem.getInt("level")) {
			DynamicObject extDim = this.getDimension(this.getPageCache().get(dimensionCacheKey));
			FormShowParameter param = new FormShowParameter();
			param.setStatus(OperationStatus.EDIT);
			param.getOpenStyle().setShowType(ShowType.Modal);
			param.getOpenStyle().setTargetKey("_submaintab_");
			param.setCaption(ResManager.loadKDString("拓展维度-编辑", "ExtDimEditPlugin_183", "fi-bcm-formplugin", new Object[0]));
			param.setFormId("bcm_extdimedit");
			param.setCustomParam("id", extDim.get("id"));
			param.setCustomParam("model", this.getModelId());
			param.setCustomParam("name", extDim.get("name"));
			param.setCustomParam("number", extDim.get("number"));
			param.setCustomParam("shortnumber", extDim.get("shortnumber"));
			param.setCustomParam("isuseddataperm", extDim.get("isuseddataperm"));
			param.setCustomParam("description", extDim.get("description"));
			param.setCustomParam("isExtDim", this.getPageCache().get("isExtDim"));
			param.setCustomParam("status", "btnedit");

			// dimenRefreshKey is not handled in this class, so closing this form goes through the
			// base closedCallBack.
			CloseCallBack callBack = new CloseCallBack(this, dimenRefreshKey);
			param.setCloseCallBack(callBack);
			this.getView().showForm(param);
			return;
		}

		// 编辑业务分组和拓展字段
		BaseShowParameter showParameter = new BaseShowParameter();
		showParameter.setFormId("bcm_structofextend");
		showParameter.setCustomParam("id", currentRow.getPrimaryKeyValue() + "");
		showParameter.setCustomParam("dimensionID", this.getPageCache().get(dimensionCacheKey));

		showParameter.setCustomParam("member", extDimMem.get("member.id"));
		showParameter.setCustomParam("name", extDimMem.get("name"));
		showParameter.setCustomParam("number", extDimMem.get("number"));
		showParameter.setCustomParam("simplename", extDimMem.get("simplename"));
		showParameter.setCustomParam("description", extDimMem.get("description"));
		showParameter.setCustomParam("datatype", extDimMem.get("datatype"));
		showParameter.setCustomParam("modelnumber", getCurModelNumber());
		showParameter.setCustomParam("KEY_MODEL_ID", this.getModelId() + "");
		showParameter.setCustomParam("isExtDim", this.getPageCache().get("isExtDim"));
		showParameter.setCustomParam("entityId", "bcm_structofextend");
		showParameter.setCustomParam("parent", extDimMem.get("parent.id"));
		showParameter.setCustomParam("storagetype", extDimMem.get("storagetype"));

		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.getOpenStyle().setTargetKey("_submaintab_");
		showParameter.setStatus(OperationStatus.EDIT);
		// Closing the member editor reloads the extension tree for the cached node.
		CloseCallBack closeCallBack = new CloseCallBack(this, EXTDIMTREEREFRESH);
		showParameter.setCloseCallBack(closeCallBack);

		// 编辑业务分组.
		if (2 == extDimMem.getInt("level") || 1 == extDimMem.getInt("level")) {
			showParameter.setCustomParam("grouptype", extDimMem.get("grouptype"));
			showParameter.setCustomParam("isparticipmerge", extDimMem.get("isparticipmerge"));
			showParameter.setCustomParam("isaccountoffset", extDimMem.get("isaccountoffset"));
			showParameter.setCustomParam("level", String.valueOf(2));
			showParameter.setCaption(ResManager.loadKDString("拓展维业务分组成员", "ExtDimEditPlugin_16", "fi-bcm-formplugin", new Object[0]));
		} else if ((3 == extDimMem.getInt("level"))) {
			// Enum-typed fields (datatype "6") also pass their enum item's id as both value and
			// enumitem.
			if ("6".equals(extDimMem.get("datatype"))) {
				showParameter.setCustomParam("value", ((DynamicObject) extDimMem.get("enumitem")).getLong("id"));
				showParameter.setCustomParam("enumitem", ((DynamicObject) extDimMem.get("enumitem")).getLong("id"));
			}
			// Field rows carry their mapped column, exchange, data type and entry rate to the
			// editor.
			showParameter.setCustomParam("fieldmapped", extDimMem.get("fieldmapped"));
			showParameter.setCustomParam("exchange", extDimMem.get("exchange"));
			showParameter.setCustomParam("datatype", extDimMem.get("datatype"));
			showParameter.setCustomParam("entryrate", extDimMem.get("entryrate"));
			showParameter.setCustomParam("KEY_MODEL_ID", this.getModelId() + "");
			showParameter.setCustomParam("level", String.valueOf(3));
			showParameter.setCaption(ResManager.loadKDString("拓展维字段成员", "ExtDimEditPlugin_17", "fi-bcm-formplugin", new Object[0]));
		}

		this.getView().showForm(showParameter);

	}

	/**
	 * 拓展维度下点击编辑按钮时打开拓展维度编辑页面.
	 */
	@Override
	public void click(EventObject evt) {

		// The edit button opens the dimension editor only in extension mode; otherwise the base
		// handles the click.
		String key = ((Control) evt.getSource()).getKey();
		if ("btnedit".equals(key) && "true".equals(this.getPageCache().get("isExtDim"))) {
			DynamicObject extDim = this.getDimension(this.getPageCache().get(dimensionCacheKey));
			FormShowParameter param = new FormShowParameter();
			param.setStatus(OperationStatus.EDIT);
			param.getOpenStyle().setShowType(ShowType.Modal);
			param.getOpenStyle().setTargetKey("_submaintab_");
			param.setCaption(ResManager.loadKDString("拓展维度-编辑", "ExtDimEditPlugin_183", "fi-bcm-formplugin", new Object[0]));
			param.setFormId("bcm_extdimedit");
			param.setCustomParam("id", extDim.get("id"));
			param.setCustomParam("model", this.getModelId());
			param.setCustomParam("name", extDim.get("name"));
			param.setCustomParam("number", extDim.get("number"));
			param.setCustomParam("shortnumber", extDim.get("shortnumber"));
			param.setCustomParam("isuseddataperm", extDim.get("isuseddataperm"));
			param.setCustomParam("description", extDim.get("description"));
			param.setCustomParam("isExtDim", this.getPageCache().get("isExtDim"));
			param.setCustomParam("status", "btnedit");
			// Unlike the root hyperlink, which uses dimenRefreshKey, this opening uses the
			// tree-refresh id, so closing it reloads the extension tree.
			CloseCallBack callBack = new CloseCallBack(this, EXTDIMTREEREFRESH);
			param.setCloseCallBack(callBack);
			this.getView().showForm(param);
		} else {
			super.click(evt);
		}
	}

	/**
	 * 给拓展字段列表增加filer,过滤行.
	 * 
	 * @param includeextsubordinates 是否包含下级
	 * @return qFilter 过滤行
	 */
	private QFilter addExtEntityFilter(boolean includeextsubordinates) {
		// The cached tree node decides which rows the list shows; with none cached only the model
		// filter applies.
		String serial = this.getPageCache().get(EXTDIMTREENODECLICK);
		// 添加根节点过滤条件.
		QFilter qFilter = new QFilter("model", "=", this.getModelId());
		if (StringUtils.isNotEmpty(serial)) {
			// The ternary is only a guard; the non-empty check above already excludes null.
			long id = serial != null ? Long.parseLong(serial) : 0L;
			// The row's level is needed to tell the root from a group.
			DynamicObject dy = BusinessDataServiceHelper.loadSingle(id, "bcm_structofextend", "id,level");

			if (includeextsubordinates) {
				// An id no longer present adds no level or parent filter.
				if (dy != null && "1".equals(dy.getString("level"))) {
					// The root with subordinates shows all three levels of the model.
					qFilter.and(new QFilter("level", "in", Arrays.asList(1, 2, 3)));
				} else if (dy != null) {
					// A group with subordinates shows itself and its direct children. For example,
					// group 200 gives parent.id = 200 or id = 200.
					qFilter.and(new QFilter("parent.id", "=", dy.getLong("id"))
							.or(new QFilter("id", "=", dy.getLong("id"))));
				}
			} else {
				// Without subordinates the root shows levels 2 and 3 but not its own row.
				if (dy != null && "1".equals(dy.getString("level"))) {
					qFilter.and(new QFilter("level", "in", Arrays.asList(2, 3)));
				} else {
					if (dy != null) {
						// A group without subordinates shows only its direct children.
						qFilter.and(new QFilter("parent.id", "=", dy.getLong("id")));
					}
				}
			}

		}
		return qFilter;
	}

	/**
	 * 获取字段成员列表所选行
	 *
	 * @return List 被选中行ids
	 */
	private List<Long> getSelectMembers() {
		// Selections are read only while the extension list is the active member list; otherwise
		// an empty list is returned.
		if ("bcm_structofextend".equals(this.getPageCache().get(memberformCacheKey))) {
			BillList billList = this.getControl(EXTDIMBILLLISTAP);
			ListSelectedRowCollection selectedRows = billList.getSelectedRows();
			if (CollectionUtils.isEmpty(selectedRows)) {
				return new ArrayList<>(10);
			}

			// Primary keys of extension rows are cast to Long.
			return selectedRows.stream().map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toList());
		}
		return new ArrayList<>(10);
	}

	/**
	 * 删除成员.
	 * 
	 */
	@Override
	protected void deleteMember() {
		// For the extension list the selected rows are only validated here; deletion happens after
		// confirmation in deleteMemberImpl.
		if ("bcm_structofextend".equals(this.getPageCache().get(memberformCacheKey))) {
			BillList billList = this.getControl(EXTDIMBILLLISTAP);
			ListSelectedRowCollection selectedRows = billList.getSelectedRows();
			// Nothing is deleted without a selection.
			if (selectedRows == null || selectedRows.size() < 1) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择行。", "ExtDimEditPlugin_22", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			List<Long> ids =
					selectedRows.stream().map(x -> (Long) x.getPrimaryKeyValue()).collect(Collectors.toList());

			// checksuperiors widens the selection to children and shares, runs the blocking checks
			// and asks for confirmation.
			checksuperiors(ids);
		} else {
			super.deleteMember();
		}
	}

	/**
	 * 新增共享成员
	 */
	private void addShare() {

		// The share form receives the dimension, the model and the member entity from the page
		// cache.
		String dimensionID = this.getPageCache().get(dimensionCacheKey);
		String modelkey = this.getPageCache().get("KEY_MODEL_ID");
		String menberentityid = this.getPageCache().get(memberformCacheKey);

		String selectFields = "name,number";
		QFilter fdimenId = new QFilter("id", "=", LongUtil.toLong(dimensionID));
		QFilter[] filters = new QFilter[] {fdimenId};
		// The dimension's number and name are looked up for the share form's parameters.
		DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_dimension_ext", selectFields, filters);
		if (dcs != null && !dcs.isEmpty()) {
			String dimensionNumber = dcs.get(0).getString("number");
			String dimensionName = dcs.get(0).getString("name");
			// 清除当前缓存
			this.deleteSearchCache();
			FormShowParameter showParameter = new FormShowParameter(); // 创建显示表单参数对象
			showParameter.setCustomParam("opType", "new");
			showParameter.setFormId("bcm_sharinglist"); // 添加表单标识
			showParameter.setCustomParam("dimensionId", dimensionID);
			showParameter.setCustomParam("KEY_MODEL_ID", modelkey);
			showParameter.setCustomParam("memberentity", menberentityid);
			showParameter.setCustomParam("dimensionname", dimensionName);
			showParameter.setCustomParam("dimensionnumber", dimensionNumber);

			showParameter.getOpenStyle().setShowType(ShowType.Modal); // 以模态窗口打开
			// Closing the share form reloads the extension tree.
			CloseCallBack closeCallBack = new CloseCallBack(this, EXTDIMTREEREFRESH);
			showParameter.setCloseCallBack(closeCallBack);
			this.getView().showForm(showParameter); // 显示表单

		} else {
			// When the cached dimension id matches no bcm_dimension_ext row, the select-row tip is
			// shown.
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择行。", "ExtDimEditPlugin_22", "fi-bcm-formplugin", new Object[0]));
		}

	}

	/**
	 * 打开枚举编辑页面
	 */
	private void enumEvent() {
		String dimensionID = this.getPageCache().get(dimensionCacheKey);
		String modelid = this.getPageCache().get("KEY_MODEL_ID");

		String selectFields = "name,number";
		QFilter fdimenId = new QFilter("id", "=", LongUtil.toLong(dimensionID));
		QFilter[] filters = new QFilter[] {fdimenId};
		DynamicObjectCollection dcs2 = QueryServiceHelper.query("bcm_dimension_ext", selectFields, filters);

		// The enum editor opens only when exactly one dimension row matches; otherwise the click
		// does nothing.
		if (dcs2 != null && dcs2.size() == 1) {
			String dimensionName = dcs2.get(0).getString("name");
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("bcm_enumedit");

			showParameter.setCustomParam("dimensionName", dimensionName);
			showParameter.setCustomParam("dimensionID", dimensionID);
			showParameter.setCustomParam("KEY_MODEL_ID", modelid);

			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setCaption(String.format(
					ResManager.loadKDString("枚举-%s", "DimensionDisplayList_55", "fi-bcm-formplugin", new Object[0]),
					dimensionName));
			this.getView().showForm(showParameter);
		}
	}

	/**
	 * 自定义属性
	 */
	private void definedproperty() {
		String dimensionID = this.getPageCache().get(dimensionCacheKey);
		String modelid = this.getPageCache().get("KEY_MODEL_ID");

		String selectFields = "name";
		QFilter fdimenId = new QFilter("id", "=", LongUtil.toLong(dimensionID));
		QFilter[] filters = new QFilter[] {fdimenId};
		DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_dimension_ext", selectFields, filters);

		// As with enums, the property editor opens only on exactly one matching dimension and
		// otherwise does nothing.
		if (dcs != null && dcs.size() == 1) {
			String dimensionName = dcs.get(0).getString("name");
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("bcm_definedpropertyedit");

			showParameter.setCustomParam("dimensionName", dimensionName);
			showParameter.setCustomParam("dimensionID", dimensionID);
			showParameter.setCustomParam("KEY_MODEL_ID", modelid);

			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setCaption(String.format(
					ResManager.loadKDString("自定义属性-%s", "DimensionDisplayList_42", "fi-bcm-formplugin", new Object[0]),
					dimensionName));
			this.getView().showForm(showParameter);
		}
	}

	/**
	 *刷新
	 */
	private void baritemrefresh() {
		// The search cache is cleared before the early return, so it is cleared even when no
		// member list is active.
		this.deleteSearchCache();
		String memberId = this.getPageCache().get(memberformCacheKey);
		if (StringUtils.isEmpty(memberId)) {
			return;
		}
		// Clearing the cut ids abandons any pending paste.
		this.getPageCache().put("allcutmember", null);
		this.getView().setEnable(true, "baritemdel");
		// Reloads the tree on the cached node, which in turn refreshes the list.
		initExtDimTreeView(this.getPageCache().get(EXTDIMTREENODECLICK));
	}

	/**
	 * 剪切、粘贴成员
	 */
	private void memberCutAndPaste(String key) {
		// Both cut and paste act on the rows selected in the extension list.
		List<Long> selectMemberIds = getSelectMembers();
		if (selectMemberIds == null || selectMemberIds.size() == 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择行。", "DimensionDisplayList_30", "fi-bcm-formplugin", new Object[0]));
			return;
		}

		// The cut action is built from the member entity name cached by treeOnClick.
		String memberFormKey = this.getPageCache().get(memberformCacheKey);
		if ("baritemcut".equals(key)) {
			// Each selected member is checked by the cut action, and the first message aborts the
			// whole cut before any id is cached.
			for (Long selectMemberId : selectMemberIds) {
				DimemberBaseAction action =
						DimensionFactory.getMemberCutAction(String.valueOf(selectMemberId), "", memberFormKey, "",
								this.getPageCache().get("KEY_MODEL_ID"), 0L);
				String message = action.checkCutOperation(selectMemberId, null);
				if (!StringUtils.isEmpty(message)) {
					this.getView().showTipNotification(message);
					return;
				}
			}
			String entityId = this.getPageCache().get(memberformCacheKey);
			QFilter qcf = new QFilter("id", "in", selectMemberIds);
			// The parent column is loaded to check that all cut members share one group.
			DynamicObjectCollection datas =
					QueryServiceHelper.query(entityId, "id,number,name,storagetype,parent", new QFilter[] {qcf});
			Set<Long> parents = new HashSet<>();
			datas.forEach(x -> parents.add(x.getLong("parent")));

			// For example, members under groups 200 and 210 give two parents and the cut is
			// refused.
			if (parents.size() > 1) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择同一业务分组下的成员。", "ExtDimEditPlugin_69",
						"fi-bcm-formplugin", new Object[0]));
				return;
			}
			// 成员记录成员变更日志
			if (datas != null && datas.size() > 0) {
				// A cut log entry is saved for each member before the ids are cached.
				for (int i = 0; i < datas.size(); i++) {
					SaveDimMemberHelper.saveSingleMemberOperateLog(memberFormKey, datas.get(i).getLong("id"),
							this.getUserId(), DimMemberOperateTypeEnum.CUT);
				}
			}
			// Joins the ids with commas, for example 301,302; paste and confirmCallBack split this
			// string again.
			StringBuilder sb = new StringBuilder();
			if (selectMemberIds != null && selectMemberIds.size() > 0) {
				for (int i = 0; i < selectMemberIds.size(); i++) {
					sb.append(selectMemberIds.get(i));
					if (i != selectMemberIds.size() - 1) {
						sb.append(",");
					}
				}
			}
			this.getPageCache().put("allcutmember", sb.toString());
		} else if ("baritempaste".equals(key)) {
			// Paste needs exactly one target row, which becomes the new parent group.
			if (selectMemberIds.size() > 1) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择单行。", "ExtDimEditPlugin_62", "fi-bcm-formplugin", new Object[0]));
				return;
			}

			Long selectMemberId = selectMemberIds.get(0);
			// Filled by checkMaxMappingField with the column each cut member is given under the
			// target.
			Map<Long, String> id2Mapping = new HashMap<>(16);
			DimemberBaseAction action = DimensionFactory.getMemberCutAction(String.valueOf(selectMemberId), "",
					memberFormKey, "", this.getPageCache().get("KEY_MODEL_ID"), 0L);
			// A paste without an earlier cut is refused.
			if (StringUtils.isEmpty(this.getPageCache().get("allcutmember"))) {
				this.getView().showTipNotification(ResManager.loadKDString("请先剪切维度成员。", "DimensionDisplayList_50",
						"fi-bcm-formplugin", new Object[0]));
				return;
			}

			// The paste action gets the target and the raw id strings and may return a blocking
			// message.
			String message = action.checkPasteOperation(selectMemberId,
					this.getPageCache().get("allcutmember").split(","));
			if (!StringUtils.isEmpty(message)) {
				this.getView().showTipNotification(message);
				return;
			}
			List<Long> allcutmember = Arrays.asList(this.getPageCache().get("allcutmember").split(",")).stream()
					.map(x -> Long.parseLong(x)).collect(Collectors.toList());
			// Fails when the target group has no free column of a cut member's data-type family.
			if (!checkMaxMappingField(allcutmember, id2Mapping, selectMemberId)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("目标业务分组成员数据类型已达到最大值。", "NewExtSharingTree_0",
								"fi-bcm-formplugin", new Object[0]));
				return;
			}

			// 预映射字段判断(已存在直接使用)
			Map<Object, DynamicObject> odmap =
					BusinessDataServiceHelper.loadFromCache("bcm_structofextend", "grouptype",
							new QFilter("id", "=", selectMemberId).toArray());
			// The lookup assumes the loaded map is keyed by the target id.
			String grouptype = odmap.get(selectMemberId).getString("grouptype");
			// Share groups (grouptype "3") get an empty mapping from checkMaxMappingField, so the
			// column check is skipped for them.
			if (!"3".equals(grouptype)) {
				for (Long id : allcutmember) {
					String fieldName = id2Mapping.get(id);
					// Each assigned column must exist in the data table that belongs to the target
					// group's type.
					if (!ExtDimensionHelper.checkIsExistOfField(fieldName, grouptype)) {
						this.getView().showTipNotification(ResManager.loadKDString("预映射字段在对应数据表中不存在。", "ExtDimEditPlugin_205",
								"fi-bcm-formplugin", new Object[0]));
						return;
					}
				}
			}

			// Target id, its level and the mapping are cached because the write runs later, in
			// confirmCallBack and pasteUpdate.
			this.getPageCache().put("selectedpasteId", String.valueOf(selectMemberId));
			this.getPageCache().put("selectedpastelevel", "2");
			this.getPageCache().put("id2Mapping", JSONObject.toJSONString(id2Mapping));
			// The OK button maps to the Yes result that confirmCallBack checks.
			this.getView().showConfirm(
					ResManager.loadKDString("是否确定将剪切选择的成员编码移动作为粘贴选择的成员编码的下级成员？",
							"ExtDimEditPlugin_73", "fi-bcm-formplugin", new Object[0]),
					MessageBoxOptions.OKCancel, new ConfirmCallBackListener("ext_paste_comfirm", this));
		}
	}

	/**
	 * 消息框确认提示
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent mbce) {
		// The callback id tells a paste confirmation from a delete confirmation.
		String callBackId = mbce.getCallBackId();
		if ("ext_paste_comfirm".equals(callBackId)) {
			// Cancel leaves the cut ids cached, so the paste can be tried again.
			if (MessageBoxResult.Yes.equals(mbce.getResult())) {
				String allcutmember = this.getPageCache().get("allcutmember");
				String selectedPasteId = this.getPageCache().get("selectedpasteId");
				String memberFormKey = this.getPageCache().get(memberformCacheKey);
				// The ids come from the comma string built in the cut branch.
				String[] ids = allcutmember.split(",");
				DynamicObject pasteMember =
						BusinessDataServiceHelper.loadSingle(selectedPasteId, memberFormKey);
				// 遍历剪切成员，粘贴成员记录日志
				for (String cutMemberId : ids) {
					DynamicObject cutMember =
							BusinessDataServiceHelper.loadSingle(cutMemberId, memberFormKey);
					SaveDimMemberHelper.savePasteMemberOperateLog(cutMember, pasteMember);
					writePasteOpLog(cutMember, pasteMember);
				}
				// Moves the members and adjusts leaf flags in one transaction.
				pasteUpdate();
				// Clearing both cut keys means a second paste needs a new cut.
				this.getPageCache().put("cutmember", null);
				this.getPageCache().put("allcutmember", null);
				this.deleteSearchCache();
				// Reloads the extension tree with the root selected.
				this.initExtDimTreeView(null);
				String nodeID = this.getPageCache().get(dimensionCacheKey);
				// Clicks the current dimension in the main tree so the page reloads for that
				// dimension.
				TreeView tree = this.getView().getControl("treeviewap");
				tree.treeNodeClick("root", nodeID);
			}
		} else if ("delete_close".equals(callBackId)) {
			// A confirmed delete runs the transactional removal; cancel changes nothing.
			if (MessageBoxResult.Yes.equals(mbce.getResult())) {
				this.deleteMemberImpl();
			}
		} else {
			super.confirmCallBack(mbce);
		}
	}

	/**
	 * 粘贴维度成员
	 */
	private void pasteUpdate() {
		// The cut ids and the mapping JSON are read from the page cache filled before the
		// confirmation.
		String[] pk = this.getPageCache().get("allcutmember").split(",");
		Map<Long, String> id2Mapping =
				(Map<Long, String>) JSONObject.parse((this.getPageCache().get("id2Mapping")));
		Long[] pks =
				LongUtil.toLongList(Arrays.asList(pk)).toArray(new Long[pk.length]);
		String entityName = this.getPageCache().get(memberformCacheKey);
		long pasteId = LongUtil.toLong(this.getPageCache().get("selectedpasteId"));
		// The first cut member supplies the old parent, the model number and the dimension number
		// used below.
		DynamicObject dyTree = BusinessDataServiceHelper.loadSingle(pk[0], entityName);
		DynamicObject pasteDyTree = BusinessDataServiceHelper.loadSingle(pasteId, entityName);
		// New positions start after the target's current last child. For example, a maximum child
		// dseq of 4 gives dseq = 5, and the cut members get 6, 7 and so on.
		int dseq = MemberServiceHelper.getMaxSeqByParent(entityName, pasteDyTree.getLong("model.id"),
				pasteId) + 1;
		// The target's long number becomes the prefix of each moved member's long number.
		String longnumber = pasteDyTree.getString("longnumber");
		dyTree.set("dseq", dseq + 1);
		// One slot more than the cut ids; the last slot holds the target.
		DynamicObject[] treeDataEntities = new DynamicObject[pks.length + 1];
		assemTreeDataEntities(pks, dyTree, treeDataEntities,
				this.getPageCache().get("selectedpasteId"), dseq, longnumber, id2Mapping);
		this.getPageCache().remove("id2Mapping");
		// The target gains children, so it is no longer a leaf.
		pasteDyTree.set("isleaf", 0);
		treeDataEntities[pks.length] = pasteDyTree;
		// Empty slots, left when fewer rows load than there are ids, are dropped before saving.
		Predicate<DynamicObject> notNull = a -> a != null;
		List<DynamicObject> list = new ArrayList<>();
		for (DynamicObject treeDataEntity : treeDataEntities) {
			if (notNull.test(treeDataEntity)) {
				list.add(treeDataEntity);
			}
		}
		// The old-parent update and the save share the transaction "bcm_memberPaste"; any
		// exception marks rollback and is rethrown.
		try (TXHandle tx = TX.required("bcm_memberPaste")) {
			try {
				// Recomputes the old group's leaf flag first, ignoring the members being moved
				// away.
				DynamicObject oldParent = updateNoChildTree(dyTree.getString("parent.id"), pks);
				if (oldParent == null) {
					return;
				}
				String modelId = this.getPageCache().get("KEY_MODEL_ID");
				// Saves the moved members and the target together.
				SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
				// 清除模板缓存
				AppCacheServiceHelper
						.removeTemplateDispenseCache(MemberReader.findModelNumberById(modelId));
				MQMessagePublisherServiceHelper.publishClearDimMemberCache(dyTree.getString("model.number"),
						dyTree.getString("dimension.number"));
			} catch (Exception e) {
				tx.markRollback();
				throw e;
			}
		}
	}

	/**
	 * 更新原上级的isleaf
	 *
	 * @param parentId 上级
	 * @param pks 记录成员id
	 * @return DynamicObject 
	 */
	private DynamicObject updateNoChildTree(String parentId, Long[] pks) {
		// Finds the old parent's children that are not being moved; the model comes from the
		// view's "model" F7 value.
		DynamicObject[] collection = BusinessDataServiceHelper.load("bcm_structofextend",
				"id", new QFilter[] {
						new QFilter("model", "=",
								LongUtil.toLong(UserSelectUtil.getF7SelectId(getView(), "model"))),
						new QFilter("parent", "=", LongUtil.toLong(parentId)),
						new QFilter("id", "not in",
								Arrays.stream(pks)
										.map(x -> LongUtil.toLong(x))
										.collect(Collectors.toSet()))});

		DynamicObject parentTree =
				BusinessDataServiceHelper.loadSingle(parentId, "bcm_structofextend");
		// 更新isLeaf
		if (collection != null && collection.length > 0) {
			parentTree.set("isleaf", 0);
		} else {
			parentTree.set("isleaf", 1);
		}

		// The save runs inside the caller's paste transaction.
		SaveServiceHelper.save(new DynamicObject[] {parentTree});
		return parentTree;
	}

	/**
	 * 组装维度成员
	 * @param pks 记录成员id
	 * @param dyTree 树节点
	 * @param treeDataEntities 
	 * @param parentId 上级
	 * @param dseq 顺序
	 * @param longnumber 长编码
	 * @param id2Mapping 预映射字段
	 */
	private void assemTreeDataEntities(Long[] pks, DynamicObject dyTree,
			DynamicObject[] treeDataEntities, String parentId, int dseq, String longnumber,
			Map<Long, String> id2Mapping) {
		// All cut members are loaded with the entity type of the first one.
		DynamicObject[] dys = BusinessDataServiceHelper.load(pks, dyTree.getDynamicObjectType());
		for (int i = 0; i < dys.length; i++) {
			DynamicObject dysubTree = dys[i];
			// 原数据长编码 父编码
			dysubTree.set("longnumber", longnumber + '!' + dysubTree.getString("number"));
			// Moved members become field members under the target group.
			dysubTree.set("level", 3);
			dysubTree.set("parent", parentId);
			// Each member takes the column that checkMaxMappingField assigned to its id.
			dysubTree.set("fieldmapped", id2Mapping.get(dysubTree.getLong("id")));
			// Positions continue from dseq, so the i-th member gets dseq + i + 1.
			dysubTree.set("dseq", dseq + i + 1);
			// The inherited helper fills the system fields before saving.
			assemSysField(dysubTree);
			// Existing entries are not overwritten.
			if (treeDataEntities[i] == null) {
				treeDataEntities[i] = dysubTree;
			}
		}

	}

	/**
	 * 上下移动
	 */
	private void downAndUpMember(String key) {

		// Moving works on exactly one selected list row.
		List<Long> selectMemIds = this.getSelectMembers();
		if (selectMemIds != null && selectMemIds.size() > 0) {
			if (selectMemIds.size() > 1) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择单行。", "ExtDimEditPlugin_62", "fi-bcm-formplugin", new Object[0]));
				return;
			}

			// Search cache is cleared before the order changes.
			this.deleteSearchCache();
			Long clickId = selectMemIds.get(0);

			if ("baritemup".equals(key)) {
				// 上移
				moveUpMember(clickId);
			} else if ("baritemdowm".equals(key)) {
				// 下移
				moveDownMember(clickId);
			}
			// 刷新树、列表
			this.refreshExtDimTreeView();

			// The moved row's new index is found among the rows of the reloaded list.
			ListSelectedRowCollection billlistap =
					((BillList) this.getControl("extdimbilllistap")).getCurrentListAllRowCollection();
			List<Long> ids = new ArrayList<>();
			for (ListSelectedRow obj : billlistap) {
				ids.add((Long) obj.getPrimaryKeyValue());
			}
			// indexOf returns -1 when the row is not among the current rows.
			int fo = ids.indexOf(clickId);

			BillList billList = this.getControl("extdimbilllistap");
			billList.selectRows(fo, true);

			// 刷新缓存
			String modelNumber = MemberReader.findModelNumberById(this.getModelId());
			CacheGenFactory.getCommonCache().invalidateStartsWithKey(modelNumber);
		} else {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择行。", "DimensionDisplayList_30", "fi-bcm-formplugin", new Object[0]));
		}
	}

	/**
	 * 上移成员
	 */
	private void moveUpMember(long id) {
		// The empty object only supplies the entity type name for the load below.
		DynamicObject dyTree = BusinessDataServiceHelper
				.newDynamicObject(this.getPageCache().get(memberformCacheKey));
		dyTree = BusinessDataReader.loadSingle(id,
				EntityMetadataCache.getDataEntityType((dyTree.getDynamicObjectType().getName())));
		// A dseq of 0 is treated as already first.
		int seq = this.getDSeq(id);
		if (seq == 0) {
			// 当前行已经是同级第一行
			this.getView().showTipNotification(
					ResManager.loadKDString("当前行已经是该层次第一行。", "DimensionDisplayList_137",
							"fi-bcm-formplugin", new Object[0]));
			return;
		}
		// The nearest earlier sibling is the one with the highest dseq below this row's, under the
		// same parent.
		QFilter qf1 = new QFilter("dseq", "<", dyTree.getInt("dseq"));
		String parentId = this.queryParentId(String.valueOf(id), this.getPageCache().get(memberformCacheKey));
		QFilter filter = new QFilter("parent", "=", LongUtil.toLong(parentId));
		QFilter[] filters = new QFilter[] {qf1, filter};
		// With order "dseq desc" and a limit of 1, one neighbour comes back. For example, with
		// siblings at 1, 2 and 3, moving 3 finds 2 and the two values are swapped.
		DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(),
				this.getPageCache().get(memberformCacheKey), "id,dseq", filters, "dseq desc", 1);
		if (dcs != null && dcs.size() > 0) {
			DynamicObject dyTree2 = BusinessDataReader.loadSingle(dcs.get(0).get("id"),
					EntityMetadataCache.getDataEntityType((dyTree.getDynamicObjectType().getName())));
			int selectseq = dyTree.getInt("dseq");
			int movedseq = dyTree2 != null ? dyTree2.getInt("dseq") : 0;

			if (dyTree2 != null) {
				dyTree2.set("dseq", selectseq);
			}
			dyTree.set("dseq", movedseq);
			// Both rows are saved in one call with their exchanged dseq values.
			SaveServiceHelper.save(dyTree.getDataEntityType(), new Object[] {dyTree, dyTree2});
		} else {
			this.getView().showTipNotification(
					ResManager.loadKDString("当前行已经是该层次第一行。", "DimensionDisplayList_137",
							"fi-bcm-formplugin", new Object[0]));
		}
	}

	/**
	 * 下移成员
	 */
	private void moveDownMember(long id) {
		String entityName = this.getPageCache().get(memberformCacheKey);
		// The row is loaded to read its model and parent for the maximum-sequence lookup.
		DynamicObject dyTree = BusinessDataServiceHelper.loadSingle(id, entityName);
		int seq = this.getDSeq(id);
		// The last position is the parent's maximum dseq plus one, and getDSeq is compared to it.
		int maxseq = MemberServiceHelper.getMaxSeqByParent(entityName, dyTree.getLong("model.id"),
				dyTree.getLong("parent.id")) + 1;
		if (seq == maxseq) {
			this.getView().showTipNotification(
					ResManager.loadKDString("当前行已经是该层次最后一行。", "DimensionDisplayList_139",
							"fi-bcm-formplugin", new Object[0]));
		} else {

			// The nearest later sibling has the lowest dseq above this row's, under the same
			// parent.
			QFilter qf1 = new QFilter("dseq", ">", dyTree.getInt("dseq"));
			String parentId = this.queryParentId(String.valueOf(id), this.getPageCache().get(memberformCacheKey));
			QFilter filter = new QFilter("parent", "=", LongUtil.toLong(parentId));
			QFilter[] filters = new QFilter[] {filter, qf1};

			DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(),
					this.getPageCache().get(memberformCacheKey), "id,dseq", filters, "dseq", 1);

			if (dcs != null && dcs.size() > 0) {
				DynamicObject dyTree2 = BusinessDataReader.loadSingle(dcs.get(0).get("id"),
						EntityMetadataCache.getDataEntityType((dyTree.getDynamicObjectType().getName())));

				int selectseq = dyTree.getInt("dseq");
				int movedseq = dyTree2.getInt("dseq");
				// Swaps the two positions and saves them together.
				dyTree2.set("dseq", selectseq);
				dyTree.set("dseq", movedseq);
				SaveServiceHelper.save(dyTree.getDataEntityType(), new Object[] {dyTree, dyTree2});
			} else {
				this.getView().showTipNotification(
						ResManager.loadKDString("当前行已经是该层次最后一行。", "DimensionDisplayList_139",
								"fi-bcm-formplugin", new Object[0]));
			}
		}
	}

	/**
	 * 删除前校验选中成员及其下级，通过后弹出删除确认
	 *
	 * @param selectMembers 维度成员ID
	 */
	protected void checksuperiors(List<Long> selectMembers) {
		// Share copies (copyfrom pointing at a selected id) are deleted with their source.
		QFilter qf = new QFilter("id", "in", selectMembers);
		qf.or(new QFilter("copyfrom", "in", selectMembers));
		String selectFields =
				"id, number, name, level, issysmember, storagetype, grouptype, parent, parent.grouptype";
		DynamicObjectCollection results =
				QueryServiceHelper.query("bcm_structofextend", selectFields, new QFilter[] {qf});

		// 删除业务分组 查询出下面字段成员
		List<DynamicObject> bizMem =
				results.stream().filter(x -> 2 == x.getInt("level")).collect(Collectors.toList());
		if (bizMem.size() > 0) {
			List<Long> childIds = bizMem.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
			QFilter qFilter = new QFilter("parent", "in", childIds);
			DynamicObjectCollection childMems =
					QueryServiceHelper.query("bcm_structofextend", selectFields, new QFilter[] {qFilter});
			// The list may now hold a row twice, for example a field selected directly and also
			// found under its selected group; delIds below is a Set.
			results.addAll(childMems);
			Set<Long> sharIds = childMems.stream().map(x -> x.getLong("id")).collect(Collectors.toSet());

			QFilter fSids = new QFilter("copyfrom", "in", sharIds);
			DynamicObjectCollection sharMems =
					QueryServiceHelper.query("bcm_structofextend", selectFields, new QFilter[] {fSids});
			results.addAll(sharMems);
		}

		// Any preset system member among the rows blocks the whole delete.
		if (results.stream().anyMatch(x -> 1 == x.getInt("issysmember"))) {
			this.getView().showTipNotification(
					ResManager.loadKDString("不可删除预置成员。", "DimensionDisplayList_151", "fi-bcm-formplugin", new Object[0]));
			return;
		}

		// 已被模板引用成员不可删除
		Set<Long> memIds = results.stream().map(x -> x.getLong("id")).collect(Collectors.toSet());
		// Members referenced by paper templates cannot be deleted.
		if (PaperTemplateService.existsByExtMem(memIds)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("已被权益抵销底稿模板引用的成员不可删除。",
							"ExtDimEditPlugin_205", "fi-bcm-formplugin", new Object[0]));
			return;
		}

		// Field members (level 3) are checked for model references and existing data.
		Set<DynamicObject> fieldMems =
				results.stream().filter(x -> x.getInt("level") == 3).collect(Collectors.toSet());

		Set<Long> allIds =
				fieldMems.stream().map(x -> x.getLong("id")).collect(Collectors.toSet());

		// 查询业务分组及其字段成员
		if (allIds.size() != 0) {
			// Parent groups of the fields are loaded so that the checks can run per group.
			DynamicObjectCollection parents =
					QueryServiceHelper.query("bcm_structofextend", "parent",
							new QFilter[] {new QFilter("id", "in", allIds)});

			Set<Long> parentIds = parents.stream().map(x -> x.getLong("parent")).collect(Collectors.toSet());

			DynamicObjectCollection parentMems =
					QueryServiceHelper.query("bcm_structofextend", selectFields,
							new QFilter[] {new QFilter("id", "in", parentIds)});

			// The model's short number is used by the data-existence checks.
			String shownumber = MemberReader.findModelSNumberById(this.getModelId());
			Map<DynamicObject, List<Long>> map = new HashMap<>(16);
			Map<DynamicObject, List<String>> numMaps = new HashMap<>(16);
			// Pairs each group with its fields' ids and numbers by comparing the group id with
			// each field's parent.
			parentMems.forEach(x -> {
				List<Long> ids = new ArrayList<>(16);
				List<String> nums = new ArrayList<>(16);
				fieldMems.forEach(y -> {
					long groupId = x.getLong("id");
					long fieldPid = y.getLong("parent");
					if (groupId == fieldPid) {
						ids.add(y.getLong("id"));
						nums.add(y.getString("number"));
					}
				});
				map.put(x, ids);
				numMaps.put(x, nums);
			});
			// Without groups nothing is confirmed and the delete stops silently.
			if (map.size() == 0) {
				return;
			}
			Iterator<Map.Entry<DynamicObject, List<Long>>> groupInfo = map.entrySet().iterator();

			// Any group whose fields are referenced by an extension model or hold data blocks the
			// whole delete.
			while (groupInfo.hasNext()) {
				Map.Entry<DynamicObject, List<Long>> next = groupInfo.next();
				DynamicObject group = next.getKey();
				List<Long> fieldIds = next.getValue();
				if (ExtDataServiceHelper.isExistQuoteOfExtModel(fieldIds)) {
					this.getView().showTipNotification(
							ResManager.loadKDString("已被模型引用的成员不可删除。", "ExtDimEditPlugin_70",
									"fi-bcm-formplugin", new Object[0]));
					return;
				}
				if (ExtDataServiceHelper.isExistDataOfExt(shownumber, fieldIds, group)) {
					this.getView().showTipNotification(
							ResManager.loadKDString("已存在数据的成员不可删除。", "ExtDimEditPlugin_206",
									"fi-bcm-formplugin", new Object[0]));
					return;
				}
			}

			// 按字段编码校验是否已存在相关数据
			Iterator<Map.Entry<DynamicObject, List<String>>> groupNumsInfo = numMaps.entrySet().iterator();
			while (groupNumsInfo.hasNext()) {
				Map.Entry<DynamicObject, List<String>> next = groupNumsInfo.next();
				List<String> fieldNums = next.getValue();
				// A second data check runs on the field numbers.
				if (ExtDataServiceHelper.isExistDataOfInvestExtMem(shownumber, "", fieldNums)) {
					this.getView().showTipNotification(
							ResManager.loadKDString("已存在数据的成员不可删除。", "ExtDimEditPlugin_206",
									"fi-bcm-formplugin", new Object[0]));
					return;
				}
			}
		}
		// Default confirmation text, replaced below when INTR members would be lost.
		String message = ResManager.loadKDString("确认是否删除？", "ISSchemeListPlugin_32",
				"fi-bcm-formplugin", new Object[] {});
		// Shares numbered INTR_000 or INTR_001 under a group whose grouptype is "2".
		List<DynamicObject> intrDys = results.stream().filter(
				x -> "2".equals(x.getString("parent.grouptype"))
						&& ("INTR_000".equals(x.getString("number"))
								|| "INTR_001".equals(x.getString("number")))
						&& StorageTypeEnum.SHARE.getOIndex().equals(x.getString("storagetype")))
				.collect(Collectors.toList());
		Set<Long> delIds = results.stream().map(x -> x.getLong("id")).collect(Collectors.toSet());
		// Groups being deleted; an INTR share whose own group is among them needs no warning.
		Set<Long> groupIds = results.stream().filter(x -> "2".equals(x.getString("level")))
				.map(x -> x.getLong("id")).collect(Collectors.toSet());
		// The warning lists the remaining INTR shares as "number name", separated by commas.
		List<DynamicObject> noChoiseParIntrDys = intrDys.stream()
				.filter(x -> !groupIds.contains(x.getLong("parent"))).collect(Collectors.toList());
		if (noChoiseParIntrDys.size() > 0) {
			// On duplicate numbers the first name is kept.
			Map<String, String> num2Names = noChoiseParIntrDys.stream()
					.collect(Collectors.toMap(x -> x.getString("number"),
							y -> y.getString("name"), (v1, v2) -> v1));
			Iterator<Map.Entry<String, String>> iterator = num2Names.entrySet().iterator();
			StringBuilder sb = new StringBuilder();
			while (iterator.hasNext()) {
				Map.Entry<String, String> next = iterator.next();
				sb.append(next.getKey()).append(" ");
				sb.append(next.getValue());
				if (iterator.hasNext()) {
					sb.append(",");
				}
			}
			message = String
					.format(ResManager.loadKDString("合并方数据模型需包含“%s”成员，请确认是否需要继续删除？",
							"ExtDimEditPlugin_208", "fi-bcm-formplugin", new Object[0]), sb);
		}
		List<Long> ids = new ArrayList<>(delIds);
		StringBuilder st = new StringBuilder();
		// Each id is followed by a comma; String.split in deleteMemberImpl drops the trailing
		// empty token.
		for (int i = 0; i < ids.size(); i++) {
			st.append(ids.get(i));
			if (i != ids.size()) {
				st.append(",");
			}
		}
		// The ids wait in the page cache until the delete_close confirmation calls
		// deleteMemberImpl.
		this.getPageCache().put("delIds", st.toString());
		this.getView().showConfirm(message, MessageBoxOptions.OKCancel,
				new ConfirmCallBackListener("delete_close", this));
	}

	/**
	 * 删除成员实现
	 */
	private void deleteMemberImpl() {
		// 删除前获取备用
		String delIds = this.getPageCache().get("delIds");
		// Ids come from checksuperiors, children and shares included.
		String[] memIds = delIds.split(",");
		List<String> ls2 = new ArrayList<>();
		String dimensionID = this.getPageCache().get(dimensionCacheKey);
		String modelId = this.getPageCache().get("KEY_MODEL_ID");
		// All deletes, logs, leaf updates and permission cleanup share one transaction; an
		// exception marks rollback and is rethrown as KDBizException.
		try (TXHandle tx = TX.required()) {
			try {
				String selectFields =
						"id,name,member,model,dimension,number,parent.id,level,storagetype";
				// The rows are read before deletion for their member references and log text.
				DynamicObjectCollection docs = QueryServiceHelper.query("bcm_structofextend",
						selectFields, new QFilter[] {
								new QFilter("id", "in", LongUtil.toLongList(Arrays.asList(memIds)))});
				// Keyed by the id as a string so that the split strings can look rows up.
				Map<String, DynamicObject> memmap = new HashMap<>(16);
				docs.forEach(d -> {
					memmap.put(d.getString("id"), d);
				});
				List<String> opDescriotions = new ArrayList<>(10);
				// Ids without a row are skipped, so already-removed members do not break the loop.
				for (int i = 0; i < memIds.length; i++) {
					DynamicObject obj = memmap.get(memIds[i]);
					if (obj != null) {
						ls2.add(obj.getString("member"));
						String number = obj.getString("number");
						String name = obj.getString("name");
						// 操作类型(分享)
						String storagetype = obj.getString("storagetype");
						// Rows with storagetype "3" are labelled with the share type name in the
						// log.
						String stoType =
								"3".equals(storagetype)
										? StorageTypeEnum.SHARE.getName()
										: "";
						opDescriotions.add(number + "  " + name + "(" + stoType + ")");
					}
				}
				// The bcm_membofextend records referenced by the rows' member field are deleted
				// first.
				BusinessDataWriter.delete(EntityMetadataCache.getDataEntityType("bcm_membofextend"),
						ls2.toArray());
				Set<String> treeMemIds = new HashSet<>(Arrays.asList(memIds));
				addDimensionChangeLog(treeMemIds);

				// One operation log entry per deleted member, each with the formatted success
				// text.
				if (opDescriotions.size() > 0) {
					opDescriotions =
							opDescriotions
									.stream().map(desc ->
									String.format(ResManager.loadKDString("“%1$s”删除成功。",
											"DimensionDisplayList_94", "fi-bcm-formplugin", new Object[0]), desc))
									.collect(Collectors.toList());
					// 记录日志
					OperationLogUtil.batchWriteOperationLog(this.getView(),
							ResManager.loadKDString("删除", "DimensionDisplayList_95", "fi-bcm-formplugin", new Object[0]),
							opDescriotions, Long.valueOf(this.getModelId()));
				}
				// Then the structure rows themselves are deleted.
				DeleteServiceHelper.delete(BusinessDataServiceHelper.newDynamicObject("bcm_structofextend")
						.getDataEntityType(), memIds);

				// 删除后若无子集,则修改isleaf,重刷新列表
				QFilter qFilter = new QFilter("model", "=", Long.valueOf(modelId));
				// Every group of the model is rechecked, not only the parents of the deleted rows.
				qFilter.and(new QFilter("level", "=", 2));
				DynamicObjectCollection dynamicObjects =
						QueryServiceHelper.query("bcm_structofextend", "id", new QFilter[] {qFilter});
				for (DynamicObject dynamicObject : dynamicObjects) {
					UpdateParentIsLeafByParent(dynamicObject.getLong("id"), "bcm_structofextend");
				}
				// Permissions attached to the deleted members are removed for this dimension and
				// model.
				deleteMemberPerm(treeMemIds, LongUtil.toLong(dimensionID), LongUtil.toLong(modelId));
			} catch (Exception e) {
				tx.markRollback();
				throw new KDBizException(e, new ErrorCode("", e.getMessage()));
			}
		}

		// Cache and success message follow only after the transaction completes.
		deleteSearchCache();
		this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "DimensionDisplayList_96",
				"fi-bcm-formplugin", new Object[0]));
		// 若选中的树节点已被删除,清除节点缓存.
		if (StringUtils.isNotEmpty(this.getPageCache().get(EXTDIMTREENODECLICK))) {
			QFilter qf =
					new QFilter("id", "=",
							Long.valueOf(this.getPageCache().get(EXTDIMTREENODECLICK)));
			// A cached node that no longer exists is dropped so the reload falls back to the root.
			if (!QueryServiceHelper.exists("bcm_structofextend", qf.toArray())) {
				this.getPageCache().remove(EXTDIMTREENODECLICK);
			}
		}
		// A null id makes buildExtDimTree select the root.
		this.initExtDimTreeView(this.getPageCache().get(EXTDIMTREENODECLICK));
	}

	/**
	 * 无下级时将上级置为叶子节点
	 * @param parentId 上级Id
	 * @param entityName 实体名称
	 */
	private void UpdateParentIsLeafByParent(long parentId, String entityName) {
		// Checks whether any row still has this parent.
		QFilter filter = new QFilter("parent", "=", parentId);
		QFilter[] filters = new QFilter[] {filter};
		DynamicObjectCollection dcs =
				QueryServiceHelper.query(entityName, "number", filters);
		// Only the leaf case is written; a parent that still has children is left unchanged.
		if (dcs == null || dcs.size() == 0) {
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(parentId,
					entityName);
			dynamicObject.set("isleaf", 1);
			SaveServiceHelper.save(dynamicObject.getDataEntityType(), new Object[] {dynamicObject});
		}
	}

	/**
	 * 刷新拓展字段树
	 */
	private void refreshExtDimTreeView() {
		TreeView tree = this.getControl(EXTDIMTREEVIEW);
		QFilter qFilter = new QFilter("id", "=",
				Long.valueOf(this.getPageCache().get(EXTDIMTREENODECLICK)));
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_structofextend", "level",
				new QFilter[] {qFilter});
		// 展示行为
		if (1 == dynamicObject.getInt("level")) {
			tree.treeNodeClick("", this.getPageCache().get(EXTDIMTREENODECLICK));
		} else {
			tree.treeNodeClick("root", this.getPageCache().get(EXTDIMTREENODECLICK));
		}
	}

	/**
	 * 导入
	 */
	private void barimportcc() {
		// The import needs an active member entity, cached by the tree click.
		String entityName = this.getPageCache().get(memberformCacheKey);
		if (entityName == null || entityName.isEmpty()) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择维度", "DimensionDisplayList_32", "fi-bcm-formplugin", new Object[0]));
		} else {

			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("bcm_batch_bos_importstart");
			Map<String, Object> parameter = new HashMap<>();
			List<Object> plugins = new ArrayList<>();
			// Registers this plugin's class name, with the model id, as a plugin of the import
			// start form.
			Map<String, Object> plugin = new LinkedHashMap<>();
			plugin.put("Type", 0);
			plugin.put("_Type_", "Plugin");
			plugin.put("ClassName", this.getPluginClassName());
			plugin.put("Enabled", true);
			plugin.put("rowKey", null);
			plugin.put("modelid", this.getModelId());
			plugins.add(plugin);
			parameter.put("plugins", plugins);
			showParameter.setCustomParams(parameter);

			// 设置导入标题
			DynamicObject dynamicObject = BusinessDataServiceHelper
					.loadSingle(this.getPageCache().get(dimensionCacheKey), "bcm_dimension_ext");

			if (dynamicObject != null) {
				showParameter.setCustomParam("ListName",
						dynamicObject.getLocaleString("name").getLocaleValue());
			}
			// Rows are imported through the bcm_extmemberimp form with the dimension id and the
			// app's report type.
			showParameter.setCustomParam("BillFormId", "bcm_extmemberimp");
			showParameter.setCustomParam("ServiceAppId", getBizAppId());
			showParameter.setCustomParam("modelid", this.getModelId());
			showParameter.setCustomParam("dimensionId",
					Long.parseLong(getPageCache().get(dimensionCacheKey)));
			showParameter.setCustomParam("reporttype",
					ApplicationTypeEnum.getApplication(getBizAppId()).getOIndex());
			showParameter.getOpenStyle().setShowType(ShowType.Modal);

			showParameter.setCustomParam("isfileimport", "1");
			showParameter
					.setCloseCallBack(new CloseCallBack(this, "isfileimport"));
			this.getView().showForm(showParameter);
		}
	}

	/**
	 * 导出
	 */
	private void barexportcc() {
		String entityName = this.getPageCache().get(memberformCacheKey);

		if (entityName == null || entityName.isEmpty()) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择维度", "DimensionDisplayList_32", "fi-bcm-formplugin", new Object[0]));

		} else {

			// The main tree's focused node id is passed to the export as userDimId.
			TreeView treeView = this.getControl("treeviewap");
			// 当前选中节点
			String focusNodeId = treeView.getTreeState().getFocusNodeId();
			this.exportData(entityName, focusNodeId);
		}
	}

	/**
	 * 导出
	 * 
	 * @param entityName 实体名称
	 * @param focusNodeId 节点Id
	 */
	private void exportData(String entityName, String focusNodeId) {
		String entityNameImp = "bcm_extmemberimp";
		// Selected list rows limit the export; with none selected, outputParams has no selectData.
		List<Long> selectTreeNode = getSelectTreeNodeID();
		((BillList) this.getControl("extdimbilllistap"))
				.getCurrentListAllRowCollection().size();
		int size = selectTreeNode.size();
		long modelId = this.getModelId();
		// Uses an import template bound to bcm_extmemberimp whose type is IMPT or empty.
		QFBuilder qb = new QFBuilder("bizobject.number", "=", entityNameImp);
		qb.add(new QFilter("templatetype", "=", "IMPT")
				.or(new QFilter("templatetype", "is null", null)));
		List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("export", "bos_importtemplate",
				qb.toArray(), "", -1);
		// Without such a template nothing is exported.
		if (pkIds.size() == 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先预制导入模板。", "DimensionDisplayList_36", "fi-bcm-formplugin", new Object[0]));
		} else {
			try {
				FormView formView = (FormView) this.getView();
				// The export routes to the service app of this form.
				String routeAppId = formView.getFormShowParameter().getServiceAppId();
				Map<String, Object> outputParams = new HashMap<>();
				outputParams.put("modelId", modelId);
				outputParams.put("userDimId", focusNodeId);

				if (size > 0) {
					outputParams.put("selectData", selectTreeNode);
				}
				// 使用工厂执行导出
				ExportExecuteStrategyContext exportExecuteStrategyContext =
						new ExportExecuteStrategyContext();
				// The export is carried out by the extended-property strategy, which returns a
				// download url.
				exportExecuteStrategyContext.setExport(new ExtendsPropertyExportStrategy());
				String url = exportExecuteStrategyContext.export(routeAppId,
						(Long) pkIds.get(0), entityNameImp, entityName, outputParams);

				// An empty url produces no download action.
				if (StringUtils.isNotEmpty(url)) {
					this.getClientViewProxy().addAction("download", url);
				}

				// 记录日志
				if (selectTreeNode.size() > 0) {

					OperationLogUtil.writeOperationLog(this.getView(),
							ResManager.loadKDString("导出", "DimensionDisplayList_38", "fi-bcm-formplugin", new Object[0]),
							ResManager.loadKDString("导出成功", "DimensionDisplayList_39", "fi-bcm-formplugin", new Object[0]),
							Long.valueOf(this.getModelId()));

				}
			} catch (IOException e) {
				throw new KDBizException(e, new ErrorCode("", e.getMessage()));
			}
		}
	}

	/**
	 * 获取列表选中行的id
	 */
	private List<Long> getSelectTreeNodeID() {
		// Collects the primary keys of the list rows currently selected.
		List<Long> dynamicIds = new ArrayList<>(16);
		BillList billlistap = this.getControl("extdimbilllistap");
		ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
		Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
		for (Object o : primaryKeyValues) {
			dynamicIds.add(LongUtil.toLong(o));
		}
		return dynamicIds;
	}

	/**
	 * 校验预映射字段
	 * 
	 * @param leftChoseNodes 左树被选中的节点ids
	 * @param id2Mapping 预映射字段的map(用来保存选中id对应的预映射信息)
	 * @param parentId 右树集中的focus节点的id
	 * @return boolean
	 */
	private boolean checkMaxMappingField(List<Long> leftChoseNodes,
			Map<Long, String> id2Mapping, Long parentId) {
		// The target group is loaded together with its children in one query and split by id.
		boolean flag = true;
		QFilter qfr = new QFilter("parent", "=", parentId);
		qfr.or("id", "=", parentId);
		DynamicObjectCollection rightDy =
				QueryServiceHelper.query("bcm_structofextend",
						"id, parent, datatype, enumitem, fieldmapped, grouptype, parent.grouptype",
						new QFilter[] {qfr});
		List<DynamicObject> parent = rightDy.stream()
				.filter(x -> x.getLong("id") == parentId).collect(Collectors.toList());
		List<DynamicObject> rightChildDy = rightDy.stream()
				.filter(x -> x.getLong("id") != parentId).collect(Collectors.toList());
		// The cut members are loaded for their data type and enum item.
		QFilter qfl = new QFilter("id", "in", leftChoseNodes);
		DynamicObjectCollection leftFocusDy =
				QueryServiceHelper.query("bcm_structofextend", "id, parent, datatype, enumitem",
						new QFilter[] {qfl});

		// 分享分组不用进行数据类型的校验(直接返回数据)
		if ("3".equals(parent.get(0).getString("grouptype"))) {
			for (DynamicObject dy : leftFocusDy) {
				id2Mapping.put(dy.getLong("id"), "");
			}
			return flag;
		}

		// 被选中的字段成员可能包含枚举类型，需要将枚举item的数据类型赋值给datatype
		for (DynamicObject leftDy : leftFocusDy) {
			// Enum fields take the data type of their enum item; the change is in memory only and
			// is not saved.
			if ("6".equals(leftDy.getString("datatype"))) {
				QFilter qFilter = new QFilter("id", "=", leftDy.get("enumitem"));
				leftDy.set("datatype",
						QueryServiceHelper.queryOne("bcm_enumitem", "datatype",
								new QFilter[] {qFilter}).getString("datatype"));
			}
		}

		// Counts and assigns free columns per data-type family.
		flag = extDimDataCheck(leftFocusDy, id2Mapping, rightChildDy, parentId);
		return flag;
	}

	/**
	 * 校验拓展字段数量
	 * 
	 * @param leftChoseNodes 左树被选中的节点ids
	 * @param id2Mapping 预映射字段的map(用来保存选中id对应的预映射信息)
	 * @param rightChildDy 右树集中的子节点
	 * @return boolean
	 */
	private boolean extDimDataCheck(DynamicObjectCollection leftChoseNodes,
			Map<Long, String> id2Mapping, List<DynamicObject> rightChildDy, Long parentId) {

		List<String> dataFieldArray = new ArrayList<>();
		String type = "";
		List<String> txts = new ArrayList<>(16);
		List<String> nums = new ArrayList<>(16);
		List<String> dates = new ArrayList<>(16);

		// The target group's type decides how many text, number and date columns are available.
		Map<Object, DynamicObject> odmap =
				BusinessDataServiceHelper.loadFromCache("bcm_structofextend", "grouptype",
						new QFilter("id", "=", parentId).toArray());
		// 根据分组类型获取string,num,date的可用的最大数
		Integer numMax = 0;
		Integer textMax = 0;
		Integer dateMax = 0;
		// The tuple returns the maxima as p1 number, p2 text and p3 date.
		Tuple<Integer, Integer, Integer> tuple = ExtDimensionHelper.getTypeDataByGroupType(numMax,
				textMax, dateMax, odmap.get(parentId).getString("grouptype"));
		numMax = tuple.p1;
		textMax = tuple.p2;
		dateMax = tuple.p3;

		// Each cut member is counted and assigned in turn, and earlier assignments count against
		// later ones.
		for (DynamicObject leftDy : leftChoseNodes) {
			List<String> dataTypeEnums = new ArrayList<>(8);
			String datatype = leftDy.getString("datatype");
			// The text family covers TXT, DEFAULT and ENUMTP. The number family covers CURRENCY,
			// UNCURRENCY, PROPORTION and DEFAULT, so DEFAULT belongs to both.
			if (datatype.equals(DataTypeEnum.TXT.getOIndex())) {
				dataTypeEnums.addAll(Arrays.asList(DataTypeEnum.TXT.getOIndex(),
						DataTypeEnum.DEFAULT.getOIndex(), DataTypeEnum.ENUMTP.getOIndex()));
				// Candidate column names are built from the prefix and the maximum for the family.
				dataFieldArray = ExtDataServiceHelper.getSQLFieldArray(textPrefix, textMax);
				type = EXTFIELD_TEXT;
			} else if (datatype.equals(DataTypeEnum.CURRENCY.getOIndex())
					|| datatype.equals(DataTypeEnum.UNCURRENCY.getOIndex())
					|| datatype.equals(DataTypeEnum.PROPORTION.getOIndex())
					|| datatype.equals(DataTypeEnum.DEFAULT.getOIndex())) {
				dataTypeEnums.addAll(
						Arrays.asList(DataTypeEnum.CURRENCY.getOIndex(),
								DataTypeEnum.UNCURRENCY.getOIndex(),
								DataTypeEnum.PROPORTION.getOIndex(),
								DataTypeEnum.DEFAULT.getOIndex()));
				dataFieldArray = ExtDataServiceHelper.getSQLFieldArray(numPrefix, numMax);
				type = EXTFIELD_NUM;
			} else if (datatype.equals(DataTypeEnum.DATETP.getOIndex())) {
				dataTypeEnums.add(DataTypeEnum.DATETP.getOIndex());
				dataFieldArray = ExtDataServiceHelper.getSQLFieldArray(datePrefix, dateMax);
				type = EXTFIELD_DATE;
			}
			// Existing children of the same family occupy columns.
			List<DynamicObject> results = rightChildDy.stream()
					.filter(x -> dataTypeEnums.contains(x.getString("datatype")))
					.collect(Collectors.toList());
			// Enum children whose item type is in the family also occupy columns. The results
			// above are collected first because this call removes "0" from the shared list.
			DynamicObjectCollection dynamicObjects = calcEnumDatatypeAmount(parentId, dataTypeEnums);

			List<String> fieldmapped = results.stream().map(x -> (String) x.get("fieldmapped"))
					.collect(Collectors.toList());

			// sum starts as the number of occupied columns.
			int sum = results.size();

			if (dynamicObjects != null && dynamicObjects.size() > 0) {
				sum += dynamicObjects.size();
				fieldmapped.addAll(dynamicObjects.stream()
						.map(x -> (String) x.get("fieldmapped")).collect(Collectors.toList()));
			}

			if (EXTFIELD_TEXT.equals(type)) {
				// Columns already assigned to earlier cut members in this call also count as
				// taken.
				if (txts.size() > 0) {
					sum += txts.size();
					fieldmapped.addAll(txts);
				}
				// When the occupied count reaches the maximum, the member does not fit. For
				// example, textMax 5 with 3 text children, 1 enum text child and 1 earlier
				// assignment gives sum 5 and returns false.
				if (sum >= textMax) {
					return false;
				}

				// The first position whose candidate is not taken is chosen and recorded as prefix
				// + i. For example, with entry 1 taken, the member gets textext2.
				for (int i = 1; i <= dataFieldArray.size(); i++) {
					if (!fieldmapped.contains(dataFieldArray.get(i - 1))) {
						id2Mapping.put(leftDy.getLong("id"), textPrefix + i);
						txts.add(textPrefix + i);
						break;
					}
				}
			} else if (EXTFIELD_NUM.equals(type)) {
				// Same counting for the number family, against numMax.
				if (nums.size() > 0) {
					sum += nums.size();
					fieldmapped.addAll(nums);
				}
				if (sum >= numMax) {
					return false;
				}
				for (int i = 1; i <= dataFieldArray.size(); i++) {
					if (!fieldmapped.contains(dataFieldArray.get(i - 1))) {
						id2Mapping.put(leftDy.getLong("id"), numPrefix + i);
						nums.add(numPrefix + i);
						break;
					}
				}
			} else {
				// Same counting against dateMax, with dateext columns.
				if (dates.size() > 0) {
					sum += dates.size();
					fieldmapped.addAll(dates);
				}
				if (sum >= dateMax) {
					return false;
				}
				for (int i = 1; i <= dataFieldArray.size(); i++) {
					if (!fieldmapped.contains(dataFieldArray.get(i - 1))) {
						id2Mapping.put(leftDy.getLong("id"), datePrefix + i);
						dates.add(datePrefix + i);
						break;
					}
				}
			}
		}

		// Reaching the end means every cut member got a column.
		return true;
	}

	/**
	 * 获取枚举的datatype对应的类型的个数
	 * 
	 * @param parentId 父节点的id
	 * @param dataTypeEnums 需要获取的datatype类型
	 * @return DynamicObjectCollection
	 */
	private DynamicObjectCollection calcEnumDatatypeAmount(Long parentId,
			List<String> dataTypeEnums) {
		// Removing "0" changes the caller's list as well, so the caller collects its own results
		// before calling.
		if (dataTypeEnums.contains("0")) {
			dataTypeEnums.remove("0");
		}
		// Enum children of the group (datatype "6") whose enum item's type is in the list.
		QFilter qf = new QFilter("parent", "=", parentId);
		qf.and(new QFilter("datatype", "=", "6"));
		qf.and(new QFilter("enumitem.datatype", "in", dataTypeEnums));
		return QueryServiceHelper.query("bcm_structofextend", "fieldmapped", qf.toArray());
	}

	/*
	 * 检查操作权限
	 */
	private void checkPerm() {
		// Checks the fixed permission item for this form in the current model and app.
		int is = BcmBasePluginUtil.checkPermission(this.getUserId(), getModelId(),
				AppMetadataCache.getAppInfo(getBizAppId()).getId(), this.getView().getEntityId(),
				"4715a0df000000ac");

		// A result of 0 means no permission; model root permission still lets the user through.
		if (is == 0) {
			if (MemberPermHelper.ifUserHasRootPermByModel(this.getUserId(),
					String.valueOf(this.getModelId()))) {
				return;
			} else {
				// Throwing stops the calling handler before any form opens.
				throw new KDBizException(
						ResManager.loadKDString("您没有此操作权限！", "AbstractBaseFormPlugin_0",
								"fi-bcm-formplugin", new Object[] {}));
			}
		}
	}

}
