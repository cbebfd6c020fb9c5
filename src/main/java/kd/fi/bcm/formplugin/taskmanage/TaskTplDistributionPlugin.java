/*
 * Backs a dialog for picking templates: it builds a tree of template catalogs and templates, or of
 * cycle tables, for the current model and reports which templates are checked. afterCreateNewData
 * stores the model id and cycle flag, then setTempalteDate2View builds the tree. Building the tree
 * caches the serialized root and the ids of the pre-checked nodes in the page cache. The search
 * box matches text against the cached root and stores a SearchResult that the up and down images
 * step through. getTemSelectedAndResultList reads the checked ids, falling back to the cached
 * pre-checked ids, and drops catalog ids unless the cycle flag is set.
 */
package kd.fi.bcm.formplugin.taskmanage;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.taskmanage.helper.TaskRecordServiceHelper;
import kd.fi.bcm.business.template.TemplatePermCrossUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.datatypeutil.DataTypeConvertUtil;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.SearchResult;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskReportHelper;
import kd.fi.bcm.spread.common.TemplateConstant;

/**
 * @description:新增模板选择界面插件
 */
public class TaskTplDistributionPlugin extends AbstractBaseFormPlugin {

    /**
     * Default tree key returned by getTreeKey; every tree lookup in this class goes through
     * getTreeKey, so a subclass can redirect them all by overriding it.
     */
    public final static String temCatalog_treeID = "temcatalogtree";// 树控件
    private final static String ROOT_NODE = "rootNode";// 树根节点缓存key
    /**
     * Holds the serialized SearchResult; searchNext writes it back after each step so the next
     * click continues from the current hit.
     */
    private final static String CACHE_SEARCH = "cache_search";// 树查找节点集合缓存key
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    private static final String MODEL = "model";
    private static final String TEMPLATE = "template";
    private static final String ENTITY = "entity";
    protected final static String VIEW_COMBO = "viewcombo";

    private static final String ORG_IDS = "orgids";
    private static final String GROUP="group";
    /**
     * Pre-checked ids; getTemSelectedAndResultList removes this entry the first time it has to
     * fall back to it.
     */
    private static final String TEMPLATE_IDS = "templeteids";
    /**
     * The same pre-checked ids, but kept until the user checks a tree node, when the check
     * listener removes them.
     */
    private static final String TEMPLATELIST_TEMPLATE_IDS = "templatelist_template_ids";
    protected final static String ISCYCLETABLE = "iscycletable";

    /**
     * Read from the form field set in afterCreateNewData. Cycle mode changes which catalog list is
     * loaded and skips catalog filtering of the result.
     */
    protected boolean isCycletable() {
        return (Boolean) this.getValue(ISCYCLETABLE);
    }

    protected void setCycletable(Object iscycletable) {
        this.setValue(ISCYCLETABLE, iscycletable);
    }

    protected String getTreeKey() {
        return temCatalog_treeID;
    }

    ;

    /**
     * With false, setTempalteDate2View builds the catalog and template tree; a subclass returning
     * true gets the cycle-table tree from setCycleDate2View instead.
     */
    protected boolean showCycleTree() {
        return false;
    }

    ;

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addListeners();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        long modelid = this.getModelId();
        this.getPageCache().put("KEY_MODEL_ID", String.valueOf(modelid));
        // The cycle flag must be set before the tree is built, because mergeTemplatecatalogList
        // and getTemplateColls both read it; with model id 0 no tree or root node is cached, so
        // search does nothing.
        if (modelid != 0) {
            setCycletable(this.getFormCustomParam(ISCYCLETABLE));
            setTempalteDate2View(modelid, true);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String eKey = (((Control) evt.getSource()).getKey());

        // imageup steps back through the search hits (-1) and imagedown steps forward (1).
        switch (eKey) {
            case "imageup":
                searchNext(-1);
                break;
            case "imagedown":
                searchNext(1);
                break;
        }

    }

