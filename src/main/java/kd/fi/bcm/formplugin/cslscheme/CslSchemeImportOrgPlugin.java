/*
 * Drives a dialog for picking organizations to import, either from a consolidation scheme's
 * organization tree or from a flat grid of the model's organizations. afterCreateNewData fills the
 * left scheme tree and the grid. Clicking a scheme node with nodetype "1" builds the right tree
 * and stores its JSON in the page cache, and every later selection, search step and range
 * expansion reads the tree back from that JSON. The search boxes and the before/next buttons share
 * cached match lists and a focus index. The OK button returns nodes or ids to the parent view,
 * taking one of two paths depending on whether the form parameter "focusNodeId" was passed.
 */
package kd.fi.bcm.formplugin.cslscheme;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.OrgStoreStatusEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseBasicPlugIn;
import kd.fi.bcm.formplugin.util.SearchUtil;

/**
 * 导入组织插件
 *
 */
public class CslSchemeImportOrgPlugin extends AbstractBaseBasicPlugIn {
	
	private static final String lefttree = "cslschemetree";
	private static final String righttree = "waitforselecttree";
	/**
	 * Page-cache key for the Base64-serialized match list of the right search; click reads it back
	 * and treats null as "no search yet".
	 */
	private static final String orglist = "orglist";
	/**
	 * Page-cache key holding the index of the highlighted match within the orglist list, stored as
	 * a string.
	 */
	private static final String orgfocus = "orgfocus";
	/**
	 * Page-cache keys holding the JSON of each tree's root; cache_righttree is the single source
	 * that selection, range expansion and search navigation rebuild the right tree from.
	 */
	private static final String cache_lefttree = "cache_lefttree";
	private static final String cache_righttree = "cache_righttree";
	/**
	 * Depth limit passed to every getTreeNode lookup on the cached right tree.
	 */
	private static final int MAXLEVEL = 20;

	@Override
	public void initialize() {
		super.initialize();
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners(new String[]{"toolbar"});
		// All of these keys are dispatched by key in click; btn_ok is what finally returns data to
		// the parent.
		this.addClickListeners(new String[]{"searchbefore_left", "searchnext_left","searchbefore_right", "searchnext_right", "btn_ok"});
		// 左侧方案树点击，加载右侧组织树
		TreeView treeView = this.getControl(lefttree);
		treeView.addTreeNodeClickListener(new TreeNodeClickListener() {
			@Override
			public void treeNodeClick(TreeNodeEvent event) {
				String cslschemeId = (String) event.getNodeId();
				// An empty node id skips the reload entirely, leaving the right tree as it was.
				if(!cslschemeId.isEmpty()) {
					// 备选组织树清空
					TreeView waitForSelectTreeView = CslSchemeImportOrgPlugin.this.getControl(righttree);
					// Clearing first means a scheme node whose nodetype is not "1" leaves the
					// right tree empty instead of still showing the previous scheme's
					// organizations.
					waitForSelectTreeView.deleteAllNodes();

					// 更新右侧树
					DynamicObject cslScheme = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(cslschemeId),
							"bcm_cslscheme", "nodetype");
					if ("1".equals(cslScheme.getString("nodetype"))) {
						buildTreeByCslschemeId(cslschemeId);
					}
				}
			}
		});
		
