package kd.fi.bcm.formplugin.invest;

import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.spread.common.util.StringUtil;

public class InvRelationSearchPlugin extends AbstractInvShareBasePlugin implements BeforeF7SelectListener, TabSelectListener, TreeNodeClickListener, IRefreshList, RowClickEventListener, EntryGridBindDataListener {

	private static final String ORG_TREE_CONTROL_KEY = "tree_org";

	private static final String NODE_SELECTED = "nodeSelected";

	private static final String PAGE_CACHE_ORG_TYPE = "showorgtype";

	private static final String OPERATE_MENDER_ID = "bcm_entitymembertree";

	private String logDesc = "";


	private void buildLeftTree(Long modelid) {
		DynamicObjectCollection rootNodecollection = getTreeListORM(modelid);
		// A null or empty result clears the tree and drops the cached id list, so no stale ids
		// survive a rebuild.
		if (rootNodecollection != null && rootNodecollection.size() != 0) {
			String showType = (String) getPageCache().get(PAGE_CACHE_ORG_TYPE);
			AbstractTreeNode<Object> root = null;
			root = (AbstractTreeNode) TreeBuilder.getOrgCslTree(rootNodecollection, showType, false);
			root = (AbstractTreeNode)TreeBuilder.setOpen(root);
			root.SetIsOpened(true);
			initTree(root);
		} else {
			TreeView tree = (TreeView)getControl("tree_org");
			tree.deleteAllNodes();
			getPageCache().remove("delOrgMenberPerm");
		}
	}

	private void initTree(AbstractTreeNode<Object> root) {
		TreeView tree = (TreeView) getControl(ORG_TREE_CONTROL_KEY);
		if (root != null) {
			TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel<>(root);
			treemodel.buildEntryTree(tree);
			// A root without children gets a bare tree. Nothing is focused, "nodeSelected" is not
			// updated and the tree is not written to the page cache.
			if (root.getChildren() == null) {
				return;
			}
			TreeNode selectnode = findCacheNode(root);
			tree.focusNode(selectnode);
			// Store the focus id before expandAllSelected, which reads "nodeSelected" to decide
			// what to expand.
			getPageCache().put("nodeSelected", selectnode.getId());
			expandAllSelected(treemodel, tree);
			treemodel.ache2page(getPageCache(), "cache_treeentity");
		}
	}

