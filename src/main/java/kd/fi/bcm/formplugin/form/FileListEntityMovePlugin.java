/*
 * Shows the template catalog tree of one model, limited to the nodes the current user may see, and
 * lets the user search node texts and step through the hits. Before binding, initTree queries the
 * catalogs, builds and expands the tree, focuses the node passed in as a custom parameter, and
 * caches the tree as JSON under "treeroot". Pressing enter in the search box collects the matching
 * nodes into "rowlist" and resets "focus" to 0; the previous and next buttons move that index and
 * recolour the hit, remembering the highlighted node under "oldnode". Confirm and cancel both just
 * close the view, and subclasses can change the catalog filter and root text.
 */
package kd.fi.bcm.formplugin.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.permission.permclass.PermClassCache;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * 列表移动插件
 *
 */
public class FileListEntityMovePlugin extends AbstractBaseFormPlugin {

	/**
	 * Control key of the tree; the three constants after it are page-cache keys shared by
	 * initTree, searchMember and click.
	 */
	protected static final String TREEVIEWWAP = "treeviewap";
	protected static final String TREEROOT = "treeroot";
	protected static final String ROWLIST = "rowlist";
	protected static final String FOCUS = "focus";
	/** 打开当前页面的时候需要指定焦点的节点 */
	private static final String FOCUS_NODE_ID = "focusnodeid";

	@Override
	public void initialize() {
		super.initialize();
		Search se = (Search) getControl("searchap");
		se.addEnterListener(event -> {
			// An empty query clears the cached hits, so the previous and next buttons then ask for
			// input first.
			if (event.getText() == null || "".equals(event.getText())) {
				this.getPageCache().put(ROWLIST, null);
				getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
				return;
			}
			// getTreeNodeListByText lowercases both sides as well, so matching ignores case.
			this.searchMember(event.getText().toLowerCase(Locale.ENGLISH).trim());
		});

	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("btn_confirm", "btn_cancel", "searchbefore", "searchnext");
	}
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		this.initTree();
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		switch(key) {
			case "btn_confirm":
				this.doConfirm();
				break;
			case "btn_cancel":
				this.getView().close();
				break;
		}
		// Previous and next are handled after the switch; their keys never match a switch case.
		if ("searchbefore".equals(key) || "searchnext".equals(key)) {
			String rowcache = getPageCache().get(ROWLIST);
			if (rowcache == null) {
				getView().showTipNotification(ResManager.loadKDString("请先输入需要搜索的内容后按回车键。", "FileListEntityMovePlugin_0", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			TreeNode[] rowList = SerializationUtils.fromJsonString(rowcache, TreeNode[].class);
			// "focus" is written together with "rowlist" in searchMember, so it is present
			// whenever the hit list is.
			int rowCount = Integer.parseInt(this.getPageCache().get(FOCUS));
			// Example: with three hits and focus 2, "searchnext" shows the last-item tip and keeps
			// 2, while "searchbefore" moves to 1.
			if ("searchbefore".equals(key)) {
				if (0 == rowCount) {
					getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。", "FileListEntityMovePlugin_1", "fi-bcm-formplugin", new Object[0]));
					return;
				} else {
					rowCount -= 1;
				}
			} else {
				if (rowList.length - 1 == rowCount) {
					getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。", "FileListEntityMovePlugin_2", "fi-bcm-formplugin", new Object[0]));
					return;
				} else {
					rowCount += 1;
				}
			}
			this.getPageCache().put(FOCUS, String.valueOf(rowCount));

			TreeNode focusNode = rowList[rowCount];
			TreeView treeView = (TreeView) this.getControl(TREEVIEWWAP);
			String oldnode = this.getPageCache().get("oldnode");
			// The previously highlighted node is restored to no colour first so only the current
			// hit stays blue.
			TreeNode old = oldnode == null ? null : (TreeNode) SerializationUtils.deSerializeFromBase64(oldnode);
			if (old != null) {
				old.setColor("");
				treeView.updateNode(old);
			}
			focusNode.setColor("blue");
			treeView.updateNode(focusNode);
			treeView.focusNode(focusNode);
			this.getPageCache().put("oldnode", SerializationUtils.serializeToBase64(focusNode));
		}
	}

	public void doConfirm() {
		getView().close();
	}


	/**
	 * 初始化树形控件<br>
	 * 1.获取树形菜单的信息<br>
	 * 2.展开所有节点<br>
	 * 3.确认当前需要焦点显示的节点<br>
	 * 4.将当前树根节点的信息缓存到页面<br>
	 * 
	 */
	private void initTree() {
		// The form must be opened with a Long "KEY_MODEL_ID"; if it is absent, unboxing throws a
		// NullPointerException.
		long modelID = ((Long) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID")).longValue();

		TreeNode templatecatalog = new TreeNode();
		String selectFields = "id,name,number,parent,catalogtype";
		QFilter fmodelid = new QFilter("model", "=", modelID);
		// Rows of the configured catalog types, plus any row whose parent id is 0.
		QFilter ftype = this.getCatalogtypeQFilter().or("parent.id", "=", 0);
		String headid = "";
		String headName = "";
		// Ordered by "sequence", so nodes are handed to the tree builder in that order.
		DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), "bcm_templatecatalog", selectFields,
				new QFilter[]{fmodelid, ftype}, "sequence");
		/** 缓存权限 */
		PermClassCache.cachePermission(getPageCache(), "bcm_templatecatalog", String.valueOf(modelID));
		// A user with root permission on the model sees every node; others lose the ids in the "no
		// permission" list.
		boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()),
				String.valueOf(modelID));
		List<Long> noPerms = PermClassCache.getPermissionMap(getPageCache(), DataTypeEnum.NO.getIndex());

