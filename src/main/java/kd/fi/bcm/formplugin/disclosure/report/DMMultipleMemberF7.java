/*
 * Runs a multi-select member picker for one dimension of a model. On creation it loads the
 * dimension, puts the model id, dimension id and member entity name into the page cache, and
 * builds a member tree whose source depends on the radio value: preset members for 10, defined
 * property values for 20, and a common member list otherwise. Add and remove buttons copy tree
 * members into an entry grid with a range value, and the user can reorder rows and step through
 * search hits. The OK button returns the grid rows and a cached parent-child id map to the parent
 * form. Grid field names depend on the current tab, so setCurrentTabPage runs before any grid
 * work, and the page cache holds the state that is shared between requests.
 */
package kd.fi.bcm.formplugin.disclosure.report;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.business.disclosure.enums.DisModelTypeEnum;
import kd.fi.bcm.business.disclosure.enums.DmDimMemberEntityEnum;
import kd.fi.bcm.business.exchangeRate.ExchageRateServiceHelper;
import kd.fi.bcm.business.member.MemberListUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.util.CreateCommonFieldUtil;
import kd.fi.bcm.common.AppUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.PaperTemplateMemberRangeEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.enums.dimension.OrgStoreStatusEnum;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.util.FormUtils;
import kd.fi.bcm.formplugin.util.OrgUtils;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 披露多选成员F7插件类
 */
public class DMMultipleMemberF7 extends AbstractBaseFormPlugin {

    public static final String DIMENSION_COMBO = "dimensioncombo";
    public static final String ROOTID = "rootid";
    public static final String MEMBER_TREEAP = "membertreeap";
    public static final String MEMBERLIST = "memberlist";
    public static final String CHOOSE_REDIO_ID = "radio";
    public static final String MEMRANGDE_COMBO = "memrangdecombo";
    /**
     * Page-cache key for the serialized map from member id to permission value. initTree removes
     * it when it switches to property mode, so permission checks then find nothing.
     */
    protected static final String PERM_MAP = "permMap";
    /**
     * Page-cache key for the JSON array of tree nodes that the last search matched. FOCUS holds
     * the serialized index of the highlighted hit in that array, so the two must always be written
     * together.
     */
    private static final String ROW_LIST = "rowlist";
    private static final String FOCUS = "focus";
    /**
     * Page-cache key for the JSON of the whole member tree. Search and hit navigation read the
     * tree from it to find nodes, and write it back after they mark nodes as opened.
     */
    protected static final String TREEROOT = "treeroot";
    private static final String COLOR = "#fc8055";
    private static final String SEARCH_CURSOR = "Search_Cursor";
    private static final String OPENED_NODE_IDS = "Opened_Node_Ids";
    /**
     * Page-cache key for the parent-to-children id map that is built in member mode. The OK button
     * sends this map to the parent form.
     */
    private static final String RELATIONMAP = "relationMap";

    /**
     * Names of the grid and its columns for the current tab. setCurrentTabPage sets them with
     * suffix 1 or 2, and every grid operation reads them, so they stay null until that method has
     * run at least once.
     */
    protected String entryentity;
    protected String mnum;
    protected String mname;
    protected String mid;
    protected String filltypevalue;

    protected String pid;
    /**
     * Shared buffer that getDimensionComData clears and refills on every call, so a returned list
     * changes when the method is called again.
     */
    private List<String[]> listDimension;

    /**
     * Keys of custom parameters. When a value is true, setDefaultState disables the scheme field
     * or hides the range controls.
     */
    public static final String cslschemeEnable = "cslschemeEnable";
    public static final String memrangdeEnable = "memrangdeEnable";

    @Override
    public void afterCreateNewData(EventObject e) {
        setCurrentTabPage();
        Long dimId = LongUtil.toLong(getView().getFormShowParameter().getCustomParam("dimensionid"));

        String modelType = (String) getView().getFormShowParameter().getCustomParam("modeltype");
        String modelid = (String) getFormCustomParam("KEY_MODEL_ID");
        String dimDataByValue = (String) getView().getFormShowParameter().getCustomParam("dimensionIden");
        String selectField = "id,name,number,membermodel";
        String entityName = "";
        // The EB model type reads from the epm dimension entity. Every other value, null included,
        // reads from the bcm one.
        if (DisModelTypeEnum.EB.getType().equals(modelType)) {
            entityName = "epm_dimension";
        } else {
            entityName = "bcm_dimension";
        }

        // The dimension must match both the given id and the model. If the id belongs to another
        // model, dim is null and the mnumber and dimension cache keys are never written.
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("id", QCP.equals, dimId));
        qfBuilder.add(new QFilter("model", QCP.equals, LongUtil.toLong(modelid)));
        DynamicObject dim = BusinessDataServiceHelper.loadSingle(entityName, selectField, qfBuilder.toArray());
        getPageCache().put("modelid", modelid);
        getPageCache().put("KEY_MODEL_ID", modelid);

        if (dim != null) {
            getPageCache().put("mnumber", dim.getString("number"));
            getPageCache().put("dimension", dim.getString("id"));
        }
        //往缓存里放表名
        getPageCache().put("membermodel", "bcm_structofextend".equals(dimDataByValue) ? "bcm_structofextend" : (dim != null ? DmDimMemberEntityEnum.getNewEntityNum(dim.getString("membermodel")) : ""));

        // The order matters. setMenberTree reads the cached dimension and membermodel written
        // above. bindRange sets the range to 10, and the memrangdecombo parameter overrides that
        // value afterwards.
        setDimensionCombo(entityName);
        setCslscheme(dim);
        setMenberTree();
        setDefaultState();
        //绑定树形成员范围
        bindRange();
        setUpDownBtn();
        if (getView().getFormShowParameter().getCustomParam(MEMRANGDE_COMBO) != null) {
            getModel().setValue(MEMRANGDE_COMBO, getView().getFormShowParameter().getCustomParam(MEMRANGDE_COMBO));
        }
        // 默认隐藏成员面板
        getView().setVisible(false, "memberpanel");