	private TreeNode findCacheNode(AbstractTreeNode<Object> root) {
		// 先尝试从缓存中读取
		DynamicObject org = this.getParentPageOrg();
		// A parent-page org wins over every other source. getParentPageOrg removes its cache key,
		// so this applies to one tree build only.
		if (org != null) {
			return new TreeNode(org.getString("parent"), org.getString("id"), org.getString("name"));
		}

		String selectnode = GuidePageUtils.getUserSelectOrg(this.getView(), this.getUserId(), this.getModelId(), true, false);
		// The cached "selectorgs" list must be non-empty. Its last entry overrides the user's
		// guide-page choice.
		if (this.getPageCache().get("selectorgs") != null) {
			List<String> selects = (List) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("selectorgs"));
			selectnode = selects.get(selects.size() - 1);
		}
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(Long.valueOf(this.getModelId()), LongUtil.toLong((Object) selectnode));
		// Fall back to the root's first child, or to the root when it has none, if the stored id
		// is unknown, is the "Entity" member, or lies outside this tree within 999 levels.
		if (orgNode == IDNumberTreeNode.NotFoundTreeNode || "Entity".equals(orgNode.getNumber()) || root.getTreeNode(selectnode, 999) == null) {
			selectnode = CollectionUtil.isEmpty(root.getChildren()) ? root.getId()
					: ((ITreeNode) root.getChildren().get(0)).getId();
		}
		// Breadth-first search for the chosen id. The root is never returned from the loop,
		// because the result needs a parent id.
		Queue<ITreeNode<Object>> queue = new LinkedList<ITreeNode<Object>>();
		queue.add(root);
		while(!queue.isEmpty()) {
			ITreeNode<Object> node = queue.poll();
			if(selectnode.equals(node.getId()) && !selectnode.equals(root.getId())) {
				return new TreeNode(node.getParent().getId(), node.getId(), "");
			}
			List<ITreeNode<Object>> children = node.getChildren();
			if(children.size() != 0) {
				queue.addAll(children);
			}
		}
		// Reached only when the chosen id is the root or is not found. Parent "0" marks the root.
		return new TreeNode("0", root.getId(), root.getName());
	}

	private DynamicObject getParentPageOrg() {
		String orgid = (String) this.getPageCache().get("parentOrg");
		if (orgid == null) {
			return null;
		}
		// Remove the key before querying, so later rebuilds fall back to the usual selection even
		// if the query finds nothing.
		getPageCache().remove("parentOrg");
		QFilter qf = new QFilter("id", "=", LongUtil.toLong(orgid));
		return QueryServiceHelper.queryOne("bcm_entitymembertree", "id,name,number,parent", qf.toArray());
	}

	private DynamicObjectCollection getTreeListORM(Long modelid) {
		// Returns null when checkValue fails, which makes buildLeftTree clear the tree.
		if (!checkValue()) {
			return null;
		}
		DynamicObjectCollection doc = null;
		// Both year and period must be set. Otherwise the cached id list is dropped and null is
		// returned.
		if (getModel().getValue("year") != null && getModel().getValue("period") != null) {
		QFBuilder builder = new QFBuilder();
		// Leaf members are excluded, so the tree holds only non-leaf orgs.
		builder.add("isleaf", "!=", Boolean.valueOf(true));
			doc = getCustomOrgDynamicObjectCollection(
					modelid, builder);
			if (doc != null) {
				// 过滤有权限的成员数据
				delOrgMenberPerm(doc, modelid);
				// The id list is cached only after permission filtering and only when rows remain.
				if (doc.size() > 0) {
					this.getPageCache().put("delOrgMenberPerm",
							ObjectSerialUtil.toByteSerialized(toList(doc, "id")));
				}
			} else {
				getPageCache().remove("delOrgMenberPerm");
			}
		} else {
			getPageCache().remove("delOrgMenberPerm");
		}
		return doc;
	}

	public String getModelIdCache() {
		return (String) getPageCache().get("KEY_MODEL_ID");
	}

	private List<String> toList(DynamicObjectCollection docs, String param) {
		List<String> temp = new ArrayList<String>(10);
		for (DynamicObject doc : docs) {
			temp.add(doc.getString(param));
		}
		return temp;
	}

	/**
	 * Expands every cached selection plus the current focus node. The root is skipped and unknown
	 * ids are ignored. An added focus id is not written back to "selectorgs".
	 */
	private void expandAllSelected(TreeModel<AbstractTreeNode<Object>> treemodel, TreeView treeView) {
		List<String> selects = new ArrayList<String>(10);

		if (getPageCache().get("selectorgs") != null) {
			selects = (List) ObjectSerialUtil.deSerializedBytes(getPageCache().get("selectorgs"));
		}

		if (!StringUtil.isEmptyString((String) getPageCache().get("nodeSelected"))) {
			selects.add((String) getPageCache().get("nodeSelected"));
		}

		OrgTreeNode root = (OrgTreeNode) treemodel.getRoot();

		for (String nodeid : selects) {
			OrgTreeNode node = (OrgTreeNode) treemodel.searchByNodeId(nodeid);
			if ((node != null) && (node.getId() != null) && (!node.getId().equals(root.getId()))) {
				String parentid = node.getId();
				treeView.expand(parentid);
			}
		}
	}

	/**
	 * Write permission on the focused org. It is false when the tree control, its state or a focus
	 * node is missing.
	 */
	private boolean focusNodeWritePerm() {
		long modelId = getModelId();
		long dimensionId = this.queryDimensionId(modelId, DimTypesEnum.ENTITY.getNumber());
		return (boolean) Optional.ofNullable(getControl(ORG_TREE_CONTROL_KEY)).map(TreeView.class::cast)
				.map(TreeView::getTreeState).map(TreeView.TreeState::getFocusNodeId).map(LongUtil::toLong)
				.map(focusNodeId -> PermissionServiceImpl.getInstance(modelId).isAllWritePerm(dimensionId, OPERATE_MENDER_ID,
						Sets.newHashSet(focusNodeId)))
				.orElseGet(() -> false);
	}

	/**
	 * The period must be open for "datastatus" on the selected org. If not, a tip is shown and
	 * false is returned.
	 */
	private boolean checksNodePeriodOpen() {
		long modelId = getModelId();
		String selectedNodeId = getPageCache().get(NODE_SELECTED);
		Long selectedOrgId = LongUtil.toLong(selectedNodeId);
        IDNumberTreeNode node = MemberReader.findEntityMemberById(Long.valueOf(modelId), selectedOrgId);
		// checkDim runs before scenario, year and period are read from the model.
		this.checkDim();
		DynamicObject scenario = (DynamicObject)getModel().getValue("scenario");
		DynamicObject year = (DynamicObject)getModel().getValue("year");
		DynamicObject period = (DynamicObject)getModel().getValue("period");
		if (!PeriodSettingHelper.checkPeriodStatus(modelId, node.getNumber(), scenario.getLong("id"), year.getLong("id"), period.getLong("id"), "datastatus")) {
			this.getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "InvelimSheetListPlugin_9",
					"fi-bcm-formplugin", new Object[0]));
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}


	/**
	 * True when the focused member's number is "Entity". With no focus, id 0 is looked up.
	 */
	private boolean selectedIsRoot() {
		long modelId = getModelId();
		// A missing control, state or focus maps to 0L rather than null.
		long orgId = (long)Optional.ofNullable(this.getView().getControl(ORG_TREE_CONTROL_KEY)).map(TreeView.class::cast)
				.map(TreeView::getTreeState).map(TreeView.TreeState::getFocusNodeId).map(LongUtil::toLong).orElseGet(() -> {
					return 0L;
				});
		IDNumberTreeNode entityMemberById = MemberReader.findEntityMemberById(Long.valueOf(modelId), Long.valueOf(orgId));
		return "Entity".equals(entityMemberById.getNumber());
	}

	/**
	 * Field names are the prefix plus entryKey. For example, entryKey "100" writes
	 * "linktempnewtxt100" and "linktempnewid100".
	 */
	private static void setLinkTempNewFields(DynamicObject entryentity, String entryKey, String showTxt, String config,
			String configNumber) {
		entryentity.set("linktempnewtxt" + entryKey, showTxt);
		entryentity.set("linktempnewid" + entryKey, config);
	}

	private static void setLinkTempFields(DynamicObject entryentity, String entryKey, String showTxt, String config,
			String configNumber) {
		entryentity.set("linktemptxt" + entryKey, showTxt);
		entryentity.set("linktempid" + entryKey, config);
	}


	/**
	 * Writes only the fixed "100" columns of one row.
	 */
	private void setStockRadioNewLink(int currentRow, String showTxt, String config,
			String configNumber) {
		this.getModel().setValue("linktempnewtxt100", showTxt, currentRow);
		this.getModel().setValue("linktempnewid100", config, currentRow);

	}

	private void setStockRadioLink(int currentRow, String showTxt, String config,
			String configNumber) {
		this.getModel().setValue("linktemptxt100", showTxt, currentRow);
		this.getModel().setValue("linktempid100", config, currentRow);
	}


	/**
	 * Needs "linkTempSelectRows", a serialized int[], and "linkTempSelectKey" to be in the page
	 * cache. Every listed row gets the same text and id.
	 */
	private void applyLinkTempNewToRows(String showTxt, String config, String configNumber) {
		String rows = this.getPageCache().get("linkTempSelectRows");
		int[] selectRows = (int[]) deSerializedBytes(rows);
		String suffix = this.getPageCache().get("linkTempSelectKey");
		String linkTempId = "linktempnewid" + suffix;
		String linkTempTxt = "linktempnewtxt" + suffix;
		// 设置选中的行
		for (int row : selectRows) {
			this.getModel().setValue(linkTempTxt, showTxt, row);
			this.getModel().setValue(linkTempId, config, row);
		}
	}

	/**
	 * Same as applyLinkTempNewToRows, but writes the "linktemptxt"/"linktempid" columns.
	 */
	private void applyLinkTempToRows(String showTxt, String config, String configNumber) {
		String rows = this.getPageCache().get("linkTempSelectRows");
		int[] selectRows = (int[]) deSerializedBytes(rows);
		String suffix = this.getPageCache().get("linkTempSelectKey");
		String linkTempId = "linktempid" + suffix;
		String linkTempTxt = "linktemptxt" + suffix;
		// 设置选中的行
		for(int row : selectRows) {
			this.getModel().setValue(linkTempTxt, showTxt, row);
			this.getModel().setValue(linkTempId, config, row);
		}
	}

	/**
	 * Maps number to the name in the current locale. A repeated number overwrites the earlier
	 * name.
	 */
	private static void putNumberToName(Map rltNumber2name, String number, ILocaleString name, Boolean isUse) {
		rltNumber2name.put(number, name.getLocaleValue());
	}

	private static void putNumberNameForCustom(Map number2NameMap, String number, ILocaleString name, Boolean isUse) {
		String s = (String) number2NameMap.put(number, name.getLocaleValue());
	}

	private static void putNumberNameForStatic(Map number2NameMap, String number, ILocaleString name, Boolean isUse) {
		String s = (String) number2NameMap.put(number, name.getLocaleValue());
	}


	/**
	 * The five placeholders take, in order, the model shownumber, scenario number, year number,
	 * period number and the selected org's long number. logDesc and the localized result follow
	 * the message.
	 */
	private void writeOperationLogEntry(String opName, String result, DynamicObject model, DynamicObject scenario,
			DynamicObject year, DynamicObject period, String selectedNodeId) {
		String f7Msg = String.format(
				ResManager.loadKDString("%1$s体系%2$s情景%3$s财年%4$s期间%5$s合并节点 ", "InvRelationSearchPlugin_33",
						"fi-bcm-formplugin", new Object[0]),
				model.getString("shownumber"), scenario.getString("number"),
				year.getString("number"), period.getString("number"),
                MemberReader.findEntityMemberById(Long.valueOf(model.getLong("id")), LongUtil.toLong((Object) selectedNodeId)).getLongNumber());
		writeLog(opName, f7Msg + logDesc
				+ ResManager.loadKDString(result, "AbstractBaseListPlugin_7", "fi-bcm-formplugin", new Object[0]));
	}

	/**
	 * Sets the caption, shows or hides the control, then refreshes it. All three target "advconap"
	 * plus the number.
	 */
	private void updateAdvConapControl(String number, ILocaleString name, Boolean isUse) {
		Map<String, Object> map = new HashMap<>(2);
		map.put("text",name);
		this.getView().updateControlMetadata("advconap" + number, map);
		this.getView().setVisible(isUse, new String[] { "advconap"+number});
		this.getView().updateView("advconap" + number);
	}

	// 页面钩子函数的封装
	private static class HookFunction {
		/**
		 * Runs when the check fails.
		 */
		private final Runnable checkErrorTipFun;
		/**
		 * Runs when no org is available.
		 */
		private final Runnable nullOrgTipFun;
		// 构建查询合并方子公司过滤条件
		private final BiConsumer<QFBuilder, DynamicObject> allChildFun;
		// 包含下级组织 处理函数
		private final BiFunction<String, List<String>, QFilter> includeChildStructInfoFun;

		private HookFunction(Runnable checkErrorTipFun, Runnable nullOrgTipFun,
				BiConsumer<QFBuilder, DynamicObject> allChildFun,
				BiFunction<String, List<String>, QFilter> includeChildStructInfoFun) {
			this.checkErrorTipFun = checkErrorTipFun;
			this.nullOrgTipFun = nullOrgTipFun;
			this.allChildFun = allChildFun;
			this.includeChildStructInfoFun = includeChildStructInfoFun;
		}

		public Runnable getCheckErrorTipFun() {
			return checkErrorTipFun;
		}

		public Runnable getNullOrgTipFun() {
			return nullOrgTipFun;
		}

		public BiConsumer<QFBuilder, DynamicObject> getAllChildFun() {
			return allChildFun;
		}

		public BiFunction<String, List<String>, QFilter> getIncludeChildStructInfoFun() {
			return includeChildStructInfoFun;
		}
	}


	/**
	 * 权益类方法参数上下文
	 */
	static class BuildResultCtx {
		//体系
		private DynamicObject model;

		//年份
		private DynamicObject year;

		//情景
		private DynamicObject scenario;

		//期间
		private DynamicObject period;

		// 期间开始日期
		private Date firstDate;

		// 期间结束日期
		private Date lastDate;
		//组织节点
		private DynamicObject parent;

		/**
		 * All orgs under the parent node.
		 */
		private List<DynamicObject> allOrgs;

		/**
		 * Org names keyed by fiscal year and period.
		 */
		private Map<String, String> orgNameByFYAndPeriod;

		private Map<String, DynamicObject> mcMap;


		public Date getFirstDate() {
			return firstDate;
		}

		public BuildResultCtx setFirstDate(Date firstDate) {
			this.firstDate = firstDate;
			return this;
		}

		public Date getLastDate() {
			return lastDate;
		}

		public BuildResultCtx setLastDate(Date lastDate) {
			this.lastDate = lastDate;
			return this;
		}

		public BuildResultCtx setModel(DynamicObject model) {
			this.model = model;
			return this;
		}

		public BuildResultCtx setYear(DynamicObject year) {
			this.year = year;
			return this;
		}

		public BuildResultCtx setScenario(DynamicObject scenario) {
			this.scenario = scenario;
			return this;
		}

		public BuildResultCtx setPeriod(DynamicObject period) {
			this.period = period;
			return this;
		}

		public BuildResultCtx setParent(DynamicObject parent) {
			this.parent = parent;
			return this;
		}

		public BuildResultCtx setAllOrgs(List<DynamicObject> allOrgs) {
			this.allOrgs = allOrgs;
			return this;
		}

		public BuildResultCtx setOrgNameByFYAndPeriod(Map<String, String> orgNameByFYAndPeriod) {
			this.orgNameByFYAndPeriod = orgNameByFYAndPeriod;
			return this;
		}

		public BuildResultCtx setMcMap(Map<String, DynamicObject> mcMap) {
			this.mcMap = mcMap;
			return this;
		}

		public DynamicObject getModel() {
			return model;
		}

		public DynamicObject getYear() {
			return year;
		}

		public DynamicObject getScenario() {
			return scenario;
		}

		public DynamicObject getPeriod() {
			return period;
		}

		public DynamicObject getParent() {
			return parent;
		}


		public List<DynamicObject> getAllOrgs() {
			return allOrgs;
		}

		public Map<String, String> getOrgNameByFYAndPeriod() {
			return orgNameByFYAndPeriod;
		}

		public Map<String, DynamicObject> getMcMap() {
			return mcMap;
		}

	}

	/**
	 * 数库内组织方案处理返回对象
	 */
	static class OrgToStruct {
		private String mergeOrgNumber;

		private DynamicObject mergeOrg;

		private String mergeOrgName;

		private String orgCurrency;

		private String orgBizChangeType;

		private String orgBizImpact;

		public String getMergeOrgNumber() {
			return mergeOrgNumber;
		}

		public void setMergeOrgNumber(String mergeOrgNumber) {
			this.mergeOrgNumber = mergeOrgNumber;
		}

		public DynamicObject getMergeOrg() {
			return mergeOrg;
		}

		public void setMergeOrg(DynamicObject mergeOrg) {
			this.mergeOrg = mergeOrg;
		}

		public String getMergeOrgName() {
			return mergeOrgName;
		}

		public void setMergeOrgName(String mergeOrgName) {
			this.mergeOrgName = mergeOrgName;
		}

		public String getOrgCurrency() {
			return orgCurrency;
		}

		public void setOrgCurrency(String orgCurrency) {
			this.orgCurrency = orgCurrency;
		}

		public String getOrgBizChangeType() {
			return orgBizChangeType;
		}

		public void setOrgBizChangeType(String orgBizChangeType) {
			this.orgBizChangeType = orgBizChangeType;
		}

		public String getOrgBizImpact() {
			return orgBizImpact;
		}

		public void setOrgBizImpact(String orgBizImpact) {
			this.orgBizImpact = orgBizImpact;
		}
	}

}
