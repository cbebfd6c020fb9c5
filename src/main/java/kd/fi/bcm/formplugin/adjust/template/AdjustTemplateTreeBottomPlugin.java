/*
 * Drives the two left-hand trees of an adjustment form: an organization tree rooted at a chosen
 * entity, and a template tree filtered by model, permissions, version and scenario range. Both
 * trees are built through initTree, which chooses its target TreeView, cache keys and follow-up
 * actions from the tab key held in the page cache, so the active tab must be set before a tree is
 * built. Node clicks, selection changes and the selected template id are recorded in the page
 * cache and also sent on as reflective commands to the bcm_adjusttree_bottom form. The selected
 * organizations are kept as a serialized path list whose last entry is the current selection; it
 * is used to restore focus and to expand ancestors on rebuild.
 */
package kd.fi.bcm.formplugin.adjust.template;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.servicehelper.AdjustQueryServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassCache;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.reportlist.cache.ReportRedisCache;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.business.tree.report.TemplateTreeNode;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.adjust.model.ITreePage;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.util.ReportListUtil;
import kd.fi.bcm.formplugin.util.SearchUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

public class AdjustTemplateTreeBottomPlugin  extends AbstractBaseFormPlugin implements TreeNodeClickListener, ITreePage, TabSelectListener {
    /**
     * Built lazily by getCtx from the model and the scenario, year and period custom parameters,
     * then reused for the life of this plugin instance.
     */
    private AdjustOperationContext ctx;

    @Override
    public void afterCreateNewData(EventObject e) {
        // When the viewType custom parameter is Boolean TRUE, the organization tab is hidden; the
        // org tree is still built below.
        if(Boolean.TRUE.equals(getFormCustomParam("viewType"))) getView().setVisible(false, "myorg_tree");
        super.afterCreateNewData(e);
        setDeaultValue();
        // Order matters: the tab cache is still empty here, so getActiveTreeTabKey yields
        // myorg_tree and initTree fills treeview_entity; after activeTreeTab switches the key, the
        // next build fills treeview_template instead.
        buildOrgLeftTree();
        activeTreeTab("myreport_tree");
        buildTemplateLeftTree();
    }

