/*
 * A base list-form plugin for check lists that pairs a bill list with two side trees, one of
 * organization members and one of template categories, and filters the list by the node picked in
 * the active tab's tree. Shared state lives in the page cache as strings: the selected tab and
 * tree control, the selected node ids, each tree's serialized TreeModel, a JSON TabInfo per tab,
 * and search hit lists with a cursor. afterCreateNewData caches the tree show types, builds the
 * tree and shows the first list. After that, tabSelected, treeNodeClick and propertyChanged update
 * the cache, rebuild the tree or call refreshBillList. refreshBillList gets its conditions from
 * getQFilter, which ANDs model, organization, template and subclass F7 filters; subclasses supply
 * dimension values, ordering and whether the list shows data at all.
 */
package kd.fi.bcm.formplugin.checkupchk;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.business.tree.report.TemplateTreeNode;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.FiBcmErrorCode;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.ObjectUtils;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.cslscheme.CslSchemeUtils;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.tree.chk.ChkTreeBuilder;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 检查列表插件公共父类.
 *
 */
public abstract class AbstractChkListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener {

    /**
     * 树类型-记录当前tab页的树
     */
    protected static final String TAB_ORG = "tabpageap_entity";
    /**
     * The value cached under TABSELECT is compared with these keys; initLeftTree builds the
     * template tree only for TAB_TEMP and treats any other value as the organization tab.
     */
    protected static final String TAB_TEMP = "tabpageap_template";

    /**
     * Page cache keys for the show-type values read from the showorgtype and showtmptype fields;
     * initLeftTree reads them from the cache rather than from the model.
     */
    private static final String SHOWTYPE_ORG = "orgshowtype";
    private static final String SHOWTYPE_TEMP = "tempshowtype";

    /**
     * Page cache keys for the focused node of each tree; for the template tree the node's number
     * is cached next to its id.
     */
    protected static final String NODE_SELECT_ORGID = "entityselectedNodeId";
    protected static final String NODE_SELECT_TEMPID = "templateselectedNodeId";
    protected static final String NODE_SELECT_TEMPNUMBER = "templateselectedNodeNumber";
    protected static final String NODE_TEMP_NONE = "TemplateNone";

    /**
     * 树ID-记录当前树
     */
    protected static final String treeview_id_cache = "treeview_id_cache";
    /**
     * These control keys double as page cache keys: ache2page stores each tree's serialized
     * TreeModel under them, and search, click stepping and treeNodeClickCache read the model back
     * from there.
     */
    protected static final String treeview_entity = "treeview_entity";
    protected static final String treeview_template = "treeview_template";

    /**
     * 控件ID
     */
    private static final String tabap = "tabap";
    /**
     * Key of the bill list control that refreshBillList filters and reloads.
     */
    protected static final String billlistap = "billlistap";

    /**
     * 缓存KEY-选择页签
     */
    protected static final String TABSELECT = "tabselect";
    /**
     * 搜索-符合结果集
     */
    private static final String SEARCH_LIST_ORG = "orglist";
    /**
     * Hold the JSON list of node ids matched by the last search; the organization entry is set to
     * null on empty input, which makes the previous/next buttons ask for a search first.
     */
    private static final String SEARCH_LIST_TEMP = "templist";

    /**
     * 搜索-选中
     */
    protected static final String TREEFOCUS_ORG = "orgfocus";
    /**
     * Cursor into the matching hit list, kept as a string; it is reset to "0" by each new search
     * and moved by click.
     */
    private static final String TREEFOCUS_TEMP = "tempfocus";

    /**
     * 组织页签信息，侧边 页签名 和 根侧边 页签名 需要获取组织名作为后缀
     */
    protected static final String TABINFO_ORG = "orgTabInfo";
    /**
     * Keys for the JSON form of each tab's TabInfo; getQFilter and getTmpSpecialHandleQfilter
     * build their conditions from these entries, so removing them drops the organization and
     * template restrictions.
     */
    protected static final String TABINFO_TEMP = "tempTabInfo";

    /**
     * 缓存ket-当前用户拥有权限的组织
     */
    protected static final String GETHASPERMORGIDS = "getHasPermOrgIds";

    /**
     * 全部下级
     */
    protected static final String allsubordinate = "alllevel";
    /**
     * 直属下级
     */
    protected static final String directLevel = "directlevel";
    /**
     * 当前级次
     */
    protected static final String currentLevel = "me";

    /**
     * 通用常量
     */
    protected static final String ID = "id";
    protected static final String NUMBER = "number";

    /**
     * Working copies of the tab data; several methods overwrite them from the cached JSON before
     * use, so the cached JSON is what other handlers see.
     */
    protected TabInfo orgTabInfo = new TabInfo(); // 组织tab页数据
    protected TabInfo tempTabInfo = new TabInfo(); // 模板tab页数据

    /**
     * 组织成员id对应的权限
     */
    private Map<String, Integer> permMap;
    /**
     * Localized success and failure status texts offered to subclasses.
     */
    protected String getOperationStstusSuccess() { return ResManager.loadKDString("成功", "CheckUpChkListPlugin_6", "fi-bcm-formplugin"); }
    protected String getOperationStstusFail() { return ResManager.loadKDString("失败", "CheckUpChkListPlugin_7", "fi-bcm-formplugin"); }

    /**
     * 注册页签、树的监听，初始化单成员F7
     */
    @Override
    public void initialize() {
        super.initialize();
        // The tab control reports both item clicks and tab selection; tabSelected handles the
        // selection.
        Tab tab = this.getControl(tabap);
        tab.addItemClickListener(this);
        tab.addTabSelectListener(this);

        TreeView orgTreeView = this.getControl(treeview_entity);
        orgTreeView.addTreeNodeClickListener(this);
        TreeView tempTreeView = this.getControl(treeview_template);
        tempTreeView.addTreeNodeClickListener(this); // org tree and template tree both add the the click event listerner

        // Every key from getUserSelectDimKeys is mapped to the COMMON single-member F7 type before
        // the F7 controls are set up.
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        asMapF7toType(getUserSelectDimKeys(), SingleF7TypeEnum.COMMON, map);
        initSingleMemberF7(map);

        addSerchCtrlListener();
    }

