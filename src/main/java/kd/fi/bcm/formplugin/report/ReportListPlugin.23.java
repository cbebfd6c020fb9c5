package kd.fi.bcm.formplugin.report;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.template.TemplatePermCrossUtil;
import kd.fi.bcm.business.template.model.RightVersionTemplateParams;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.business.tree.report.TemplateTreeNode;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.spread.common.util.StringUtil;

public class ReportListPlugin extends AbstractBaseListPlugin
        implements TabSelectListener, TreeNodeClickListener, IRefreshList, MainPage {

    //没有主体结构树，组织list
    private boolean withoutOrgTree = false;

    private void searchMember(String text, boolean isentity) {
        List<String> list = new ArrayList<>(10);
        TreeView treeView;
        TreeModel<? extends AbstractTreeNode<Object>> treeModel;
        if (isentity) {
            treeView = this.getControl("treeview_entity");
            treeModel = TreeModel.toTreeModel(this.getPageCache(), "cache_treeentity");

        } else if (isCycleTablesView()) {
            treeView = this.getControl("treeview_cycletables");
            treeModel = TreeModel.toTreeModel(this.getPageCache(), "cache_treecycletables");
        } else {
            treeView = this.getControl("treeview_template");
            treeModel = TreeModel.toTreeModel(this.getPageCache(), "cache_treetemplate");
        }
        if (treeModel == null) {
            this.getView().showTipNotification(MessageConstant.getNO_DATA());
            return;
        }
        ITreeNode root = treeModel.getRoot();
        List<? extends AbstractTreeNode<Object>> lists = treeModel
                .seekAllChildrenIf(root.getId(),
                        p -> (p.getName()).toLowerCase(Locale.ENGLISH).contains(text.toLowerCase(Locale.ENGLISH)));
        for (AbstractTreeNode<Object> node : lists)
            list.add(node.getId());
        if (!list.isEmpty()) {
            if (isentity) {
                // Each tree keeps its own match list and focus index. The index restarts at 0, the
                // first match, which is the one focused below.
                this.getPageCache().put("llist", SerializationUtils.toJsonString(list));
                this.getPageCache().put("lfocus", "0");
            } else if (isCycleTablesView()) {
                this.getPageCache().put("clist", SerializationUtils.toJsonString(list));
                this.getPageCache().put("cfocus", "0");
            } else {
                this.getPageCache().put("rlist", SerializationUtils.toJsonString(list));
                this.getPageCache().put("rfocus", "0");
            }
            String focusnode = list.get(0);
            ITreeNode<Object> parent = treeModel.searchByNodeId(focusnode).getParent();
            String parentId = (parent == null) ? null : parent.getId();
            treeView.focusNode(new TreeNode(parentId, focusnode, ""));
            treeView.treeNodeClick(parentId, focusnode);
            String temp;
            // Walk up from the first match's parent, expanding each ancestor until a node with no
            // parent is reached.
            while (parentId != null) {
                temp = parentId;
                treeView.expand(temp);
                if ((treeModel.searchByNodeId(temp).getParent()) == null)
                    return;
                parentId = treeModel.searchByNodeId(temp).getParent().getId();
            }
            return;
        }
        this.getPageCache().remove("llist");
        this.getView().showTipNotification(
                ResManager.loadKDString("暂无相关数据。", "ReportListPlugin_82", "fi-bcm-formplugin", new Object[0]));
    }

    //广度优先遍历节点
    public static Queue<ITreeNode<Object>> getQueue(ITreeNode<Object> root) {
        // Breadth-first order puts the root first, then each level in turn. For root A with
        // children B and C, and D under B, the result is A, B, C, D. getChildren must not return
        // null.
        Queue<ITreeNode<Object>> queue = new LinkedList<>();
        Queue<ITreeNode<Object>> result = new LinkedList<>();
        queue.add(root);
        while (!queue.isEmpty()) {
            ITreeNode<Object> node = queue.poll();
            result.add(node);
            List<ITreeNode<Object>> children = node.getChildren();
            if (!children.isEmpty())
                for (ITreeNode<Object> child : children)
                    queue.add(child);
        }
        return result;
    }

    private Map<Long, Set<Long>> delNoOrgMember(Map<Long, Set<Long>> distributeMap, Set<Long> orgRangeBaseMember) {
        Map<Long, Set<Long>> distributeMapTemp = new HashMap<>();
        distributeMap.forEach((p, v) -> {
            if (v != null && !v.isEmpty()) {
                // retainAll changes the caller's sets in place. Entries whose set is null or empty
                // are dropped. A set emptied here is still kept: {7:{1,2}, 8:{3}, 9:{}} with range
                // {2} gives {7:{2}, 8:{}}.
                v.retainAll(orgRangeBaseMember);
                distributeMapTemp.put(p, v);
            }
        });
        return distributeMapTemp;
    }

    private Set<Long> getOrgRangeBaseMember(Set<Long> allOrgIds) {
        Set<Long> realOrgIdSet = getOrgRangeBaseMemberIn(allOrgIds);
        if (realOrgIdSet == null) {
            return new HashSet<>(16);
        }
        return realOrgIdSet;
    }

    private Set<Long> getOrgRangeBaseMemberIn(Set<Long> allOrgIds) {
        // The result is kept in the thread cache under one fixed key. Within the same thread,
        // allOrgIds only shapes the result on the first call, and later calls get that first set
        // back.
        return ThreadCache.get("getOrgRangeBaseMember", () -> {
            Set<Long> selectOrgIdSet = QueryMemberDetailsHelper.change2BaseMember(getOrgRange());
            Set<Long> realOrgIdSet = new HashSet<>(16);
            for (Long orgId : selectOrgIdSet) {
                if (allOrgIds.contains(orgId))
                    realOrgIdSet.add(orgId);
            }
            if (realOrgIdSet.isEmpty()) {
                // An empty intersection becomes null inside the cache. getOrgRangeBaseMember turns
                // it back into a fresh empty set, so callers never see null.
                return null;
            }
            return realOrgIdSet;
        });
    }

    //获取组织范围
    private Set<Long> getOrgRange() {
        // Without an org tree, the range is only the selected entity, or empty when nothing is
        // selected.
        if (withoutOrgTree) {
            DynamicObject selectedEntity = getSelectedEntity();
            if (selectedEntity == null) {
                return new HashSet<>(16);
            }
            return Sets.newHashSet(selectedEntity.getLong("id"));
        }
        Set<Long> orgRange = new HashSet<>();
        String scope_cache = (String) getValue("combofield");
        ReportListPlugin.TabInfo orgTabInfo = getTabInfo("orgTabInfo");
        long selectOrgId = orgTabInfo.id;
        // "me" means the selected org alone. "alllevel" means the node and everything below it.
        // "allleaf" means only the leaves below it. Any other value means only the direct
        // children, without the node itself.
        if (StringUtil.equals("me", scope_cache)) {
            orgRange.add(selectOrgId);
            return orgRange;
        }
        TreeModel<?> tm = TreeModel.toTreeModel(this.getPageCache(), "cache_treeentity");
        OrgTreeNode root = (OrgTreeNode) tm.getRoot();
        ITreeNode<Object> treeNode = root.getTreeNode(selectOrgId + "", 99);
        if ("alllevel".equals(scope_cache)) {
            if (!(treeNode == null)) {
                getAllChildren(treeNode, orgRange);
            }
        } else if ("allleaf".equals(scope_cache)) {
            if (!(treeNode == null)) {
                getAllLeafChildren(treeNode, orgRange);
            }
        } else {
            if (treeNode == null) {
                return orgRange;
            }
            List<ITreeNode<Object>> children = treeNode.getChildren();
            children.forEach(e -> orgRange.add(ConvertUtil.convertStrToLong(e.getId())));
        }
        return orgRange;
    }

    //获取下级全部
    public void getAllChildren(ITreeNode<Object> root, Set<Long> set) {
        // Each visited node and its direct children are added. The set absorbs the ids added
        // twice.
        root.iterate(999, v -> {
            set.add(ConvertUtil.convertStrToLong(v.getId()));
            if (!v.isLeaf()) {
                List<ITreeNode<Object>> children = v.getChildren();
                Iterator<ITreeNode<Object>> iterator = children.iterator();
                while (iterator.hasNext()) {
                    ITreeNode<Object> child = iterator.next();
                    set.add(ConvertUtil.convertStrToLong(child.getId()));
                }
            }
        });
    }

    // 下级仅末级
    public void getAllLeafChildren(ITreeNode<Object> root, Set<Long> set) {
        // Non-leaf nodes are never added. A leaf may be added once as a visited node and once as a
        // child, which the set absorbs.
        root.iterate(999, v -> {
            if (v.isLeaf()) {
                set.add(ConvertUtil.convertStrToLong(v.getId()));
            }
            if (!v.isLeaf()) {
                List<ITreeNode<Object>> children = v.getChildren();
                Iterator<ITreeNode<Object>> iterator = children.iterator();
                while (iterator.hasNext()) {
                    ITreeNode<Object> child = iterator.next();
                    if (child.isLeaf()) {
                        set.add(ConvertUtil.convertStrToLong(child.getId()));
                    }
                }
            }
        });
    }

    public TabInfo getTabInfo(String tabKey) {
        String tabCache = getPageCache().get(tabKey);
        if (StringUtils.isNotEmpty(tabCache))
            return SerializationUtils.fromJsonString(tabCache, TabInfo.class);
        // Never returns null. When nothing is cached, a new TabInfo is built for the current view.
        return new TabInfo(isCycleTablesView());
    }

    private void treeNodeClickCache(String selectedNodeId, String treeviewId) {
        if ("treeview_template".equals(treeviewId) || "treeview_cycletables".equals(treeviewId)) {
            Map<String, String> tabMap = getTabMap("treeview_template".equals(treeviewId) ? "tabpageap_template" : "tabpageap_cycletables");
            TreeModel<AbstractTreeNode<Object>> tempTreeModel = TreeModel.toTreeModel(this.getPageCache(), tabMap.get("cache_key"));
            AbstractTreeNode<Object> tempNode = tempTreeModel.searchByNodeId(selectedNodeId);
            if (tempNode == null) {
                return;
            }
            boolean isSelectRoot = ((TemplateTreeNode) tempNode).isIstemplate();
            if (isSelectRoot && isShowCTStatus()) {
                //选中模板状态要将管理查询-模板/周期表默认设置为模板状态
                this.getModel().setValue("combofield_ct", "templatestatus");
            }
            // The "root" id is stored as 0. Any other id must parse as a long. Here the flag is
            // the negation of isIstemplate, while the org branch stores whether the node has no
            // parent.
            this.getPageCache().put("treeview_template".equals(treeviewId) ? "tempTabInfo" : "ctTabInfo",
                    SerializationUtils.toJsonString(new TabInfo("root".equals(selectedNodeId) ? 0L : Long.parseLong(selectedNodeId), tempNode.getName(), !isSelectRoot)));
        } else {
            TreeModel<AbstractTreeNode<Object>> orgTreeModel = TreeModel.toTreeModel(this.getPageCache(), "cache_treeentity");
            AbstractTreeNode<Object> treeNode = orgTreeModel.searchByNodeId(selectedNodeId);
            if (treeNode == null) {
                return;
            }
            OrgTreeNode orgNode = ((OrgTreeNode) treeNode);
            if (orgNode != null) {
                boolean isSelectRoot = orgNode.getParent() == null;
                this.getPageCache().put("orgTabInfo", SerializationUtils.toJsonString(new TabInfo("root".equals(selectedNodeId) ? 0L : Long.parseLong(selectedNodeId), orgNode.getName(), isSelectRoot)));
            }
        }
    }
    
    /**
     * 未选择的tab更新tree缓存
     */
    private void refreshNoSelectedTabTreeCache(String currentTab) {
        //选择组织时构建模板TREE，其他构建主体结构树
        AbstractTreeNode<Object> root = StringUtils.equals(currentTab, "tabpageap_entity") ? buildTreeCache(isCycleTablesView() ? "tabpageap_cycletables" : "tabpageap_template")
                : buildTreeCache("tabpageap_entity");
        if (root != null) {
            cacheTabInfo(root, StringUtils.equals(currentTab, "tabpageap_entity") ?
                    (isCycleTablesView() ? "tabpageap_cycletables" : "tabpageap_template")
                    : "tabpageap_entity");
        }
    }

    private boolean hasSelectOrg() {
        // An id of 0 is what a click on "root" stores, so it counts as no org selected. The entity
        // tree must also be cached.
        return getTabInfo("orgTabInfo") != null && getTabInfo("orgTabInfo").id != 0L && getPageCache().get("cache_treeentity") != null;
    }

    /**
     * 填充报表状态OrgTreeNode
     * @param root
     */
    private void fillReportStatus(OrgTreeNode root){
        if (isShowReportStatus()){
            HashMap<String, Long> f7IdMap = getF7id(null);
            if (f7IdMap != null){
                RightVersionTemplateParams params = new RightVersionTemplateParams(f7IdMap.get("modelf7id"), f7IdMap.get("scenariof7id"), f7IdMap.get("yearf7id")
                        , f7IdMap.get("periodf7id"), f7IdMap.get("currencyf7id"), true);
                // The initial fill passes an empty org id set.
                params.setOrgIds(new HashSet<>());
                kd.fi.bcm.business.util.TemplateUtil.fillReportStatus(params, root);
            }
        }
    }
    /**
     * 填充报表状态OrgTreeNode
     * @param orgId
     */
    private void fillReportStatus(Set<Long> orgId){
        // Nothing is filled when the org id set is empty or the status display is off.
        if (isShowReportStatus() && org.apache.commons.collections.CollectionUtils.isNotEmpty(orgId)){
            HashMap<String, Long> f7IdMap = getF7id(null);
            if (f7IdMap != null){
                String currentTab = getPageCache().get("tabSelected");
                RightVersionTemplateParams params = new RightVersionTemplateParams(f7IdMap.get("modelf7id"), f7IdMap.get("scenariof7id"), f7IdMap.get("yearf7id")
                        , f7IdMap.get("periodf7id"), f7IdMap.get("currencyf7id"), true);
                TreeModel<?> tm = TreeModel.toTreeModel(this.getPageCache(), "cache_treeentity");
                if (tm == null || tm.getRoot() == null){
                    return;
                }
                OrgTreeNode root = (OrgTreeNode) tm.getRoot();
                params.setOrgIds(orgId);
                Set<String> ids = kd.fi.bcm.business.util.TemplateUtil.fillReportStatus(params, root);
                // The root is re-cached after statuses are filled, so later reads of
                // cache_treeentity see them.
                cacheRoot("tabpageap_entity", root);
                //更新选项卡树状态
                if ("tabpageap_entity".equals(currentTab)){
                    Map<String, String> tabMap = getTabMap(currentTab);
                    if (tabMap == null || tabMap.isEmpty()){
                        return;
                    }
                    if (org.apache.commons.collections.CollectionUtils.isNotEmpty(ids)){
                        TreeView treeView = this.getControl(tabMap.get("tree_key"));
                        TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel<>(root);
                        List<TreeNode> nodes = new ArrayList<>(16);
                        // Only nodes whose ids came back from the status fill are sent to the
                        // view.
                        findTreeNodeByIds(nodes, ids, treemodel.buildEntryTree(treeView));
                        treeView.updateNodes(nodes);
                        expandAllSelected(treemodel, treeView);
                    }
                 } else { // 当选择了主体结构树再选择报表模板时候需要重新组装树结构
                    refreshTabInfo(currentTab);
                }
            }
        }
    }
    /**
     * Recursive pre-order walk. A node is collected before its children.
     */
    private void findTreeNodeByIds(List<TreeNode> nodes, Set<String> ids, TreeNode treeNode){
        if (ids.contains(treeNode.getId())){
            nodes.add(treeNode);
        }
        if (treeNode.getChildren() != null && !treeNode.getChildren().isEmpty()){
            treeNode.getChildren().forEach(e -> findTreeNodeByIds(nodes, ids, e));
        }
    }

    private boolean isShowReportStatus(){
        // Status display is off in report query mode and is otherwise controlled by the model's
        // CM050 parameter.
        return !isFromReportQuery() && ConfigServiceHelper.getBoolParam(getModelId(), "CM050");
    }

    private AbstractTreeNode<Object> buildTreeCache(String currentTab) {
        String showType = this.getPageCache().get(isCycleTablesView() ? "showcttype" : "showtmptype");
        if (StringUtils.equals("tabpageap_template", currentTab)
                || StringUtils.equals("tabpageap_cycletables", currentTab)
                || StringUtils.equals("tabpageap_usertask", currentTab)) {
            DynamicObjectCollection rootNodecollection = getTreeListORM(currentTab, getModelId());
            // No catalog rows means a tip and a null root. Callers such as
            // refreshNoSelectedTabTreeCache skip caching on null.
            if (rootNodecollection == null || rootNodecollection.isEmpty()) {
                showNullTreeTip(currentTab);
                return null;
            }
            // For the user task tab this bare "全部" node is what gets cached and returned.
            AbstractTreeNode<Object> root = new TemplateTreeNode("root",
                    ResManager.loadKDString("全部", "ReportListPlugin_83", "fi-bcm-formplugin", new Object[0]));
            //报表模板树
            if (StringUtils.equals("tabpageap_template", currentTab)
                    || StringUtils.equals("tabpageap_cycletables", currentTab)) {
                QFilter qFilter = TemplatePermCrossUtil.getCommonTemplateQfilter(true, getModelId(), true);
                GuidePageUtils.filterCatalogTree(this.getView(), qFilter);
                HashMap<String, Long> f7IdMap = getF7id(null);
                Set<Long> rTempIds = new HashSet<>(16);
                boolean isCycleTables = StringUtils.equals("tabpageap_cycletables", currentTab);
                boolean flag = false;
                //报表模板树过滤有权限的模板
                if (f7IdMap != null && !isCycleTables) {
                    // flag records that rTempIds came from a permission filter, and it is passed
                    // on to filterNoPermTemplates.
                    flag = true;
                    TemplatePermCrossUtil.getTemplateQFilterForReportList(qFilter, rTempIds, f7IdMap);
                }
                //周期表按所选组织范围取模板
                Set<Long> orgrange = new HashSet<>(10);
                Map<Long, Set<Long>> disMaps = new HashMap<>(16);
                if (hasSelectOrg() && isCycleTables) {
                    TreeModel<?> tm = TreeModel.toTreeModel(this.getPageCache(), "cache_treeentity");
                    OrgTreeNode orgroot = (OrgTreeNode) tm.getRoot();
                    Set<Long> orgIds = getSelectedOrgIds(orgroot);
                    // The selected org ids are narrowed to the base members inside the chosen
                    // scope.
                    orgrange = getOrgRangeBaseMember(orgIds);
                    Set<Long> allTempIds = TemplatePermCrossUtil.getAllTemplateIds(getModelId(), isFromReportQuery(), false);
                    disMaps = getDistributeMapFromCacheNew(getModelId(), allTempIds, orgrange);
                    disMaps = delNoOrgMember(disMaps, orgrange);
                    // Candidate templates are those distributed to the range plus those that
                    // already have a report for an org in the range.
                    Set<Long> tempIds = new HashSet<>(disMaps.keySet());
                    DynamicObjectCollection reportColls = QueryServiceHelper.query(ReportListPlugin.class.getName(), "bcm_reportentity", "id,template.id", new QFilter[]{
                                    new QFilter("entity", "in", orgrange), getFilter(getF7id(null)), getReportTypeFilter()
                            }
                            , null);
                    if (reportColls != null) {
                        Set<Long> exitReportTmpIds = reportColls.stream().map(r -> r.getLong("template.id")).collect(Collectors.toSet());
                        tempIds.addAll(exitReportTmpIds);
                    }
                    // For cycle tables the permission ids from the template path are discarded and
                    // rebuilt from the versioned template mapping.
                    rTempIds = new HashSet<>(16);
                    if (f7IdMap != null) {
                        Map<Long, Long> source2Right = kd.fi.bcm.business.util.TemplateUtil.getRightTplIdByVersioned(f7IdMap.get("modelf7id"), f7IdMap.get("yearf7id"), f7IdMap.get("periodf7id"), tempIds);
                        // The currency lookup covers both the selected ids and their base members.
                        Set<Long> orgrange_final = new HashSet<>(orgIds);
                        orgrange_final.addAll(orgrange);
                        // The returned value is not used here. The call only fills the thread
                        // cache under "org_curr".
                        ThreadCache.get("org_curr", () -> {
                            return (DimensionUtil.getCurrencyDynasByModelId(getModelId(), orgrange_final, f7IdMap.get("yearf7id"), f7IdMap.get("periodf7id")));
                        });
                        rTempIds = new HashSet<>(source2Right.values());
                        handleTemplates(rTempIds);
                        flag = true;
                    }
                }

                // On the template tab the report-query argument is always true. Only cycle tables
                // pass the real mode.
                TemplatePermCrossUtil.filterNoPermTemplates(qFilter, rTempIds, getModelId(), isCycleTables, isCycleTables ? isFromReportQuery() : true, flag);
                if (withoutOrgTree) {
                    root = TreeBuilder.getTemplateTreeNew(rootNodecollection, (TemplateTreeNode) root, showType);
                } else if (isCycleTables) {
                    Map<Long, Pair<Long, String>> org_curr = new HashMap<>(16);
                    Pair<Boolean, QFilter> booleanQFilterPair = dealEcOrDc(orgrange, org_curr);
                    QFilter currencyfilter = booleanQFilterPair.p2;
                    boolean isEcCurrency = booleanQFilterPair.p1;
                    root = TreeBuilder.getCycleTablesTree(rootNodecollection, (TemplateTreeNode) root, () -> new QFilter[] { qFilter }, showType
                            , null, getModelId(), orgrange, getFilter(getF7id(null))
                            , rTempIds, isEcCurrency, org_curr, currencyfilter, isFromReportQuery());
                } else {
                    root = TreeBuilder.getTemplateTreeNew(rootNodecollection, (TemplateTreeNode) root, () -> new QFilter[] { qFilter }, showType, null);
                    // An empty template tree still gets cached, but the user is told there is
                    // nothing to show.
                    if (root != null && root.getChildren().isEmpty()) {
                        showNullTreeTip(currentTab);
                    }
                }
                root = (TemplateTreeNode) TreeBuilder.setOpen(root);
            }
            cacheRoot(currentTab, root);
            return root;
        } else {
            showType = this.getPageCache().get("showorgtype");
            OrgTreeNode root = initOrgTree(getModelId(), showType, isCsl(), true);
            if (root == null) {
                showNullTreeTip(currentTab);
                return null;
            }
            fillReportStatus(root);
            //初始主体结构树默认展开下级第一个节点
            if (DimTypesEnum.ENTITY.getNumber().equals(root.getNumber())
                    && root.getChildren() != null && !root.getChildren().isEmpty()) {
                TreeBuilder.setOpen(root.getChildren().get(0));
            } else {
                TreeBuilder.setOpen(root);
            }
            cacheRoot(currentTab, root);
            return root;
        }
    }
}