    private void setDeaultValue() {
        // Each value comes through getCommonParam, so a missing or "0" parameter is written as 0
        // rather than null.
        getModel().setValue("cslscheme", getCommonParam("cslscheme"));
        getModel().setValue("scenario", getCommonParam("scenarioId"));
        getModel().setValue("year", getCommonParam("yearId"));
        getModel().setValue("period", getCommonParam("perioId"));
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.<TreeView>getControl("treeview_entity").addTreeNodeClickListener(this);
        this.<TreeView>getControl("treeview_template").addTreeNodeClickListener(this);
        this.<Tab>getControl("tabap").addItemClickListener(this);
        this.<Tab>getControl("tabap").addTabSelectListener(this);
        // The search box entitysearchap works on the template tree and entitysearchap1 on the
        // entity tree; each passes its own tab key so the search state is kept per tree.
        this.<Search>getControl("entitysearchap").addEnterListener(evt -> SearchUtil.searchMember(evt.getText(), false, this.getView(),
                this.getPageCache(), this.<TreeView>getControl("treeview_template"), "myreport_tree"));
        this.<Search>getControl("entitysearchap1").addEnterListener(evt -> SearchUtil.searchMember(evt.getText(), false, this.getView(),
                this.getPageCache(), this.<TreeView>getControl("treeview_entity"), "myorg_tree"));
        // Previous/next buttons for both search boxes share the click handler below.
        addClickListeners("searchbefore", "searchnext", "searchbefore1", "searchnext1");
    }



    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "searchbefore":
            case "searchnext":
                // Moves to the previous or next match in the template tree; the button key tells
                // the helper which direction to take.
                SearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), key, this.<TreeView>getControl("treeview_template"),
                        new String[]{"searchbefore", "searchnext"}, "myreport_tree");
                break;
            case "searchbefore1":
            case "searchnext1":
                SearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), key, this.<TreeView>getControl("treeview_entity"),
                        new String[]{"searchbefore1", "searchnext1"}, "myorg_tree");
                break;
            default:
                break;
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        if (evt.getSource() instanceof TreeView) {
            String currentTab = getActiveTreeTabKey();
            // The tree is chosen from the cached active tab, not from which TreeView raised the
            // event.
            switch (currentTab) {
                case "myreport_tree":
                    templateTreeNodeClick(evt);
                    break;
                default:
                    orgTreeNodeClick(evt);
            }
        }
    }

    @Override
    public void templateTreeNodeClick(TreeNodeEvent e) {
        // The click event is wrapped as a command naming templateTreeNodeClick and flagged
        // reflective before being sent through the view; the local selection is stored afterwards.
        CommandParam com = new CommandParam("bcm_adjusttree_bottom", null, "templateTreeNodeClick", e);
        com.setReFlect(true);
        sendMsg(getView(), com);
        setSelectTmpId((String) e.getNodeId());
    }

    @Override
    public void orgTreeNodeClick(TreeNodeEvent e) {
        CommandParam com = new CommandParam("bcm_adjusttree_bottom", null, "orgTreeNodeClick", e);
        com.setReFlect(true);
        sendMsg(getView(), com);
        // Records the id in the page cache and in the selection path, and sends a second
        // setSelectOrgId command.
        setSelectOrgId((String) e.getNodeId());
    }

    // 在模板树中定位并聚焦指定模板
    @Override
    public void templateTreeNodeCheck(Long templateId) {
        // Reads the model cached under cache_treetemplate by initTree, so the template tree must
        // have been built before this is called.
        TreeModel treeModel = getTreeModel(getView(),"cache_treetemplate");
        ITreeNode tempNode = treeModel.searchByNodeId(String.valueOf(templateId));
        // Focusing needs the parent id, so the located node must have a parent; the empty string
        // is passed as the node text.
        this.<TreeView>getControl("treeview_template").focusNode(new TreeNode(tempNode.getParent().getId(),tempNode.getId(),""));
    }



    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // A change of showorgtype rebuilds only the tree of the active tab; every other property
        // is passed to the base plugin.
        if ("showorgtype".equals(key)) refreshTree();
        else {
            super.propertyChanged(e);
        }

    }

    private void refreshTree() {
        String currentTab = getActiveTreeTabKey();
        switch (currentTab) {
            case "myreport_tree":
                buildTemplateLeftTree();
                break;
            default:
                buildOrgLeftTree();
        }

    }

    /**
     * 构建以所选组织为根的组织树
     */
    private void buildOrgLeftTree() {

        // The subtree root is the entity given by the selectOrgId custom parameter, looked up in
        // the member cache of the current model.
        IDNumberTreeNode selectOrg = MemberReader.findEntityMemberById(Long.valueOf(getModelId()), getCommonParam("selectOrgId"));
        String showType = (String) getModel().getValue("showorgtype");
        AbstractTreeNode<Object> root = (AbstractTreeNode<Object>) initOrgTree(getModelId(), showType, false, true);
        // Re-roots the tree at the selected organization, so only it and its descendants are
        // shown.
        if (root != null) root = (AbstractTreeNode<Object>) root.getTreeNode(selectOrg.getId().toString(), 999);
        if (root == null) {
            ((TreeView) (Object) getControl("treeview_entity")).deleteAllNodes();
            getView().showTipNotification(ResManager.loadKDString("无任何可用组织。", "AdjustTemplateTreeBottomPlugin_3", "fi-bcm-formplugin",
                    new Object[0]));
        } else {
            // With the isRADJ custom parameter set, all children are removed before initTree runs.
            if (getFormCustomParam("isRADJ", false)) root.removeAll();
            initTree(root);
        }

    }

    @Override
    public boolean isIgnoreOrgPermFilter() {
        // Relational-process business types skip the organization permission filter; the same
        // check hides the org tree root in initTree.
        return  OrgRelaProcessMembPool.isRelaProcess(getBusinessTypeEnum().getProcessNumber());
    }


    private void buildTemplateLeftTree() {

        // Catalog filter: catalogs of this model that are template catalogs, or the node whose
        // number is root.
        QFBuilder calBuilder = new QFBuilder("model", "=", getCtx().getModelId());
        calBuilder.add(new QFilter("catalogtype", "=", TemplateCatalogTypeEnum.TEMPLATECATALOG.getType())
                .or("number", "=", "root"));
        // Unless the page cache marks the user as root, catalogs from the no-permission map are
        // excluded.
        if (!StringUtil.equals("true", getPageCache().get("isroot")))
            calBuilder.and("id", "not in", PermClassCache.getPermissionMap(getPageCache(), DataTypeEnum.NO.getIndex())); //无权限的不显示
        DynamicObjectCollection doc = ReportListUtil.getCollection("bcm_templatecatalog", calBuilder.toArray(), "sequence");
        QFBuilder tmpBuilder = new QFBuilder();
        tmpBuilder.add("model", "=", this.getCtx().getModelId());
        tmpBuilder.add("usage", "=", "1");
        tmpBuilder.add("status", "=", "1");
        // Enabled, in-use templates saved by dimension, excluding the MSN, OTHERWP and
        // DYNAMICREPORT types.
        tmpBuilder.add("templatetype", "not in",
                new String[]{Integer.toString(TemplateTypeEnum.MSN.getType()), Integer.toString(TemplateTypeEnum.OTHERWP.getType()), Integer.toString(TemplateTypeEnum.DYNAMICREPORT.getType())});
        tmpBuilder.add("issavebydim","=","1");
        // Users without root permission on the model also lose the template ids listed under key
        // "1" of the template permission map.
        if (!MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()),
                String.valueOf(getModelId()))){
            tmpBuilder.add("id",
                    "not in"
                    ,PermClassEntityHelper.getPermissionMap("bcm_templateentity", String.valueOf(getModelId()),
                            String.valueOf(getUserId())).get("1"));}
        // getCommonParam turns missing parameters into 0, so the comparisons with 0L below act as
        // "not supplied" checks.
        Long scenarioId =getCommonParam("scenarioId");
        Long yearId = getCommonParam("yearId");
        Long perioId = getCommonParam("perioId");

        Set<Long> tmplPkids = QueryServiceHelper.queryPrimaryKeys("bcm_templateentity", tmpBuilder.toArray(), null, -1).stream().map(pkid -> LongUtil.toLong(pkid)).collect(Collectors.toSet());
        if (yearId != 0L && perioId != 0L){
            // When both year and period are given, only ids found among the values of the
            // versioned-template map survive; e.g. ids {1,2,3} with map values {2,3} leave {2,3}.
            tmplPkids.retainAll(TemplateUtil.getRightTplIdByVersioned(getModelId(),yearId,perioId,tmplPkids).values());
        }
        // 模板适用范围过滤
        if (scenarioId != 0L) {
            // Scenario range check: templates whose range does not contain the scenario are
            // removed from the id set.
            List<TemplateModel> templateModelList = ReportRedisCache.queryTemplateModelFromCache(tmplPkids, getModelId(), false);
            templateModelList.forEach(p -> {
                if (!TemplateRangeService.isInnerRange("bcm_scenemembertree", p, scenarioId)) {
                    tmplPkids.remove(p.getId());
                }
            });
        }

        // The builder is cleared and reused so that the supplier passed as tmpBuilder::toArray
        // yields only the final id filter.
        tmpBuilder.clear();
        tmpBuilder.add("id", "in", tmplPkids);

        TemplateTreeNode root = new TemplateTreeNode("0", ResManager.loadKDString("全部", "AdjustTemplateTreeBottomPlugin_2", "fi-bcm-formplugin",
                new Object[0]));
        // Catalogs form the branches and the surviving templates the leaves; the root keeps id "0"
        // and is opened.
        root = TreeBuilder.getTemplateTreeNew(doc, root, tmpBuilder::toArray, "2", null);
        root.SetIsOpened(true);
        root.setId("0");
        initTree((AbstractTreeNode) root);
    }

    private void initTree(AbstractTreeNode<Object> root) {
            // The tab key decides which TreeView, page cache key and follow-up actions are used.
            String currentTab = getActiveTreeTabKey();
        if (root != null) {
            // Nothing is drawn when the root has no children list; the view keeps its previous
            // nodes.
            if (root.getChildren() == null) return;
            TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel(root);
            TreeNode selectNode = findCacheNode(root);
            TreeNode rootTreeNode = null;
            if ("myorg_tree".equals(currentTab)) {
                TreeView treeView = getControl("treeview_entity");
                // Nodes are drawn first, then the cached selection is focused and the ancestors of
                // every path entry are expanded.
                rootTreeNode = treemodel.buildEntryTree(treeView);
                treeView.focusNode(selectNode);
                expandAllSelected(treemodel, treeView);
                // The tree model is cached so later lookups can search nodes without rebuilding.
                treemodel.ache2page(getPageCache(), "cache_treeentity");
                // 同步选中的组织节点
                orgTreeNodeClick(new TreeNodeEvent(new Object(), selectNode.getParentid(), selectNode.getId()));
                if (OrgRelaProcessMembPool.isRelaProcess(getBusinessTypeEnum().getProcessNumber())) {
                    this.<TreeView>getControl("treeview_entity").setRootVisible(false);
                }


            } else if ("myreport_tree".equals(currentTab)) {
                TreeView treeView = getControl("treeview_template");
                rootTreeNode = treemodel.buildEntryTree(treeView);
                treeView.focusNode(selectNode);
                // Stores the focused template id and sends it on; when nothing was found this is
                // "0".
                setSelectTmpId(selectNode.getId());


                treemodel.ache2page(getPageCache(), "cache_treetemplate");
            }
            // The built root node is stored as JSON under the tab key itself.
            getPageCache().put(currentTab, SerializationUtils.toJsonString(rootTreeNode));


        }

    }


    /**
     * Picks the node to focus: on the org tab the last path entry, otherwise a fallback; on the
     * template tab the stored template id.
     */
    private TreeNode findCacheNode(AbstractTreeNode<Object> root) {
        String currentTab = getActiveTreeTabKey();
        String selectnode = null;
        if ("myorg_tree".equals(currentTab)) {
            List<String> selectOrgPath = getSelectOrgPath();
            if (selectOrgPath.isEmpty()) {
                if (OrgRelaProcessMembPool.isRelaProcess(getBusinessTypeEnum().getProcessNumber())) {
                    // With an empty path, relational processes start on the first child of the
                    // root, or null when there are none.
                    selectnode = CollectionUtils.isEmpty(root.getChildren()) ? null : root.getChildren().get(0).getId();
                } else {
                    Long adjustId = LongUtil.toLong(getCommonParam("id"));
                    if (adjustId == 0) {
                        // A new adjustment (id parameter 0) uses the selectedNodeId form
                        // parameter.
                        selectnode = (String) getFormCustomParam("selectedNodeId");
                    } else {
                        // For an existing adjustment, only the first row's entity is read and used
                        // as the default node.
                        try (DataSet ds = AdjustQueryServiceHelper.queryAdjustEntryDataSet(Collections.singleton("entity"),
                                new QFBuilder("adjust", "=", adjustId), null, 1)) {
                            if (ds.hasNext()) {
                                selectnode = ds.next().getString("entity");
                            }
                        }
                    }
                    // If the chosen entity is not found under the current root, the root itself is
                    // selected.
                    if (root.getTreeNode(selectnode, 10) == null) selectnode = root.getId();
                }
            } else {
                selectnode = selectOrgPath.get(selectOrgPath.size() - 1);
            }

        } else if ("myreport_tree".equals(currentTab)) {
            selectnode = getSelectTmpId() == null ? null : getSelectTmpId();
        }
        ITreeNode node = root.getTreeNode(selectnode, 999);
        // When the id is missing or null, a placeholder with parent and id "0" is returned.
        if (node == null) return new TreeNode("0", "0", "");
        // A node without a parent is reported under parent "0".
        return new TreeNode(node.getParent() == null ? "0" : node.getParent().getId(), node.getId(), "");
    }

    /**
     * Expands every ancestor below the root for each path entry. Example: path [C], C under B, B
     * under R: parentid B is expanded, then parentid becomes R and the loop stops.
     */
    private void expandAllSelected(TreeModel<AbstractTreeNode<Object>> treemodel, TreeView treeView) {
        List<String> selects = getSelectOrgPath();
        OrgTreeNode root = (OrgTreeNode) treemodel.getRoot();
        for (String nodeid : selects) {
            OrgTreeNode node = (OrgTreeNode) treemodel.searchByNodeId(nodeid);
            if (node == null) continue;
            // Missing ids and the root itself are skipped, as the root has no parent to walk.
            if (node.getId() == null || node.getId().equals(root.getId())) continue;
            String parentid = node.getParent().getId();
            while (!parentid.equals(root.getId())) {
                treeView.expand(parentid);
                node = (OrgTreeNode) node.getParent();
                parentid = node.getParent().getId();

            }
        }
    }


    private QFBuilder getOrgQfBuilder() {
        // Builds an organization filter excluding exchange-rate members, and for self-level adjust
        // or offset business types also non-leaf members.
        QFBuilder qfBuilder = new QFBuilder("isexchangerate", "=", "0");
        if (BusinessTypeEnum.ADJUSTSELFLEVEL == getBusinessTypeEnum() ||
                BusinessTypeEnum.OFFSETSELFLEVEL == getBusinessTypeEnum()) {
            qfBuilder.add("isleaf", "=", "0");
        }
        return qfBuilder;
    }

    private BusinessTypeEnum getBusinessTypeEnum() {
        // Resolved by name from the bussinessType custom parameter.
        return BusinessTypeEnum.searchByName((String) getView().getFormShowParameter().getCustomParam("bussinessType"));

    }

    /**
     * 获取调整单操作上下文
     *
     * @return AdjustOperationContext 调整单操作上下文
     */
    public AdjustOperationContext getCtx() {
        if (ctx == null) {
            ctx = new AdjustOperationContext(getModelId(), getCommonParam("scenarioId"), getCommonParam("yearId"),
                    getCommonParam("perioId"));
        }

        return ctx;
    }

    private Long getCommonParam(String param) {
        // Missing or "0" parameters give 0; any other value is parsed with Long.parseLong, so a
        // non-numeric value throws.
        return getView().getFormShowParameter().getCustomParam(param) == null
                || "0".equals(getView().getFormShowParameter().getCustomParam(param).toString()) ? 0 :
                Long.parseLong(getView().getFormShowParameter().getCustomParam(param).toString());
    }


    @Override
    public void setSelectTmpId(String selectTmpId) {
        // The id is kept in the page cache and also sent on as a setSelectTmpId command.
        getPageCache().put("templateselectedNodeId", selectTmpId);
        CommandParam com = new CommandParam("bcm_adjusttree_bottom", null, "setSelectTmpId",selectTmpId);
        com.setReFlect(true);
        sendMsg(getView(), com);
    }

    @Override
    public String getSelectTmpId() {
        return getPageCache().get("templateselectedNodeId");
    }

    @Override
    public String getSelectOrgId() {
        return getPageCache().get("selectOrgId");
    }

    @Override
    public void setSelectOrgId(String selectOrgId) {
        // Removing before adding keeps each id once and puts the newest selection last; e.g. [A,B]
        // with A selected becomes [B,A].
        List<String> selectnodes = getSelectOrgPath();
        selectnodes.remove(selectOrgId);
        selectnodes.add(selectOrgId);
        // The path is stored as serialized bytes because the page cache holds strings only.
        getPageCache().put("selectOrgPathStr", ObjectSerialUtil.toByteSerialized(selectnodes));
        getPageCache().put("selectOrgId", selectOrgId);
        CommandParam com = new CommandParam("bcm_adjusttree_bottom", null, "setSelectOrgId", selectOrgId);
        com.setReFlect(true);
        sendMsg(getView(), com);

    }

    public List<String> getSelectOrgPath() {
        String selectOrgStr = getPageCache().get("selectOrgPathStr");
        // An absent cache entry yields a fresh empty list, so callers can add to it.
        return selectOrgStr == null ? new ArrayList<>(5) : (List<String>) ObjectSerialUtil.deSerializedBytes(selectOrgStr);
    }

    @Override
    public void tabSelected(TabSelectEvent e) {
        // Only the cached key changes; this key is what treeNodeClick, refreshTree and initTree
        // read.
        setActiveTreeTab(e.getTabKey());

    }

    @Override
    public String getActiveTreeTabKey() {
        String tabKey = getPageCache().get("tabSelected");
        // Without a stored key the org tab is assumed.
        return StringUtils.isEmpty(tabKey) ? "myorg_tree" : tabKey;
    }

    @Override
    public void activeTreeTab(String tabKey) {
        // The tab control always shows the template tab, while the cache records the key passed
        // in.
        this.<Tab>getControl("tabap").activeTab("myreport_tree");
        setActiveTreeTab(tabKey);
    }

    private void setActiveTreeTab(String tabKey) {
        getPageCache().put("tabSelected", tabKey);
    }

    @Override
    public String getSender() {
        // The form id of this view identifies it as the sender of the commands.
        return getView().getFormShowParameter().getFormId();
    }
}