    /**
     * 注册搜索按钮监听事件
     *
     * @param e the EventObject
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // searchbefore and searchnext step through organization search hits, and the keys ending
        // in 1 step through template hits, as dispatched in click.
        this.addClickListeners("searchbefore", "searchnext", "searchbefore1", "searchnext1"); // 搜索框上一个下一个

    }

    /**
     * 添加搜索监听
     */
    private void addSerchCtrlListener() {
        // The entity box searches the organization tree; both the template box and the general
        // searchap box search the template tree, but only the template box clears cached template
        // hits on empty input.
        Search entitysearchap = this.getControl("entitysearchap");
        Search templatesearchap = this.getControl("templatesearchap");
        Search searchap = this.getControl("searchap");
        entitysearchap.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent event) {
                // Null or empty text clears the organization hit list and stops without searching,
                // so the stepping buttons then show the prompt to search first.
                if (event.getText() == null || "".equals(event.getText())) {
                    getPageCache().put(SEARCH_LIST_ORG, null);
                    getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
                    return;
                }
                // Text is lower-cased and trimmed here; searchMember lower-cases it again when
                // matching node names.
                searchMember(event.getText().toLowerCase(Locale.ENGLISH).trim(), true);
            }
        });
        templatesearchap.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent event) {
                if (event.getText() == null || "".equals(event.getText())) {
                    getPageCache().put(SEARCH_LIST_TEMP, null);
                    getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
                    return;
                }
                searchMember(event.getText().toLowerCase(Locale.ENGLISH).trim(), false);
            }
        });
        // 通用搜索框，在模板树中查找
        searchap.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent event) {
                if (event.getText() == null || "".equals(event.getText())) {
                    getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
                    return;
                }
                searchMember(event.getText().toLowerCase(Locale.ENGLISH).trim(), false);
            }
        });
    }

    /**
     * After create new data.
     *
     * @param e the e
     */
    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);
        // Show types are cached first because initLeftTree reads them only from the page cache.
        getPageCache().put(SHOWTYPE_ORG, (String) this.getModel().getValue("showorgtype")); // 组织树类型
        getPageCache().put(SHOWTYPE_TEMP, (String) this.getModel().getValue("showtmptype")); // 模板树类型

        // When opened from the report list or merge control, the passed parameters already set the
        // dimensions, so remembered user selections and the default merge scheme are not applied.
        if (!changeOpenPageParam()) {
            refreshBillByUserSelect(getUserSelectDimKeys(), false);// 更新 账套，模型，年，场景、系统等维度的粘性记忆
            if (this.getModel().getValue(getModelSign()) != null) {
                // 粘性记忆合并方案，默认聚焦
                CslSchemeUtils.setDefaultCslSchemeValue(this.getModelId() + "", false, getView());
            }
        }
        // A model id of 0 means no model is chosen, so no tree is built and no cached focus is
        // restored.
        if (this.getModelId() != 0) {
            initLeftTree();
            String treeviewId = getPageCache().get(treeview_id_cache);
            // On first load treeview_id_cache may be unset; a null id takes the organization
            // branch of treeNodeClickCache, which updates the organization tab data and the level
            // selector visibility.
            treeNodeClickCache(getPageCache().get(NODE_SELECT_ORGID), treeviewId);
        }

        // 默认显示组织tab页的billlist
        getPageCache().put(TABSELECT, TAB_ORG);

        TreeView tree = this.getControl(treeview_entity);
        // The focused organization node decides what the list shows: without permission, the
        // filter "1 = 0" matches no rows, giving an empty list and a tip.
        boolean isRootSelect = isOrgMemberHavePerm(tree.getTreeState().getFocusNodeId());
        if (!isRootSelect) {
            refreshBillList(new QFilter("1", "=", 0));
            this.getView().showTipNotification(ResManager.loadKDString("您没有当前操作对应的成员权限，请重新选择。", "AbstractChkListPlugin_0", "fi-bcm-formplugin"));
        } else {
            refreshBillList(new QFilter("model", QCP.equals, this.getModelId()));
        }

        checkGradeOrgScheme();
    }

    /**
     * 从报表列表或合并控制界面打开时，按传入参数设置维度
     */
    private boolean changeOpenPageParam() {
        FormShowParameter params = getView().getFormShowParameter();
        String page = (String) params.getCustomParam("page");
        // Only the page values reportlist and MergeControl apply the passed dimensions; any other
        // caller gets false back.
        if (StringUtils.isNotEmpty(page) && ("reportlist".equals(page) || "MergeControl".equals(page))) {
            String model = (String) params.getCustomParam("model");
            String scenario = (String) params.getCustomParam("scenario");
            String year = (String) params.getCustomParam("year");
            String period = (String) params.getCustomParam("period");
            String cslscheme = params.getCustomParam("cslscheme").toString();
            // The setValue calls are made between beginInit and endInit, the model's init mode, as
            // initComboField also does.
            this.getModel().beginInit();
            this.getModel().setValue("model", model);
            this.getModel().setValue("scenario", scenario);
            this.getModel().setValue("year", year);
            this.getModel().setValue("period", period);
            if (StringUtils.isNotEmpty(cslscheme)) {
                this.getModel().setValue("cslscheme", cslscheme);
            }
            this.getModel().endInit();
            // True tells afterCreateNewData to skip remembered selections and the default merge
            // scheme.
            return true;
        }
        return false;
    }

    /**
     * 构建侧边树控件树
     */
    public void initLeftTree() {
        AbstractTreeNode<Object> root = null;
        Long modelId = getModelId();
        // Falls back to the organization tab when no tab is cached yet.
        String currentTab = StringUtils.isNotEmpty(getPageCache().get(TABSELECT)) ? getPageCache().get(TABSELECT) : TAB_ORG;
        //模板tab页
        if (TAB_TEMP.equals(currentTab)) {
            String showType = getPageCache().get(SHOWTYPE_TEMP);
            // The template tree is built from the model id and the cached template show type.
            root = (AbstractTreeNode<Object>) ChkTreeBuilder.getTempTree(modelId, showType, true);
        } else {
            // 未缓存树类型时默认为4
            String showType = StringUtils.isNotEmpty(getPageCache().get(SHOWTYPE_ORG)) ? getPageCache().get(SHOWTYPE_ORG) : "4";
            root = (AbstractTreeNode<Object>) initOrgTree(modelId, showType, false, false);
            // The value left in the thread cache under orgrealnames is copied into the page cache
            // as serialized bytes.
            getPageCache().put("orgrealnames", ObjectSerialUtil.toByteSerialized(ThreadCache.get("orgrealnames")));
            // A null root means the user can see no organization; the tree and list are cleared
            // and the method returns before any tab data is cached.
            if (root == null) {
                getView().showTipNotification(ResManager.loadKDString("当前用户没有任何组织成员权限。", "AbstractChkListPlugin_1", "fi-bcm-formplugin"));
                // 清空树 清空billlistap
                TreeView tree = this.getControl(treeview_entity);
                tree.deleteAllNodes();

                BillList billList = this.getControl(billlistap);
                billList.clearData();
                billList.clearEntryState();
                return;
            }
            // Every node id of the built tree is collected and cached under GETHASPERMORGIDS.
            Set<Object> orgIds = new HashSet<>();
            getHasPermOrgIds(orgIds, root);
            getPageCache().put(GETHASPERMORGIDS, toByteSerialized(orgIds));

            // 更新组织tab页
            if (getPageCache().get(TABINFO_ORG) != null) {
                // A cached organization TabInfo keeps the earlier selection; only when none exists
                // is it set to the root's id and final name, marked as root.
                orgTabInfo = SerializationUtils.fromJsonString(getPageCache().get(TABINFO_ORG), TabInfo.class);
            } else {
                orgTabInfo.updateTabInfo(Long.parseLong(root.getId()), ((OrgTreeNode) (Object) root).getFinalname(), true);
            }
            getPageCache().put(TABINFO_ORG, SerializationUtils.toJsonString(orgTabInfo));
        }
        // Renders the tree into whichever control treeview_id_cache names.
        buildLeftTree(root, currentTab);
    }

    /**
     * 构建组织查询参数，带上模型、期间、年、合并方案和场景
     *
     * @param modelId
     * @param builder
     * @return
     */
    @Override
    public CslSchemeServiceHelper.QueryOrgParam buildQueryOrgParam(long modelId, QFBuilder builder) {
        DynamicObject cslSchemeDyn = (DynamicObject) this.getModel().getValue("cslscheme");
        // The merge scheme is passed as an id/number pair, or null when no scheme is chosen.
        Pair<Long, String> schemePair = cslSchemeDyn == null ? null : Pair.of(cslSchemeDyn.getLong(ID), cslSchemeDyn.getString(NUMBER));
        // A model or period id of 0 is passed as an empty string; for example period 0 gives ""
        // while period 101 gives "101".
        CslSchemeServiceHelper.QueryOrgParam param = CslSchemeServiceHelper.QueryOrgParam.of("model", modelId == 0 ? "" : modelId + "");
        param.set("period", getPeriodId() == 0 ? "" : getPeriodId() + "");
        param.set("year", getFyNum());
        param.setCslScheme(schemePair);
        // 处理场景维度单成员参数
        DynamicObject dataEntity = getPlugin().getView().getModel().getDataEntity(true);
        DataEntityPropertyCollection properties = dataEntity.getDynamicObjectType().getProperties();
        buildQueryParam(param, properties, "scenario", ID);
        return super.buildQueryOrgParam(modelId, builder);
    }

    /**
     * 递归遍历所有得组织树节点，获取组织Id的集合set
     *
     * @param orgIds
     * @param root
     */
    public void getHasPermOrgIds(Set<Object> orgIds, AbstractTreeNode<Object> root) {
        // Adds the node before visiting its children, so ids are gathered depth-first from the
        // root; the set absorbs repeats and recursion stops at null or empty children.
        orgIds.add(root.getId());
        if (root.getChildren() == null || root.getChildren().isEmpty()) {
            return;
        }
        for (Object o : root.getChildren()) {
            getHasPermOrgIds(orgIds, (AbstractTreeNode<Object>) o);
        }
    }

    /**
     * 左树渲染
     */
    private void buildLeftTree(AbstractTreeNode<Object> root, String currentTab) {
        String treeId = getPageCache().get(treeview_id_cache);
        // Uses the tree named in treeview_id_cache, defaulting to the entity tree; tabSelected
        // sets that key before it calls initLeftTree.
        TreeView tree = this.getControl(StringUtils.isNotEmpty(treeId) ? treeId : treeview_entity);
        if (root == null) {
            return;
        }
        TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel<>(root);
        TreeNode nodeRoot = treemodel.buildEntryTree(tree);
        // Nodes are first set closed through iterate with 999, then iterate with 0 reopens the
        // top; findCacheNode later opens the path down to the focused node.
        nodeRoot.iterate(999, v -> v.setIsOpened(false));
        nodeRoot.iterate(0, v -> v.setIsOpened(true));
        // A root with null children returns before any focus, so no node id or tab data is cached
        // for it here.
        if (root.getChildren() == null) {// 无子节点组织就直接返回
            return;
        }
        // 查询缓存中的TAB 和 seletedID
        TreeNode selectnode = findCacheNode(nodeRoot, currentTab, treemodel);
        tree.focusNode(selectnode);
        // orgTabInfo is updated on either tab, with root status true only when the focused id
        // equals the root id, but only the organization branch writes it to the cache.
        orgTabInfo.updateTabInfo(Long.parseLong(selectnode.getId()), selectnode.getText(),
                ObjectUtils.equals(selectnode.getId(), nodeRoot.getId()));
        // 缓存树和tab页
        if (TAB_TEMP.equals(currentTab)) {
            getPageCache().put(NODE_SELECT_TEMPID, selectnode.getId());
            // The template number is looked up in the previously cached template model before
            // ache2page replaces it, so on a first build no number is cached.
            if (getPageCache().get(treeview_template) != null) {
                TreeModel<AbstractTreeNode<Object>> tempTreeModel = (TreeModel<AbstractTreeNode<Object>>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(treeview_template));
                AbstractTreeNode<Object> selectTempNode = tempTreeModel.searchByNodeId(selectnode.getId());
                if (selectTempNode != null) {
                    getPageCache().put(NODE_SELECT_TEMPNUMBER, ((TemplateTreeNode) (Object) selectTempNode).getNumber());
                }
            }
            treemodel.ache2page(getPageCache(), treeview_template);
        } else {
            // 组织tab页
            getPageCache().put(TABINFO_ORG, SerializationUtils.toJsonString(orgTabInfo));
            getPageCache().put(NODE_SELECT_ORGID, selectnode.getId());
            treemodel.ache2page(getPageCache(), treeview_entity);

            OrgTreeNode orgNode = (OrgTreeNode) treemodel.searchByNodeId(selectnode.getId());
            // The level selector combofield is hidden when the focused organization has no parent,
            // that is the root, where getQFilter adds no level conditions.
            getView().setVisible(orgNode.getParent() == null ? Boolean.FALSE : Boolean.TRUE, new String[]{"combofield"});
        }
    }

    /**
     * 是否按过滤条件刷新列表
     */
    abstract boolean isRefreshBilllist();

    /**
     * 查找需要聚焦的缓存节点
     */
    private TreeNode findCacheNode(TreeNode root, String currentTab, TreeModel<AbstractTreeNode<Object>> treemodel) {
        // For the organization tab the node comes from the user's remembered organization,
        // replaced by the entity show parameter when not opened from the guide page, replaced in
        // turn by a non-empty cached NODE_SELECT_ORGID.
        String selectnode = null;
        if (TAB_ORG.equals(currentTab)) {
            // 检查是否在muti框中记忆过上次已保存的组织
            selectnode = GuidePageUtils.getUserSelectOrg(this.getView(), this.getUserId(), this.getModelId(), false, false);
            FormShowParameter params = getView().getFormShowParameter();
            // 非引导页打开时使用传入的组织
            if (!GuidePageUtils.isFromGuide(this.getView()) && params.getCustomParam("entity") != null) {
                selectnode = (String) params.getCustomParam("entity");
            }
            if (!StringUtil.isEmptyString(getPageCache().get(NODE_SELECT_ORGID))) {
                selectnode = getPageCache().get(NODE_SELECT_ORGID);
            }
            // The chosen id, possibly null, is cached before the fallback below may overwrite it.
            getPageCache().put(NODE_SELECT_ORGID, selectnode);
            // With no chosen node, or the root itself, focus moves to the root's first child and
            // that id is cached; for example root R with children A and B and nothing remembered
            // gives A.
            if (selectnode == null || selectnode.equals(root.getId())) { // 是根节点或者第一次进入的时候
                if (root.getChildren() != null) {
                    TreeNode temp = root.getChildren().get(0);
                    getPageCache().put(NODE_SELECT_ORGID, temp.getId());
                    return new TreeNode("0", temp.getId(), temp.getText());
                } else {
                    return new TreeNode("0", root.getId(), root.getText());
                }
            }
        } else if (TAB_TEMP.equals(currentTab)) {
            // The template tab only uses its cached selection.
            selectnode = getPageCache().get(NODE_SELECT_TEMPID);
        }
        if (selectnode == null || selectnode.equals(root.getId())) {
            return new TreeNode("0", root.getId(), root.getText());
        }
        // Path nodes from the root down to the selected id are opened, and the last one is the
        // target; an id not found in the tree gives an empty path and the root is focused instead.
        List<TreeNode> childPathNodes = root.getChildPathNodes(selectnode);
        childPathNodes.forEach(v -> v.setIsOpened(true));
        if (!childPathNodes.isEmpty()) {
            return childPathNodes.get(childPathNodes.size() - 1);
        } else {
            return new TreeNode("0", root.getId(), root.getText());
        }
    }

    /**
     * 搜索结果展示
     *
     * @param text
     * @param isentity
     */
    private void searchMember(String text, boolean isentity) {
        TreeView treeView;
        TreeModel<? extends AbstractTreeNode<Object>> treeModel;
        if (isentity) {
            treeView = this.getControl(treeview_entity);
            // The tree model is read from the page cache, where buildLeftTree stored it through
            // ache2page.
            treeModel = TreeModel.toTreeModel(getPageCache(), treeview_entity);
        } else {
            treeView = this.getControl(treeview_template);
            treeModel = TreeModel.toTreeModel(getPageCache(), treeview_template);
        }

        if (treeModel == null) {
            getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "AbstractChkListPlugin_2", "fi-bcm-formplugin"));
            return;
        }
        ITreeNode<?> root = treeModel.getRoot();
        // Matches every node under the root whose name contains the text, ignoring case; for
        // example "ab" matches "Lab".
        List<? extends AbstractTreeNode<Object>> lists = treeModel.seekAllChildrenIf(root.getId(), p -> {
            return p.getName().toLowerCase(Locale.ENGLISH).contains(text.toLowerCase(Locale.ENGLISH));
        });
        List<String> list = new ArrayList<>(lists.size());
        for (AbstractTreeNode<Object> node : lists) {
            list.add(node.getId());
        }
        if (list.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "AbstractChkListPlugin_2", "fi-bcm-formplugin"));
        } else {
            if (isentity) {
                // Hits are stored as a JSON id list and the cursor reset to 0, so the stepping
                // buttons start from the first hit.
                getPageCache().put(SEARCH_LIST_ORG, SerializationUtils.toJsonString(list));
                getPageCache().put(TREEFOCUS_ORG, "0");
            } else {
                getPageCache().put(SEARCH_LIST_TEMP, SerializationUtils.toJsonString(list));
                getPageCache().put(TREEFOCUS_TEMP, "0");
            }
            String focusnode = list.get(0);
            ITreeNode<Object> parent = treeModel.searchByNodeId(focusnode).getParent();
            String parentId = parent == null ? null : parent.getId();
            treeView.focusNode(new TreeNode(parentId, focusnode, ""));
            // The first hit is focused and clicked through the control, as a user click would be.
            treeView.treeNodeClick(parentId, focusnode);
            // 逐级展开到根节点
            for (String temp = parentId; parentId != null;) {
                temp = parentId;
                treeView.expand(temp);
                if (treeModel.searchByNodeId(temp).getParent() == null) {
                    return;
                }
                parentId = treeModel.searchByNodeId(temp).getParent().getId();
            }
        }

    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("searchbefore".equals(key) || "searchnext".equals(key) || "searchbefore1".equals(key) || "searchnext1".equals(key)) {
            int rowCount = 0;
            TreeView treeView;
            TreeModel treeModel;
            String rowcache;
            // The keys without the 1 suffix work on the organization tree and cache entries, the
            // others on the template ones.
            if ("searchbefore".equals(key) || "searchnext".equals(key)) {
                treeView = this.getControl(treeview_entity);
                treeModel = TreeModel.toTreeModel(getPageCache(), treeview_entity);
                rowcache = getPageCache().get(SEARCH_LIST_ORG);
                String count = getPageCache().get(TREEFOCUS_ORG);
                // A missing cursor counts as 0.
                rowCount = count != null ? Integer.parseInt(count) : 0;
            } else {
                treeView = this.getControl(treeview_template);
                treeModel = TreeModel.toTreeModel(getPageCache(), treeview_template);
                rowcache = getPageCache().get(SEARCH_LIST_TEMP);
                String count = getPageCache().get(TREEFOCUS_TEMP);
                rowCount = count != null ? Integer.parseInt(count) : 0;
            }
            // No hit list means no search has run yet, or the organization box was last searched
            // with empty text.
            if (rowcache == null) {
                getView().showTipNotification(ResManager.loadKDString("请先输入需要搜索的内容后按回车键。", "AbstractChkListPlugin_3", "fi-bcm-formplugin"));
                return;
            }
            // The list is read back from the JSON written by searchMember; String.valueOf below
            // turns each element back into a node id string whatever type it was read as.
            List<Long> rowList = SerializationUtils.fromJsonString(rowcache, List.class);
            if ("searchbefore".equals(key) || "searchbefore1".equals(key)) {
                // Stepping stops at both ends: back at index 0, forward at size minus 1; for
                // example with 3 hits and cursor 2, next only shows a tip.
                if (0 == rowCount) {
                    getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。", "AbstractChkListPlugin_4", "fi-bcm-formplugin"));
                    return;
                }
                rowCount -= 1;
            } else if ("searchnext".equals(key) || "searchnext1".equals(key)) {
                if (rowList.size() - 1 == rowCount) {
                    getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。", "AbstractChkListPlugin_5", "fi-bcm-formplugin"));
                    return;
                }
                rowCount += 1;
            }
            /**
             * 及时缓存，控制上一个下一个，选中
             */
            String focusnode = String.valueOf(rowList.get(rowCount));
            if ("searchbefore".equals(key) || "searchnext".equals(key)) {
                getPageCache().put(TREEFOCUS_ORG, String.valueOf(rowCount));
            } else {
                getPageCache().put(TREEFOCUS_TEMP, String.valueOf(rowCount));
            }
            ITreeNode<Object> parent = treeModel.searchByNodeId(focusnode).getParent();
            String parentId = parent == null ? null : parent.getId();
            treeView.focusNode(new TreeNode(parentId, focusnode, ""));
            treeView.treeNodeClick(parentId, focusnode);
            // 逐级展开到根节点
            for (String temp = parentId; parentId != null;) {
                temp = parentId;
                treeView.expand(temp);
                if (treeModel.searchByNodeId(temp).getParent() == null) {
                    return;
                }
                parentId = treeModel.searchByNodeId(temp).getParent().getId();
            }
            return;
        }
    }

    /**
     * 选择页签监听
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String currentTab = tabSelectEvent.getTabKey();
        getPageCache().put(TABSELECT, currentTab);
        // Entering the organization tab refreshes the label of the template tab being left, using
        // the cached template TabInfo or the default category name, then points treeview_id_cache
        // at the entity tree.
        if (TAB_ORG.equals(currentTab)) {
            if (getPageCache().get(TABINFO_TEMP) != null) {
                tempTabInfo = SerializationUtils.fromJsonString(getPageCache().get(TABINFO_TEMP), TabInfo.class);
            } else {// 初始化，从左树第一次切换到右树，还没有点击过右树的数
                tempTabInfo.name = ResManager.loadKDString("模板分类", "AbstractChkListPlugin_6", "fi-bcm-formplugin");
            }
            Label orgLabel = this.getView().getControl("templatelabel");
            orgLabel.setText(String.format(ResManager.loadKDString("模板：%s", "AbstractChkListPlugin_7", "fi-bcm-formplugin"), tempTabInfo.name));
            getPageCache().put(treeview_id_cache, treeview_entity);
        } else if (TAB_TEMP.equals(currentTab)) {
            // Entering the template tab does the same for the organization label and points
            // treeview_id_cache at the template tree.
            if (getPageCache().get(TABINFO_ORG) != null) {
                orgTabInfo = SerializationUtils.fromJsonString(getPageCache().get(TABINFO_ORG), TabInfo.class);
            } else {// 初始化
                orgTabInfo.name = ResManager.loadKDString("组织", "AbstractChkListPlugin_8", "fi-bcm-formplugin");
            }
            Label orgLabel = this.getView().getControl("orglabel");
            orgLabel.setText(String.format(ResManager.loadKDString("组织：%s", "AbstractChkListPlugin_9", "fi-bcm-formplugin"), orgTabInfo.name));
            getPageCache().put(treeview_id_cache, treeview_template);
        }

        // 模型没选中的时候,不影响tab页
        try {
            // A KDException from reading the model field is rethrown as a business error with the
            // missing-model message.
            this.getModel().getValue(getModelSign());
        } catch (KDException e) {
            throw new KDBizException(MessageConstant.getMODEL_NOTEXISTS());
        }
        // The tree of the new tab is only rebuilt when a model is set.
        if (getModel().getValue(getModelSign()) != null) {
            initLeftTree();
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent treeNodeEvent) {

        // 记录点击组织树或者模板分类树侧边过滤tab属性
        String selectedNodeId = (String) treeNodeEvent.getNodeId();
        // An empty node id is ignored.
        if (selectedNodeId.isEmpty()) {
            return;
        }

        String treeviewId = this.getPageCache().get(treeview_id_cache);
        // Template tree clicks skip the permission check; organization clicks, or any click while
        // no tree id is cached, need permission on the node.
        if ((!treeview_entity.equals(treeviewId) && treeviewId != null) || isOrgMemberHavePerm(selectedNodeId)) {
            treeNodeClickCache(selectedNodeId, treeviewId);
            // On success the selection is cached first, because the list filter is built from the
            // cached tab data.
            this.refreshBillList(new QFilter("model", QCP.equals, this.getModelId()));
        } else {
            // Without permission the list is emptied with "1 = 0" and the cached selection stays
            // as it was.
            refreshBillList(new QFilter("1", QCP.equals, 0));
            this.getView().showTipNotification(ResManager.loadKDString("您没有当前操作对应的成员权限，请重新选择。", "AbstractChkListPlugin_0", "fi-bcm-formplugin"));
            return;
        }
    }

    /**
     * 判断当前根节点或组织树Id是否有权限
     *
     * @param memId
     * @return
     */
    protected boolean isOrgMemberHavePerm(String memId) {
        // An empty id always fails the check.
        if (StringUtils.isEmpty(memId)) {
            return false;
        }
        // The isroot cache flag grants every member.
        boolean isRoot = Boolean.parseBoolean(getPageCache().get("isroot"));
        if (isRoot) {
            return true;
        }
        permMap = getCachePermMap();
        // With no permission map cached, every member is allowed.
        if (permMap == null || permMap.size() == 0) {
            return true;
        }
        log.info(permMap.toString() + "memId:" + memId);
        // Only an explicit NOPERM value denies; ids absent from the map pass. For example with map
        // {"10": NOPERM}, "10" fails and "11" passes.
        if (permMap.get(memId) == null || permMap.get(memId).intValue() != PermEnum.NOPERM.getValue()) {
            return true;
        }
        return false;
    }

    private Map<String, Integer> getCachePermMap() {
        // The map is kept in the field after the first read; a missing cache entry returns null
        // and is not kept, so later calls look again.
        if (permMap != null) {
            return permMap;
        }
        if (getPageCache().get("permMap") == null) {
            return null;
        }
        permMap = (Map<String, Integer>) SerializationUtils.fromJsonString(getPageCache().get("permMap"), Map.class);
        return permMap;
    }

    /**
     * 获取组织成员权限
     *
     * @param orgId
     * @return
     */
    protected Integer getOrgMemberPerm(String orgId) {
        // Unlike isOrgMemberHavePerm, a missing map or missing id yields NOPERM here, while the
        // isroot flag yields READWRITE.
        boolean isRoot = Boolean.parseBoolean(getPageCache().get("isroot"));
        if (isRoot) {
            return PermEnum.READWRITE.getValue();
        }
        Map<String, Integer> permMap = getCachePermMap();
        Integer permNum = null;
        if (permMap != null) {
            permNum = permMap.get(orgId);
        }
        if (permNum != null) {
            return permNum;
        }
        return PermEnum.NOPERM.getValue();
    }

    /**
     * 定位节点-缓存节点、TAB以及树
     *
     * @param selectedNodeId
     * @param treeviewId
     */
    private void treeNodeClickCache(String selectedNodeId, String treeviewId) {
        // 模板树节点
        if (treeview_template.equals(treeviewId)) {
            // Template node: the cached template model is searched for the id; nodes flagged as
            // templates are stored as non-root, and other category nodes as root, which picks the
            // branch in getTmpSpecialHandleQfilter.
            TreeModel<AbstractTreeNode<Object>> tempTreeModel = (TreeModel<AbstractTreeNode<Object>>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(treeview_template));
            AbstractTreeNode<Object> tempNode = tempTreeModel.searchByNodeId(selectedNodeId);
            boolean isSelectRoot = ((TemplateTreeNode) (Object) tempNode).isIstemplate();
            tempTabInfo.updateTabInfo(Long.parseLong(selectedNodeId), tempNode.getName(), !isSelectRoot);
            getPageCache().put(TABINFO_TEMP, SerializationUtils.toJsonString(tempTabInfo));
            getPageCache().put(NODE_SELECT_TEMPID, selectedNodeId);
            getPageCache().put(NODE_SELECT_TEMPNUMBER, ((TemplateTreeNode) (Object) tempNode).getNumber());
        } else if (getPageCache().get(treeview_entity) != null) { // 默认树或组织树，获取树结构
            TreeModel<AbstractTreeNode<Object>> orgTreeModel = (TreeModel<AbstractTreeNode<Object>>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(treeview_entity));
            OrgTreeNode orgNode = (OrgTreeNode) orgTreeModel.searchByNodeId(selectedNodeId);
            if (orgNode == null) {
                return;
            }
            // The root has no parent; the level selector is hidden for it and shown for any other
            // node.
            boolean isSelectRoot = orgNode.getParent() == null;
            if (isSelectRoot) {
                getView().setVisible(Boolean.FALSE, new String[]{"combofield"});
            } else {
                getView().setVisible(Boolean.TRUE, new String[]{"combofield"});
            }
            orgTabInfo.updateTabInfo(Long.parseLong(selectedNodeId), orgNode.getFinalname(), isSelectRoot);
            // 更新组织tab页
            getPageCache().put(TABINFO_ORG, SerializationUtils.toJsonString(orgTabInfo));
            // 缓存选中节点
            getPageCache().put(NODE_SELECT_ORGID, selectedNodeId);
        }
    }

    public void refreshBillList(QFilter filter) {
        // Refreshes the list immediately.
        refreshBillList(filter, true);
    }

    /**
     * 刷新单据列表
     *
     * @param filter
     */
    public void refreshBillList(QFilter filter, boolean needRefresh) {
        BillList billList = this.getView().getControl(billlistap);
        // Any row selection is cleared before the filter changes.
        billList.clearSelection();
        // When the subclass does not want a filtered list, "1 = 0" leaves it empty.
        if (isRefreshBilllist()) {
            if (filter == null) {
                billList.getFilterParameter().setFilter(getQFilter());
            } else {
                // A given filter is changed in place by ANDing getQFilter onto it; a null filter
                // uses getQFilter alone.
                filter.and(getQFilter());
                billList.getFilterParameter().setFilter(filter);
            }
            billistOrderBy(billList);
        } else {
            billList.getFilterParameter().setFilter(new QFilter("1", "=", 0));
        }
        // With needRefresh false the filter is only set, and the list reloads later.
        if (needRefresh) {
            billList.refresh();
        }
    }

    abstract void billistOrderBy(BillList billList);

    public QFilter getQFilter() {
        long modelId = this.getModelId();
        // Every list filter starts with the model id.
        QFilter qFilter = new QFilter("model", "=", modelId);
        //组织tab信息
        if (getPageCache().get(TABINFO_ORG) != null) {
            // The organization tab data is reloaded from the cache, since the cached copy reflects
            // the last click or tree build.
            orgTabInfo = SerializationUtils.fromJsonString(getPageCache().get(TABINFO_ORG), TabInfo.class);
            //非根节点，加条件逻辑，仅且有自己(orgparent=自己且org=自己)或者父级(orgparent=父级且org=自己)的数据才进行显示

            if (!orgTabInfo.isIfSelectRoot()) {
                // The selected organization is reloaded by id; a null result stops with an error
                // instead of filtering on a removed member.
                DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bcm_entitymembertree",
                        "id, number, parent.id, longnumber, copyfrom.id, isleaf", new QFilter[]{new QFilter("id", "=", orgTabInfo.getId())});
                if (org == null) {
                    throw new KDBizException(ResManager.loadKDString("当前组织不存在，可能已被删除，请刷新页面重试。", "AbstractChkListPlugin_10", "fi-bcm-formplugin"));
                }
                // Base rule: orgparent is the organization's parent or 0, and org is its copyfrom
                // id when non-zero, else its own id; for example id 50, parent 20, copyfrom 0
                // gives orgparent in (20, 0) and org = 50, while copyfrom 7 gives org = 7.
                ArrayList<Long> orgparents = new ArrayList<>(2);
                orgparents.add(org.getLong("parent.id"));
                orgparents.add(0L);
                QFilter qf = new QFilter("orgparent", "in", orgparents)
                        .and("org", "=", org.getLong("copyfrom.id") != 0 ? org.getLong("copyfrom.id") : org.getLong("id"));
                // Without permission on the selected organization, "1 = 0" is ANDed onto the base
                // rule so its own rows drop out; conditions ORed on below are separate from it.
                if (!isOrgMemberHavePerm(org.getString("id"))) {
                    qf.and("1", QCP.equals, 0);
                }

                // 按所选级次（全部下级、直属下级、当前级次）过滤
                if (!org.getBoolean("isleaf")) {
                    String orgSelectedLevel = (String) getModel().getValue("combofield");
                    // For all levels, descendants are grouped by parent id; each group with at
                    // least one permitted member adds an ORed condition over that parent id,
                    // orgparent 0 and the member ids, using copyfrom ids where non-zero.
                    if (allsubordinate.equals(orgSelectedLevel)) {
                        Map<Long, List<DynamicObject>> collect = getAllsubordinateOrgs(modelId, org.getString("longnumber"));
                        collect.forEach((k, v) -> {
                            Set<Long> ids = v.stream().filter(dy -> isOrgMemberHavePerm(dy.getString(ID))).map(o -> o.getLong("copyfrom.id") != 0L ? o.getLong("copyfrom.id") : o.getLong(ID)).collect(Collectors.toSet());
                            if (!ids.isEmpty()) {
                                qf.or(new QFilter("orgparent", "=", k).or("orgparent", "=", 0L).and("org", "in", ids));
                            }
                        });
                    } else if (directLevel.equals(orgSelectedLevel)) {
                        // For the direct level, children of the selected organization are kept
                        // only if they fit the merge structure for the current model, scenario,
                        // year and period.
                        DynamicObjectCollection orgs = getDirectLevelOrgs(org.getLong(ID));
                        if (getScenarioId() == 0) {
                            throw new KDBizException(FiBcmErrorCode.create("fi.bcm.scenarioEmpty"));
                        }
                        final FilterOrgStructParam param = new FilterOrgStructParam(getModelId(), getScenarioId(), getFyNum(),
                                getPeriodId());
                        EntityVersioningUtil.filterOrgsByMergeStruct(param, orgs);
                        Set<Long> ids = orgs.stream().filter(dy -> isOrgMemberHavePerm(dy.getString(ID))).map(o -> o.getLong("copyfrom.id") != 0L ? o.getLong("copyfrom.id") : o.getLong(ID)).collect(Collectors.toSet());
                        if (!ids.isEmpty()) {
                            // The children's rows may have the selected organization's parent, the
                            // organization itself or 0 as orgparent; "me" adds nothing beyond the
                            // base rule.
                            qf.or(new QFilter("orgparent", QCP.in, Arrays.asList(org.getLong("parent.id"), org.getLong(ID), 0L)).and("org", "in", ids));
                        }
                    }
                }
                // Organization conditions are only added for a non-root selection; at the root the
                // list is limited by the model alone.
                qFilter.and(qf);
            }
        }

        // The template condition is always ANDed; it is "1 = 1" when there is no template
        // restriction.
        qFilter.and(getTmpSpecialHandleQfilter());

        // Subclasses may add an F7 condition; null adds nothing.
        QFilter f7Filter = getUserSelectF7Filter();
        if (f7Filter != null) {
            qFilter.and(f7Filter);
        }

        return qFilter;
    }

    /**
     * 查询当前组织直接的下级成员列表
     * @param id
     * @return
     */
    protected DynamicObjectCollection getDirectLevelOrgs(long id) {
        // Selects children only by parent id, returning their ids and copyfrom ids.
        return QueryServiceHelper.query("bcm_entitymembertree", "id, copyfrom.id", new QFBuilder("parent", "=", id).toArray());
    }

    /**
     * 查询当前组织所有的下级成员
     * @param modelId
     * @param longnumber
     * @return
     */
    protected Map<Long, List<DynamicObject>> getAllsubordinateOrgs(long modelId, String longnumber) {
        // Members of the model matching the LIKE pattern made from the selected longnumber plus
        // "!%".
        DynamicObjectCollection orgs = QueryServiceHelper.query("bcm_entitymembertree", "id, parent.id, copyfrom.id",
                new QFBuilder("model", "=", modelId).add("longnumber", QCP.like, longnumber + "!%").toArray());
        // The scenario check follows the query, so a missing scenario throws before any structure
        // filtering.
        if (getScenarioId() == 0) {
            throw new KDBizException(FiBcmErrorCode.create("fi.bcm.scenarioEmpty"));
        }
        final FilterOrgStructParam param = new FilterOrgStructParam(getModelId(), getScenarioId(), getFyNum(),
                getPeriodId());
        EntityVersioningUtil.filterOrgsByMergeStruct(param, orgs);
        // Grouping by parent id produces the per-parent groups that getQFilter turns into its ORed
        // conditions.
        return orgs.stream().collect(Collectors.groupingBy(o -> o.getLong("parent.id")));
    }

    /**
     * 查询当前合并方案下的组织成员且包含当前组织所有的下级成员
     * @param modelId
     * @param longnumber
     * @param cslschemeId
     * @return
     */
    protected Map<Long, List<DynamicObject>> getEntityAllsubordinateOrgs(long modelId, String longnumber, long cslschemeId) {
        // Same as getAllsubordinateOrgs, but only members of the given merge scheme id are
        // queried.
        DynamicObjectCollection orgs = QueryServiceHelper.query("bcm_entitymembertree", "id, parent.id, copyfrom.id",
                new QFBuilder("model", "=", modelId).add("longnumber", QCP.like, longnumber + "!%").add("cslscheme.id", "=",cslschemeId).toArray());
        if (getScenarioId() == 0) {
            throw new KDBizException(FiBcmErrorCode.create("fi.bcm.scenarioEmpty"));
        }
        final FilterOrgStructParam param = new FilterOrgStructParam(getModelId(), getScenarioId(), getFyNum(),
                getPeriodId());
        EntityVersioningUtil.filterOrgsByMergeStruct(param, orgs);
        return orgs.stream().collect(Collectors.groupingBy(o -> o.getLong("parent.id")));
    }


    /**
     * 模板的特殊处理
     *
     * @return
     */
    public QFilter getTmpSpecialHandleQfilter() {
        // No cached template tab data means no template restriction.
        if (getPageCache().get(TABINFO_TEMP) != null) {
            tempTabInfo = SerializationUtils.fromJsonString(getPageCache().get(TABINFO_TEMP), TabInfo.class);
            // A template node limits rows to the template ids TemplateUtil returns for that id.
            if (!tempTabInfo.isIfSelectRoot()) {
                List<Long> ls = TemplateUtil.getTemplateIds(tempTabInfo.getId());
                return new QFilter("template", QCP.in, ls);
            } else if (tempTabInfo.isIfSelectRoot() && tempTabInfo.getId() != 1 && !tempTabInfo.name.equals(TabInfo.getRootName())) {
                List<Long> ls = TemplateUtil.getTemplateIds(getModelId(), tempTabInfo.getId());
                return new QFilter("template", QCP.in, ls);
            }
        }
        return new QFilter("1", "=", 1);
    }

    /**
     * 如果页面存在有下拉框辅助下钻账套数据，那么在进行过滤的时候添加其他过滤条件
     *
     * @return
     */
    public abstract QFilter getUserSelectF7Filter();

    /**
     * 属性变化监听事件
     *
     * @param e the e
     */
    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();

        // Show-type changes cache the new type and rebuild the tree of the currently selected tab.
        switch (key) {
            case "showorgtype": // 树类型更新，刷新tab页
                String showOrgType = (String) getModel().getValue("showorgtype");
                getPageCache().put(SHOWTYPE_ORG, showOrgType);
                initLeftTree();
                break;
            case "showtmptype": // 树类型更新，刷新tab页
                String showTmpType = (String) getModel().getValue("showtmptype");
                getPageCache().put(SHOWTYPE_TEMP, showTmpType);
                initLeftTree();
                break;
            case "model": //模型
                propertyChangedModelUse(getUserSelectDimKeys());
                setDefaultProcess();
                // Removes the thread cache entry keyed by the class name plus "listfilter".
                ThreadCache.remove(getClass().getName() + "listfilter");

                // 默认展示组织tab
                if (getModel().getValue(getModelSign()) != null) {
                    // Both trees' selections and tab data are cleared so the next build falls back
                    // to defaults, the level selector is reset to "me", and the organization tab
                    // is selected again.
                    getPageCache().remove(NODE_SELECT_ORGID);
                    getPageCache().remove(TABINFO_ORG);
                    getPageCache().remove(NODE_SELECT_TEMPID);
                    getPageCache().remove(TABINFO_TEMP);
                    initCslschemeValue(String.valueOf(getModelId()), true);
                    initComboField();
                    getPageCache().put(TABSELECT, TAB_ORG);
                    getPageCache().put(treeview_id_cache, treeview_entity);// 默认展示的树
                    Tab tab = this.getControl(tabap);
                    tab.selectTab(TAB_ORG);
                    tab.activeTab(TAB_ORG);
                    refreshBillList(null);
                }
                break;
            case "cslscheme": //合并方案
                // The newly chosen scheme is saved, then the tree and list are rebuilt.
                saveUserChangedCslscheme((DynamicObject) e.getChangeSet()[0].getNewValue());
                initLeftTree();
                refreshBillList(null);
                break;
            default:
                break;
        }
        // For user-selected dimensions, a year or period change rebuilds the tree only when model,
        // year and period are all set.
        if (getUserSelectDimKeys().contains(key)) {
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (("year".equals(key) || "period".equals(key)) && this.getModel().getValue("model") != null
                    && this.getModel().getValue("year") != null
                    && this.getModel().getValue("period") != null) {
                initLeftTree();
            }
            // When propertyChangedDimUse returns false the handler stops here, after the list
            // refresh and before the process check.
            Boolean isSureReturn = propertyChangedDimUse(key, newValue, false, true);
            refreshBillList(null);

            if (!isSureReturn) {
                return;
            }
        }
        // A process change only refreshes the list.
        if ("process".equals(key)) {
            refreshBillList(null);
        }
    }

    protected void initComboField() {
        IDataModel iDataModel = this.getView().getModel();
        iDataModel.beginInit();
        // "me" is the current-level choice, for which getQFilter adds no subordinate conditions.
        this.getModel().setValue("combofield", "me");
        iDataModel.endInit();
    }

    /**
     * 获取年.
     *
     * @return the fy year num
     */
    public abstract String getFyNum();

    /**
     * 获取期间.
     *
     * @return the period id
     */
    public abstract long getPeriodId();

    /**
     * 获取场景.
     *
     * @return the scenario id
     */
    public abstract long getScenarioId();

    /**
     * 获取维度字段.
     *
     * @return the dim keys
     */
    public abstract List<String> getDimKeys();

    /**
     * 列出主界面上放的维度, 该方法不是判断界面上的单据体是哪些
     *
     * @return dim keys which user select
     */
    public abstract List<String> getUserSelectDimKeys();

    /**
     * 设置默认流程
     */
    public abstract void setDefaultProcess();

    /**
     * Tab state kept in the page cache as JSON through its getters and setters: selected node id,
     * display name and whether the selection counts as root.
     */
    static class TabInfo implements Serializable {

        private static final long serialVersionUID = 1L;
        protected String rootName = ResManager.loadKDString("模板分类", "AbstractChkListPlugin_6", "fi-bcm-formplugin");
        private long id;
        protected String name;

        /**
         * Gives the same localized category name that tabSelected uses as its default, so
         * getTmpSpecialHandleQfilter can tell the default root apart.
         */
        public static String getRootName() {
            return ResManager.loadKDString("模板分类", "AbstractChkListPlugin_6","fi-bcm-formplugin");
        }

        /**
         * Starts true, so a fresh TabInfo counts as root and adds no organization or template
         * restriction.
         */
        private boolean ifSelectRoot = true;

        void updateTabInfo(long id, String name, boolean ifSelectRoot) {
            this.id = id;
            this.name = name;
            this.ifSelectRoot = ifSelectRoot;
        }

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public boolean isIfSelectRoot() {
            return ifSelectRoot;
        }

        public void setIfSelectRoot(boolean ifSelectRoot) {
            this.ifSelectRoot = ifSelectRoot;
        }
    }

    public void setNoneTempalteFilter(QFilter filter) {
        // Only when the cached template node id is "1" is "template = 0" ANDed onto the given
        // filter, changing it in place; any other id leaves it unchanged.
        String nodeId = getPageCache().get(NODE_SELECT_TEMPID);
        if (StringUtils.isNotEmpty(nodeId) && "1".equals(nodeId)) {
            filter.and(new QFilter("template", QCP.equals, 0L));
        }
    }

}