		// Captured into locals so the anonymous search listeners below can reach the view and the
		// cache.
		IFormView view = this.getView();
		IPageCache pageCache = this.getPageCache();
		/*
		 * 左树查询事件
		 */
		TreeView leftTree = this.getControl(lefttree);
		Search sl = this.getControl("searchap_left");
		sl.addEnterListener(new SearchEnterListener() {

			@Override
			public void search(SearchEnterEvent event) {
				if (event.getText() == null || "".equals(event.getText())) {
					pageCache.put("resultlist", null);
					view.showTipNotification(MessageConstant.getMEMBER_NOINPUT());
					return;
				}
				// Input is lowercased with the English locale and trimmed before matching, so "
				// AB " searches as "ab".
				SearchUtil.searchMember(event.getText().toLowerCase(Locale.ENGLISH).trim(),
						false, view, pageCache, leftTree, cache_lefttree);

			}
		});
		
		
		/*
		 * 右树查询事件
		 */
		TreeView rightTree = this.getControl(righttree);
		Search sr = this.getControl("searchap_right");
		sr.addEnterListener(new SearchEnterListener() {

			@Override
			public void search(SearchEnterEvent event) {
				if (event.getText() == null || "".equals(event.getText())) {
					// Clearing orglist makes the right before/next buttons report that no search
					// has been entered.
					pageCache.put("orglist", null);
					CslSchemeImportOrgPlugin.this.getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
					return;
				}
				// Unlike the left search, this passes the orglist and orgfocus keys, which click
				// reads back to step through matches.
				SearchUtil.searchMember(event.getText().toLowerCase(Locale.ENGLISH).trim(),
						true, view, pageCache, rightTree, cache_righttree, orglist, orgfocus);

			}
		});
		
		
	}
	
	@Override
	public void afterCreateNewData(EventObject e){
		super.afterCreateNewData(e);
		initCslSchemetree();
		initAllOrg();
	}
	
	/**
	 * Fills the "entryentity" grid with the current model's organizations from enabled schemes,
	 * excluding shared storage, exchange-rate members and the member numbered "Entity".
	 */
	private void initAllOrg(){
		QFilter qf = new QFilter("model", "=", getModelId());
		//已启用的方案
		qf.and("cslscheme.isenable", "=", "1");
	    //维度成员非模板数据
		qf.and("number", "!=", "Entity");
	    //维度成员非汇率组织
		qf.and("isexchangerate", "=", "0");
		//remove share
		qf.and("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex());
		DynamicObjectCollection orgs = QueryServiceHelper.query("bcm_entitymembertree",
				"id, number, name, "
				+ "dpropertyid1.number, dpropertyid2.number, dpropertyid3.number, "
				+ "dpropertyid4.number, dpropertyid5.number, dpropertyid6.number, "
				+ "dpropertyid7.number, dpropertyid8.number, dpropertyid9.number, "
				+ "dpropertyid10.number", qf.toArray());
		
		int size = orgs.size();
		if (size > 0) {
			// Rows are recreated to match the query count, so grid row i always holds orgs row i;
			// an empty query leaves any existing rows untouched.
			this.getModel().deleteEntryData("entryentity");
			this.getModel().batchCreateNewEntryRow("entryentity", size);
			for (int i = 0; i < size; i++) {
				DynamicObject org = orgs.get(i);
				this.getModel().setValue("orgid", org.getString("id"), i);
				this.getModel().setValue("orgnumber", org.getString("number"), i);
				this.getModel().setValue("orgname", org.getString("name"), i);
				// Joins the non-empty numbers of dpropertyid1 to dpropertyid10, each followed by
				// ";"; for example, only properties 1 ("A") and 3 ("C") give "A;C;". With none,
				// userproperty is not set at all.
				StringBuilder sb = new StringBuilder();
				for(int j=1;j<=10;j++) {
					String dp = org.getString("dpropertyid" + j + ".number");
					if (StringUtils.isNotEmpty(dp)) {
						sb.append(dp).append(";");
					}
				}
				if (sb.length() > 0) {
					this.getModel().setValue("userproperty", sb.toString(), i);
				}
			}
			this.getView().updateView("entryentity");
		}
	}
	
	/**
	 * 初始化左侧方案树
	 */
	private void initCslSchemetree(){
		TreeView treeView = (TreeView)this.getControl(lefttree);
		long modelId = this.getModelId();
		// A model id of 0 leaves the tree empty and writes no cache entry, so a left search then
		// has nothing cached to match against.
		if(modelId==0) {
			return;
		}
		TreeNode treeRoot = CslSchemeServiceHelper.addTreeNode(modelId, true, treeView, true);
		// The root is cached as JSON for SearchUtil's left-tree search and navigation.
		getPageCache().put(cache_lefttree, SerializationUtils.toJsonString(treeRoot));
	}
	
	/**
	 * 右侧构建方案组织树
	 */
	private void buildTreeByCslschemeId(String cslschemeId) {
		if (cslschemeId == null) {
			return;
		}
		Long modelId = getModelId();
		// Keeps the scheme's organizations that are not disabled and not of unshared storage;
		// ordering by "level, dseq" is what lets row 0 serve as the root.
		QFBuilder qf = new QFBuilder("model", "=", modelId);
		qf.add("cslscheme", "=", Long.valueOf(cslschemeId));
		qf.add("status", "!=", OrgStoreStatusEnum.DISABLE.getValue());
		qf.add("storagetype", "!=", StorageTypeEnum.UNSHARE.getOIndex());
		DynamicObjectCollection orgs = QueryServiceHelper.query("bcm_entitymembertree",
				"id,name,number,shownumber,parent.id,dseq,level,isleaf,longnumber,aggoprt,"
						+ "storagetype,currency.id,currency.name,currency.number,ctrlorg,isindependentorg,"
						+ "isinnerorg,copyfrom,status", qf.toArray(), "level, dseq");

		// No matching rows returns early without clearing the right tree or its cache.
		if (orgs.isEmpty()) {
			return;
		}

		TreeView treeView = this.getControl(righttree);
		// 备选组织成员树清空
		treeView.deleteAllNodes();
		
		DynamicObject rootDy = orgs.get(0);
		String rootText = rootDy.getString("number") + " " + rootDy.getString("name");
		// The root gets an empty parent id, which getBrotherLevelNodes later treats as "no
		// parent".
		TreeNode treeRoot = new TreeNode("", rootDy.getString("id"), rootText, rootDy);
		// Shared-storage members are marked with the "（S）" suffix here and in expandNextLevel.
		if (StorageTypeEnum.SHARE.getOIndex().equals(rootDy.getString("storagetype")))
			treeRoot.setText(getShareText(treeRoot.getText()));
		expandNextLevel(treeRoot, orgs);
		// Cached before display; handleHasTree, handleNotHasTree and search navigation all read
		// this JSON rather than the view.
		cacheTreeRoot(treeRoot);

		treeView.addNode(treeRoot);
		treeRoot.setIsOpened(true);

		// 清理查询缓存
		Search sr = this.getControl("searchap_right");
		// Resetting the search key and match list stops navigation from reusing matches found in
		// the previous scheme's tree.
		sr.setSearchKey("");
		getPageCache().put("orglist", null);
	}

	/**
	 * 展开父级节点子节点
	 */
	private void expandNextLevel(TreeNode parentNode, DynamicObjectCollection orgs) {
		// Groups every row after the root by parent.id, then assember links the groups beneath
		// parentNode. For example, rows (root 1), (2, parent 1), (3, parent 2) give {1:[2],
		// 2:[3]}, which assembles as 1→2→3. Rows whose parent chain never reaches the root are
		// left out of the tree.
		Map<Long, List<TreeNode>> result = new HashMap<>();
		if (orgs == null || orgs.size() <= 0) {
			// do nothing...
		} else {
			// Starts at 1 because row 0 has already become the root node.
			for (int i = 1; i < orgs.size(); i++) {
				DynamicObject task = orgs.get(i);
				long parentId = task.getLong("parent.id");
				List<TreeNode> children = result.get(parentId);
				if (children == null) {
					children = new ArrayList<>();
					result.put(parentId, children);
				}
				TreeNode node = new TreeNode();
				String text = task.getString("number") + " " + task.getString("name");
				if (StorageTypeEnum.SHARE.getOIndex().equals(task.getString("storagetype")))
					text = getShareText(text);
				node.setText(text);
				node.setId(task.getString("id"));
				node.setData(task);
				children.add(node);
			}
		}
		assember(parentNode, result);
	}

	/**
	 * 树拼装
	 */
	private void assember(TreeNode parentNode, Map<Long, List<TreeNode>> result) {
		// Node ids must parse as Long to match the map keys; recursion depth equals the tree's
		// depth.
		Long rootid = Long.valueOf(parentNode.getId());
		List<TreeNode> realChildren = result.get(rootid);
		if (realChildren != null && realChildren.size() > 0) {
			for (TreeNode child : realChildren) {
				parentNode.addChild(child);
				// Setting parentid is what lets getBrotherLevelNodes and SearchUtil.expand walk
				// back up the tree.
				child.setParentid(parentNode.getId());
				assember(child, result);
			}
		}
	}
	
	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		if ("searchbefore_left".equals(key) || "searchnext_left".equals(key)) {
			String[] btns = new String[] { "searchbefore_left", "searchnext_left" };
			TreeView tree = this.getControl(lefttree);
			SearchUtil.getLeftOrRight(getPageCache(), getView(), key, tree, btns, cache_lefttree);
		} else if ("searchbefore_right".equals(key) || "searchnext_right".equals(key)) {
			String rowcache = getPageCache().get(orglist);
			if (rowcache == null) {
				getView().showTipNotification(ResManager.loadKDString("请先输入需要搜索的内容后按回车键。",
						"CslSchemeImportOrgPlugin_0", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			@SuppressWarnings("unchecked")
			List<TreeNode> rowList = (List<TreeNode>) SerializationUtils.deSerializeFromBase64(rowcache);
			// orgfocus is assumed to be stored alongside orglist; parsing fails if it is absent.
			int rowCount = Integer.parseInt(getPageCache().get(orgfocus));
			if ("searchbefore_right".equals(key)) {
				// Steps are clamped at both ends. With 3 matches at index 2, "next" only shows the
				// last-item tip and changes nothing.
				if (0 == rowCount) {
					getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。",
							"CslSchemeImportOrgPlugin_1", "fi-bcm-formplugin", new Object[0]));
					return;
				}
				rowCount--;
			} else {
				if (rowList.size() - 1 == rowCount) {
					getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。",
							"CslSchemeImportOrgPlugin_2", "fi-bcm-formplugin", new Object[0]));
					return;
				}
				rowCount++;
			}
			getPageCache().put(orgfocus, String.valueOf(rowCount));

			TreeNode focusNode = rowList.get(rowCount);
			TreeNode rootNode = getCacheRoot();

			TreeView rightTree = this.getControl(righttree);
			// The previously highlighted node is kept under "oldnode" so its blue color can be
			// cleared before the new focus is painted.
			String oldnode = getPageCache().get("oldnode");
			TreeNode old = (oldnode == null) ? null : (TreeNode) SerializationUtils.deSerializeFromBase64(oldnode);
			if (old != null) {
				old.setColor("");
				rightTree.updateNode(old);
			}
			focusNode.setColor("blue");
			rightTree.updateNode(focusNode);
			rightTree.focusNode(focusNode);
			getPageCache().put("oldnode", SerializationUtils.serializeToBase64(focusNode));

			// Opens the ancestors of the focused node, starting from its parent, against the
			// cached root.
			SearchUtil.expand(focusNode.getParentid(), rightTree, rootNode);
		} else if (key.equals("btn_ok")) {
			// When focusNodeId is present, full node data goes back to the parent; otherwise only
			// ids do, with a one-top-node limit.
			String focusNodeId = (String)getFormCustomParam("focusNodeId");
			if (focusNodeId != null) {
				handleHasTree();
			} else {
				handleNotHasTree();
			}
		}
	}

	/**
	 * Skips any organization whose number is in the "existNumbers" parameter and sets hasSkip. It
	 * returns hasSkip, a byte-serialized TreeNode list and the active tab key to the parent, then
	 * closes.
	 */
	private void handleHasTree() {
		//用来做存在性判断
		Set<String> existNumbers = new HashSet<>();
		String existNumbersStr = (String)this.getFormCustomParam("existNumbers");
		if (existNumbersStr != null) {
			existNumbers = (Set<String>) deSerializedBytes(existNumbersStr);
		}
		boolean hasSkip = false;

		//备选中获取前端选中节点，来源为方案组织树
		List<TreeNode> actNodes = new ArrayList<>(128);
		Tab tab = getControl("tabap");
		String currentTab = tab.getCurrentTab();
		Map<String, Object> result = new HashMap<>();
		if (currentTab.equals("fromscheme")) {
			TreeView righTree = this.getControl(righttree);
			// This path uses the tree's selected nodes, whereas handleNotHasTree uses its checked
			// nodes.
			List<String> selectIds = righTree.getTreeState().getSelectedNodeId();
			if (selectIds.size() == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择组织树节点。",
						"CslSchemeImportOrgPlugin_3", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			TreeNode rootNode = getCacheRoot();
			if (rootNode == null) {
				return;
			}
			// Expands the selection according to the combo_range option before the existence
			// check.
			List<String> realSelectNode = collectSelectNode(rootNode, selectIds);
			for (String actId : realSelectNode) {
				TreeNode selectNode = rootNode.getTreeNode(actId, MAXLEVEL);
				String number = getNodeProperty("number", selectNode);
				if (existNumbers.contains(number)) {
					hasSkip = true;
					continue;
				} else {
					// Marks each accepted node as shared storage on the freshly deserialized tree;
					// the cached JSON is not rewritten.
					setNodeProperty("storagetype", StorageTypeEnum.SHARE.getOIndex(), selectNode);
					actNodes.add(selectNode);
				}
			}
		} else {
			EntryGrid entryGrid = this.getControl("entryentity");
			int[] selectRows = entryGrid.getSelectRows();
			if (selectRows.length == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择待选组织。",
						"CslSchemeImportOrgPlugin_4", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			List<String> checkedNodeIds = new ArrayList<>();
			for (int row : selectRows) {
				String number = (String)this.getModel().getValue("orgnumber", row);
				if (existNumbers.contains(number)) {
					hasSkip = true;
				} else {
					checkedNodeIds.add(this.getModel().getValue("orgid", row).toString());
				}
			}

			String parentId = (String)this.getFormCustomParam("focusNodeId");
			// Only rows that passed the existence check are loaded again, ordered by level and
			// dseq.
			QFBuilder qf = new QFBuilder("id", "in", ConvertUtil.convertListToLong(checkedNodeIds));
			DynamicObjectCollection orgs = QueryServiceHelper.query("bcm_entitymembertree",
					"id,name,number,shownumber,parent.id,dseq,level,isleaf,longnumber,aggoprt,"
							+ "storagetype,currency.id,currency.name,currency.number,ctrlorg,isindependentorg,"
							+ "isinnerorg,copyfrom,status", qf.toArray(), "level, dseq");
			orgs.forEach(org -> {
				TreeNode node = new TreeNode("", org.getString("id"),
						org.getString("number") + " " + org.getString("name"));
				node.setData(org);

				// The JSON round trip puts the node's data in the map form that cloneNode and
				// getNodeProperty cast it to.
				node = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(node),
						TreeNode.class);
				TreeNode cloneNode = cloneNode(node);
				// Each grid import becomes a child of the focus node passed in by the parent.
				cloneNode.setParentid(parentId);
				actNodes.add(cloneNode);
			});
		}

		result.put("hasSkip", hasSkip);
		result.put("actNodes", toByteSerialized(actNodes));
		result.put("importFrom", currentTab);
		this.getView().returnDataToParent(result);
		this.getView().close();

	}

	/**
	 * Turns the user's picks into the final id list according to combo_range; any value not
	 * matched here returns the picks unchanged. Helpers check contains before adding, so ids are
	 * not added twice.
	 */
	private List<String> collectSelectNode(TreeNode rootNode, List<String> selectIds) {
		List<String> result = new ArrayList<>(128);
		int value = Integer.parseInt(getModel().getValue("combo_range").toString());
		if (RangeEnum.VALUE_40.getValue() == value) {
			getAfterLevelNodes(selectIds, rootNode, result, Boolean.FALSE);
		} else if (RangeEnum.VALUE_50.getValue() == value) {
			getAfterLevelNodes(selectIds, rootNode, result, Boolean.TRUE);
		} else if (RangeEnum.VALUE_30.getValue() == value) {
			// 已选节点及其下一级子节点
			getNextLevelNodes(selectIds, rootNode, result, Boolean.TRUE);
		} else if (RangeEnum.VALUE_20.getValue() == value) {
			// 只是节点下的一级子节点
			getNextLevelNodes(selectIds, rootNode, result, Boolean.FALSE);
		} else if (RangeEnum.VALUE_70.getValue() == value) {//本级及兄弟级
			getBrotherLevelNodes(selectIds, rootNode, result, Boolean.FALSE);
		} else if (RangeEnum.VALUE_60.getValue() == value) {//兄弟级（不含本级）
			getBrotherLevelNodes(selectIds, rootNode, result, Boolean.TRUE);
		} else if (RangeEnum.VALUE_90.getValue() == value) {//下级所有明细成员
			getAfterLevelDetailedNodes(selectIds, rootNode, result, Boolean.TRUE);
		} else if (RangeEnum.VALUE_110.getValue() == value) {//下级所有非明细成员
			getAfterLevelDetailedNodes(selectIds, rootNode, result, Boolean.FALSE);
		} else {
			result.addAll(selectIds);
		}
		return result;
	}

	/**
	 * Collects every descendant of each selected node, adding the node itself first only when
	 * included is true.
	 */
	private void getAfterLevelNodes(List<String> selectIds, TreeNode rootNode, List<String> result, Boolean included) {
		for (String selectId : selectIds) {
			// 获取已选节点
			TreeNode selectNode = rootNode.getTreeNode(selectId, MAXLEVEL);
			// 添加已选节点
			if (included && !result.contains(selectId)) {
				result.add(selectId);
			}
			// 获取子集
			List<TreeNode> children = selectNode.getChildren();
			recursionCollectNode(result, children);
		}
	}

	/**
	 * Like getAfterLevelNodes but only one level deep: direct children plus, when included, the
	 * node itself.
	 */
	private void getNextLevelNodes(List<String> selectIds, TreeNode rootNode, List<String> result, Boolean included) {
		for (String selectId : selectIds) {
			// 获取已选节点
			TreeNode selectNode = rootNode.getTreeNode(selectId, MAXLEVEL);
			if (included && !result.contains(selectId)) {
				result.add(selectId);
			}
			// 获取子集
			List<TreeNode> children = selectNode.getChildren();
			nextChildrenCollectNode(result, children);
		}
	}

	/**
	 * Adds every child of the selected node's parent, i.e. the node and its siblings; a node with
	 * no parent id adds only itself. When notIncluded is true, the selected id is then removed.
	 */
	private void getBrotherLevelNodes(List<String> selectIds, TreeNode rootNode, List<String> result, Boolean notIncluded) {
		for (String selectId : selectIds) {
			// 获取已选节点
			TreeNode selectNode = rootNode.getTreeNode(selectId, MAXLEVEL);
			// 获取父节点
			String parentNodeId = selectNode.getParentid();
			if (StringUtils.isEmpty(parentNodeId)) {
				result.add(selectId);
			} else {
				TreeNode selectParentNode = rootNode.getTreeNode(parentNodeId, MAXLEVEL);
				List<TreeNode> children = selectParentNode.getChildren();
				nextChildrenCollectNode(result, children);
			}

			if (notIncluded && result.contains(selectId)) {
				result.remove(selectId);
			}
		}
	}

	/**
	 * Walks all descendants, never the selected node itself. isDetailed true keeps nodes that are
	 * leaves or have no children; false keeps non-leaf nodes that have children.
	 */
	private void getAfterLevelDetailedNodes(List<String> selectIds, TreeNode rootNode, List<String> result, Boolean isDetailed) {
		for (String selectId : selectIds) {
			// 获取已选节点
			TreeNode selectNode = rootNode.getTreeNode(selectId, MAXLEVEL);
			// 获取子集
			List<TreeNode> children = selectNode.getChildren();
			detailedNode(result, children, isDetailed);
		}
	}

	private void detailedNode(List<String> result, List<TreeNode> nodeList, Boolean isDetailed) {
		if (nodeList != null && nodeList.size() > 0) {
			for (TreeNode treeNode : nodeList) {
				String treeNodeId = treeNode.getId();
				if (!result.contains(treeNodeId)) {
					boolean isLeaf = treeNode.isLeaf();
					List<TreeNode> childrenNodes = treeNode.getChildren();
					if (isDetailed) {
						if (isLeaf || childrenNodes == null || childrenNodes.isEmpty()) {
							result.add(treeNodeId);
						}
					} else {
						if (!isLeaf && childrenNodes != null && childrenNodes.size() > 0) {
							result.add(treeNodeId);
						}
					}
				}
				// 递归调用
				List<TreeNode> children = treeNode.getChildren();
				if (children != null && children.size() > 0) {
					detailedNode(result, children, isDetailed);
				}
			}
		}
	}

	private void recursionCollectNode(List<String> result, List<TreeNode> nodeList) {
		if (nodeList != null && nodeList.size() > 0) {
			for (TreeNode treeNode : nodeList) {
				String treeNodeId = treeNode.getId();
				if (!result.contains(treeNodeId)) {
					result.add(treeNodeId);
				}
				// 递归调用
				List<TreeNode> children = treeNode.getChildren();
				if (children != null && children.size() > 0) {
					recursionCollectNode(result, children);
				}
			}
		}
	}

	/**
	 * Adds only the given nodes and does not recurse.
	 */
	private void nextChildrenCollectNode(List<String> result, List<TreeNode> nodeList) {
		if (nodeList != null && nodeList.size() > 0) {
			for (TreeNode treeNode : nodeList) {
				String treeNodeId = treeNode.getId();
				if (!result.contains(treeNodeId)) {
					result.add(treeNodeId);
				}
			}
		}
	}

	/**
	 * Returns only ids and allows a single top node. A node counts as top when its parent.id is
	 * not in the expanded list. For example, one org expanded to all its descendants has one top
	 * node and passes, while two unrelated orgs give two and are rejected with their names listed.
	 */
	private void handleNotHasTree() {
		List<String> checkedNodeIds = new ArrayList<>();
		Tab tab = this.getControl("tabap");
		String currentTab = tab.getCurrentTab();
		if (currentTab.equals("fromscheme")) {
			TreeView tree = this.getControl(righttree);
			checkedNodeIds = tree.getTreeState().getCheckedNodeIds();
			if (checkedNodeIds.isEmpty()) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择待选组织。",
						"CslSchemeImportOrgPlugin_4", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			TreeNode rootNode = getCacheRoot();
			List<String> realSelectNodeId = collectSelectNode(rootNode, checkedNodeIds);
			List<TreeNode> checkedNodes = new ArrayList<>();
			realSelectNodeId.forEach(nodeId -> {
				checkedNodes.add(rootNode.getTreeNode(nodeId , MAXLEVEL));
			});

			StringBuilder sb = new StringBuilder();
			sb.append(ResManager.loadKDString("下列组织为选择的顶级节点：", "CslSchemeImportOrgPlugin_5", "fi-bcm-formplugin",
					new Object[0])).append("\n");
			int num = 0;
			for (TreeNode n : checkedNodes) {
				// 父节点是否在被选列表之中
				if (!realSelectNodeId.contains(getNodeProperty("parent.id", n).toString())) {
					sb.append(n.getText()).append("，\n");
					num++;
				}
			}
			if (num > 1) {
				this.getView().showMessage(ResManager.loadKDString("待编辑的组织视图为空时只能选择一个组织或完整的组织树。",
						"CslSchemeImportOrgPlugin_6", "fi-bcm-formplugin", new Object[0]), sb.toString(), MessageTypes.Default);
				return;
			}
			// The parent receives the range-expanded ids, not just the raw checked ones.
			checkedNodeIds = realSelectNodeId;
		}else{
			EntryGrid entryGrid = this.getControl("entryentity");
			int[] selectRows = entryGrid.getSelectRows();
			if (selectRows.length == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择待选组织。",
						"CslSchemeImportOrgPlugin_4", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			// The grid gives no parent links, so this path requires exactly one row.
			if (selectRows.length > 1) {
				this.getView().showTipNotification(
						ResManager.loadKDString("待编辑的组织视图为空时只能选择一个组织。",
								"CslSchemeImportOrgPlugin_7", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			checkedNodeIds.add(this.getModel().getValue("orgid", selectRows[0]).toString());
		}
		Map<String, Object> result = new HashMap<>();
		// Here actNodes is a list of id strings, whereas handleHasTree sends TreeNode objects
		// under the same key.
		result.put("actNodes", toByteSerialized(checkedNodeIds));
		result.put("importFrom", currentTab);
		this.getView().returnDataToParent(result);
		this.getView().close();

	}

	/**
	 * If the source's copyfrom is "0", the copy records the source id; otherwise it inherits the
	 * source's copyfrom value. For example, source 100 with copyfrom "0" gives "100", and copyfrom
	 * "55" stays "55". The copy is also flagged isNew "1", marked shared storage, suffixed "（S）"
	 * and colored blue.
	 */
	private void setBaseInfo(TreeNode source, TreeNode copy) {
		String copyfrom = getNodeProperty("copyfrom", source).toString();
		if ("0".equals(copyfrom))
			setNodeProperty("copyfrom", source.getId(), copy);
		else
			setNodeProperty("copyfrom", copyfrom, copy);
		setNodeProperty("isNew", "1", copy);

		copy.setText(getShareText(source.getText()));

		setNodeProperty("storagetype", StorageTypeEnum.SHARE.getOIndex(), copy);
		copy.setColor("blue");

	}

	/**
	 * The new node gets a fresh global id and a shallow copy of the source's data map, so
	 * properties set on the copy leave the source's map untouched.
	 */
	private TreeNode cloneNode(TreeNode source) {
		TreeNode copy = new TreeNode();
		copy.setId(String.valueOf(GlobalIdUtil.genGlobalLongId()));
		Object data = source.getData();
		Map<String, Object> sourceData = (Map<String, Object>) data;
		Map<String, Object> copyData = new HashMap<>();
		if (sourceData != null) {
			copyData.putAll(sourceData);
		}
		copy.setData(copyData);
		setBaseInfo(source, copy);
		return copy;
	}

	private String getShareText(String text) {
		return text + "（S）";
	}

	private void cacheTreeRoot(TreeNode treeRoot) {
		getPageCache().put(cache_righttree, SerializationUtils.toJsonString(treeRoot));
	}

	/**
	 * Each call deserializes a new tree from the cache, so changes to it are not kept; returns
	 * null if no scheme tree has been built yet.
	 */
	private TreeNode getCacheRoot() {
		String cacheJson = getPageCache().get(cache_righttree);
		if (cacheJson != null) {
			return SerializationUtils.fromJsonString(cacheJson, TreeNode.class);
		}
		return null;
	}

	/**
	 * Looks up the key as given and falls back to its upper-case form, e.g. "parent.id" then
	 * "PARENT.ID". The node's data must be a Map, and the result is cast unchecked to T.
	 */
	private <T> T getNodeProperty(String key, TreeNode rightNode) {
		Object data = rightNode.getData();
		Map<String, Object> nodeData = (Map<String, Object>) data;
		return nodeData.get(key) != null ? (T) nodeData.get(key) : (T) nodeData.get(key.toUpperCase(Locale.ENGLISH));
	}

	/**
	 * Writes only the exact key given, which getNodeProperty finds before trying the upper-case
	 * form.
	 */
	private void setNodeProperty(String key, Object value ,TreeNode rightNode) {
		Object data = rightNode.getData();
		Map<String, Object> nodeData = (Map<String, Object>) data;
		nodeData.put(key, value);
	}
}