		List<Map<String, String>> treeList = new ArrayList(10);
		if (dcs != null && dcs.size() > 0) {
			for (DynamicObject task : dcs) {
				if (adminUserBol || !noPerms.contains(task.getLong("id"))) {
					Map<String, String> memberMap = new HashMap(16);
					memberMap.put("id", task.get("id").toString());
					memberMap.put("number", (String) task.get("number"));
					memberMap.put("name", (String) task.get("name"));
					memberMap.put("parentid", task.get("parent").toString());
					treeList.add(memberMap);
					// Only a row with parent 0 becomes the head; if several pass, the last one
					// wins, and its text comes from getRootName rather than the row's name.
					if (!"0".equals(task.get("parent").toString())) {
						continue;
					}
					headid = task.get("id").toString();
					headName = this.getRootName();
					templatecatalog.setId(headid);
				}
			}
		}
		templatecatalog.setParentid("");
		templatecatalog.setText(headName);
		this.getPageCache().put("treelist", SerializationUtils.toJsonString(treeList));
		// Builds the children of headid from the flat list before every node is expanded.
		BCMTreeUtils.setEntryNode(templatecatalog, treeList, headid);
		BCMTreeUtils.spreadAllNode(templatecatalog);
		// When no root row survived the filter, the tree control is left untouched and "treeroot"
		// is not cached, so a later search reports no data.
		if (StringUtils.isEmpty(templatecatalog.getId())) {
			return;
		}
		TreeView tree = (TreeView) this.getControl("treeviewap");
		tree.deleteAllNodes();

		tree.addNode(templatecatalog);
		String focusnodeid = (String) this.getView().getFormShowParameter().getCustomParam("focusnodeid");
		TreeNode fo = this.findFocusNodeById(focusnodeid, templatecatalog);
		// A missing or unknown focus id falls back to focusing the root.
		if (fo == null) {
			fo = templatecatalog;
		}
		tree.focusNode(fo);
		this.getPageCache().put("treeroot", SerializationUtils.toJsonString(templatecatalog));
	}

	/**
	 * Depth-first pre-order search that returns the first node whose id equals the given one, or
	 * null.
	 */
	private TreeNode findFocusNodeById(String id, TreeNode tree) {
		if (StringUtils.isEmpty(id) || tree == null) {
			return null;
		}
		if (id.equals(tree.getId())) {
			return tree;
		}
		if (tree.getChildren() == null) {
			return null;
		}
		for (TreeNode c : tree.getChildren()) {
			TreeNode fc = this.findFocusNodeById(id, c);
			if (fc != null) {
				return fc;
			}
		}
		return null;
	}

	/**
	 * 根据输入条件，查询相关内容，并动态的切换显示
	 * 
	 */
	private void searchMember(String text) {
		String rootcache = this.getPageCache().get("treeroot");
		if (rootcache == null) {
			getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "FileListEntityMovePlugin_3", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		TreeNode root = SerializationUtils.fromJsonString(rootcache, TreeNode.class);
		TreeView mTree = (TreeView) this.getControl("treeviewap");

		List<TreeNode> treeNodes = new ArrayList(10);

		// Hits are collected in pre-order, so "focus" 0 is the match nearest the top of the tree.
		treeNodes = this.getTreeNodeListByText(root, treeNodes, text);

		List<TreeNode> alltreeNodes = new ArrayList(10);
		// Every string contains the empty string, so this pass returns every node, which are then
		// all marked opened.
		alltreeNodes = this.getTreeNodeListByText(root, alltreeNodes, "");
		for (TreeNode treeNode : alltreeNodes) {
			treeNode.setIsOpened(true);
		}

		mTree.updateNodes(alltreeNodes);
		if (treeNodes.size() > 0) {
			this.getPageCache().put("rowlist", SerializationUtils.toJsonString(treeNodes.toArray()));
			TreeNode asd = treeNodes.get(0);
			this.getPageCache().put("focus", "0");
			mTree.updateNode(asd);
			mTree.focusNode(asd);
			return;
		}
		getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "FileListEntityMovePlugin_3", "fi-bcm-formplugin", new Object[0]));
		return;
	}

	/**
	 * 获取带有当前text内容的节点
	 * 
	 */
	private List<TreeNode> getTreeNodeListByText(TreeNode node, List<TreeNode> treeNodes, String text) {
		// Every node needs non-null text here, since it is lowercased before the containment test.
		if (node.getText().toLowerCase(Locale.ENGLISH).contains(text.toLowerCase(Locale.ENGLISH))) {
			treeNodes.add(node);
		}
		if (node.getChildren() != null) {
			for (TreeNode child : node.getChildren()) {
				this.getTreeNodeListByText(child, treeNodes, text);
			}
		}
		return treeNodes;
	}

	/**
	 * 获取搜索模板时的Filter
	 * 
	 */
	protected QFilter getCatalogtypeQFilter() {
		// Hook for subclasses: the catalog-type condition that initTree combines with the root
		// condition.
		return TemplateCatalogTypeEnum.getTemplateCalcog();
	}

	/**
	 * 获取搜索名为root的名称
	 * 
	 */
	protected String getRootName() {
		// Hook for subclasses: the text shown on the root node instead of its stored name.
		return ResManager.loadKDString("模板分类", "FileListEntityMovePlugin_4", "fi-bcm-formplugin", new Object[0]);
	}

}
