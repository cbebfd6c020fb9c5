/*
 * Drives a shareholding-relation list page. A left organisation tree and two tabs, shareholder and
 * investee company, narrow a bill list. Every list filter starts from an isolation filter built
 * from the current model and share case, then adds an organisation condition for the chosen tab
 * and tree node. State is kept in the page cache: the model id, the selected tab, the selected
 * node, a most-recent-last list of clicked nodes, the permitted organisation numbers and a
 * read-only-case flag. afterCreateNewData must run first to seed the model, tree and tab. Tree
 * clicks, tab switches and toolbar items then read that cached state to refresh, export, delete or
 * open child forms.
 */
package kd.fi.bcm.formplugin.invest;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.invest.helper.InvShareCaseHelper;
import kd.fi.bcm.business.invest.model.InvShareCase;
import kd.fi.bcm.business.invest.service.InvShareCaseF7Com;
import kd.fi.bcm.business.invest.shareholder.InvShareRelaService;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.business.upgrade.InvChangeTypeUpgradeService;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.util.FormShowUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * @Description 股权关系查询功能
 */
public class InvShareRelaListPlugin extends AbstractInvShareBasePlugin implements HyperLinkClickListener, TabSelectListener, TreeNodeClickListener, IRefreshList, ListRowClickListener {

    /**
     * TAB部分
     */
    private final static String TAB_SELECTED = "tabSelected";
    /**
     * Key of the tab container. Its current tab key is cached under TAB_SELECTED and read by every
     * list refresh and by the export.
     */
    private final static String TAB_AP = "tabap";
    /**
     * On this tab the list is filtered on the shareholder column, and the org number is looked up
     * in the internal company dimension. Dropping the first four characters of the key gives the
     * export field name, so "tab_shareholder" becomes "shareholder".
     */
    private final static String TAB_SHARE_HOLDER = "tab_shareholder";
    /**
     * On this tab the list is filtered on investeecompany, and add-new and delete are enabled.
     * substring(4) turns the key into "investeecompany" for the export filter.
     */
    private final static String TAB_INVESTEE_COMPANY = "tab_investeecompany";

    /**
     * Key of the bill list control that all refresh methods reconfigure and reload.
     */
    private final static String BILLLIST_STAP = "billlistap";


    private final static String NUMBER = "number";
    /**
     * Used both as the toolbar item key and as the confirm callback id, so confirmCallBack can
     * recognise the delete confirmation.
     */
    private final static String BTN_DELETE = "btn_delete";

    private final static String MODEL = "model";
    /**
     * Name of the share case field on this form. It is also used as the column filtered in
     * bcm_invsharerela and as the custom parameter passed to the change form.
     */
    private final static String SHARE_CASE = "sharecase";
    // 设置当前方案的页面缓存值
    private static String READ_ONLY_CASE = "ReadOnlyCase";


    private static String BTN_CASE = "btn_case";
    /**
     * Created in initialize. registerListener, afterCreateNewData and every isolation filter
     * depend on it, because it supplies the current share case id.
     */
    private InvShareCaseF7Com invShareCaseF7Com;

    /**
     * Each getter loads a localized operation label. The delete and view labels are passed to
     * writeOperationLog as the operation name.
     */
    private String getOperationDel() {
        return ResManager.loadKDString("删除", "InvShareRelaListPlugin_0", "fi-bcm-formplugin");
    }

    private String getOperationView() {
        return ResManager.loadKDString("查看", "InvShareRelaListPlugin_1", "fi-bcm-formplugin");
    }

    private String getOperationDisable() {
        return ResManager.loadKDString("禁用", "InvShareRelaListPlugin_2", "fi-bcm-formplugin");
    }

    private String getOperationEnable() {
        return ResManager.loadKDString("启用", "InvShareRelaListPlugin_3", "fi-bcm-formplugin");
    }

    private String getOperationBtnShowall() {
        return ResManager.loadKDString("显示所有版本", "InvShareRelaListPlugin_4", "fi-bcm-formplugin");
    }

    private String getOperationShowlatest() {
        return ResManager.loadKDString("显示最新版本", "InvShareRelaListPlugin_5", "fi-bcm-formplugin");
    }

    /**
     * Builds the share case F7 helper on the current view. This has to happen before
     * registerListener, which registers its filter and model-change action.
     */
    @Override
    public void initialize() {
        super.initialize();
        this.invShareCaseF7Com = new InvShareCaseF7Com(this.getView());
    }

    /**
     * The IRefreshList hook does nothing here; the list is reloaded through the refreshBillList
     * overloads instead.
     */
    @Override
    public void refreshList() {
    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
        // Throws when no model is cached, which stops the tab switch before the cache or the list
        // change.
        checkmodel();
        String tabKey = evt.getTabKey();

        // The tab key is cached before refreshing because refreshBillList reads the tab from the
        // cache, not from the event.
        getPageCache().put(TAB_SELECTED, tabKey);

        refreshBillList();

        lockBtn(tabKey);
    }

    /**
     * 锁定按钮
     *
     * @param tabKey
     */
    private void lockBtn(String tabKey) {
        // Add-new and delete are enabled only on the investee company tab; on any other tab both
        // are disabled.
        IFormView view = getView();
        view.setEnable(TAB_INVESTEE_COMPANY.equals(tabKey), new String[]{"btn_addnew", BTN_DELETE});
    }

