/*
 * Builds the organization tree for the current model from the user's permitted organization
 * members, shows it in the tree control, and forwards node clicks and the all-subordinate change
 * to other pages as "bcm_orgtree" module commands. On creation the show type is cached (default
 * "4") and refreshTree builds the tree through buildTreeCache. initTree then binds the tree to the
 * control, focuses and clicks the last-used organization and expands the ancestors of the cached
 * selections. The page cache is the shared state: it holds the tree model, the serialized control
 * tree used by search, the show type, the focused node id and the selected-organization list.
 * Other pages trigger a rebuild through the static refreshTree, which sends model, scheme, year
 * and period ids.
 */
package kd.fi.bcm.formplugin.module;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.InteractivePage;
import kd.fi.bcm.formplugin.pageinteraction.SubPage;
import kd.fi.bcm.formplugin.util.SearchUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

public class OrgTreePlugin extends AbstractBaseFormPlugin implements SubPage, TreeNodeClickListener {

    private static final String TREE_VIEW_ORG = "treeview_org";
    /**
     * Page-cache keys: the tree model, the serialized control tree read by search and prev/next,
     * and the show type that buildTreeCache reads.
     */
    private static final String CACHE_TREE_MODEL = "cache_treemodel";
    private static final String CACHE_TREE_NODE = "cache_treenode";
    private static final String CACHE_SHOW_ORG_TYPE = "cache_showorgtype";
    private static final String SELECT_ORGS = "selectorgs";
    private static final String CTL_SHOW_ORG_TYPE = "showorgtype";
    /**
     * Used as a custom-parameter name, a control key and a property name.
     */
    private static final String ALL_SUBORDINATE = "allsubordinate";
    /**
     * Button keys for stepping backward and forward through search hits.
     */
    private static final String SEARCH_BOFORE = "searchbefore";
    private static final String SEARCH_NEXT = "searchnext";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String showType = (String) getModel().getValue(CTL_SHOW_ORG_TYPE);
        // Must be cached before refreshTree, because buildTreeCache reads the show type only from
        // the page cache, not from the model.
        getPageCache().put(CACHE_SHOW_ORG_TYPE, showType != null ? showType : "4");
        String allsubordinate = (String) getFormCustomParam(ALL_SUBORDINATE);
        if (StringUtils.isNotEmpty(allsubordinate)) {
        	// The control is hidden only for the exact value "hide"; any other non-empty value
        	// leaves it visible.
        	if("hide".equals(allsubordinate)) {
        		getView().setVisible(false, ALL_SUBORDINATE);
        	}
        }
        refreshTree();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView orgTreeView = this.getControl(TREE_VIEW_ORG);
        orgTreeView.addTreeNodeClickListener(this);
        IFormView view = getView();
        IPageCache pageCache = getPageCache();
        Search sl = this.getControl("entitysearchap");
        // Input is lowercased with Locale.ENGLISH and trimmed, then matched against the serialized
        // tree under CACHE_TREE_NODE. Empty input clears the cached result list instead.
        sl.addEnterListener(searchEvent -> {
            if (searchEvent.getText() != null && !"".equals(searchEvent.getText())) {
                SearchUtil.searchMember(searchEvent.getText().toLowerCase(Locale.ENGLISH).trim(), false, view, pageCache, orgTreeView, CACHE_TREE_NODE);
            } else {
                getPageCache().put("resultlist", null);
                getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
            }
        });
        addClickListeners(SEARCH_BOFORE, SEARCH_NEXT);

    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        if (evt.getSource() instanceof TreeView) {
            String selectId = (String) evt.getNodeId();
            // Stores the clicked organization as the user's choice for this model. The focusnodeid
            // entry makes findCacheNode refocus it on the next rebuild.
            UserSelectServiceHelper.setEntity(getUserId(), getModelId(), selectId);
            getPageCache().put("focusnodeid", selectId);
            TreeView t = (TreeView) evt.getSource();
            // Relays the click, with this page id and the control key, to the pages that listen
            // for bcm_orgtree.
            CommandParam com = new CommandParam("bcm_orgtree", null, "treeNodeClick", getView().getPageId(), t.getKey(), evt);
            com.setModule(true);
            sendMsg(getView(), com);
        }
    }

    // 刷新树
    private void refreshTree() {
        // A null root means the user has no permitted organizations; buildTreeCache has already
        // emptied the control.
        AbstractTreeNode<Object> root = buildTreeCache();
        if (root != null) {
            initTree(root);
        }
    }

    // 组装树的缓存数据
    private AbstractTreeNode<Object> buildTreeCache() {
        DynamicObjectCollection rootNodecollection = getTreeListORM();
        // With no rows the old nodes are removed and a warning is shown, so a stale tree never
        // stays visible.
        if (rootNodecollection == null || rootNodecollection.isEmpty()) {
            TreeView tree = this.getControl(TREE_VIEW_ORG);
            tree.deleteAllNodes();
            getView().showTipNotification(ResManager.loadKDString("当前用户没有任何组织成员权限。", "OrgTreePlugin_0", "fi-bcm-formplugin"));
            return null;
        }
        String showType = getPageCache().get(CACHE_SHOW_ORG_TYPE);
        // The show type chosen in the show-org-type field decides how the tree is assembled;
        // setOpen's result is cast to OrgTreeNode.
        AbstractTreeNode<Object> root = TreeBuilder.getOrgCslTree(rootNodecollection, showType, false);
        root = (OrgTreeNode) TreeBuilder.setOpen(root);
        if (root != null) {
            root.SetIsOpened(true);
            TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel<>(root);
            // Cached under CACHE_TREE_MODEL; initTree writes this same key again after binding.
            treemodel.ache2page(getPageCache(), CACHE_TREE_MODEL);
        }
        return root;
    }

    //获取树节点数据
    private DynamicObjectCollection getTreeListORM() {
        DynamicObjectCollection doc = getOrgDynamicObjectCollection(getModelId());
        delOrgMenberPerm(doc, getModelId());
        return doc;
    }

    /**
     * 刷新组织树数据
     *
     * @param modelId 模型
     * @param cslid 合并方案
     * @param fyid 年
     * @param peid 期间
     */
    public void refreshTree(Long modelId, Long cslid, Long fyid, Long peid) {
        // The model id and filter parameters are written to the show parameter and cached before
        // the rebuild, so later requests of this page carry them too.
        getView().getFormShowParameter().setCustomParam("KEY_MODEL_ID", modelId);
        this.setOrgModuleFilterParam(getView().getFormShowParameter(), cslid, fyid, peid);
        getView().cacheFormShowParameter();
        refreshTree();
    }

    // 初始化，树与模型绑定，展开树，设置默认选中
    private void initTree(AbstractTreeNode<Object> root) {
        TreeView tree = this.getControl(TREE_VIEW_ORG);
        // The root stays hidden, so its children appear as the top level.
        tree.setRootVisible(false);
        if (root != null) {
            TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel(root);
            TreeNode treeNode = treemodel.buildEntryTree(tree);
            // A root without children gets its control tree built, but no focus, click, expansion
            // or caching follows.
            if (root.getChildren() == null) {
                return;
            }
            // Returns the cached selection if it exists in this tree; otherwise returns a node for
            // the root.
            TreeNode selectnode = findCacheNode(root);
            tree.focusNode(selectnode);//每次都定位到上次使用的组织
            tree.addTreeNodeClickListener(this);
            // Clicks the focused node so the selection is forwarded at load.
            tree.treeNodeClick(selectnode.getParentid(), selectnode.getId());
            expandAllSelected(treemodel, tree); // 把选择的结果树全部展开
            treemodel.ache2page(getPageCache(), CACHE_TREE_MODEL); // 从新缓存
            // Search and the prev/next buttons work on this JSON copy of the control tree.
            getPageCache().put(CACHE_TREE_NODE, SerializationUtils.toJsonString(treeNode)); //树节点缓存，serialize
        }
    }

    // 展开选择的节点，标出祖先节点
    private void expandAllSelected(TreeModel<AbstractTreeNode<Object>> treemodel, TreeView treeView) {
        // Reads the list that findCacheNode stores when it is missing, so this must run after
        // findCacheNode.
        List<String> selects = ObjectSerialUtil.deSerializedBytes(getPageCache().get(SELECT_ORGS));
        OrgTreeNode root = (OrgTreeNode) treemodel.getRoot();
        for (String nodeid : selects) {
            OrgTreeNode node = (OrgTreeNode) treemodel.searchByNodeId(nodeid);
            // Unknown ids and the root itself need no expansion.
            if (node == null || node.getId() == null || node.getId().equals(root.getId())) {
                continue;
            }

            String parentid = node.getParent().getId();
            // Walks up from the parent and expands each ancestor until the root. Example: C under
            // B under A under root expands B, then A, and stops.
            while (!parentid.equals(root.getId())) {
                treeView.expand(parentid);
                node = (OrgTreeNode) node.getParent();
                parentid = node.getParent().getId();
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Both buttons share one handler, which moves through the cached search results in the
        // given direction.
        if (SEARCH_BOFORE.equals(key) || SEARCH_NEXT.equals(key)) {
            String[] btns = {SEARCH_BOFORE, SEARCH_NEXT};
            SearchUtil.getLeftOrRight(getPageCache(), getView(), key, (TreeView) getControl(TREE_VIEW_ORG), btns, CACHE_TREE_NODE);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        super.propertyChanged(e);
        switch (e.getProperty().getName()) {
            case ALL_SUBORDINATE:
                // The all-subordinate change is only forwarded to other pages; this page does not
                // rebuild.
                CommandParam com = new CommandParam("bcm_orgtree", null, "propertyChanged", getView().getPageId(), ALL_SUBORDINATE, e);
                com.setModule(true);
                sendMsg(getView(), com);
                break;
            case CTL_SHOW_ORG_TYPE:
                String showType = (String) getModel().getValue(CTL_SHOW_ORG_TYPE);
                // A new show type changes how the tree is built, so it is cached and the whole
                // tree is rebuilt.
                getPageCache().put(CACHE_SHOW_ORG_TYPE, showType);
                refreshTree();
                break;
            default:
                break;
        }
    }

    // 获取缓存节点 先从缓存获取，没有再打开用户缓存的组织结构
    private TreeNode findCacheNode(AbstractTreeNode<Object> root) {
        // Source order is the focused id, then the user's stored organization from GuidePageUtils.
        // A cached SELECT_ORGS list overrides both with its last entry. Example: list [a, b] gives
        // b even if focusnodeid is c.
        String selectnode = getPageCache().get("focusnodeid");
        if (StringUtil.isEmptyString(selectnode)) {
            selectnode = GuidePageUtils.getUserSelectOrg(this.getView(), getUserId(), getModelId(), false, false);
        }
        if (getPageCache().get(SELECT_ORGS) != null) {
            List<String> selects = ObjectSerialUtil.deSerializedBytes(getPageCache().get(SELECT_ORGS));
            selectnode = selects.get(selects.size() - 1);
        } else {
            List<String> selectnodes = new ArrayList<>();
            selectnodes.add(selectnode);
            // On first use the chosen id becomes a one-element SELECT_ORGS list, which
            // expandAllSelected reads later.
            getPageCache().put(SELECT_ORGS, ObjectSerialUtil.toByteSerialized(selectnodes));
        }
        // A missing id or the root id yields a root node with parent "0".
        if (selectnode == null || selectnode.equals(root.getId())) {
            return new TreeNode("0", root.getId(), root.getName());
        }

        // 用户缓存的组织结构节点，需要在当前树中找到才选中
        Queue<ITreeNode<Object>> queue = new LinkedList<>();
        queue.add(root);
        while (!queue.isEmpty()) {
            ITreeNode<Object> node = queue.poll();
            if (node.getId().equals(selectnode)) {
                return new TreeNode(node.getParent().getId(), node.getId(), "");
            }
            List<ITreeNode<Object>> children = node.getChildren();
            if (!children.isEmpty()) {
                queue.addAll(children);
            }
        }
        // An id that is not in this tree falls back to the root.
        return new TreeNode("0", root.getId(), root.getName());
    }

    /**
     * Each non-null id is stored as "entity&id", for example cslid 5 gives "bcm_cslscheme&5"; null
     * ids leave the existing parameter untouched.
     */
    public static void setOrgModuleFilterParam(FormShowParameter formShowParameter, Long cslid, Long fyid, Long peid) {
        if (cslid != null) {
            formShowParameter.setCustomParam("cslscheme", "bcm_cslscheme&" + cslid);
        }
        if (fyid != null) {
            formShowParameter.setCustomParam("year", "bcm_fymembertree&" + fyid);
        }
        if (peid != null) {
            formShowParameter.setCustomParam("period", "bcm_periodmembertree&" + peid);
        }
    }

    /**
     * 刷新组织树数据通用方法（不用插件继承了）
     *
     * @param plugin 发送消息的页面
     * @param view 视图
     * @param modelId 模型
     * @param cslid 合并方案
     * @param fyid 年
     * @param peid 期间
     */
    public static void refreshTree(InteractivePage plugin, IFormView view, Long modelId, Long cslid, Long fyid, Long peid) {
        // Nulls become 0 so the command always carries four Longs. The receiving side's
        // setOrgModuleFilterParam then writes values such as "bcm_fymembertree&0" rather than
        // skipping them.
        if (cslid == null) cslid = 0L;
        if (fyid == null) fyid = 0L;
        if (peid == null) peid = 0L;
        // The method name and the model, scheme, year and period arguments match the instance
        // refreshTree(Long, Long, Long, Long).
        CommandParam com = new CommandParam(null, "bcm_orgtree", "refreshTree", modelId, cslid, fyid, peid);
        com.setReFlect(true);
        plugin.sendMsg(view, com);
    }
}