        // 调整模板分配打开时，不允许选择本位币
        if ("bcm_adjusttemplateassign".equals(getView().getFormShowParameter().getParentFormId())) {
            getView().setVisible(false,"localradio");
        }
    }
    @Override
    public void afterBindData(EventObject e) {
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        super.beforeF7Select(e);
        String key = ((Control)e.getSource()).getKey();
        if ("cslscheme".equals(key)) {
            // Scheme choices are limited to the current model, to nodes whose isleaf is not "0",
            // and to scheme ids the user has permission for. The helper gets false when
            // isFilterRateScheme is present and true otherwise.
            QFilter qFilter = new QFilter("model", QCP.equals, getModelId()).and(new QFilter("isleaf", QCP.not_equals, "0"));
            if(getView().getFormShowParameter().getCustomParam("isFilterRateScheme") != null){
                qFilter.and("id", QCP.in, CslSchemeServiceHelper.getCurrUserHavePermCslSchemeIdNotRateScheme(String.valueOf(getModelId()), false));
            }else{
                qFilter.and("id", QCP.in, CslSchemeServiceHelper.getCurrUserHavePermCslSchemeIdNotRateScheme(String.valueOf(getModelId()), true));
            }
            e.getCustomQFilters().add(qFilter);
        }
    }

    /**
     * Returns false in every case, so move2right always removes duplicate and shared members in
     * member mode.
     */
    private boolean needCslschemeCtrl() {
        return false;
    }

    private void setUpDownBtn() {
        // The operation column is shown only when isUpDownBtn is present and true. Any other
        // value, null included, hides it.
        Object isUpDownBtn = getView().getFormShowParameter().getCustomParam("isUpDownBtn");
        getView().setVisible(isUpDownBtn != null && (Boolean) isUpDownBtn, "operationcolumnap");
    }

    /**
     * 设置方案下拉框
     * @param dim
     */
    protected void setCslscheme(DynamicObject dim) {

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addListeners();
    }

    protected void setDefaultState() {
        getView().setEnable(false, DIMENSION_COMBO);
        getView().setVisible(false, "tabpageap2", "moveup", "movedowm");
        TabPage tp = this.getControl("tabpageap1");
        tp.setText(new LocaleString(ResManager.loadKDString("已选", "MultipleMemberF7BasePlugin_0", "fi-bcm-formplugin", new Object[0])));
        // A true cslschemeEnable disables the scheme field, and a true memrangdeEnable hides the
        // range combo and both fill-type columns. When a value is absent or false, those controls
        // stay enabled and visible.
        Object isCslEnable = getView().getFormShowParameter().getCustomParam(cslschemeEnable);
        Object isMemRanEnable = getView().getFormShowParameter().getCustomParam(memrangdeEnable);
        getView().setEnable(isCslEnable == null || !(boolean) isCslEnable, "cslscheme");
        getView().setVisible(isMemRanEnable == null || !(boolean) isMemRanEnable, "memrangdecombo", "filltypevalue1", "filltypevalue2");
    }

    protected void addListeners() {
        TreeView tree = this.getControl(MEMBER_TREEAP);
        tree.addTreeNodeCheckListener(this::memberNodeClick);
        this.addClickListeners("addoneb", "addallb", "deloneb", "delallb", "btnok", "imageup", "imagedown", "mup", "mdown");
        Search se = this.getControl("searchap");
        // Pressing Enter in the search box with blank text shows a tip. Other text is lowercased
        // and trimmed before the search, and getTreeNodeListByText lowercases node text the same
        // way, so the match ignores case.
        se.addEnterListener(event -> {
            if (event.getText() == null || "".equals(event.getText())) {
                getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
            } else {
                if (!isVirtrualModel4Account()) {
                    searchMember(event.getText().toLowerCase(Locale.ENGLISH).trim());
                }
            }
        });

        tree.addTreeNodeQueryListener(event -> {
        });


        // The scheme F7 listener is registered only when the form has a scheme control, so the
        // filter in beforeF7Select applies only then.
        if (this.getView().getControl("cslscheme") != null) {
            BasedataEdit basedataEdit = (BasedataEdit)this.getView().getControl("cslscheme");
            basedataEdit.addBeforeF7SelectListener(this);
        }

    }

    /**
     * Removes the highlight colour from the last focused search hit and returns the cached tree
     * root. If no focus is cached, it returns the root without touching the tree.
     */
    private TreeNode clearColor() {
        String serial = getPageCache().get(FOCUS);
        TreeNode root = SerializationUtils.fromJsonString(getPageCache().get(TREEROOT), TreeNode.class);
        if (StringUtils.isEmpty(serial)) {
            return root;
        }
        // FOCUS indexes into the ROW_LIST array, so both values must come from the same search.
        int oldfocus = (int) ObjectSerialUtil.deSerializedBytes(serial);
        TreeNode[] list = SerializationUtils.fromJsonString(getPageCache().get(ROW_LIST), TreeNode[].class);

        TreeNode oldnode = list[oldfocus];
        TreeView mTree = this.getControl(MEMBER_TREEAP);
        oldnode.setColor("");

        // Checked ids are read before updateNodes and checked again afterwards. Each id is looked
        // up in the cached root to depth 10.
        List<String> ids = mTree.getTreeState().getCheckedNodeIds();

        mTree.updateNodes(Lists.newArrayList(oldnode));
        List<TreeNode> nodes = new ArrayList<>(10);
        for (String l : ids) {
            TreeNode node = root.getTreeNode(l, 10);
            nodes.add(node);
        }

        mTree.checkNodesWithoutChild(nodes);
        return root;
    }

    private void searchMember(String text) {
        // Clears the previous hit first, then searches the same cached root that the highlight and
        // the saved tree come from.
        TreeNode root = clearColor();
        TreeView mTree = this.getControl(MEMBER_TREEAP);
        if (isBcm()) {
            // When the parent page cache is marked for a multiple-filter search, the left tree
            // control is used instead of the member tree.
            IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
            if ("Multiple_filters_Search".equals(pageCache.get("Multiple_filters_Search"))) {
                mTree = this.getControl("treeleft");
            }
        }
        List<TreeNode> treeNodes = new ArrayList<>();

        treeNodes = getTreeNodeListByText(root, treeNodes, text);

        // The first hit is expanded, coloured and focused. All hits and focus index 0 are cached
        // so the up and down arrows can step through them. An empty result only shows a tip and
        // leaves the old hit list in the cache.
        if (!treeNodes.isEmpty()) {
            expandTreeViewFocusNode(mTree, root, treeNodes.get(0));
            getPageCache().put(ROW_LIST, SerializationUtils.toJsonString(treeNodes.toArray()));
            TreeNode asd = treeNodes.get(0);
            getPageCache().put(FOCUS, ObjectSerialUtil.toByteSerialized(0));
            asd.setColor(COLOR);
            mTree.updateNodes(Lists.newArrayList(asd));
            mTree.focusNode(asd);
            // The root is saved again because expandTreeViewFocusNode marked the nodes on the path
            // as opened.
            getPageCache().put(TREEROOT, SerializationUtils.toJsonString(root));
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "MultipleMemberF7BasePlugin_1", "fi-bcm-formplugin", new Object[0]));
        }

        List<String> ids = mTree.getTreeState().getCheckedNodeIds();
        // Nothing was checked, so there is nothing to check again.
        if (ids == null || ids.isEmpty()) return;
        List<TreeNode> nodes = new ArrayList<>(ids.size());
        for (String l : ids) {
            TreeNode node = root.getTreeNode(l, 10);
            nodes.add(node);
        }
        mTree.checkNodesWithoutChild(nodes);
    }

    /**
     * Pops the ancestors from the top of the tree down, so each parent is expanded before its
     * child.
     */
    private void expandTreeViewFocusNode(final TreeView treeView, final TreeNode root, final TreeNode focusNode) {
        Stack<TreeNode> focusNodePathStack = getFocusNodePathStack(root, focusNode);
        while (!focusNodePathStack.isEmpty()) {
            TreeNode popTreeNode = focusNodePathStack.pop();
            popTreeNode.setIsOpened(true);
            treeView.expand(popTreeNode.getId());
        }
    }

    /**
     * Walks up from the focus node's parent through a map of the nodes above it, pushing the
     * nearest parent first. For example, with focus B whose chain is B, A, "0", the stack gets A
     * and then "0", and popping gives "0" and then A. The walk stops at the first parent id that
     * is not in the map.
     */
    private Stack<TreeNode> getFocusNodePathStack(TreeNode root, TreeNode focusNode) {
        int level = root.getNodeLevel(focusNode.getId(), 0);
        Map<String, TreeNode> map = new HashMap<>(16);
        getTreeNodeByLevel(root, level, map);
        Stack<TreeNode> stack = new Stack<>();
        for (String id = focusNode.getParentid(); map.containsKey(id); id = map.get(id).getParentid()) {
            stack.push(map.get(id));
        }
        return stack;
    }

    /**
     * Fills the map in pre-order, keyed by node id, and descends only while a node's level is
     * below maxLevel. If a later node has the same id, it replaces the earlier entry.
     */
    public void getTreeNodeByLevel(TreeNode root, int maxLevel, Map<String, TreeNode> levelAllMap) {
        int level = root.getNodeLevel(root.getId(), 1);
        levelAllMap.put(root.getId(), root); //does not consider duplicate keys
        if (level < maxLevel) {
            List<TreeNode> children = root.getChildren();
            if (children != null && !children.isEmpty()) {
                for (TreeNode child : children) {
                    getTreeNodeByLevel(child, maxLevel, levelAllMap);
                }
            }
        }
    }

    /**
     * Pre-order walk that appends every node whose lowercased text contains the lowercased search
     * text. It returns the same list it was given, so the hits keep tree order.
     */
    private List<TreeNode> getTreeNodeListByText(TreeNode node, List<TreeNode> treeNodes, String text) {
        if (node.getText().toLowerCase(Locale.ENGLISH).contains(text.toLowerCase(Locale.ENGLISH))) {
            treeNodes.add(node);
        }
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                getTreeNodeListByText(child, treeNodes, text);
            }
        }
        return treeNodes;
    }

    /**
     * Any other tab key leaves the fields unchanged, which means null if no earlier call matched a
     * tab.
     */
    protected void setCurrentTabPage() {
        String key = ((Tab) this.getControl("tabap")).getCurrentTab();
        if (key.equals("tabpageap1")) {
            entryentity = "entryentity1";
            mnum = "mnum1";
            mname = "mname1";
            mid = "mid1";
            filltypevalue = "filltypevalue1";
            pid = "pid1";
        } else if (key.equals("tabpageap2")) {
            entryentity = "entryentity2";
            mnum = "mnum2";
            mname = "mname2";
            mid = "mid2";
            filltypevalue = "filltypevalue2";
            pid = "pid2";
        }
    }

    protected void memberNodeClick(TreeNodeEvent ev) {
        Object nodeId = ev.getNodeId();
        try {
            // With onlyleaf set, a checked process node is unchecked when it is not both a leaf
            // and a business-rule node. In RPT mode, a leaf rule node is also unchecked unless its
            // number is one of the four listed.
            Boolean onlyleaf = (Boolean) this.getView().getFormShowParameter().getCustomParam("onlyleaf");
            if (onlyleaf != null && onlyleaf) {
                DynamicObject process = BusinessDataServiceHelper.loadSingle(nodeId, "bcm_processmembertree", "isleaf,isbizrule,number");
                boolean isCancel = false;
                if (process != null && (!process.getBoolean("isleaf") || !process.getBoolean("isbizrule"))) {
                    isCancel = true;
                } else if (isRPT() && process != null) {
                    String number = process.getString("number");
                    if (!"EIRpt".equals(number) && !"ERAdj".equals(number) && !"IRpt".equals(number) && !"RAdj".equals(number)) {
                        isCancel = true;
                    }
                }
                if (isCancel) {
                    TreeView memberTree = this.getControl(MEMBER_TREEAP);
                    memberTree.unCheckNodeWithoutChild((String) nodeId);
                }
            }
        } catch (Exception e) {
            log.error(e);
        }


        //树节点选择没有成员权限则不可选
        //获取是否根用户权限，根用户不校验不限制
        boolean isManager = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()),
                String.valueOf(getModelId()));
        if (isManager) {
            getPageCache().put("rootuser", "true");
            return;
        }
        String permMapCache = getPageCache().get(PERM_MAP);
        if (permMapCache != null && !Boolean.parseBoolean(getPageCache().get("rootuser"))) {
            Map<Object, Integer> memPermMap = (Map<Object, Integer>) ObjectSerialUtil.deSerializedBytes(permMapCache);
            // A node whose cached permission equals NOPERM is unchecked again and a tip is shown.
            // Nodes that are not in the map can be checked.
            if (memPermMap.get(LongUtil.toLong(nodeId)) != null && PermEnum.NOPERM.getValue() == (memPermMap.get(LongUtil.toLong(nodeId)).intValue())) {
                TreeView memberTree = this.getControl(MEMBER_TREEAP);
                //树节点设置框去掉
                memberTree.unCheckNodeWithoutChild((String) nodeId);
                this.getView().showTipNotification(ResManager.loadKDString("您没有当前操作对应的成员权限，请重新选择。",
                        "MultipleMemberF7BasePlugin_2", "fi-bcm-formplugin", new Object[0]));
            }
            return;
        }
    }

    /**
     * When the filter parameter is given, returns the filter ids that also appear in id, in the
     * filter's order. Otherwise returns id as it is. retainAll modifies the list obtained from the
     * parameter.
     */
    protected List<String> filter(List<String> id) {
        List<String> filter = (List<String>) getView().getFormShowParameter().getCustomParam("filter");
        if (filter != null) {
            filter.retainAll(id);
            return filter;
        } else {
            return id;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Field names are refreshed first because the user may have switched tabs since the last
        // event.
        setCurrentTabPage();
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        IDataModel model = this.getModel();
        DynamicObjectCollection doc = model.getEntryEntity(entryentity);
        if (!key.equals("addoneb") && !key.equals("addallb")) {
            // 删除一行
            if (key.equals("deloneb")) {
                EntryGrid eg = this.getControl(entryentity);
                // Removes the rows selected in the current tab's grid. With no selection, it shows
                // a tip and changes nothing.
                int[] selectedRows = eg.getEntryState().getSelectedRows();
                if (selectedRows.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。", "MultipleMemberF7BasePlugin_4", "fi-bcm-formplugin", new Object[0]));
                    return;
                }

                model.deleteEntryRows(entryentity, selectedRows);
            } // 删除全部行
            else if (key.equals("delallb")) {
                model.deleteEntryData(entryentity);
            } // 提交
            else if (key.equals("btnok")) {
                Map<String, Object> map = new HashMap<>();
                map.put("doc", doc);
                map.put("okbtn", "true");
                // The result carries the current grid collection, an okbtn flag, and the relation
                // map that initTree cached in member mode. The form closes right after the data is
                // returned.
                LinkedHashMap<String, Long> relationMap = (LinkedHashMap<String, Long>) SerializationUtils.fromJsonString(getPageCache().get(RELATIONMAP), Map.class);
                map.put(RELATIONMAP, relationMap);
                this.getView().returnDataToParent(map);
                this.getView().close();
            } else if ("mup".equals(key) || "mdown".equals(key)) {
                EntryGrid eg = this.getControl(entryentity);
                // A focus row below zero means no row is focused.
                int row = eg.getEntryState().getFocusRow();
                if (row < 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。", "MultipleMemberF7BasePlugin_4", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                DynamicObjectCollection dc = this.getModel().getEntryEntity(entryentity);
                int insertIndex = 0;
                if ("mup".equals(key)) {
                    insertIndex = row - 1;
                    if (row == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("数据已经处于第一行，无法继续上移", "MultipleMemberF7BasePlugin_7", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }
                } else if ("mdown".equals(key)) {
                    insertIndex = row + 1;
                    if (row == dc.size() - 1) {
                        this.getView().showTipNotification(ResManager.loadKDString("数据已经处于最后一行，无法继续下移", "MultipleMemberF7BasePlugin_8", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }
                }
                // The row is copied, deleted and inserted again at the new index. For mup on row
                // 2, the row is deleted and inserted at 1. For mdown on row 2, it is deleted and
                // inserted at 3: after the delete, the old row 3 has moved to 2, so the row lands
                // just after it. Only mid, mname, mnum and filltypevalue are copied to the new
                // row.
                DynamicObject d = dc.get(row);
                model.deleteEntryRow(entryentity, row);

                int i = model.insertEntryRow(entryentity, insertIndex);
                model.setValue(mid, d.get(mid), i);
                model.setValue(mname, d.get(mname), i);
                model.setValue(mnum, d.get(mnum), i);
                model.setValue(filltypevalue, d.get(filltypevalue), i);
                eg.getEntryState().setFocusRow(i);

                eg.selectRows(i);
            }
        } else {
            String mlist = getPageCache().get("memberlist");
            // The button key is cached so confirmCallBack can repeat the same move after the user
            // agrees to overwrite.
            getPageCache().put("key", key);
            TreeView tree = this.getControl(MEMBER_TREEAP);
            List<String> ids = tree.getTreeState().getSelectedNodeId();
            // Adding needs the member list cached by initTree. addoneb also needs a selected tree
            // node, while addallb works from the whole cached list.
            if (mlist == null || (ids.isEmpty() && key.equals("addoneb"))) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择需要操作的成员。", "MultipleMemberF7BasePlugin_3", "fi-bcm-formplugin", new Object[0]));
                return;
            }

            String val = (String) this.getModel().getValue(CHOOSE_REDIO_ID);
            // When the grid already has rows, the current radio mode must match the mode of the
            // first row. Otherwise isAllowMove asks for confirmation and the move happens later in
            // confirmCallBack.
            if (!doc.isEmpty() && !this.isAllowMove(doc.get(0), val)) {
                return;
            }
            this.MoveMember(mlist, key, model, doc, val);
        }
        // Arrow buttons for search hits. This block runs after the branch above for any key, but
        // only these two keys get past the check.
        if ("imageup".equals(key) || "imagedown".equals(key)) {
            String serial = getPageCache().get(ROW_LIST);
            if (StringUtils.isEmpty(serial)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先搜索需要的内容。", "MultipleMemberF7BasePlugin_9", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            TreeNode[] list = SerializationUtils.fromJsonString(serial, TreeNode[].class);
            if (list == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先搜索需要的内容。", "MultipleMemberF7BasePlugin_9", "fi-bcm-formplugin", new Object[0]));
                return;
            }

            serial = getPageCache().get(FOCUS);
            // For example, with three hits and focus 0, imageup shows a tip and imagedown moves
            // the focus to 1. With focus 2, imagedown shows the last-item tip.
            int oldfocus = (int) ObjectSerialUtil.deSerializedBytes(serial);
            int newfocus = 0;
            TreeNode oldnode = list[oldfocus];
            TreeNode newnode = new TreeNode();
            if ("imageup".equals(key)) {
                if (0 == oldfocus) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。", "MultipleMemberF7BasePlugin_10", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                newfocus = oldfocus - 1;
            } else if ("imagedown".equals(key)) {
                if (list.length - 1 == oldfocus) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。", "MultipleMemberF7BasePlugin_11", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                newfocus = oldfocus + 1;
            }

            newnode = list[newfocus];
            getPageCache().put(FOCUS, ObjectSerialUtil.toByteSerialized(newfocus));
            TreeView mTree = this.getControl(MEMBER_TREEAP);
            if (isBcm()) {
                IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
                if (pageCache.get("Multiple_filters_Search") != null) {
                    if ("Multiple_filters_Search".equals(pageCache.get("Multiple_filters_Search"))) {
                        mTree = this.getControl("treeleft");
                    }
                }
            }

            newnode.setColor(COLOR);
            oldnode.setColor("");
            List<String> ids = mTree.getTreeState().getCheckedNodeIds();
            // Both nodes are updated, so the old hit loses its colour and the new hit gains it.
            // The ids checked just before are checked again afterwards.
            mTree.updateNodes(Lists.newArrayList(oldnode, newnode));

            List<TreeNode> nodes = new ArrayList<>(10);
            TreeNode root = SerializationUtils.fromJsonString(getPageCache().get(TREEROOT), TreeNode.class);

            expandTreeViewFocusNode(mTree, root, newnode);

            for (String l : ids) {
                TreeNode node = root.getTreeNode(l, 10);
                nodes.add(node);
            }

            mTree.focusNode(newnode);
            mTree.checkNodesWithoutChild(nodes);
            // The root is saved again because expanding the path to the new hit marked its
            // ancestors as opened.
            getPageCache().put(TREEROOT, SerializationUtils.toJsonString(root));
        }
    }

    /**
     * 成员移动
     * */
    protected void MoveMember(String mlist, String key, IDataModel model, DynamicObjectCollection doc, String val) {
        // The range combo value becomes the fill type of every added row except the PR_NONE
        // member.
        String filltypenum = (String) this.getModel().getValue(MEMRANGDE_COMBO);
        List<Map<String, String>> selectmemberlist = null;
        if (key.equals("addoneb")) {
            selectmemberlist = this.getSelectMembers(mlist, "addoneb");
        } else {
            selectmemberlist = this.getSelectMembers(mlist, "addallb");
        }
        String radio = (String)this.getModel().getValue(CHOOSE_REDIO_ID);
        // In member mode, the filter parameter limits which members can be added, matching the
        // filter initTree applies to the tree.
        if ("10".equalsIgnoreCase(radio)) {
            List<String> filter = (List<String>) this.getView().getFormShowParameter().getCustomParam("filter");
            if (filter != null) {
                selectmemberlist = selectmemberlist.stream().filter(p -> filter.contains(p.get("id"))).collect(Collectors.toList());
            }
        }

        if (selectmemberlist.isEmpty()) {
            return;
        }
        this.move2right(selectmemberlist, val, doc, model, filltypenum);
    }

    protected List<Map<String, String>> getSelectMembers(String mlist, String key) {
        List<Map<String, String>> oldmemberlist = (List<Map<String, String>>) SerializationUtils.fromJsonString(mlist, List.class);
        List<Map<String, String>> selectmemberlist = new ArrayList<>();
        if ("addoneb".equals(key)) {
            TreeView tree = this.getControl(MEMBER_TREEAP);
            List<String> ids = tree.getTreeState().getSelectedNodeId();
            // idset starts out holding the selected node ids, so add returns false exactly for
            // members whose id is selected. For example, with selected ids 5 and 7 and a list with
            // ids 3, 5 and 7, the result is members 5 and 7, in list order.
            Set<String> idset = new HashSet<>(ids);

            for (Map<String, String> map : oldmemberlist) {
                if (!idset.add(map.get("id"))) {
                    selectmemberlist.add(map);
                }
            }
        } else {
            Object ruleFlag = this.getView().getFormShowParameter().getCustomParam("rule");
            Object onlyleaf = this.getView().getFormShowParameter().getCustomParam("onlyleaf");
            // All members are taken unless both the rule and onlyleaf parameters are true. In that
            // case, only members whose isleaf entry parses as true are kept, and getMemberList
            // fills isleaf only when rule is true.
            if (ruleFlag == null || onlyleaf == null || !Boolean.parseBoolean(ruleFlag.toString()) || !Boolean.parseBoolean(onlyleaf.toString())) {
                selectmemberlist = oldmemberlist;
            } else {
                for (Map<String, String> map : oldmemberlist) {
                    if (Boolean.parseBoolean(map.get("isleaf"))) {
                        selectmemberlist.add(map);
                    }
                }
            }
        }
        return selectmemberlist;
    }

    protected boolean isAllowMove(DynamicObject dd, String willmovetype) {
        // The mode of the existing rows is worked out from the first row. A non-empty pid means
        // 20. An empty pid with an mid shorter than 4 characters means 30, and otherwise 10. For
        // example, mid "1234567" with an empty pid gives 10.
        String oldmovetype = "20";
        if (StringUtils.isEmpty(dd.getString(this.pid).trim())) {
            if (dd.getString(this.mid).length() < 4) {
                oldmovetype = "30";
            } else {
                oldmovetype = "10";
            }
        }
        if (!oldmovetype.equals(willmovetype)) {
            this.getView().showConfirm(ResManager.loadKDString("只可按成员或按自定义属性其中的一种方式进行成员选择，确定覆盖已选记录？", "MultipleMemberF7BasePlugin_12", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("move_comfirm", this));
            return false;
        }
        return true;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        setCurrentTabPage();
        // On Yes, the grid is emptied and the move is repeated with the cached key and the current
        // radio, so the new selection replaces the old rows. Any other answer leaves the grid as
        // it was.
        if ("move_comfirm".equals(callBackId) && mbce.getResult().equals(MessageBoxResult.Yes)) {
            getModel().deleteEntryData(entryentity);
            DynamicObjectCollection doc = getModel().getEntryEntity(entryentity);
            String mlist = getPageCache().get("memberlist");
            String key = getPageCache().get("key");
            String val = (String) getModel().getValue(CHOOSE_REDIO_ID);
            this.MoveMember(mlist, key, getModel(), doc, val);
        }
    }

    protected void move2right(List<Map<String, String>> oldmemberlist, String radioval, DynamicObjectCollection hasSelectdoc, IDataModel model, String filltypenum) {
        List<Map<String, String>> newmemberlist = new ArrayList<>();
        boolean isExist = false;
        // Member mode always removes duplicates here, because needCslschemeCtrl returns false.
        if("10".equals(radioval)){
            boolean showCslScheme = needCslschemeCtrl();
            if(!showCslScheme){
                //去除重复成员，共享成员按其基础成员去重
                oldmemberlist = delRepeatDataForCollection(oldmemberlist);
            }
        }
        // A member whose id is already in the grid is dropped. The test goes through checkExist,
        // so subclasses can change what counts as a match.
        for (Map<String, String> member : oldmemberlist) {
            isExist = false;
            // 追加选择的成员，需要判断是否是有重复成员
            for (DynamicObject dt : hasSelectdoc) {
                isExist = this.checkExist(member, dt);
                if (isExist) break;
            }
            if (!isExist) newmemberlist.add(member);
        }
        this.afterBuildDataList(newmemberlist);

        // Every member was already selected, so no rows are created.
        if (newmemberlist.isEmpty()) {
            return;
        }

        Map<String, Integer> memPermMap = new HashMap<>(16);
        String permMapCache = getPageCache().get(PERM_MAP);
        // Without a cached permission map, the map stays empty and every member is written.
        if (permMapCache != null) {
            memPermMap = (Map<String, Integer>) ObjectSerialUtil.deSerializedBytes(permMapCache);
        }
        int index = 0;
        int size = 0;
        // Rows are created for all new members up front. Skipped members leave empty rows at the
        // end, and those are removed after the loop.
        int[] rows = model.batchCreateNewEntryRow(this.entryentity, newmemberlist.size());
        for (Map<String, String> mem : newmemberlist) {
            if ("20".equals(radioval)) {

                // 表示是公共维度【空】
                if ("PR_NONE".equals(mem.get("number"))) {
                    model.setValue(this.mid, mem.get("id"), rows[index]);
                    model.setValue(this.mnum, mem.get("number"), rows[index]);
                    model.setValue(this.mname, mem.get("name"), rows[index]);
                    model.setValue(this.pid, 10, rows[index]);
                } else {
                    // 存成员id对应的属性id
                    model.setValue(this.mid, mem.get("id"), rows[index]);
                    // The property value's parent property is loaded so the row can store the
                    // property id in pid and prefix its number and name.
                    DynamicObject dd = QueryMemberDetailsHelper.getDefinedPropertyById(Long.valueOf(mem.get("id")));
                    //属性成员编码格式为 属性编码:成员编码，名称格式为 属性名称:成员名称
                    model.setValue(this.mnum, dd.getString("propertyid.number") + ":" + mem.get("number"), rows[index]);
                    // Names built by getMemberList have the form number, blank line, name. For
                    // example, "A01\n\nCash" splits so that index 1 is "Cash", and the stored name
                    // becomes the property name, a colon, and "Cash".
                    model.setValue(this.mname, dd.getString("propertyid.name") + ":" + mem.get("name").split("\n\n")[1], rows[index]);
                    model.setValue(this.pid, ((DynamicObject) dd.get("propertyid")).get("id"), rows[index]);
                }
            } else if ("10".equals(radioval)) {
                String memId = mem.get("id");
                // A member with NOPERM is skipped unless rootuser is true. index is not advanced,
                // so the next member fills the same row, and size counts how many rows are left
                // over at the end.
                if (memPermMap.get(LongUtil.toLong(memId)) != null && memPermMap.get(LongUtil.toLong(memId)).intValue() == PermEnum.NOPERM.getValue() && !Boolean.parseBoolean(getPageCache().get("rootuser"))) {
                    size++;
                    continue;
                }
                model.setValue(this.mid, mem.get("id"), rows[index]);
                model.setValue(this.mnum, mem.get("number"), rows[index]);
                model.setValue(this.mname, mem.get("name").split("\n\n")[1], rows[index]);
            } else {
                model.setValue(this.mid, mem.get("id"), rows[index]);
                model.setValue(this.mnum, mem.get("number"), rows[index]);
                model.setValue(this.mname, mem.get("name"), rows[index]);
            }

            // index is advanced only here, after all of the row's values are written.
            if ("PR_NONE".equals(mem.get("number"))) {
                model.setValue(this.filltypevalue, RangeEnum.VALUE_10.getValue(), rows[index++]);
            } else {
                model.setValue(this.filltypevalue, filltypenum, rows[index++]);
            }
        }

        // Deletes the last size rows that were created. For example, with five new members and two
        // skipped, rows 0 to 2 are filled and the last two created rows are deleted.
        for (int i = 1; i <= size; i++) {
            model.deleteEntryRow(entryentity, rows[rows.length - i]);
        }
    }

    protected boolean checkExist(Map<String, String> member, DynamicObject dt) {
        // Compares the member's id string with the grid row's mid value read as a string.
        return member.get("id").equals(dt.getString(this.mid));
    }

    /**
     * Hook called with the list after duplicates are removed and before rows are created. Changes
     * made to the list in place decide which rows get added.
     */
    protected void afterBuildDataList(List<Map<String, String>> newmemberlist) {
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            case CHOOSE_REDIO_ID:
                // Switching between member and property mode rebuilds the tree and the range
                // items, and drops the cached search hits, whose nodes no longer exist.
                this.refrushMember();
                this.bindRange();
                getPageCache().remove("membername");
                getPageCache().remove(ROW_LIST);
                getPageCache().remove(FOCUS);
                break;
            case "cslscheme":
                // A new scheme changes the member query in getPresetMemberDoc, so the tree is
                // rebuilt.
                this.setMenberTree();
                break;
            case MEMRANGDE_COMBO:
                // 成员范围值大于等于1000时显示成员面板并加载成员
                if (Integer.parseInt((String) getValue("memrangdecombo")) < 1000) {
                    getView().setVisible(false, "memberpanel");
                    getView().setVisible(true, "flexpanelap2");
                } else {
                    getView().setVisible(true, "memberpanel");
                    getView().setVisible(false, "flexpanelap2");
                    this.initEntryEntity();
                }
                break;
            default:
                break;
        }
    }

    protected void bindRange() {
        ComboEdit rangeEdit = this.getControl(MEMRANGDE_COMBO);
        List<ComboItem> items = new ArrayList<>();
        // For parent forms in bcm, items are set only in the branches below. Otherwise the combo
        // keeps whatever items it already had.
        if (isBcm()) {
            IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
            String parentFormId = this.getView().getParentView().getFormShowParameter().getFormId();
            // 从报表列表多维批量查看转发弹出成员选择界面，设置成员范围控件及成员选择相关控件
            if ("bcm_reportlistmultiexport".equals(parentFormId)) {
                // Opened from multi-dimension batch view of the report list: this panel is hidden.
                getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap3"});
            }
            // Investment elimination and inner-trade template assignment use the paper template
            // ranges, which set their own default, so the method returns before the default of 10
            // is applied.
            if ("bcm_templateassign".equals(parentFormId)) {
                String templatetype = (String) getView().getFormShowParameter().getCustomParam("templatetype");
                if (Objects.equals(TemplateCatalogEnum.INVELIM.getTemplatetype(), templatetype)
                        || Objects.equals(TemplateCatalogEnum.INNERTRADE.getTemplatetype(), templatetype)) {
                    buildComboForPapertpl(templatetype,false);
                    return;
                }
            }
            // The currency setting plugin, or the setRange10_110 parameter, limits the range to
            // two items, 10 and 110. The investment elimination distribution form takes the labels
            // of RangeEnum values 310 and 300.
            if ("EntryCvtCurrencySettingPlugin".equals(pageCache.get("openViewPlugin")) || !Objects.isNull(this.getView().getFormShowParameter().getCustomParam("setRange10_110"))) {
                String self = ResManager.loadKDString("仅自己", "MultipleMemberF7BasePlugin_13",
                        "fi-bcm-formplugin", new Object[0]);
                String all =  ResManager.loadKDString("所有_仅非明细成员", "MultipleMemberF7BasePlugin_14",
                        "fi-bcm-formplugin", new Object[0]);
                //投融资抵消附件选择成员 成员范围改为：自己/自己下属成员
                if ("bcm_invelim_distribution".equals(parentFormId)){
                	self = RangeEnum.VALUE_310.getName();
                	all = RangeEnum.VALUE_300.getName();
                }
                items.add(new ComboItem(new LocaleString(self), "10"));
                items.add(new ComboItem(new LocaleString(all), "110"));
                rangeEdit.setComboItems(items);
                this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap3"});

                // The fill-type column of the current tab gets the same two items, so grid rows
                // can only hold those values.
                ComboEdit rangeFilltypeEdit = this.getControl(this.filltypevalue);
                rangeFilltypeEdit.setComboItems(items);

                String number = getPageCache().get("mnumber");
                // For the Currency dimension, both the fill-type column and the range combo are
                // hidden.
                if ("Currency".equals(number)) {
                    this.getView().setVisible(Boolean.FALSE, new String[]{this.filltypevalue, MEMRANGDE_COMBO});
                }

            }

        } else {
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("仅自己", "MultipleMemberF7BasePlugin_13",
                    "fi-bcm-formplugin", new Object[0])), "10"));
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("直接下级_不含自己", "MultipleMemberF7BasePlugin_15",
                    "fi-bcm-formplugin", new Object[0])), "20"));
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("直接下级_含自己", "MultipleMemberF7BasePlugin_16",
                    "fi-bcm-formplugin", new Object[0])), "30"));
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("所有下级_不含自己", "MultipleMemberF7BasePlugin_17",
                    "fi-bcm-formplugin", new Object[0])), "40"));
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("所有下级_含自己", "MultipleMemberF7BasePlugin_18",
                    "fi-bcm-formplugin", new Object[0])), "50"));
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("所有平级_不含自己", "MultipleMemberF7BasePlugin_19",
                    "fi-bcm-formplugin", new Object[0])), "60"));
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("所有平级_含自己", "MultipleMemberF7BasePlugin_20",
                    "fi-bcm-formplugin", new Object[0])), "70"));

            // The last two items are added only in member mode, because property mode does not
            // support them.
            boolean isMember = "10".equals(getModel().getValue("radio"));
            // 成员类型才有仅明细/仅非明细成员范围，属性暂不支持
            if (isMember) {
                items.add(new ComboItem(new LocaleString(ResManager.loadKDString("所有下级_仅明细成员", "DMMultipleMemberF7_2",
                        "fi-bcm-formplugin", new Object[0])), "90"));
                items.add(new ComboItem(new LocaleString(ResManager.loadKDString("所有下级_仅非明细成员", "DMMultipleMemberF7_1",
                        "fi-bcm-formplugin", new Object[0])), "110"));
            }
            rangeEdit.setComboItems(items);
        }
        // The range is always reset to 10 here. afterCreateNewData sets the parameter value
        // afterwards when one is given.
        getModel().setValue(MEMRANGDE_COMBO, "10");
    }

    private void buildComboForPapertpl(String templatetype, boolean flag) {
        ComboEdit rangeEdit = this.getControl(MEMRANGDE_COMBO);
        ComboEdit fillitems = this.getControl("filltypevalue1");
        // The items come from the paper template range enum for this template type. They go to
        // both the range combo and the first tab's fill-type column.
        List<PaperTemplateMemberRangeEnum> list = PaperTemplateMemberRangeEnum.getEnumByTemplateType(templatetype, flag);
        List<ComboItem> items = new ArrayList<>(list.size());
        for (PaperTemplateMemberRangeEnum temp : list) {
            items.add(new ComboItem(new LocaleString(temp.getDesc()), temp.getValue()));
        }
        rangeEdit.setComboItems(items);
        fillitems.setComboItems(items);
        // Investment elimination templates default to RangeEnum.VALUE_300. Other template types
        // default to VALUE_10.
        if (Objects.equals(TemplateCatalogEnum.INVELIM.getTemplatetype(), templatetype)) {
            getModel().setValue(MEMRANGDE_COMBO, RangeEnum.VALUE_300.getValue());
        } else {
            getModel().setValue(MEMRANGDE_COMBO, RangeEnum.VALUE_10.getValue());
        }
    }

    protected void refrushMember() {
        this.setMenberTree();
    }

    private void setDimensionCombo(String entitName) {
        ComboEdit dimensioncombo = (ComboEdit) this.getView().getControl(DIMENSION_COMBO);
        List<String[]> dimensionlist = this.getDimensionComData(entitName);
        // The dimension list is cached in Base64 form under listDimension.
        getPageCache().put("listDimension", SerializationUtils.serializeToBase64(dimensionlist));
        FormUtils.customDynamicEnum(dimensionlist, dimensioncombo);
        String dvalue = (String) this.getView().getFormShowParameter().getCustomParam("dimension");
        // A dimension parameter selects and locks the combo and shows only the first tab. Without
        // one, an unset combo takes the first dimension's dseq, which needs at least one dimension
        // in the model.
        if (!StringUtils.isEmpty(dvalue)) {
            this.getModel().setValue(DIMENSION_COMBO, dvalue);
            this.getView().setEnable(false, DIMENSION_COMBO);
            this.getView().setVisible(false, "tabpageap2", "moveup", "movedowm");
            TabPage tp = this.getControl("tabpageap1");
            tp.setText(new LocaleString(ResManager.loadKDString("已选", "MultipleMemberF7BasePlugin_0", "fi-bcm-formplugin", new Object[0])));
        } else if (this.getModel().getValue(DIMENSION_COMBO) == null) {
            this.getModel().setValue(DIMENSION_COMBO, dimensionlist.get(0)[1]);
        }
    }

    private List<String[]> getDimensionComData(String entityName) {
        String modelID = getPageCache().get("modelid");
        String selectFields = "name,dseq,membermodel,membertable";
        QFilter fmodelid = new QFilter("model", QCP.equals, ConvertUtil.convertObjToLong(modelID));
        QFilter[] filters = new QFilter[]{fmodelid};
        String orderBys = "dseq";
        DynamicObjectCollection dcs = QueryServiceHelper.query(entityName, selectFields, filters, orderBys);
        if (listDimension == null) {
            listDimension = new ArrayList<>();
        } else {
            listDimension.clear();
        }
        if (dcs == null || dcs.isEmpty()) return listDimension;
        for (DynamicObject task : dcs) {
            // Each entry holds the name, the dseq, the mapped member model entity and the mapped
            // member table entity, in that order, following the dseq sort of the query.
            String[] dimensionMap = new String[4];
            dimensionMap[0] = task.getString("name");
            dimensionMap[1] = task.getString("dseq");
            //添加表名
            dimensionMap[2] = DmDimMemberEntityEnum.getNewEntityNum(task.getString("membermodel"));
            dimensionMap[3] = DmDimMemberEntityEnum.getNewEntityNum(task.getString("membertable"));
            listDimension.add(dimensionMap);
        }
        return listDimension;
    }

    protected void setMenberTree() {
        TreeView mTree = this.getControl(MEMBER_TREEAP);
        // All nodes are removed before rebuilding, so the tree never mixes members from two modes
        // or schemes.
        mTree.deleteAllNodes();

        initTree(mTree);
        // 从维度设计器打开时保存所选方案
        if (StringUtils.isNotEmpty((CharSequence) getFormCustomParam("isfromDimDesigner")) && "true".equals(getFormCustomParam("isfromDimDesigner"))) {
            getView().setVisible(false, "localradio");
            DynamicObject schemeDyn = (DynamicObject) getModel().getValue("cslscheme");
            if (schemeDyn != null) {
                UserSelectModel userSelectModel = new UserSelectModel();
                userSelectModel.setModel(getFormCustomParam("f7modelId").toString());
                userSelectModel.setApplication(ApplicationTypeEnum.CM);
                userSelectModel.setOnlyModel(false);
                userSelectModel.setModifier(RequestContext.get().getUserId());
                userSelectModel.setCslScheme(schemeDyn.getString("id"));
                UserSelectUtil.savetUserSelect(userSelectModel);
            }
        }
    }

    private void addCslSchemeFilter(QFilter dimFilter) {
        String entityName = getPageCache().get("membermodel");
        // Only the bcm entity member tree is limited to schemes the user has permission for. Other
        // member entities are left unfiltered.
        if (!"bcm_entitymembertree".equals(entityName)) {
            return;
        }
        dimFilter.and("cslscheme", QCP.in, CslSchemeServiceHelper.getCurrUserHavePermCslSchemeIdNotRateScheme(String.valueOf(getModelId()), false));
    }

    /**
     * Instance copy of the permission map. Once set, getAndCachePermission returns it without
     * reading the page cache.
     */
    private Map<Long, Integer> permMap = null;

    /**
     * 获取成员权限，并放入页面缓存
     *
     * @return
     */
    private Map<Long, Integer> getAndCachePermission() {
        // For the epm entity tree, the field is returned as it is, which is null unless it was set
        // earlier.
        if (StringUtil.equals("epm_entitymembertree", getPageCache().get("membermodel"))) {
            return permMap;
        }
        // pagecache cache
        String dimensionId = getPageCache().get("dimension");
        if (permMap != null) {
            return permMap;
        }
        // Uses the serialized copy in the page cache if there is one. Otherwise it asks the
        // permission helper and stores the result under permMap for later requests and checks.
        String serial = getPageCache().get(PERM_MAP);
        if (StringUtils.isNotEmpty(serial)) {
            permMap = (Map<Long, Integer>) ObjectSerialUtil.deSerializedBytes(serial);
        } else {
            permMap = getMembPermInfo(dimensionId);
            getPageCache().put("permMap", ObjectSerialUtil.toByteSerialized(permMap));
        }

        return permMap;
    }

    private boolean isVirtrualModel4Account() {
        return false;
    }

    protected void initTree(TreeView tree) {
        String val = (String) getModel().getValue("radio");
        List<Map<String, String>> menberList = null;
        DynamicObjectCollection dcs = null;
        String dimensionId = getPageCache().get("dimension");

        String modelId = getPageCache().get("modelid");
        // The model id is put in the thread cache only if nothing is there yet, presumably for
        // helpers called further down.
        if (ThreadCache.get("getModelId") == null && StringUtils.isNotEmpty(modelId)) {
            ThreadCache.put("getModelId", LongUtil.toLong(modelId));
        }

        TreeNode membertree = null;
        if (!isVirtrualModel4Account()) {
            if (val.equals("10")) {
                dcs = getPresetMemberDoc(dimensionId);
                // The parent-child map is built from the same query result that the tree uses. It
                // is cached for the OK button and used below to decide which members can be shown.
                Map<Long, List<Long>> relationMap = MemberPermHelper.BuildPCRelation(dcs);
                getPageCache().put(RELATIONMAP, SerializationUtils.toJsonString(relationMap));

                Map<Long, Integer> permCacheMap = getAndCachePermission();
                menberList = getMemberList(dcs, "id", "number", "name", "parent", "storagetype", null);
                delNoPermMember(menberList, relationMap, permCacheMap);

            } else if (val.equals("20")) {
                // Property mode removes the permission map, so memberNodeClick and move2right do
                // no permission filtering.
                getPageCache().remove(PERM_MAP);
                dcs = getCustomMemberDoc(dimensionId);
                menberList = getMemberList(dcs, "id", "number", "name", "parentid", null, "propertyid");

                //浮动设置打开时增加空成员
                if (isBcm()) {
                    if ("bcm_template_floatsetting" .equals(getView().getParentView().getEntityId())) {
                        Map<String, String> nullMember = new HashMap<String, String>(8);
                        nullMember.put("id", "10");
                        nullMember.put("number", "PR_NONE");
                        nullMember.put("name", ResManager.loadKDString("空", "MultipleMemberF7BasePlugin_25", "fi-bcm-formplugin", new Object[0]));
                        nullMember.put("parentid", "0");
                        nullMember.put("storagetype", null);
                        nullMember.put("propertyid", null);
                        menberList.add(nullMember);
                    }
                }
            }else {
                // Any other radio value takes the common member list for the cached member entity.
                menberList = CreateCommonFieldUtil.getMembList(getPageCache().get("membermodel"));
            }

            membertree = new TreeNode();
            membertree.setId("0");
            membertree.setText(ResManager.loadKDString("全部成员", "MultipleMemberF7BasePlugin_24", "fi-bcm-formplugin", new Object[0]));
            // The tree is hung from the first member's parentid, which is the top of the
            // level-ordered result. With an empty list, it is hung from "0".
            String headId = menberList.isEmpty() ? "0" : menberList.get(0).get("parentid");
            // When rootid is given, the tree starts from that member's parent, so the root member
            // itself becomes the top node.
            if (this.getView().getFormShowParameter().getCustomParam("rootid") != null) {//有根节点，
                long rootId = (long) this.getView().getFormShowParameter().getCustomParam("rootid");
                DynamicObject oo = QueryServiceHelper.queryOne(getPageCache().get("membermodel"), "parent.id", new QFilter[]{
                        new QFilter("id", "=", rootId)
                });
                if (oo != null) {
                    headId = oo.getString("parent.id");
                }
            }

            this.setEntryNode(membertree, menberList, headId + "");

            // The filter parameter prunes the tree only in member mode. If the pruned tree is
            // null, a bare "All members" root is used instead.
            List<String> filter = (List<String>) this.getView().getFormShowParameter().getCustomParam("filter");
            if (filter != null && val.equals("10")) {
                membertree = BCMTreeUtils.filterTree(membertree, p -> filter.contains(p.getId()));
            }

            if( membertree == null ) {
				membertree = new TreeNode();
				membertree.setId("0");
				membertree.setText(ResManager.loadKDString("全部成员", "MultipleMemberF7BasePlugin_24", "fi-bcm-formplugin", new Object[0]));
            }

            tree.addNode(membertree);
            // Some member entities expand only the root and its children. All others open every
            // node.
            if (DimensionUtil.isExpand2SecondLevel4MultiMemberF7(getPageCache().get("membermodel"))) {
                //只展开两层
                tree.expand(membertree.getId());
                if (membertree.getChildren() != null) {
                    membertree.getChildren().forEach(c -> tree.expand(c.getId()));
                }
            } else {
                BCMTreeUtils.spreadAllNode(membertree);
            }

            // The member list is cached for the add buttons. The tree root is cached even when it
            // is null, so search reads whatever was built.
            getPageCache().put("memberlist", SerializationUtils.toJsonString(menberList));
        }
        getPageCache().put(TREEROOT, SerializationUtils.toJsonString(membertree));
    }

    private void setEntryNode(TreeNode membertree, List<Map<String, String>> menberList, String headId) {
        BCMTreeUtils.setEntryNode(membertree, menberList, headId);
    }

    // 删除没有显示权限的成员，受限模型的用户不做处理
    private void delNoPermMember(List<Map<String, String>> menberList, Map<Long, List<Long>> relationMap, Map<Long, Integer> permMap) {
        String modelid = getPageCache().get("modelid");
        // For models where the user is limited, nothing is removed and rootuser is set to true,
        // which also lets no-permission members be added later.
        Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser();
        if (modelIds.contains(Long.valueOf(modelid))) {
            getPageCache().put("rootuser", "true");
            return;
        }

        if (permMap == null || permMap.isEmpty()) {
            return;
        }
        Long membId = null;
        Iterator<Map<String, String>> permIt = menberList.iterator();
        // Each member is tested by memberCanShow against the permission map and the relation map,
        // so a member may stay visible through its relatives.
        while (permIt.hasNext()) {
            Map<String, String> map = permIt.next();
            membId = Long.valueOf(map.get("id"));
            if (!MemberPermHelper.memberCanShow(membId, permMap, relationMap)) {
                permIt.remove();
            }
        }

    }

    /**
     * Asks the permission helper for the cached member entity, the given dimension and the cached
     * model id. Throws if dimensionId is not numeric.
     */
    public Map<Long, Integer> getMembPermInfo(String dimensionId) {
        String memberModel = getPageCache().get("membermodel");
        String modelId = getPageCache().get("modelid");
        return MemberPermHelper.getMemberPermission(memberModel, Long.parseLong(dimensionId), modelId);
    }

    protected List<Map<String, String>> delRepeatDataForCollection(List<Map<String, String>> list) {
        List<Map<String, String>> newlist = new LinkedList<Map<String, String>>();
        Set<String> hasMemids = new HashSet<String>(list.size());
        for (Map<String, String> map : list) {
            // A shared member is replaced by its base member. For example, with shared member 200
            // whose base is 100 and member 100 also in the list, only one entry for 100 is kept,
            // at the first position where either appears.
            if (StorageTypeEnum.isShare(map.get("storagetype"))) {
                DynamicObject baseMember = QueryMemberDetailsHelper.getBaseMember(Long.valueOf(map.get("id")), getPageCache().get("membermodel"), new String[]{"id", "number", "name", "parent", "storagetype", "propertyid"});
                String baseMemId = String.valueOf(baseMember.getLong("id"));
                if (hasMemids.add(baseMemId)) {
                    Map<String, String> memberMap = new HashMap<String, String>(8);
                    memberMap.put("id", baseMemId);
                    memberMap.put("number", baseMember.getString("number"));
                    // The rebuilt name uses the same number, blank line, name form that move2right
                    // splits.
                    memberMap.put("name", baseMember.getString("number") + "\n\n" + baseMember.getString("name"));
                    memberMap.put("parentid", baseMember.get("parent_id").toString());
                    memberMap.put("storagetype", baseMember.getString("storagetype"));
                    memberMap.put("propertyid", null);
                    newlist.add(memberMap);
                }
            } else {
                if (hasMemids.add(map.get("id"))) {
                    newlist.add(map);
                }
            }
        }
        // The input list is cleared, so callers must use the returned list, as move2right does.
        list.clear();
        return newlist;
    }

    protected List<Map<String, String>> getMemberList(DynamicObjectCollection dcs, String id, String pnumber, String pname, String pparentid, String pstoragetype, String property) {
        List<Map<String, String>> menberList = new ArrayList<>();
        if (dcs == null || dcs.isEmpty()) return menberList;
        Map<String, String> memberMap;
        for (DynamicObject task : dcs) {
            memberMap = new HashMap<>(8);
            memberMap.put("id", task.get(id).toString());
            memberMap.put("number", task.getString(pnumber));
            // name is stored as number, blank line, name. Member and property modes take index 1
            // of the split to get the plain name back.
            memberMap.put("name", task.getString(pnumber) + "\n\n" + task.getString(pname));
            memberMap.put("parentid", task.get(pparentid).toString());
            memberMap.put("storagetype", pstoragetype == null ? null : task.getString(pstoragetype));
            memberMap.put("propertyid", property == null ? null : task.getString(property));
            // isleaf is copied only when the rule parameter is true, and getSelectMembers needs it
            // to keep only leaves.
            Object ruleFlag = this.getView().getFormShowParameter().getCustomParam("rule");
            if (ruleFlag != null && Boolean.parseBoolean(ruleFlag.toString())) {
                memberMap.put("isleaf", task.getString("isleaf"));
            }
            menberList.add(memberMap);
        }
        return menberList;
    }

    /**
     * 查询维度预置成员树
     *
     * @param dimensionid
     * @return 预置成员集合
     */
    protected DynamicObjectCollection getPresetMemberDoc(String dimensionid) {
        String entityName = getPageCache().get("membermodel");
        String selectFields = "id,name,number,parent,storagetype,longnumber,isleaf";
        // The entity trees also select level and dseq, which the default sort needs.
        if ("bcm_entitymembertree".equals(entityName) || "epm_entitymembertree".equals(entityName)) {
            selectFields = selectFields.concat(",level,dseq");
        }
        QFilter filter1 = new QFilter("dimension", QCP.equals, Long.valueOf(dimensionid));
        //屏蔽已禁用成员
        filter1.and("status", QCP.not_equals, OrgStoreStatusEnum.DISABLE.getValue());

        Object isExchangeRate = this.getView().getFormShowParameter().getCustomParam("isExchangeRate");
        addCslSchemeFilter(filter1);
        // With rootid, only the root and members whose longnumber starts with the root's
        // longnumber followed by "!" are kept.
        if (this.getView().getFormShowParameter().getCustomParam("rootid") != null) {//有根节点，
            long rootId = (long) this.getView().getFormShowParameter().getCustomParam("rootid");
            DynamicObject oo = QueryServiceHelper.queryOne(entityName, "longnumber", new QFilter[]{
                    new QFilter("id", "=", rootId)
            });
            if (oo != null) {
                String longnumber = oo.getString("longnumber");
                filter1.and(new QFilter("longnumber", QCP.like, longnumber + '!' + '%'));
                filter1.or(new QFilter("id", "=", rootId));
            }
        }
        if (isBcm()) {
            String parentFormId = this.getView().getParentView().getFormShowParameter().getFormId();
            // In bcm, unless the exchange-rate parameter is present or the parent is the scheme
            // assignment form, the exchange-rate helper changes the filter for this entity.
            if (isExchangeRate == null && !"bcm_isschemeassign".equals(parentFormId)) {
                ExchageRateServiceHelper.delExchangeRatePlanFilter(filter1, entityName);
            }
        }
        //过滤Entity成员
        filter1.and(new QFilter("number", QCP.not_equals, "Entity"));
        // In the EPM app, the audit trial tree also leaves out the four fixed members listed.
        if ("bcm_audittrialmembertree".equals(entityName) && AppUtil.isEpmAppId(ModelUtil.queryApp(getView()).getAppnum())) {
            //增加过滤ADJE,CWP,ManualJournal,AutoJournal
            filter1.and(new QFilter("number", QCP.not_in, Arrays.asList("ADJE", "CWP", "ManualJournal", "AutoJournal")));
        }
        QFilter customFilter = getCustomFilter();
        if (customFilter != null) {
            filter1.and(customFilter);
        }


        QFilter[] filters = new QFilter[]{filter1};
        String orderBys = getPresetMemberOrder();

        // Non-entity trees return here. In the EPM app, entity trees return after dropping
        // offset-entry entities. Other entity trees go on to the bcm checks below.
        if (!"bcm_entitymembertree".equals(entityName) && !"epm_entitymembertree".equals(entityName)) {
            return QueryServiceHelper.query(entityName, selectFields, filters, orderBys);
        }else{
            if(AppUtil.isEpmAppId(getView().getFormShowParameter().getAppId())){
                selectFields = selectFields + ",entitypart.isoffsetentry";
                DynamicObjectCollection query = QueryServiceHelper.query(entityName, selectFields, filters, orderBys);
                //剔除是抵消分录的实体
                query.removeIf(dy->dy.getBoolean("entitypart.isoffsetentry"));
                return query;
            }
        }

        // 内部交易模板分配时仅取非明细成员
        if (Objects.equals("bcm_templateassign", getView().getParentView().getFormShowParameter().getFormId())
                && Objects.equals(TemplateCatalogEnum.INNERTRADE.getTemplatetype(), getView().getFormShowParameter().getCustomParam("templatetype"))) {
            // For inner-trade template assignment, only non-leaf members are queried.
            QFilter noleaf = new QFilter("isleaf", QCP.equals, "0");
            filters = new QFilter[]{filter1,noleaf};
        }
        DynamicObjectCollection orgs = QueryServiceHelper.query(entityName, selectFields, filters, orderBys);

        Map<String, Object> customData = (Map<String, Object>) getFormCustomParam("customData");
        // When customData carries a year and a period, the organizations are filtered by the merge
        // structure of the current scenario. A scenario id of 0 skips that filter.
        if (customData != null && customData.get("yearNum") != null && customData.get("periodId") != null){//穿透调用F7
            // 合并结构方案过滤组织
            long sceneId = this.getScenarioId();
            if (sceneId != 0){// 通过情景参数
                FilterOrgStructParam param = new FilterOrgStructParam(this.getModelId(),
                        sceneId,
                        customData.get("yearNum").toString(),
                        LongUtil.toLong(customData.get("periodId")));
                EntityVersioningUtil.filterOrgsByMergeStruct(param,orgs);
            }

            if (customData.get("sceneId") != null){

                OrgUtils.getF7Id(this.getModel(), "cslscheme");
            }
        }
        return orgs;
    }

    @Override
    public long getScenarioId() {
        Long scenarioId = super.getScenarioId();
        // Falls back first to scenarioId in customData, then to the scenario field of the parent
        // view, and finally returns 0 when the result is null.
        if(scenarioId == 0){
            Map<String, Object> customData = (Map<String, Object>) getFormCustomParam("customData");
            scenarioId = LongUtil.toLong(customData.get("scenarioId"));
        }
        if(scenarioId == 0 && getView().getParentView() != null){
            scenarioId = OrgUtils.getF7Id(getView().getParentView().getModel(), "scenario");
        }
        return scenarioId == null ? 0 : scenarioId;
    }


    protected QFilter getCustomFilter() {
        // Members can be narrowed by a serialized QFilter passed as the customFilter parameter.
        String str = (String) this.getView().getFormShowParameter().getCustomParam("customFilter");
        if (str != null) {
            return QFilter.fromSerializedString(str);
        } else {
            return null;
        }
    }

    protected String getPresetMemberOrder() {
        // Sorts by level and then by dseq. getDefinedPropertyValueByIds uses the same order.
        return "level asc,dseq asc";
    }

    private DynamicObjectCollection getCustomMemberDoc(String dimensionId) {
        // Two steps: first find the ids of the dimension's defined properties, then load all their
        // values.
        DynamicObjectCollection dcs = getDefinedPropertyByDimensionId(dimensionId);
        List<Long> ids = new LinkedList<Long>();
        for (DynamicObject dd : dcs) {
            ids.add(dd.getLong("id"));
        }
        return this.getDefinedPropertyValueByIds(ids.toArray());
    }

    private DynamicObjectCollection getDefinedPropertyByDimensionId(String dimensionid) {
        String selectFields = "id";
        QFilter fmodelid = new QFilter("dimension", QCP.equals, LongUtil.toLong(dimensionid));
        QFilter[] filters = new QFilter[]{fmodelid};
        return QueryServiceHelper.query("bcm_definedproperty", selectFields, filters);
    }

    private DynamicObjectCollection getDefinedPropertyValueByIds(Object[] ids) {
        String selectFields = "id,number,name,parentid,propertyid";
        QFilter modelId = new QFilter("propertyid", QCP.in, ids);
        QFilter[] filters = new QFilter[]{modelId};
        return QueryServiceHelper.query("bcm_definedpropertyvalue", selectFields, filters, getPresetMemberOrder());
    }

    /**
     * Fills the member panel grid with the members matched by the current range. Only number and
     * name are written.
     */
    protected void initEntryEntity() {
        getModel().deleteEntryData("entryentity");
        String entityName = getPageCache().get("membermodel");

        getModel().deleteEntryData("entryentity");

        QFilter range = MemberListUtil.buildFilter(getModelId(), entityName, getValue(MEMRANGDE_COMBO));
        if (range != null) {
            DynamicObjectCollection list = QueryServiceHelper.query(entityName, "id,number,name", range.toArray());
            if (CollectionUtils.isNotEmpty(list)) {


                // Rows are filled from index 0, which relies on the grid having just been emptied
                // above.
                getModel().batchCreateNewEntryRow("entryentity", list.size());
                int row = 0;
                for (DynamicObject dyn : list) {
                    getModel().setValue("number", dyn.getString("number"), row);
                    getModel().setValue("name", dyn.getString("name"), row);
                    row++;
                }
            }
        }
    }

    public boolean isBcm() {
        // True when the parent form id starts with "bcm_". Empty or null ids give false.
        String entityNumber = this.getView().getFormShowParameter().getParentFormId();
        if (StringUtils.isNotEmpty(entityNumber) && entityNumber.startsWith("bcm_")) {
            return true;
        }
        return false;
    }

    @Override
    public long getModelId() {
        // The model id always comes from the KEY_MODEL_ID parameter, not from the page cache.
        return LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
    }

}