    private void checkmodel() {
        // A null or empty model id raises a business exception, which the platform shows to the
        // user.
        String modelid = getPageCache().get("KEY_MODEL_ID");
        if (StringUtils.isEmpty(modelid)) {
            throw new KDBizException(ResManager.loadKDString("请先选择体系。", "InvShareRelaListPlugin_8", "fi-bcm-formplugin", new Object[0]));
        }

    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
        // 列表行单击时 不让列表选中
        BillList billList = getView().getControl(BILLLIST_STAP);
        // Clearing the selection after each single click keeps list rows from staying selected.
        billList.clearSelection();
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        super.listRowDoubleClick(evt);
        // 列表行双击时 不让列表选中
        BillList billList = getView().getControl(BILLLIST_STAP);
        billList.clearSelection();
    }

    @Override
    public void registerListener(EventObject e) {
        // Besides the tab listeners, this wires the share case F7 filter to the model id.
        // getModelId returns 0 when no model is set yet.
        super.registerListener(e);
        Tab tab = getControl(TAB_AP);
        tab.addItemClickListener(this);
        tab.addTabSelectListener(this);

        addClickListeners("searchbefore", "searchnext");
        // 注册方案F7过滤
        long modelId = getModelId();
        // The F7 only offers share cases of this model, and selecting another model triggers the
        // helper's reset action on the MODEL field.
        invShareCaseF7Com.registerF7Filter(modelId);
        invShareCaseF7Com.registerActionAfterModelChange(MODEL);
        BillList billList = getView().getControl(BILLLIST_STAP);
        // The list reports row clicks, double clicks and hyperlinks back to this plugin. Both
        // click handlers clear the selection, and hyperlinks open the change form.
        billList.addListRowClickListener(this);
        billList.addListRowDoubleClickListener(this);
        billList.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Restores the model the user last picked. When one is found it is set on the field,
        // cached and used to initialise the consolidation scheme.
        String modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), MODEL);
        if (modelId != null) {
            getModel().setValue(MODEL, modelId);
            getPageCache().put("KEY_MODEL_ID", modelId);
            initCslschemeValue(modelId, false);
        }
        IPageCache pageCache = this.getPageCache();
        String currentTab = pageCache.get(TAB_SELECTED);
        // On first load no tab is cached yet, so the tab control's current tab becomes the default
        // selection.
        if (currentTab == null) {
            Tab tab = (Tab) getControl("tabap");
            currentTab = tab.getCurrentTab();
            pageCache.put(TAB_SELECTED, currentTab);
        }
        // The condition is false only for an empty string. A null model reaches refreshTree, which
        // clears the tree, and a real id builds it. Either way the list gets "1 != 1", which
        // matches no row, so it opens empty until a node is clicked.
        if (modelId == null || !StringUtils.isEmpty(modelId)) {
            refreshTree(modelId);
            // 缺省不加载列表数据
            refreshBillList(new QFilter("1", "!=", 1));
        }

        checkGradeOrgScheme();

        // 设置默认方案
        invShareCaseF7Com.resetDefaultShareCase(MODEL);
        // Caches the org display type that buildLeftTree reads; a change of the showorgtype field
        // replaces it later.
        getPageCache().put("showorgtype", "4");
        // The debug toolbar item is shown only when the model's isDebugInv config parameter is
        // true.
        boolean ishowdebug = ConfigServiceHelper.getBoolParam(this.getModelId(), "isDebugInv");
        this.getView().setVisible(ishowdebug, "bar_invdebug");
    }

    /**
     * 刷新树结构
     *
     * @param modelid
     */
    private void refreshTree(String modelid) {
        // A null model clears every tree node. Otherwise the id is parsed with Long.valueOf, so it
        // must be numeric text.
        if (modelid != null) {
            this.buildLeftTree(Long.valueOf(modelid));
        } else {
            TreeView tree = (TreeView) getControl("tree_org");
            tree.deleteAllNodes();
        }
    }

    private void buildLeftTree(Long modelid) {
        // 查询指定视图和指定范围的组织
        DynamicObjectCollection rootNodecollection = getTreeListORM(modelid);
        // With no permitted organisations the tree is emptied, and nothing is focused or cached.
        if (rootNodecollection == null || rootNodecollection.size() == 0) {
            TreeView tree = (TreeView) getControl("tree_org");
            tree.deleteAllNodes();
            return;
        }
        String showType = getPageCache().get("showorgtype");
        AbstractTreeNode<Object> root = null;
        root = new OrgTreeNode("root", ResManager.loadKDString("全部", "InvShareRelaListPlugin_9", "fi-bcm-formplugin"));
        // The displayed tree is whatever getOrgCslTree builds from the collection and the cached
        // display type.
        root = TreeBuilder.getOrgCslTree(rootNodecollection, showType, false);
        // setOpen returns the tree, which is cast back to OrgTreeNode before the root is forced
        // open.
        root = (OrgTreeNode) TreeBuilder.setOpen(root);
        // 设置根节点为展开状态
        root.SetIsOpened(true);
        initTree(root);

    }

    /**
     * 初始化树
     *
     * @param root
     */
    private void initTree(AbstractTreeNode<Object> root) {
        // A null root leaves the tree control untouched. A root without a children list is
        // rendered but gets no focus, expansion or cached model.
        TreeView tree = (TreeView) getControl("tree_org");
        if (root != null) {
            TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel(root);
            treemodel.buildEntryTree(tree);
            if (root.getChildren() == null) {
                return;
            }
            //初始化聚焦节点
            TreeNode selectnode = findCacheNode(root);

            //选中默认选中的节点
            tree.focusNode(selectnode);
            // The focused node id goes into two cache keys. nodeSelected is the one read by list
            // refreshes, add-new, delete and export.
            getPageCache().put("nodeSelected", selectnode.getId());
            getPageCache().put("entityselectedNodeId", selectnode.getId());

            //自动展开选中节点的父节点
            this.expandAllSelected(treemodel, tree);

            //缓存树形结构
            treemodel.ache2page(getPageCache(), "cache_treeentity");

        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Dispatches on the changed field: model, consolidation scheme, org display type or share
        // case. Each branch rebuilds only what that field affects.
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if (MODEL.equals(propertyName)) {
            ChangeData[] changeSet = e.getChangeSet();
            Object newValue = changeSet[0].getNewValue();
            String modelId = null;
            // Clearing the model leaves modelId null, so the tree, the list and the cached
            // KEY_MODEL_ID keep their previous state.
            if (newValue != null) {
                modelId = ((DynamicObject) newValue).getString("id");
                initCslschemeValue(modelId, false);
                getPageCache().put("KEY_MODEL_ID", modelId);
                UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);
            } else {
                propertyChangedModelUse(new ArrayList<String>(0));
            }
            // A new model rebuilds the tree and empties the list with the never-true filter until
            // the user picks a node.
            if (StringUtils.isNotEmpty(modelId)) {
                //刷新视图
                this.refreshTree(modelId);
                // 缺省不加载列表数据
                refreshBillList(new QFilter("1", "!=", 1));
            }
        } else if ("cslscheme".equals(propertyName)) {
            // The new scheme is saved for the user, and then the tree is rebuilt from getModelId.
            // That gives "0" when no model is set.
            this.saveUserChangedCslscheme((DynamicObject) e.getChangeSet()[0].getNewValue());

            //刷新视图
            this.refreshTree(String.valueOf(getModelId()));
            // 缺省不加载列表数据
            refreshBillList(new QFilter("1", "!=", 1));
        } else if ("showorgtype".equals(propertyName)) {
            // Only the tree is rebuilt for a new display type; the list keeps its current filter.
            String showType = (String) this.getModel().getValue("showorgtype");
            this.getPageCache().put("showorgtype", showType);

            String modelId = this.getPageCache().get("KEY_MODEL_ID");
            //刷新视图
            this.refreshTree(modelId);
        } else if (SHARE_CASE.equals(propertyName)) {
            // 参数值改变（注册动作）
            invShareCaseF7Com.propertyChanged(e, value -> {
                // The case's read-only state is cached first, because delete and add-new read the
                // flag later. The list is then reloaded, so the isolation filter picks up the new
                // case.
                InvShareCase invShareCase = InvShareCase.genEntityBy((DynamicObject) value);
                if (InvShareCaseHelper.isReadOnly(invShareCase)) {
                    getPageCache().put(READ_ONLY_CASE, "true");
                } else {
                    getPageCache().remove(READ_ONLY_CASE);
                }
                refreshBillList();
            });
        }
    }

    private DynamicObjectCollection getTreeListORM(Long modelid) {
        // The stale permission cache entry is removed before anything else, so an empty result
        // leaves no old organisation numbers for the export to use.
        DynamicObjectCollection doc = getOrgDynamicObjectCollection(modelid);
        delOrgMenberPerm(doc, modelid);
        this.getPageCache().remove("delOrgMenberPerm");
        if (doc == null || doc.size() == 0) {
            return doc;
        }
        // Stores the set of permitted organisation numbers, serialized. The export later
        // intersects subtree numbers with this set.
        this.getPageCache().put("delOrgMenberPerm", ObjectSerialUtil.toByteSerialized(toList(doc)));
        return doc;
    }

    /**
     * 获取组织编码集合
     *
     * @param docs
     * @return
     */
    private Set<String> toList(DynamicObjectCollection docs) {
        // Collects each organisation's number. Being a set, repeated numbers collapse into one.
        Set<String> temp = new HashSet<>(docs.size());
        for (DynamicObject doc : docs) {
            temp.add(doc.getString(NUMBER));
        }
        return temp;
    }

    /**
     * 返回缓存节点
     *
     * @param root
     * @return TreeNode
     */
    private TreeNode findCacheNode(AbstractTreeNode<Object> root) {

        //初始化聚焦节点
        List<String> selects = new ArrayList<>();
        // Starts from the organisation saved for this user and model. When a click history is
        // cached, its last entry, the most recently clicked node, wins.
        String selectnode = GuidePageUtils.getUserSelectOrg(getView(), getUserId(), getModelId(), false, false);
        if (this.getPageCache().get("selectorgs") != null) {
            selects = (List<String>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("selectorgs"));
            selectnode = selects.get(selects.size() - 1);
        }
        // Moves the chosen node to the end of the history. For example, a history [A, B] with B
        // chosen stays [A, B], and no history with saved org C becomes [C].
        if (!StringUtil.isEmptyString(selectnode)) {
            selects.remove(selectnode);
            selects.add(selectnode);
            this.getPageCache().put("selectorgs", ObjectSerialUtil.toByteSerialized(selects));
        }

        // 如果没有缓存节点，或者缓存节点就是根节点, 则默认选中根节点
        if (selectnode == null || selectnode.equals(root.getId())) {
            return new TreeNode("0", root.getId(), root.getName());
        }

        // 如果有缓存节点，从上到下广度遍历树，找到缓存的节点
        Queue<ITreeNode<Object>> queue = new LinkedList<>();
        // Breadth-first search from the root, level by level, so the first node whose id matches
        // is returned.
        queue.add(root);
        while (!queue.isEmpty()) {
            ITreeNode<Object> node = queue.poll();
            // A match is returned with its parent id, or "" for the root, and an empty name; only
            // the ids are needed to focus it.
            if (node.getId().equals(selectnode)) {
                // 如果能找到就返回该节点
                return new TreeNode(node.getParent() == null ? "" : node.getParent().getId(), node.getId(), "");
            } else {
                List<ITreeNode<Object>> children = node.getChildren();
                if (children.size() != 0) {
                    for (ITreeNode<Object> child : children) {
                        queue.add(child);
                    }
                }
            }
        }
        // A remembered id that is not in the current tree, for example one from another model,
        // falls back to the root.
        return new TreeNode("0", root.getId(), root.getName());
    }

    /**
     * 获取选中节点的所有子集
     *
     * @param orgid
     * @return
     */
    public DynamicObjectCollection getChildOrgs(Long orgid) {
        QFilter qf = new QFilter("id", "=", orgid);
        // 先获取当前节点
        DynamicObject currentOrg = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,number,name,model,longnumber", qf.toArray());
        if (currentOrg == null) {
            // Returns null for an unknown id; the export then skips the organisation filter.
            return null;
        }
        String currentLongNumber = currentOrg.getString("longnumber");
        Long modelId = currentOrg.getLong("model");
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        // 查询此节点下所有子集
        qfBuilder.and(currentAndAllSubFilter(currentLongNumber));
        // Results are ordered by level, so shallower members come first. When permitted, the
        // selected org itself comes before its descendants.
        return QueryServiceHelper.query("bcm_entitymembertree", "id,number,name,longnumber", qfBuilder.toArray(), "level");

    }

    private QFilter currentAndAllSubFilter(String longNumber) {
        // Matches the member and all its descendants. For longnumber "A!B" it matches "A!B" and
        // "A!B!C" but not "A!BC", because the "!" separator is part of the like pattern.
        return new QFilter("longnumber", "like", longNumber + "!%").or("longnumber", "=", longNumber);
    }

    /**
     * 展开已选组织的上级节点
     *
     * @param treemodel
     * @param treeView
     */
    private void expandAllSelected(TreeModel<AbstractTreeNode<Object>> treemodel, TreeView treeView) {

        // For each node in the click history, walks up its ancestors and expands each one,
        // stopping below the root, which is already open.
        if (this.getPageCache().get("selectorgs") != null) {
            List<String> selects = (List<String>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("selectorgs"));
            OrgTreeNode root = (OrgTreeNode) treemodel.getRoot();
            for (String nodeid : selects) {
                // Ids missing from the current tree return null and are skipped, which covers
                // history left over from another model or scheme.
                OrgTreeNode node = (OrgTreeNode) treemodel.searchByNodeId(nodeid);
                if (node != null && node.getId() != null) {
                    if (!node.getId().equals(root.getId())) {
                        // 判断待展开节点的父节点是否为根节点, 如果父节点是根节点,则不需要做展开操作，因为全部的树默认就是展开
                        String parentid = node.getParent().getId();
                        // Example chain R, X, Y, Z with Z selected: Y is expanded, then X, and the
                        // loop stops when the parent is R.
                        while (!parentid.equals(root.getId())) {// 父节点不是根节点时逐级向上展开
                            treeView.expand(parentid);
                            node = (OrgTreeNode) node.getParent();
                            parentid = node.getParent().getId();
                        }
                    }
                }
            }
        }

    }

    private void refreshBillList() {
        // Reloads using the cached tab and node, for example after a tab switch or a share case
        // change.
        String tabKey = this.getPageCache().get(TAB_SELECTED);
        String selectedNodeId = this.getPageCache().get("nodeSelected");
        this.refreshBillListByTabKey(tabKey, selectedNodeId);

    }

    private void refreshBillList(QFilter qf) {
        // Every list filter starts with the model and share case isolation. A null qf shows all
        // rows inside that isolation.
        QFBuilder isolationQFilter = getIsolationQFilter();
        if (qf != null) {
            isolationQFilter.and(qf);
        }
        BillList billList = this.getView().getControl(BILLLIST_STAP);
        // The selection is cleared before the new filter is applied, so no row stays selected
        // across filters.
        billList.clearSelection();
        billList.setFilterParameter(new FilterParameter(isolationQFilter.toList(), null));
        billList.refresh();
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String selectedNodeId = (String) evt.getNodeId();

        // Without read-write permission on the node, a tip is shown and focus goes back to the
        // previously cached node; the cache and the list stay unchanged.
        if (!checkOrgMemberIsReadWrite(selectedNodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("您没有当前操作对应的成员权限。", "InvRelationSearchPlugin_12", "fi-bcm-formplugin"));
            TreeView tree = (TreeView) this.getControl("tree_org");
            String nodeBeforeChange = this.getPageCache().get("nodeSelected");
            tree.focusNode(new TreeNode("", nodeBeforeChange, ""));
            return;
        }

        this.getPageCache().put("nodeSelected", selectedNodeId);
        //缓存选中节点
        List<String> selectnodes = new ArrayList<>();
        if (this.getPageCache().get("selectorgs") != null) {
            selectnodes = (List<String>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("selectorgs"));
        }
        // Keeps the click history most-recent-last without duplicates. Clicking B in [A, B, C]
        // gives [A, C, B].
        if (!selectnodes.contains(selectedNodeId)) {
            selectnodes.add(selectedNodeId);
        } else {
            selectnodes.remove(selectedNodeId);
            selectnodes.add(selectedNodeId);
        }
        this.getPageCache().put("selectorgs", ObjectSerialUtil.toByteSerialized(selectnodes));

        // An empty node id empties the list with the never-true filter "1 = 0".
        if (selectedNodeId.isEmpty()) {
            this.refreshBillList(new QFilter("1", "=", 0));
            return;
        }
        String tabKey = this.getPageCache().get(TAB_SELECTED);

        // 如果有数据权限，则记录用户选择的组织
        if (checkOrgMemberIsOnlyRead(selectedNodeId)) {
            UserSelectServiceHelper.setEntity(getUserId(), getModelId(), selectedNodeId);
        }
        this.refreshBillListByTabKey(tabKey, selectedNodeId);
    }

    private void refreshBillListByTabKey(String tabKey, String orgId) {
        QFilter qf = null;
        // An id that no longer exists in the member tree empties the list instead of failing.
        DynamicObject queryOne = QueryServiceHelper.queryOne("bcm_entitymembertree", "number", new QFilter("id", QCP.equals, LongUtil.toLong(orgId)).toArray());
        if (queryOne == null) {
            this.refreshBillList(new QFilter("1", QCP.not_equals,1));
            return;
        }
        String orgNumber = queryOne.getString("number");
        // The org number is resolved in the internal company dimension on the shareholder tab and
        // in the entity dimension otherwise.
        IDNumberTreeNode baseOrg = MemberReader.findMemberByNumber(getCurModelNumber(), TAB_SHARE_HOLDER.equals(tabKey) ? SysDimensionEnum.InternalCompany.getNumber() : SysDimensionEnum.Entity.getNumber(), orgNumber);
        // Collects the ids of all share copies of the member plus the base member's own id, so
        // relations stored against any copy appear.
        Set<Long> orgIds = baseOrg.getShareNodes().stream().map(e -> e.getId()).collect(Collectors.toSet());
        orgIds.add(baseOrg.getId());
        // 持股或者被投
        if (TAB_SHARE_HOLDER.equals(tabKey)) {
            qf = new QFilter("shareholder", "in", orgIds);
        } else if (TAB_INVESTEE_COMPANY.equals(tabKey)) {
            qf = new QFilter("investeecompany", "in", orgIds);
        }
        refreshBillList(qf);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Dispatches toolbar items by key. The import item runs only when checkBeforeImpt passes;
        // if it fails, no other branch matches and nothing happens.
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (BTN_DELETE.equals(itemKey)) {
            this.delRecord();
        } else if ("btn_addnew".equals(itemKey)) {
            this.addNewEvent();
        } else if ("btn_conf".equals(itemKey)) {
            // Opens the change account settings form as a modal dialog for the cached model.
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bcm_invchangeacctset");
            showParameter.setCustomParam("KEY_MODEL_ID", this.getPageCache().get("KEY_MODEL_ID"));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);
        } else if ("btn_importinvsharerela".equals(itemKey) && checkBeforeImpt()) {
            super.invokeOperation("bcm_invsharerela", InvShareRelaImportNewPlugin.class.getName(),
                    ResManager.loadKDString("股权关系", "InvShareRelaListPlugin_10", "fi-bcm-formplugin"), "importdataback");
        } else if ("btn_importinvchange".equals(itemKey)) {
            super.invokeOperation("bcm_invchangeentry", "kd.fi.bcm.formplugin.invest.InvChangeAcctImportPlugin",
                    ResManager.loadKDString("权益变动", "InvShareRelaListPlugin_11", "fi-bcm-formplugin"), "importdataback");
        } else if (itemKey.startsWith("btn_export")) {
            // Exports either the relations or the change entries of the selected node's subtree,
            // limited to organisations in the cached permitted set.
            String nodeid = this.getPageCache().get("nodeSelected");
            Long orgid = LongUtil.toLong(nodeid);
            Map<String, Object> shareholder = new HashMap<>(16);
            DynamicObjectCollection allchilds = getChildOrgs(orgid);
            String temp = this.getPageCache().get("delOrgMenberPerm");
            // With no subtree or no permission cache, the filter map stays empty and the export is
            // limited only by model or isolation.
            if (allchilds != null && temp != null) {
                Set<String> delOrgMemberPerm = (Set<String>) ObjectSerialUtil.deSerializedBytes(temp);
                List<String> orgnumbers = allchilds.stream().map(d -> d.getString(NUMBER)).filter(delOrgMemberPerm::contains).collect(Collectors.toList());
                // The tab key minus "tab_" names the export field, for example "shareholder" or
                // "investeecompany".
                shareholder.put(this.getPageCache().get(TAB_SELECTED).substring(4), orgnumbers);
                // Caches the first permitted number, which is the shallowest one because
                // getChildOrgs orders by level.
                this.getPageCache().put("export_orgnum", orgnumbers.get(0));
            }
            if ("btn_exportinvchange".equals(itemKey)) {
                super.exportData("bcm_invchangeentry", getInvChangeentryQFilter(shareholder));
            } else {
                super.exportData("bcm_invsharerela", getInvSharerelaQFilter(shareholder));
            }
        } else if ("btn_refresh".equals(itemKey)) {
            String nodeId = this.getPageCache().get("nodeSelected");
            // Rebuilds the tree, then prefers the tree's current focus over the cached node id
            // when it reloads the list.
            this.refreshTree(this.getPageCache().get("KEY_MODEL_ID"));
            TreeView treeView = this.getControl("tree_org");
            Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
            if (Objects.nonNull(focusNode)) {
                nodeId = (String) focusNode.get("id");
            }
            // An empty or missing node id empties the list.
            if (nodeId == null || nodeId.isEmpty()) {
                this.refreshBillList(new QFilter("1", "=", 0));
                return;
            }
            String tabKey = this.getPageCache().get(TAB_SELECTED);
            this.refreshBillListByTabKey(tabKey, nodeId);
        } else if ("btn_ctset".equals(itemKey)) {
            DynamicObject modeldyn = (DynamicObject) this.getModel().getValue(MODEL);
            // Without a model nothing opens; otherwise the change type list opens filtered to that
            // model.
            if (modeldyn == null) {
                return;
            }
            Map<String, Object> param = new HashMap<>(16);
            param.put(MODEL, modeldyn.get("id"));
            FormShowUtil.openListPage(this.getView(), "bcm_invchangetype", param);
        } else if ("bar_invdebug".equals(itemKey)) {
            // Runs the change type upgrade, reached through the debug item that is visible only
            // when isDebugInv is set.
            new InvChangeTypeUpgradeService().upgrade();
        } else if ("btn_report".equals(itemKey)) {
            IFormView mainPageView = this.getView().getMainView();
            // The page id joins the view's page id and the model id, so each model has at most one
            // report tab. A second click activates the open one.
            String pageId = this.getView().getPageId() + "_" + this.getModelId();

            DynamicObject cslschemeDy = (DynamicObject) this.getModel().getValue("cslscheme");
            // The report needs a consolidation scheme, so it stops with a tip when none is
            // selected.
            if (Objects.isNull(cslschemeDy)) {
                this.getView().showTipNotification(ResManager.loadKDString("组织视图不能为空！", "InvShareRelaListPlugin_21", "fi-bcm-formplugin"));
                return;
            }
            if (mainPageView != null && mainPageView.getView(pageId) != null) {
                IFormView childFormView = mainPageView.getView(pageId);
                childFormView.activate();
                this.getView().sendFormAction(childFormView);
            } else {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("bcm_invsharereport");
                showParameter.setPageId(pageId);
                showParameter.setCustomParam("KEY_MODEL_ID", this.getPageCache().get("KEY_MODEL_ID"));
                showParameter.setCustomParam("cslscheme", cslschemeDy.getLong("id"));
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                IFormView parentView = this.getView().getParentView();
                // Opens the report through the parent view when there is one, so it appears as a
                // new tab of the main page.
                if (parentView == null) {
                    this.getView().showForm(showParameter);
                } else {
                    parentView.showForm(showParameter);
                    this.getView().sendFormAction(parentView);
                }
            }

        } else if (BTN_CASE.equals(itemKey)) {
            // 方案管理，弹窗打开
            this.openCaseList();
        }
    }

    private boolean checkBeforeImpt() {
        // Import needs a cached model and a writable share case. The && stops after the first
        // failure, so only one tip is shown.
        String modelId = this.getView().getPageCache().get("KEY_MODEL_ID");
        boolean result = true;
        if (Objects.isNull(modelId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "InvShareRelaListPlugin_14", "fi-bcm-formplugin"));
            result = false;
        }
        Object shareCase = this.getView().getModel().getValue(SHARE_CASE);
        return result && checkShareCase(shareCase);

    }

    /**
     * 方案检查
     *
     * @param shareCase
     * @return
     */
    private boolean checkShareCase(Object shareCase) {
        // Fails with a tip when no case is chosen or the chosen case is read-only for the user.
        if (Objects.isNull(shareCase)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择方案。", "InvShareRelaListPlugin_19", "fi-bcm-formplugin"));
            return false;
        }
        InvShareCase invShareCase = InvShareCase.genEntityBy((DynamicObject) shareCase);
        if (InvShareCaseHelper.isReadOnly(invShareCase)) {
            this.getView().showTipNotification(ResManager.loadKDString("无当前方案的写入权限。", "InvShareRelaListPlugin_20", "fi-bcm-formplugin"));
            return false;
        }
        return true;

    }

    /**
     * 打开方案列表弹窗
     */
    private void openCaseList() {
        // The second KEY_MODEL_ID call replaces the first, so the case list receives the long
        // model id. Closing it triggers closedCallBack with the action id bcm_invsharecase.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setCustomParam("KEY_MODEL_ID", this.getPageCache().get("KEY_MODEL_ID"));
        showParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setBillFormId("bcm_invsharecase");
        showParameter.setCloseCallBack(new CloseCallBack(this, "bcm_invsharecase"));
        this.getView().showForm(showParameter);
    }

    /**
     * 导出，组装股权关系数据过滤条件
     *
     * @param filterParams
     * @return
     */
    private QFilter[] getInvSharerelaQFilter(Map<String, Object> filterParams) {
        // Adds one "<field>.number in <numbers>" condition per map entry to the isolation filter.
        // An entry ("shareholder", [N1, N2]) becomes shareholder.number in [N1, N2].
        QFBuilder isolationQFilter = getIsolationQFilter();
        for (Map.Entry<String, Object> entry : filterParams.entrySet()) {
            isolationQFilter.and(new QFilter(entry.getKey() + ".number", "in", entry.getValue()));
        }
        return isolationQFilter.toArray();
    }

    /**
     * 获取数据隔离的过滤条件
     */
    private QFBuilder getIsolationQFilter() {
        // Isolation is the current model plus the current share case id from the F7 helper.
        long modelId = getModelId();
        long shareCaseId = invShareCaseF7Com.getShareCaseId();
        return InvShareRelaService.getIsolationQFilter(modelId, shareCaseId);
    }

    /**
     * 导出权益变动数据过滤条件
     *
     * @param filterParams
     * @return
     */
    private QFilter[] getInvChangeentryQFilter(Map<String, Object> filterParams) {
        // Change entries are filtered by model only, not by share case, and only the last map
        // entry's condition is kept.
        QFilter filterModel = new QFilter("model", QCP.equals, getModelId());
        QFilter filter = null;
        for (Map.Entry<String, Object> entry : filterParams.entrySet()) {
            String key = entry.getKey();
            filter = new QFilter(key + ".number", "in", entry.getValue());
            // 持股方的过滤条件需要转换为对应的被投资单位
            if ("shareholder".equals(key)) {
                DynamicObjectCollection investeecompany = QueryServiceHelper.query("bcm_invchangeentry", "investeecompany", new QFilter[]{filter, filterModel});
                List<String> param = new ArrayList<>();
                for (DynamicObject temp : investeecompany) {
                    param.add(temp.getString("investeecompany"));
                }
                filter = new QFilter("investeecompany", "in", param);
            }
        }
        return new QFilter[]{filterModel, filter};
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        // 股权变动页面回调，刷新股权关系列表
        if (StringUtils.equalsIgnoreCase(closedCallBackEvent.getActionId(), "bcm_invsharechange")) {
            String nodeId = this.getPageCache().get("nodeSelected");
            if (nodeId.isEmpty()) {
                this.refreshBillList(new QFilter("1", "=", 0));
                return;
            }
            String tabKey = this.getPageCache().get(TAB_SELECTED);
            this.refreshBillListByTabKey(tabKey, nodeId);
        }
        // 方案页面回调，检查关闭的时候当前方案是否被删除，若是，则设置默认值
        if (StringUtils.equalsIgnoreCase(closedCallBackEvent.getActionId(), "bcm_invsharecase")) {
            // A case id of 0 after the case list closes means there is no current case, so the
            // default case is set and the list reloaded.
            long shareCaseId = invShareCaseF7Com.getShareCaseId();
            if (shareCaseId == 0) {
                invShareCaseF7Com.resetDefaultShareCase(MODEL);
                refreshBillList();
            }

        }
    }

    /**
     * 新增按钮事件
     */
    private void addNewEvent() {
        Recorder<Boolean> isOnlyView = new Recorder<>(false);
        // validatorNode checks the model, node, tab, legal-entity status and case, and records
        // whether the form must open read-only.
        if (!this.validatorNode(isOnlyView)) return;
        FormShowParameter showParameter = new FormShowParameter();
        // The page id joins the view, model and node ids, so each model and node pair opens at
        // most one change tab.
        showParameter.setPageId(this.getView().getPageId() + this.getPageCache().get("KEY_MODEL_ID") + this.getPageCache().get("nodeSelected"));
        showParameter.setFormId("bcm_invsharechange");
        showParameter.setCustomParam("KEY_MODEL_ID", this.getPageCache().get("KEY_MODEL_ID"));
        showParameter.setCustomParam(SHARE_CASE, invShareCaseF7Com.getShareCaseId());
        showParameter.setCustomParam("investeecompany", this.getPageCache().get("nodeSelected"));
        showParameter.setCloseCallBack(new CloseCallBack(this, "bcm_invsharechange"));

        // The selected tree node must be a numeric member id. A share member is swapped for its
        // source member through copyfrom, and 0 there is a business error.
        Long icId = Long.valueOf(this.getPageCache().get("nodeSelected"));
        DynamicObject dy = QueryServiceHelper.queryOne("bcm_entitymembertree", "storagetype,copyfrom", new QFBuilder("id", "=", icId).toArray());
        String storagetype = dy.getString("storagetype");
        // 共享成员使用其来源的基本成员
        if (StorageTypeEnum.SHARE.index.equals(storagetype)) {
            icId = dy.getLong("copyfrom");
            if (icId == 0) {
                throw new KDBizException(ResManager.loadKDString("该成员不存在存储类型为存储或者动态计算的基本成员，请检查维度信息。", "InvShareRelaListPlugin_13", "fi-bcm-formplugin"));
            }
        }


        // The relation existence check is limited to the current share case; the change entry
        // check below looks at the investee only.
        boolean isInvestDataExit = QueryServiceHelper.exists("bcm_invsharerela",
                new QFilter[]{new QFilter("investeecompany", QCP.equals, icId),
                        new QFilter(SHARE_CASE, QCP.equals, invShareCaseF7Com.getShareCaseId())});

        boolean isInvestCTDataExit = QueryServiceHelper.exists("bcm_invchangeentry",
                new QFilter[]{new QFilter("investeecompany", QCP.equals, icId)});

        // 是否是不可修改的的权限
        if (Boolean.TRUE.equals(isOnlyView.getRecord()) || Objects.nonNull(getPageCache().get(READ_ONLY_CASE))) {
            showParameter.setStatus(OperationStatus.VIEW);
        } else if (isInvestDataExit || isInvestCTDataExit) {
            showParameter.setStatus(OperationStatus.EDIT);
        } else {
            showParameter.setStatus(OperationStatus.ADDNEW);
        }
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    /**
     * 校验是否选中了被投资单位
     *
     * @param isOnlyView
     */
    private boolean validatorNode(Recorder<Boolean> isOnlyView) {
        IPageCache cache = this.getPageCache();
        // Checks run in order: model, selected node, tab, then legal-entity status. Each failure
        // shows one tip and returns false.
        String model = cache.get("KEY_MODEL_ID");
        String node = cache.get("nodeSelected");
        String tab = cache.get(TAB_SELECTED);
        if (model == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "InvShareRelaListPlugin_14", "fi-bcm-formplugin"));
            return false;
        }
        if (node == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择被投资单位。", "InvShareRelaListPlugin_15", "fi-bcm-formplugin"));
            return false;
        }
        DynamicObject queryOne = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,isleaf,number,storagetype,isindependentorg", new QFilter("id", QCP.equals, LongUtil.toLong(node)).toArray());
        // Add-new is rejected on the shareholder tab, because the selected node must act as the
        // investee.
        if (TAB_SHARE_HOLDER.equals(tab)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择被投资单位。", "InvShareRelaListPlugin_15", "fi-bcm-formplugin"));
            return false;
        }
        // Only independent legal organisations other than the member numbered "Entity" pass. A
        // read-only org still returns true but marks the form read-only.
        if (queryOne.getBoolean("isindependentorg") && !queryOne.getString("number").equals("Entity")) {
            // A share case id of 0 blocks add-new and asks the user to pick the case again.
            if (invShareCaseF7Com.getShareCaseId() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("当前方案异常，请重新选择当前方案。", "InvShareRelaListPlugin_23", "fi-bcm-formplugin"));
                return false;
            }
            if (this.checkOrgMemberIsOnlyRead(this.getPageCache().get("nodeSelected"))) {
                isOnlyView.setRecord(true);
            }
            return true;
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("被投资单位必须为独立法人公司！", "InvShareRelaListPlugin_16", "fi-bcm-formplugin"));
            return false;
        }
    }

    private void delRecord() {
        // 权限检测
        if (checkOrgMemberIsOnlyRead(this.getPageCache().get("nodeSelected")) || Objects.nonNull(getPageCache().get(READ_ONLY_CASE))) {
            this.getView().showErrorNotification(ResManager.loadKDString("无写入权限，不能删除。", "InvShareRelaListPlugin_22", "fi-bcm-formplugin"));
            return;
        }
        this.getView().showConfirm(ResManager.loadKDString("确定删除当前节点所有投资关系？", "InvShareRelaListPlugin_17", "fi-bcm-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(BTN_DELETE));

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // Only the delete confirmation is handled, and rows are removed only when the result is
        // Yes.
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        if (BTN_DELETE.equals(callBackId)) {
            MessageBoxResult result = evt.getResult();

            if (result == MessageBoxResult.Yes) {
                String selectId = this.getPageCache().get("nodeSelected");
                DynamicObject queryOne = QueryServiceHelper.queryOne("bcm_entitymembertree", "number,name", new QFilter("id", QCP.equals, LongUtil.toLong(selectId)).toArray());
                if (queryOne == null) {
                    throw new KDBizException(ResManager.loadKDString("无操作记录。", "InvShareRelaListPlugin_18", "fi-bcm-formplugin"));
                }
                // Relations with this investee number are deleted only inside the current model
                // and share case.
                QFBuilder qfBuilder = getIsolationQFilter();
                qfBuilder.and("investeecompany.number", QCP.equals, queryOne.get(NUMBER));
                DeleteServiceHelper.delete("bcm_invsharerela", qfBuilder.toArray());
                // 删除对应的权益变动
                QFilter modelQF = new QFilter("model", "=", getModelId());
                // Change entries for the same investee number are deleted across the whole model,
                // with no share case condition.
                DeleteServiceHelper.delete("bcm_invchangeentry", new QFilter("investeecompany.number", "=", queryOne.get(NUMBER)).and(modelQF).toArray());
                writeOperationLog(getOperationDel(), queryOne.getString(NUMBER), queryOne.getString("name"), getOperationStstusSuccess());
                // Only the list control is redrawn afterwards; the tree is left as it is.
                this.getView().updateView(BILLLIST_STAP);
            }
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // The change form opens for the cached tree node through addNewEvent. The clicked row is
        // used only to log a view of its shareholder.
        this.addNewEvent();
        ListSelectedRow currentRow = ((BillListHyperLinkClickEvent) evt).getCurrentRow();
        QFilter qcf = new QFilter("id", QCP.equals, currentRow.getPrimaryKeyValue());
        DynamicObject data = QueryServiceHelper.queryOne("bcm_invsharerela",
                "shareholder.name,shareholder.number", new QFilter[]{qcf});
        if (null != data) {
            writeOperationLog(getOperationView(), data.getString("shareholder.number"), data.getString("shareholder.name"), getOperationStstusSuccess());
        }
    }

    @Override
    public long getModelId() {
        // Returns 0 when no model is selected. Callers pass that 0 on to filters, config lookups
        // and page ids.
        DynamicObject modelDyn = (DynamicObject) this.getModel().getValue(MODEL);
        return modelDyn == null ? 0 : modelDyn.getLong("id");
    }


}