    /**
     * 搜索上一个或者下一个
     */
    private void searchNext(int step) {
        IPageCache pageCache = this.getPageCache();
        String searchResultCache = pageCache.get(CACHE_SEARCH);
        // Without a prior search there is no cached result, so the user is asked to search first.
        if (searchResultCache != null) {
            SearchResult result = (SearchResult) ObjectSerialUtil.deSerializedBytes(searchResultCache);
            TreeNode next = result.next(step);
            TreeView tree = this.getControl(getTreeKey());
            // A null hit is reported as the last entry when stepping forward and as the first when
            // stepping back.
            if (next == null) {
                if (step > 0) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("当前选中的是最后一条内容。", "DistributionPlugin_4", FI_BCM_FORMPLUGIN, new Object[0]));
                } else {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("当前选中的是第一条内容。", "DistributionPlugin_5", FI_BCM_FORMPLUGIN, new Object[0]));
                }
            } else {
                // The node is checked and then clicked through its parent id so the tree focuses
                // it; no refreshBillList call happens here, unlike in searchTemplate.
                tree.checkNode(next);
                tree.treeNodeClick(next.getParentid(), next.getId());
                pageCache.put(CACHE_SEARCH, ObjectSerialUtil.toByteSerialized(result));
            }
        } else {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先搜索需要的内容。", "DistributionPlugin_6", FI_BCM_FORMPLUGIN, new Object[0]));
        }

    }

    /**
     * 模板list构造
     */
    protected List<Long> getTemSelectedAndResultList(String entityid) {

        // entityid is the key of a tree control. The checked ids come first; if none are checked,
        // the one-shot TEMPLATE_IDS cache is tried, then TEMPLATELIST_TEMPLATE_IDS.
        TreeView tree = getControl(entityid);
        List<String> tids = tree.getTreeState().getSelectedNodeId();
        if (tids.isEmpty()) {
            String cache = getPageCache().get(TEMPLATE_IDS);
            tids = StringUtils.isNotEmpty(cache) ? SerializationUtils.fromJsonString(cache, List.class)
                    : new ArrayList<>();
            getPageCache().remove(TEMPLATE_IDS);
            if (tids.isEmpty()) {
                cache = getPageCache().get(TEMPLATELIST_TEMPLATE_IDS);
                tids = StringUtils.isNotEmpty(cache) ? SerializationUtils.fromJsonString(cache, List.class)
                        : new ArrayList<>();
            }
        }
        /* 周期表直接返回，不过滤分类节点 */
        if (isCycletable()) {
            // Cycle-table ids are returned as they stand, since that tree has no catalog nodes to
            // remove.
            return DataTypeConvertUtil.convert(tids);
        }

        // 过滤掉模板分类节点
        DynamicObjectCollection doc = TaskReportHelper.getTemplatecatalogList(this.getModelId());
        List<String> clist = new LinkedList<>();
        for (DynamicObject dd : doc) {
            clist.add(dd.getString("id"));
        }
        // Catalog nodes share the id space with templates; e.g. checked ids ["100","205","206"]
        // with "100" a catalog give [205, 206].
        tids.removeAll(clist);

        return DataTypeConvertUtil.convert(tids);
    }

    /**
     * Any check clears the cached initial selection, so the fallback in
     * getTemSelectedAndResultList can no longer return pre-checked ids the user has since changed;
     * refreshBillList then lets subclasses react.
     */
    private final TreeNodeCheckListener treeNodeCheckListener = new TreeNodeCheckListener() {
        @Override
        public void treeNodeCheck(TreeNodeCheckEvent evt) {
            getPageCache().remove(TEMPLATELIST_TEMPLATE_IDS);
            refreshBillList();
        }
    };

    private void addListeners() {
        // 绑定事件
        this.addClickListeners("selectorg", "deleteorg", "deletedistribution", "details", "imageup", "imagedown",
                "btnok");
        this.addItemClickListeners("toolbarap");
        TreeView tree = getControl(getTreeKey());
        // 在模板数据改变的情况下
        tree.addTreeNodeCheckListener(treeNodeCheckListener);
        Search se = this.getControl("searchap");
        se.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent event) {
                String text = event.getText();
                // 当输入为空时，提示用户输入
                if (text == null || "".equals(text)) {
                    getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
                } else {
                    searchTemplate(text.trim());
                }
            }
        });
    }

    /**
     * 模板元素查找
     *
     * @param search 查找文本
     */
    private void searchTemplate(String search) {
        TreeView tree = getControl(getTreeKey());
        String rootNodeCache = this.getPageCache().get(ROOT_NODE);
        // Search runs on the serialized root from ROOT_NODE rather than on the tree control, so
        // nothing happens until a tree has been built.
        if (rootNodeCache != null) {
            TreeNode root = (TreeNode) ObjectSerialUtil.deSerializedBytes(rootNodeCache);
            List<TreeNode> hitNode = new ArrayList<TreeNode>();
            root.getTreeNodeListByText(hitNode, search, 999);
            SearchResult result = null;
            if (hitNode.size() > 0) {
                result = new SearchResult(hitNode);
                // The first hit is checked at once and the list refreshed, and the result is
                // cached with its position on that hit for the up and down images.
                TreeNode next = result.next(1);
                tree.checkNode(next);
                refreshBillList();
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("没有找到相关节点，请重新输入名称后重新搜索。",
                        "DistributionPlugin_3", FI_BCM_FORMPLUGIN, new Object[0]));
            }
            // A search without hits stores null in place of any earlier result.
            this.getPageCache().put(CACHE_SEARCH, result == null ? null : ObjectSerialUtil.toByteSerialized(result));

        }

    }

    /**
     * 在初始化的时候，根据模板ID列表设置模板树控件默认参数
     *
     * @param modelid   模型ID
     * @param isSelected 是否默认勾选传入的模板
     */
    protected void setTempalteDate2View(long modelid, boolean isSelected) {
        // In cycle mode the whole build goes through setCycleDate2View, and this method does
        // nothing more.
        if (showCycleTree()) {
            this.setCycleDate2View(modelid);
            return;
        }

        TreeNode rootview = null;
        // Templates are filtered and deduplicated by group in getTemplateColls, then hung under
        // the catalog entries from mergeTemplatecatalogList.
        DynamicObjectCollection temlist = getTemplateColls(modelid);
        rootview = TaskReportHelper.getTemplateTree(mergeTemplatecatalogList(modelid), temlist,
                new ArrayList<>(), "0", new TreeNode(), this.isCycletable());

        // 缓存根节点
        this.getPageCache().put(ROOT_NODE, ObjectSerialUtil.toByteSerialized(rootview));
        TreeView tree = getControl(getTreeKey());
        // Existing nodes are removed first so rebuilding does not add a second copy of the tree.
        tree.deleteAllNodes();
        // 展开树
        BCMTreeUtils.spreadAllNode(rootview);
        // 编码在rows中的模板默认勾选
        List<String> rows = (List<String>) this.getView().getFormShowParameter().getCustomParam("rows");
        List<String> orgIds = new ArrayList<>();
        List<TreeNode> selNodes = new ArrayList<>();
        for (DynamicObject dd : temlist) {
            if (isSelected && null != rows && rows.contains(dd.getString("number"))) {
                // Searches down to depth 10; a template nested deeper returns null and is skipped.
                TreeNode node = rootview.getTreeNode(dd.getString("id"), 10);
                if (null != node) {
                    selNodes.add(node);
                }
            }
        }
        tree.addNode(rootview);
        // The checked ids are written to both selection caches as the same JSON list, so either
        // fallback gives the initial selection.
        if (selNodes.size() > 0) {
            tree.checkNodes(selNodes);
            this.getPageCache().put(TEMPLATELIST_TEMPLATE_IDS, SerializationUtils
                    .toJsonString(selNodes.stream().map(selNode -> selNode.getId()).collect(Collectors.toList())));
            this.getPageCache().put(TEMPLATE_IDS, SerializationUtils
                    .toJsonString(selNodes.stream().map(selNode -> selNode.getId()).collect(Collectors.toList())));
        }
        // orgIds is never filled in this method, so ORG_IDS is set to an empty JSON list.
        this.getPageCache().put(ORG_IDS, SerializationUtils.toJsonString(orgIds));
        this.getView().updateView(getTreeKey());
    }

    private DynamicObjectCollection getTemplateColls(long modelid) {
        // The base filter comes from TemplatePermCrossUtil; tpks, when passed, narrows it to those
        // ids, and the pagememberids scenario filter is applied before querying.
        QFilter filter = TemplatePermCrossUtil.getCommonTemplateQfilter(false, modelid, false);
        Object pks = this.getView().getFormShowParameter().getCustomParam("tpks");
        if (pks != null) {
            QFilter filter1 = new QFilter("id", "in", pks);
            filter.and(filter1);

        }
        List<Long> pagememberSceneids = (List<Long>) this.getFormCustomParam("pagememberids");
        TaskRecordServiceHelper.filterTemplateByScenario(filter, modelid, pagememberSceneids);
        DynamicObjectCollection queryResult = queryTemplate(filter);
        // 按分组去重
        DynamicObjectCollection result = new DynamicObjectCollection();
        // E.g. rows with groups [7, 7, 0, null, 9] keep the first 7, the 0, the null and the 9, in
        // that order.
        Set<Long> groupIds = Sets.newHashSet();
        // Keeps the first template of each group in query order; ungrouped templates are all kept.
        queryResult.forEach(c->{Long groupId = c.getLong(GROUP);if(groupId == null || groupId == 0L || groupIds.add(groupId)){result.add(c);};});
        // Only in cycle mode is the deduplicated list handed to replaceByCycletable.
        if (this.isCycletable()) {
            TaskReportHelper.replaceByCycletable(modelid, result);
        }
        return result;
    }
    /**
     * Overridable so subclasses can change how templates are queried while keeping the filter and
     * grouping logic.
     */
    protected DynamicObjectCollection queryTemplate(QFilter filter){
        return TaskReportHelper.queryTemplate(filter);
    };

    /**
     * 获取模板分类列表
     */
    private List<Map<String, String>> mergeTemplatecatalogList(long modelid) {
        DynamicObjectCollection doc = null;
        // Cycle mode builds the tree from cycle tables limited by the pagememberids scenarios, and
        // otherwise from the template catalogs.
        if (!isCycletable()) {
            doc = TaskReportHelper.getTemplatecatalogList(modelid);
        } else {
            final List<Long> pagememberSceneids = (List<Long>) this.getFormCustomParam("pagememberids");
            doc = TaskReportHelper.getCycleTableList(modelid, null, true, pagememberSceneids);
        }

        List<Map<String, String>> clist = new ArrayList<Map<String, String>>();
        for (DynamicObject dd : doc) {
            // A top-level entry (parent "0") with no longnumber is left out of the tree.
            if ("0".equals(dd.getString("parent"))
                    && (dd.getString("longnumber") == null || "".equals(dd.getString("longnumber")))) {
                continue;
            }
            Map<String, String> map = new HashMap<String, String>();
            map.put("id", dd.getString("id"));
            map.put("name", dd.getString("name"));
            map.put("parentid", dd.getString("parent"));
            clist.add(map);
        }
        return clist;
    }

    /**
     * Empty hook called after a node is checked and after a search checks a hit; subclasses
     * refresh their lists here.
     */
    protected void refreshBillList() {
    }

    ;

    /**
     * 设置周期表到模板选择父页面。
     */
    private void setCycleDate2View(long modelid) {
        TreeNode rootview = getCycleTableTree();
        // 缓存根节点
        this.getPageCache().put(ROOT_NODE, ObjectSerialUtil.toByteSerialized(rootview));
        TreeView tree = getControl(getTreeKey());
        tree.deleteAllNodes();
        // 展开树
        BCMTreeUtils.spreadAllNode(rootview);
        List<String> rows = (List<String>) this.getView().getFormShowParameter().getCustomParam("rows");
        List<TreeNode> selNodes = new ArrayList<TreeNode>();
        // Unlike the template tree, rows here are matched directly as node ids, and no isSelected
        // flag applies.
        if (null != rows) {
            for (String e : rows) {
                TreeNode node = rootview.getTreeNode(e, 10);
                if (null != node) {
                    selNodes.add(node);
                }
            }
        }
        tree.addNode(rootview);
        if (selNodes.size() > 0) {
            tree.checkNodes(selNodes);
            this.getPageCache().put(TEMPLATELIST_TEMPLATE_IDS, SerializationUtils
                    .toJsonString(selNodes.stream().map(selNode -> selNode.getId()).collect(Collectors.toList())));
            this.getPageCache().put(TEMPLATE_IDS, SerializationUtils
                    .toJsonString(selNodes.stream().map(selNode -> selNode.getId()).collect(Collectors.toList())));
        }

        this.getView().updateView(getTreeKey());
    }

    /**
     * 根据已经选择的周期表，组建选择的树
     */
    private TreeNode getCycleTableTree() {
        // When tpks is passed, the root cycle table (parent 0) is added to that list so the
        // filtered query below still returns the root.
        List<Long> pks = (List<Long>) this.getView().getFormShowParameter().getCustomParam("tpks");
        if (pks != null) {
            DynamicObjectCollection dyns = TaskReportHelper.getCycleTableList(getModelId(), null, true);
            DynamicObject rootDyn = dyns.stream()
                    .filter(e -> Objects.equals(0l, e.getLong("parent"))).findFirst()
                    .orElseGet(() -> null);
            if (null != rootDyn)
                pks.add(rootDyn.getLong("id"));
        }
        // The entry whose parent is TemplateConstant.ROOT_ID supplies the root's id and text, and
        // setEntryNode attaches the other entries beneath it; if several match, the last one wins.
        DynamicObjectCollection dyns = TaskReportHelper.getCycleTableList(getModelId(), pks, true);
        TreeNode cycleTableTree = new TreeNode();
        List<Map<String, String>> treeList = new ArrayList<>(dyns.size());
        for (DynamicObject e : dyns) {
            treeList.add(TemplatePermCrossUtil.getSingeleCataLogMap(e));
            if (TemplateConstant.ROOT_ID.equals(e.getString(TemplateConstant.PARENT))) {
                cycleTableTree.setId(e.getString(TemplateConstant.ID));
                cycleTableTree.setText(e.getString(TemplateConstant.NAME));
            }
        }
        BCMTreeUtils.setEntryNode(cycleTableTree, treeList, cycleTableTree.getId());
        return cycleTableTree;
    }

}
