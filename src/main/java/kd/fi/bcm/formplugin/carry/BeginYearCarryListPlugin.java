/*
 * Drives a list page for beginning-of-year carry-forward. It shows an organisation tree on the
 * left and a grid on the right with each organisation's carry status for the chosen model,
 * scenario, year and period. Toolbar actions open a carry confirmation dialog or the carry mapping
 * settings tab. Events share state through the page cache: the cached tree, the focused node id, a
 * growing list of clicked nodes, search matches and their cursor, organisation display names and a
 * read-only flag. initTree must cache the tree before refreshEntryEntity runs, because the grid's
 * organisation list is read back from that cached tree.
 */
package kd.fi.bcm.formplugin.carry;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.common.FiBcmErrorCode;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * @Description: 期初结转工具列表
 */
public class BeginYearCarryListPlugin extends AbstractBaseListPlugin implements TreeNodeClickListener, RowClickEventListener {

    //常量
    private static final String ctl_treeviewap = "treeviewap";
    /**
     * Key of the entry grid; also used as the key of the account sub-entry on loaded carry records
     * in getSelector and setAccountStr.
     */
    private static final String entryentity = "entryentity";

    // 界面F7
    private static final String ctl_model    = "model";
    private static final String ctl_scene    = "scenario";
    private static final String ctl_year     = "year";
    private static final String ctl_period   = "period";
    private static final String ctl_alllevel = "alllevel";
    private static final String ctl_directlevel = "directlevel";
    /**
     * Page cache key holding the organisation show type picked on the form; initTree reads it from
     * the cache to build the tree.
     */
    private static final String cache_showorgtype = "showorgtype";
    /**
     * Page cache key for a serialized list of clicked tree node ids, appended on each permitted
     * click; its last entry decides the focused node when the tree is rebuilt.
     */
    private static final String selectorgs = "selectorgs";
    /**
     * Page cache key under which the built tree model is stored for search, previous and next
     * navigation, and getOrgNumbers.
     */
    private static final String cache_treeorg = "cache_treeentity";

    /**
     * f7KEYS includes the model, whose remembered selection is cached in afterCreateNewData;
     * dimKeys omits it and drives the leaf-only F7 setup and the dimension change checks in
     * propertyChanged.
     */
    private static final List<String> f7KEYS = Arrays.asList(ctl_model, ctl_scene, ctl_year, ctl_period);
    private static final List<String> dimKeys = Arrays.asList(ctl_scene, ctl_year, ctl_period);
    private static final String f7CACHEKEY = "f7Cache";

    /**
     * ROWLLIST caches the JSON list of node ids matched by the last search and LFOCUS the index of
     * the match now focused; searchMember writes both and click reads them.
     */
    protected static final String ROWLLIST = "llist";
    protected static final String LFOCUS = "lfocus";
    private static final String CARRYYEAR_CALLBACK = "carry_callback";
    /**
     * Set by getOrgNumbers when a non-manager's organisation list holds a read-only member and
     * removed when it holds none; entryRowClick uses it to refuse a select-all.
     */
    private static final String HAVE_ONLY_READ_ORG="hasOnlyReadOrg";
    @Override
    public void initialize() {
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);
    }

    @Override
    public void registerListener(EventObject e) {
        // Wires the toolbar, the consolidation scheme F7 filter, tree clicks, the search box with
        // its previous and next buttons, grid row clicks, and the grid's package-data hook that
        // formats organisation names.
        super.registerListener(e);
        addItemClickListeners("toolbarap");
        BasedataEdit cslschemeF7 = (BasedataEdit) this.getControl("cslscheme");
        cslschemeF7.addBeforeF7SelectListener(this);

        TreeView treeView = this.getControl(ctl_treeviewap);
        treeView.addTreeNodeClickListener(this);

        // 搜索树节点添加事件
        addClickListeners("searchbefore", "searchnext");
        Search sl = this.getControl("searchap");
        sl.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent event) {
                // An empty search clears the cached match list, so the previous and next buttons
                // then ask for a search first instead of walking stale matches.
                if(event.getText() == null || "".equals(event.getText())) {
                    getPageCache().put(ROWLLIST, null);
                    getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
                    return;
                }
                //进行树节点搜索
                searchMember(event.getText().toLowerCase(Locale.ENGLISH).trim(), true);
            }
        });

        EntryGrid entryGrid = this.getControl(entryentity);
        entryGrid.addRowClickListener(this);

        EntryGrid billList = (EntryGrid) this.getView().getControl(entryentity);
        billList.addPackageDataListener(this::packageData);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
        if ("cslscheme".equals(((BasedataEdit) evt.getSource()).getKey())) {
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> qFilterList = showParameter.getListFilterParameter().getQFilters();
            if (qFilterList == null) {
                qFilterList = Lists.newArrayListWithExpectedSize(10);
                long modelId = this.getModelId();
                qFilterList.add(new QFilter("model", "=", modelId)); // 模型
            }
            if (qFilterList.size()>1) {// 参考率scheme
                QFilter filter = qFilterList.get(1);
                if (filter.getProperty().equals("id")) {
                    filter.or(new QFilter("id", "in", getRateCslScheme()));
                }
            }
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }

    }

    /**
     * Looks up the id of the scheme numbered DefaultRateScheme in the current model, returning 0
     * when none exists so the OR clause then matches no row.
     */
    private Long getRateCslScheme() {
        QFilter rate = new QFilter("number", "=", "DefaultRateScheme");
        QFilter model = new QFilter("model", "=", this.getModelId());
        DynamicObject rateCslScheme = QueryServiceHelper.queryOne("bcm_cslscheme", "id", new QFilter[]{rate, model});
        if (rateCslScheme != null) {
            return rateCslScheme.getLong("id");
        }
        return 0L;
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        if (BasedataEdit.class.isAssignableFrom(e.getSource().getClass())) {
            String key = ((BasedataEdit) e.getSource()).getKey();
            if ("orgname".equals(key)) {
                Map<String, String> treeCacheMap = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get("treeCacheMap"));
                String org = e.getRowData().getString("orgnumber");
                if (!StringUtils.isEmpty(org)) {
                    e.setFormatValue(treeCacheMap.get(org));
                }
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //设置基础维度初始值
        refreshBillByUserSelect(dimKeys, false);
        //刷新树
        Map<String, Object> f7KeyMap=new HashMap<>();
        String modelId = getPageCache().get("KEY_MODEL_ID");
        if (!StringUtils.isEmpty(modelId)) {
            initCslschemeValue(modelId, false);
            refreshTree(modelId);
            checkGradeOrgScheme();
            String orgNodeId = getPageCache().get("focusnodeid");
            if (!StringUtil.isEmptyString(orgNodeId)) {
                if (checkOrgMemberIsReadWrite(orgNodeId) && !checkOrgMemberIsOnlyRead(orgNodeId)) {
                    setBtnVisible(true);
                } else {
                    setBtnVisible(false);
                }
            }
            if(isExistAuditTrailDimension() && isExistChangeTypeDimension()) {
                this.getView().setEnable(true, new String[]{"btn_carry"});
            } else {
                this.getView().setEnable(false, new String[]{"btn_carry"});
            }
        }
        for (String key : f7KEYS) {
            String f7id = UserSelectUtil.getF7SelectId(this.getView(), key);
            if(!StringUtils.isEmpty(f7id)) {
                f7KeyMap.put(key, f7id);
            }
        }
        // Stored as JSON so propertyChanged can read the remembered selections on later requests.
        getPageCache().put(f7CACHEKEY, SerializationUtils.toJsonString(f7KeyMap));
    }
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String selectId = evt.getNodeId().toString();
        if(!checkOrgMemberIsReadWrite(selectId)) {
            setBtnVisible(false);
            this.getView().showTipNotification(ResManager.loadKDString("您没有当前操作对应的成员权限，请重新选择。", "BeginYearCarryListPlugin_10", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        List<String> selectnodes=new ArrayList<>();
        if(getPageCache().get(selectorgs)!=null) {
            selectnodes= (List<String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(selectorgs));
        }
        selectnodes.add(selectId);
        getPageCache().put(selectorgs, ObjectSerialUtil.toByteSerialized(selectnodes));
        getPageCache().put("focusnodeid", selectId);
        refreshEntryEntity();
        if (checkOrgMemberIsOnlyRead(selectId)) {
            setBtnVisible(false);
        } else {
            setBtnVisible(true);
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        DynamicObjectCollection dynCol = this.getModel().getEntryEntity(entryentity);
        if(dynCol == null || dynCol.isEmpty()) return;
        int row = evt.getRow();
        EntryGrid entryGrid = this.getControl(entryentity);
        int[] nowSelectRows = entryGrid.getSelectRows();
        List<Integer> selectRowList = new ArrayList<>(nowSelectRows.length);
        for (int selectRow : nowSelectRows) {
            selectRowList.add(selectRow);
        }
        // A negative row index or a full selection skips the per-row check; the full selection
        // case is handled below.
        if (row >= 0 && nowSelectRows.length != dynCol.size()) {
            String orgId = dynCol.get(row).getString("orgid");
            if(checkOrgMemberIsOnlyRead(orgId)) {
                setBtnVisible(false);
                List<Integer> newSelectRowList = new ArrayList<>(selectRowList);
                newSelectRowList.removeIf(rowIndex -> rowIndex == row);
                if (!newSelectRowList.isEmpty()) {
                    int[] selectRowArray = new int[newSelectRowList.size()];
                    for (int i = 0; i < selectRowArray.length; i++) {
                        selectRowArray[i] = newSelectRowList.get(i);
                    }
                    // The first remaining row becomes the focused row.
                    entryGrid.selectRows(selectRowArray, selectRowArray[0]);
                } else {
                    entryGrid.selectRows(-1);
                }
                this.getView().showTipNotification(ResManager.loadKDString("当前成员为只读权限，请重新选择。", "BeginYearCarryListPlugin_11", "fi-bcm-formplugin", new Object[0]));
            } else {
                setBtnVisible(true);
            }
        }
        // When every row is selected and the last getOrgNumbers call flagged a read-only member
        // among the listed organisations, the whole selection is cleared with a tip.
        if (nowSelectRows.length == dynCol.size() && getPageCache().get(HAVE_ONLY_READ_ORG) != null) {
            int[] selectRowArray = new int[]{};
            entryGrid.selectRows(selectRowArray, -1);
            this.getView().showTipNotification(ResManager.loadKDString("有部分成员为只读权限，无法全选。", "BeginYearCarryListPlugin_12", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * Shows or hides the carry button; its enabled state is set separately from the dimension
     * checks.
     */
    private void setBtnVisible(boolean visible) {
        this.getView().setVisible(visible, new String[]{"btn_carry"});
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch(key) {
            case "btn_carry":
                showCarryMap();
                break;
            case "btn_refresh":
                refreshTree(String.valueOf(getModelId()));
                break;
            case "btn_param":
                // 结转映射设置
                showParamForm();
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Reads the F7 id map cached in afterCreateNewData.
        Map<String, Object> f7KeyMap = (Map<String, Object>) SerializationUtils.fromJsonString(this.getPageCache().get(f7CACHEKEY), Map.class);
        if (dimKeys.contains(key)) {
            ChangeData[] data = e.getChangeSet();
            DynamicObject newValue = (DynamicObject)data[0].getNewValue();
            Boolean isSureReturn = propertyChangedDimUse(key, newValue, false, true);
            if (!isSureReturn) {
                return;
            }
        }
        switch(key) {
            case "model" :
                propertyChangedModelUse(dimKeys);
                f7KeyMap.clear();
                // 清除组织缓存
                getPageCache().put("selectorgs", null);
                String modelid = getPageCache().get("KEY_MODEL_ID");
                initCslschemeValue(modelid, false);
                refreshTree(modelid);
                // 刷新
                refreshEntryEntity();
                break;
            case "year":
            case "scenario":
            case "period":
                refreshTree(getPageCache().get("KEY_MODEL_ID"));
                // 刷新
                refreshEntryEntity();
                break;
            case ctl_alllevel:
                // Checking one level box clears the other, so at most one level mode is active;
                // unchecking a box leaves the other as it is.
                Boolean alllevel = (Boolean) this.getModel().getValue(ctl_alllevel);
                if (alllevel) {
                    this.getModel().setValue(ctl_directlevel, false);
                }
                refreshEntryEntity();
                break;
            case ctl_directlevel:
                Boolean directlevel1 = (Boolean) this.getModel().getValue(ctl_directlevel);
                if (directlevel1) {
                    this.getModel().setValue(ctl_alllevel, false);
                }
                refreshEntryEntity();
                break;
            case cache_showorgtype:
                String showType = (String) this.getModel().getValue(cache_showorgtype);
                // 增加缓存
                getPageCache().put(cache_showorgtype, showType);
                refreshTree(getPageCache().get("KEY_MODEL_ID"));
                break;
            case "cslscheme":
                // The new scheme is saved as the user's choice before the tree is rebuilt with it.
                saveUserChangedCslscheme((DynamicObject)e.getChangeSet()[0].getNewValue());
                refreshTree(getPageCache().get("KEY_MODEL_ID"));
                // 刷新
                refreshEntryEntity();
                break;
            default :
                break;
        }
        if(isExistAuditTrailDimension() && isExistChangeTypeDimension()) {
            this.getView().setEnable(true, new String[]{"btn_carry"});
        } else {
            this.getView().setEnable(false, new String[]{"btn_carry"});
        }
    }

    private void searchMember(String text, boolean isentity) {

        TreeView treeView = this.getControl(ctl_treeviewap);
        TreeModel<? extends AbstractTreeNode<Object>> treeModel =
                TreeModel.toTreeModel(getPageCache(), cache_treeorg);
        if (treeModel == null) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据", "BeginYearCarryListPlugin_0", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        ITreeNode root = treeModel.getRoot();
        List<? extends AbstractTreeNode<Object>> lists = treeModel.seekAllChildrenIf(root.getId(),
                p->{return p.getName().toLowerCase(Locale.ENGLISH).contains(text.toLowerCase(Locale.ENGLISH));});
        List<String> list = new ArrayList<>(lists.size());
        for (AbstractTreeNode<Object> node : lists) {
            list.add(node.getId());
        }
        if (!list.isEmpty()) {
            // 缓存搜索到的行,进行搜索
            getPageCache().put(ROWLLIST, SerializationUtils.toJsonString(list));
            getPageCache().put(LFOCUS, "0");
            // 第一个
            String focusnode = list.get(0);
            // 定位到此节点
            ITreeNode<Object> parent = ((AbstractTreeNode) treeModel.searchByNodeId(focusnode)).getParent();
            String parentId;
            parentId = parent ==null?null: parent.getId();
            treeView.focusNode(new TreeNode(parentId, focusnode, ""));
            treeView.treeNodeClick(parentId, focusnode);
            // Walks upward from the focused node's parent, expanding each node until one without a
            // parent, the root, has been expanded.
            while(parentId != null) {

                String temp = parentId;
                treeView.expand(temp);
                if (((AbstractTreeNode) treeModel.searchByNodeId(temp)).getParent() == null) {
                    break;
                }
                parentId = ((AbstractTreeNode) treeModel.searchByNodeId(temp)).getParent().getId();
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据", "BeginYearCarryListPlugin_0", "fi-bcm-formplugin", new Object[0]));
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        if ("searchbefore".equals(key) || "searchnext".equals(key)) {
            int rowCount = 0;
            TreeView treeView = this.getControl(ctl_treeviewap);
            TreeModel treeModel = TreeModel.toTreeModel(getPageCache(), cache_treeorg);
            // 缓存区查询
            String rowcache = getPageCache().get(ROWLLIST);
            String count = getPageCache().get(LFOCUS);
            if (count != null) {
                rowCount = Integer.parseInt(count);
            }
            if (rowcache == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先输入需要搜索的内容后按回车键。", "BeginYearCarryListPlugin_1", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // searchMember caches node id strings; String.valueOf below yields the node id string
            // from each entry.
            List<Long> rowList = (List<Long>) (SerializationUtils.fromJsonString(rowcache, List.class));
            // 判定上一个还是下一个
            if ("searchbefore".equals(key)) {
                if (0 == rowCount) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。", "BeginYearCarryListPlugin_2", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                rowCount = rowCount -1;
            } else if ("searchnext".equals(key)) {
                if (rowList.size() -1 == rowCount) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。", "BeginYearCarryListPlugin_3", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                rowCount = rowCount + 1;
            }
            String focusnode = String.valueOf(rowList.get(rowCount));

            // 已经输入，可按enter或者点击按钮定位到树节点
            if ("searchbefore".equals(key) || "searchnext".equals(key)) {
                getPageCache().put(LFOCUS, String.valueOf(rowCount));
            }
            // 定位到此节点
            ITreeNode<Object> parent = treeModel.searchByNodeId(focusnode).getParent();
            String parentId;
            parentId = parent == null? null: parent.getId();
            treeView.focusNode(new TreeNode(parentId, focusnode, ""));
            treeView.treeNodeClick(parentId, focusnode);
            while(parentId != null) {
                String temp = parentId;
                treeView.expand(temp);
                if (treeModel.searchByNodeId(temp).getParent() == null) {
                    break;
                }
                parentId = treeModel.searchByNodeId(temp).getParent().getId();
            }
        }
    }

    /**
     * Rebuilds the tree and grid through initTree, which takes the model from getModelId.
     */
    public void refreshTree(String modelId) {
        // 1.刷数
        initTree();
    }
    private void initTree() {

        long modelId = getModelId();
        // 选择的组织类型
        Map<String, List<Long>> need2RemoveNodes = new HashMap<>();
        List<IDNumberTreeNode> orgNodes = getOrgNodes(modelId, null, need2RemoveNodes);
        String showType = getPageCache().get(cache_showorgtype);
        OrgTreeNode rootTreeNode = this.createRootOrgTreeNode(modelId, need2RemoveNodes, orgNodes, showType,false, false);
        if(rootTreeNode == null) {
            this.getView().showTipNotification(ResManager.loadKDString("在该组织视图下,当前用户没有任何组织成员权限。", "BeginYearCarryListPlugin_5", "fi-bcm-formplugin", new Object[0]));
            clearTree();
            return;
        }
        // 2.缓存组织显示名称
        if (ThreadCache.exists("orgrealnames")) {
            getPageCache().put("treeCacheMap", ObjectSerialUtil.toByteSerialized(ThreadCache.get("orgrealnames")));
        }

        // The root is opened on render and hidden at the end, so its children appear as top-level
        // nodes.
        rootTreeNode.SetIsOpened(true);
        TreeView tree = this.getControl(ctl_treeviewap);
        TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel(rootTreeNode);
        treemodel.buildEntryTree(tree);
        // 3.缓存当前加载出来的树的数据
        // 需要获取展开前缓存中聚焦的节点，不使用根节点。
        TreeNode findCacheNode = findCacheNode((AbstractTreeNode) rootTreeNode);
        tree.focusNode(findCacheNode);
        getPageCache().put("focusnodeid", findCacheNode.getId());
        // 缓存树数据
        treemodel.ache2page(getPageCache(), cache_treeorg);
        // 刷新分录，并展开页面缓存中的节点
        refreshEntryEntity();
        this.expandAllSelected(treemodel, tree);
        tree.setRootVisible(false);
    }

    private TreeView clearTree() {
        TreeView tree = this.getControl(ctl_treeviewap);
        if(tree != null) {
            tree.deleteAllNodes();
        }
        return tree;
    }

    /**
     * Picks the node to focus after a rebuild. The cached focusnodeid is used first, or the
     * organisation from GuidePageUtils.getUserSelectOrg when none is cached, and the last entry of
     * the selectorgs history overrides both. A breadth-first search from the root returns that
     * node with its parent id. When the node is the root, is missing from the new tree or nothing
     * is chosen, the root is returned with parent id "0".
     */
    private TreeNode findCacheNode(AbstractTreeNode<Object> root) {
        // 找到缓存聚焦的节点
        String selectnode = getPageCache().get("focusnodeid");
        if(StringUtil.isEmptyString(selectnode)) {
            selectnode = GuidePageUtils.getUserSelectOrg(this.getView(), getUserId(), this.getModelId(), false, false);
        }
        if(getPageCache().get(selectorgs) != null) {
            // 其它节点映射的，使用集合中的组织
            List<String> selects = (List<String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(selectorgs));
            selectnode = selects.get(selects.size()-1);
        }
        if(selectnode != null && !selectnode.equals(root.getId())) {
            // 不是根节点，获取聚焦上一级节点就可以，展开聚焦节点的兄弟节点展示。
            Queue<ITreeNode<Object>> queue = new LinkedList<>();
            queue.add(root);
            while(!queue.isEmpty()) {
                ITreeNode<Object> node = queue.poll();
                if(node.getId().equals(selectnode)) {
                    // Matches here are never the root, which is excluded above, so the node has a
                    // parent.
                    return new TreeNode(node.getParent().getId(), node.getId(), "");
                }
                List<ITreeNode<Object>> children = node.getChildren();
                if(!children.isEmpty()) {
                    queue.addAll(children);
                }
            }
            return new TreeNode("0", root.getId(), root.getName());

        } else {
            return new TreeNode("0", root.getId(), root.getName());
        }
    }
    private void expandAllSelected(TreeModel<AbstractTreeNode<Object>> treemodel, TreeView treeView) {
        // Expands the path to every node in the selectorgs history plus the focused node. For the
        // root, its direct children are expanded. For any other node, each ancestor from the
        // parent up to but not including the root is expanded, the root being opened already by
        // initTree. Ids no longer in the tree are skipped, so a history from an earlier model or
        // show type is ignored.
        List<String> selects = new ArrayList<>();
        if(getPageCache().get(selectorgs) != null) {
            selects = (List<String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(selectorgs));
        }
        String focusid = getPageCache().get("focusnodeid");
        if(!StringUtil.isEmptyString(focusid)) {
            selects.add(focusid);
        }
        OrgTreeNode root = (OrgTreeNode) treemodel.getRoot();
        for (String nodeid : selects) {
            OrgTreeNode node = (OrgTreeNode) treemodel.searchByNodeId(nodeid);

            if(node == null || node.getId() == null) {
                continue;
            }

            // 找父节点，展开，到root
            if(node.getId().equals(root.getId())) {
                // 可能点击的时候选择的是多个，
                List<ITreeNode<Object>> children = node.getChildren();
                if(!children.isEmpty()) {
                    for (ITreeNode<Object> child : children) {
                        treeView.expand(child.getId());
                    }
                }
            } else {

                String parentid = node.getParent().getId();
                while (!parentid.equals(root.getId())) {
                    treeView.expand(parentid);
                    node = (OrgTreeNode) node.getParent();
                    parentid = node.getParent().getId();
                }
            }
        }
    }

    private void refreshEntryEntity(){//刷新分录数据方法
        // Reloads the grid with one row per organisation in scope. When model, scenario, year or
        // period is unset, the focus is cleared and the grid emptied. Otherwise each row gets the
        // organisation's number, name and id, its carry status, modifier and modify date. Carried
        // rows also get an account summary. getOrgNumbers requires a focused node and raises a
        // business error otherwise.
        if(this.getModel().getValue("model") == null || this.getModel().getValue("scenario") == null
                || this.getModel().getValue("year") == null || this.getModel().getValue("period") == null) {
            getPageCache().put("focusnodeid", null);
            this.getModel().deleteEntryData(entryentity);
            return;
        }

        if(!getOrgNumbers().isEmpty()) {
            DynamicObject[] carryRows = buildCarryRows();

            // Rows are filled while the model is in init mode, ended by endInit, and updateView
            // then refreshes the grid on the client.
            getModel().beginInit();
            getModel().deleteEntryData(entryentity);
            getModel().batchCreateNewEntryRow(entryentity, carryRows.length);
            // Scenario name, year number, previous year and end period are read once and reused
            // for every row.
            String defaultScene = ((DynamicObject)this.getModel().getValue("scenario")).getString("name");
            String yearNumber = ((DynamicObject)this.getModel().getValue("year")).getString("number");
            String modelNum = MemberReader.findModelNumberById(getModelId());
            Optional<String> lastYear = PeriodUtils.getLastYear(modelNum, yearNumber);
            Optional<String> endPeriod = PeriodUtils.getLastPeriod(modelNum, yearNumber, "M_M01", true);
            for (int i = 0; i < carryRows.length; i++) {
                DynamicObject dyObj = carryRows[i];
                // Uses org.id when it is non-zero and otherwise the raw org value, as on rows
                // created in buildCarryRows where org was set directly to an id string. Unknown
                // members leave the three organisation cells empty.
                IDNumberTreeNode org = MemberReader.findEntityMemberById(getModelId(), dyObj.getLong("org.id") == 0 ? dyObj.getLong("org") : dyObj.getLong("org.id"));
                if (org != IDNumberTreeNode.NotFoundTreeNode){
                    getModel().setValue("orgnumber", org.getNumber(), i);
                    getModel().setValue("orgname", org.getName(), i);
                    getModel().setValue("orgid", org.getId(), i);
                }
                getModel().setValue("carrystatus", dyObj.get("carrystatus"), i);
                getModel().setValue("modifier", dyObj.get("modifier"), i);
                getModel().setValue("modifydate", dyObj.get("modifydate"), i);
                // 1的时候已结转。
                if(!"0".equals(dyObj.getString("carrystatus"))) {
                    // Without a previous year there is no default source to describe, so this
                    // row's account summary is left blank.
                    if (!lastYear.isPresent()) {
                        continue;
                    }
                    String defaultPeriod = null;
                    if (endPeriod.isPresent()) {
                        defaultPeriod = MemberReader.findPeriodMemberByNum(modelNum, endPeriod.get()).getName();
                    }
                    setAccountStr(defaultScene, MemberReader.findFyMemberByNum(modelNum, lastYear.get()).getName(), defaultPeriod, dyObj, i);
                }
            }
            getModel().endInit();
            this.getView().updateView(entryentity);
        } else {
            getModel().deleteEntryData(entryentity);
        }
    }

    /**
     * 设置科目在页面显示
     */
    private void setAccountStr(String defaultScene, String year, String defaultPeriod, DynamicObject dyObj, int i) {
        StringBuilder sb = new StringBuilder();
        DynamicObjectCollection dyns = dyObj.getDynamicObjectCollection(entryentity);

        // 判断是否有修改的默认情景及期间
        if(StringUtils.isNotEmpty(dyObj.getString("lastscene.name"))) defaultScene = dyObj.getString("lastscene.name");
        if(StringUtils.isNotEmpty(dyObj.getString("lastperiod.name"))) defaultPeriod = dyObj.getString("lastperiod.name");
        // 默认标记
        sb.append(ResManager.loadKDString("默认：", "BeginYearCarryListPlugin_14", "fi-bcm-formplugin", new Object[0])).append(defaultScene).append("_").append(year)
                .append("_").append(defaultPeriod).append(";");
        if(!dyns.isEmpty()) {
            sb.append(ResManager.loadKDString("特殊：", "BeginYearCarryListPlugin_15", "fi-bcm-formplugin", new Object[0]));
            for (DynamicObject dyn : dyns) {
                // Accounts missing from the member tree are shown with the localized "none" text.
                IDNumberTreeNode member =MemberReader.findMemberById(getModelId(), "bcm_accountmembertree", dyn.getLong("account.id"));
                String accountName = member.getName();
                if(member == IDNumberTreeNode.NotFoundTreeNode) {
                    accountName = ResManager.loadKDString("无", "BeginYearCarryListPlugin_16", "fi-bcm-formplugin", new Object[0]);
                }
                // 科目及范围，去掉末尾分隔符后拼接来源期间
                RangeEnum.buildScopeShowName(sb, accountName, dyn.getInt("scope") == 0 ? 10: dyn.getInt("scope"));
                sb = new StringBuilder(sb.substring(0, sb.length() - 1));
                String entryPeriod = defaultPeriod;
                if(dyn.getDynamicObject("sourceperiod") !=  null) {
                    // A source period on one entry replaces defaultPeriod for that entry only.
                    entryPeriod = dyn.getDynamicObject("sourceperiod").getString("name");
                }
                sb.append("_").append(entryPeriod).append(",");
            }

            sb = new StringBuilder(sb.substring(0, sb.length()-1));
        }
        this.getModel().setValue("account", sb.toString(), i);
    }

    private DynamicObject[] getCarriedData() {
        // Loads saved carry records for the current model, scenario, year, period and organisation
        // numbers, newest modify date first, so the first record seen per organisation is its
        // latest.
        return BusinessDataServiceHelper.load("bcm_carryentity", getSelector(),
                getCarryFilter().toArray(), "modifydate desc");
    }


    private DynamicObject[] buildCarryRows() {

        DynamicObject[] carried = getCarriedData();
        // 查出来的第一次出现的index，存入map
        Map<String, Integer> orgindexMap = new HashMap<>(carried.length);
        Map<String, Integer> otherMap = new HashMap<>(16);
        for (int y = 0; y < carried.length; y++) {
            // 时间最新的一条结转信息
            String orgId = ((DynamicObject) carried[y].get("org")).getString("id");
            if(!StringUtils.isNotEmpty(orgId) || orgindexMap.get(orgId) == null) {
                orgindexMap.put(orgId, y);
            }
        }

        //做一份映射关系表，给share的各个组织索引
        long modelId = getModelId();

        for (Map.Entry<String, Integer> entry : orgindexMap.entrySet()) {
            // 映射
            IDNumberTreeNode entity = MemberReader.findEntityMemberById(modelId, Long.parseLong(entry.getKey()));
            if(entity != IDNumberTreeNode.NotFoundTreeNode) {
                if(entity.isShare()) {
                    // 用原始节点找到结转的数据
                    entity = MemberReader.findEntityMemberById(modelId, entity.getCopyfromId());
                    if(entity == IDNumberTreeNode.NotFoundTreeNode) {
                        continue;
                    }
                    otherMap.put(String.valueOf(entity.getId()), entry.getValue());
                }
                List<IDNumberTreeNode> shareNodes = entity.getShareNodes();
                for (IDNumberTreeNode shareNode : shareNodes) {
                    otherMap.put(String.valueOf(shareNode.getId()), entry.getValue());
                }
            }
        }
        if(!otherMap.isEmpty()) {
            // putAll lets these mapped indices replace any direct entry held under the same id.
            orgindexMap.putAll(otherMap);
        }

        List<String> allOrgids = getOrgNumbers();
        Map<String, String> map = getCondition();
        DynamicObject[] dyns = new DynamicObject[allOrgids.size()];
        int i = 0;
        for (String orgid : allOrgids) {
            Integer temp = orgindexMap.get(orgid);
            if(temp != null) {
                dyns[i] = carried[temp];
            } else {
                // Organisations with no record get a new row carrying the four dimension ids, the
                // node id as org and status "0"; it is only shown here and not saved.
                DynamicObject carryObj = BusinessDataServiceHelper.newDynamicObject("bcm_carryentity");
                carryObj.set("model", map.get("model"));
                carryObj.set("scene", map.get("scene"));
                carryObj.set("year", map.get("year"));
                carryObj.set("period", map.get("period"));
                carryObj.set("org", orgid);
                carryObj.set("carrystatus", "0");
                dyns[i] = carryObj;
            }
            i++;
        }

        return dyns;
    }

    private QFBuilder getCarryFilter() {
        // Filters carry records by the four selected dimension ids and by organisation numbers.
        // The in-scope node ids are converted into member numbers because records are matched on
        // org.number.
        Map<String, String> map = getCondition();
        QFBuilder qfb = new QFBuilder();
        qfb.add("model", "=", LongUtil.toLong(map.get("model")));
        qfb.add("scene", "=", LongUtil.toLong(map.get("scene")));
        qfb.add("year", "=", LongUtil.toLong(map.get("year")));
        qfb.add("period", "=", LongUtil.toLong(map.get("period")));
        qfb.add("org.number", "in", getOrgNumByIds(getOrgNumbers()));
        return qfb;
    }

    private List<String> getOrgNumbers() {
        // Returns the node ids of the organisations in scope around the focused node: the node
        // alone, its direct children when directlevel is checked, or all descendants when alllevel
        // is checked. It throws when nothing is focused. It returns an empty list when the focused
        // member is missing, is the entity dimension root, or the cached tree is gone. For
        // non-managers it also sets or removes the read-only flag in the page cache.
        String focusNodeId = getPageCache().get("focusnodeid");
        if (StringUtils.isEmpty(focusNodeId)) {
            throw new KDBizException(ResManager.loadKDString("请选择需要年结的组织行。", "BeginYearCarryListPlugin_6", "fi-bcm-formplugin", new Object[0]));
        }
        // The member lookup is memoised in the thread cache under the node id, since this method
        // runs several times per refresh.
        DynamicObject focusOrg = ThreadCache.get(focusNodeId, () -> {
            return QueryDimensionServiceHelper.getMemMsgById(focusNodeId, "bcm_entitymembertree");
        });
        if (focusOrg == null ||
                DimTypesEnum.ENTITY.getNumber().equals(focusOrg.getString("number"))) {
            return new ArrayList<>();
        }

        TreeModel<? extends AbstractTreeNode<Object>> treeModel = TreeModel.toTreeModel(getPageCache(),
                cache_treeorg);
        if (treeModel == null) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据", "BeginYearCarryListPlugin_0", "fi-bcm-formplugin", new Object[0]));
            return new ArrayList<>();
        }
        List<? extends AbstractTreeNode<Object>> treeNodes = null;
        //全部下级
        if ((Boolean) this.getModel().getValue(ctl_alllevel)) {
            // The alllevel branch is tested first, so it takes priority if both level boxes are
            // ever set.
            treeNodes = treeModel.seekChildrenByGivenNode(focusNodeId,true);
        } else if ((Boolean) this.getModel().getValue(ctl_directlevel)) {
            //所有子节点
            treeNodes = treeModel.seekChildrenIf(focusNodeId, true, node -> true);
        } else {
            //当前节点
            treeNodes = Collections.singletonList(treeModel.searchByNodeId(focusOrg.getString("id")));
        }
        if (treeNodes == null||treeNodes.isEmpty()) {
            return new ArrayList<>();
        }
        List<String> orgIds = new ArrayList<>(treeNodes.size());
        // Model managers get every id without a permission check, and the read-only flag is left
        // untouched.
        if (this.isModelManager(getModelId())) {
            //如果当前用户具有模型管理员权限，直接返回组织id
            for (AbstractTreeNode<Object> treeNode : treeNodes) {
                String orgId = treeNode.getId();
                if (orgId != null && !orgId.isEmpty()) {
                    orgIds.add(orgId);
                }
            }
        } else {
            //如果当前用户没有模型管理员权限
            boolean hasOnlyReadOrg = false;
            Map<String, Integer> permMapFromCache = this.getPermMapFromCache();
            for (AbstractTreeNode<Object> treeNode : treeNodes) {
                String orgId = treeNode.getId();
                if (orgId != null && !orgId.isEmpty() ) {
                    Integer permNum = permMapFromCache.get(orgId);
                    // Read-only members are still returned so they appear in the grid; only the
                    // flag records them, and entryRowClick then keeps them out of the selection.
                    if (permNum != null && permNum.equals(PermEnum.READONLY.getValue())) {
                        hasOnlyReadOrg = true;
                    }
                    orgIds.add(orgId);
                }
            }
            if (hasOnlyReadOrg) {
                this.getPageCache().put(HAVE_ONLY_READ_ORG,"1");
            } else {
                this.getPageCache().remove(HAVE_ONLY_READ_ORG);
            }
            return orgIds;
        }

        return orgIds;
    }

    private List<String> getOrgNumByIds(List<String> ids) {
        // Each id must parse as a long; ids of unknown members map to the number of the not-found
        // node.
        return ids.stream().map(id -> MemberReader.findEntityMemberById(getModelId(), Long.parseLong(id)).getNumber()).collect(Collectors.toList());
    }

    private String getSelector() {
        // Field list for loading carry records, including the account sub-entry fields that
        // setAccountStr reads.
        List<String> selector = new ArrayList<>();
        selector.add("model");
        selector.add("scene");
        selector.add("lastscene");
        selector.add("year");
        selector.add("period");
        selector.add("lastperiod");
        selector.add("org.id");
        selector.add("carrystatus");
        selector.add("modifier");
        selector.add("modifydate");
        // 科目分录
        selector.add("entryentity.account");
        selector.add("entryentity.scope");
        selector.add("entryentity.sourceperiod");
        return String.join(",", selector);
    }

    private Map<String, String> getCondition(){
        // Collects the selected model, scenario, year and period ids as strings; all four must be
        // set, which refreshEntryEntity checks before building rows.
        Map<String, String> map = new HashMap<>();
        map.put("model", ((DynamicObject)this.getModel().getValue("model")).getString("id"));
        map.put("scene", ((DynamicObject)this.getModel().getValue("scenario")).getString("id"));
        map.put("year", ((DynamicObject)this.getModel().getValue("year")).getString("id"));
        map.put("period", ((DynamicObject)this.getModel().getValue("period")).getString("id"));
        return map;
    }

    public QFilter[] getPeriodQFilter(Long model, List<String> orgNumbers, Long scenario, Long year, String statusField) {
        // Builds filters for rows of the given model, scenario and year whose organisation number
        // is in the list and whose named status field equals "A".
        QFilter qfModel = new QFilter("model", "=", model);
        QFilter qfOrg = new QFilter("orgnumber", "in", orgNumbers);
        QFilter qfScenario = new QFilter("scenario", "=", scenario);
        QFilter qfYear = new QFilter("year", "=", year);
        QFilter qfStatus = new QFilter(statusField, "=", "A");
        return new QFilter[]{qfModel, qfOrg, qfScenario, qfYear, qfStatus};
    }

    private void showCarryMap() {
        // Opens the multi-organisation carry confirmation dialog for the selected grid rows, and a
        // first fiscal year stops with a tip. In a quote scenario, rows whose organisation has no
        // version are skipped, and an error is raised if none remain. The periods passed on run
        // from the selected period to the end of the scenario's ordered periods. When CM012 is on,
        // they are narrowed to periods open for every chosen organisation.
        EntryGrid grid = (EntryGrid) this.getView().getControl(entryentity);
        if(this.getModel().getValue("scenario") == null || this.getModel().getValue("year") == null ||this.getModel().getValue("period") == null) {
            throw new KDBizException(ResManager.loadKDString("请选择情景、财年和期间。", "BeginYearCarryPlugin_11", "fi-bcm-formplugin", new Object[0]));
        }

        Long year = ((DynamicObject)this.getModel().getValue("year")).getLong("id");
        Long model = ((DynamicObject)this.getModel().getValue("model")).getLong("id");
        Long scenario = ((DynamicObject)this.getModel().getValue("scenario")).getLong("id");
        Long period = ((DynamicObject)this.getModel().getValue("period")).getLong("id");

        DynamicObject yearobj = QueryServiceHelper.queryOne("bcm_fymembertree", "dseq", new QFilter[]{new QFilter("id", "=", year) });
        if(yearobj == null) {
            throw new KDBizException(ResManager.loadKDString("当前所选财年不存在。", "BeginYearCarryPlugin_2", "fi-bcm-formplugin", new Object[0]));
        }
        QFilter seqqfilter = new QFilter("dseq", "<", yearobj.get("dseq"));
        QFilter modelqfilter = new QFilter("model", "=", getModelId());
        QFilter numberqf = new QFilter("number", "like", "FY%");
        // Sorting by dseq descending and taking one row yields the nearest earlier FY-numbered
        // year. For example, with years at sequence 3, 4 and 5 and the selected year at 5, the
        // year at 4 is returned.
        DynamicObjectCollection lastyearobj = QueryServiceHelper.query("bcm_fymembertree", "id", new QFilter[]{seqqfilter,modelqfilter,numberqf}, "dseq desc", 1);
        if(lastyearobj ==  null || lastyearobj.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("所选财年为当前体系的第一个财年，请选择其他财年后重试。", "BeginYearCarryPlugin_3", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        int[] rows = grid.getSelectRows();
        if(rows.length == 0) {
            throw new KDBizException(ResManager.loadKDString("请选择需要年结的组织行。", "BeginYearCarryListPlugin_6", "fi-bcm-formplugin", new Object[0]));
        }
        DynamicObjectCollection dyncol = this.getModel().getEntryEntity(entryentity);
        List<String> orgids = new ArrayList<>(rows.length);
        List<String> orgNumbers = new ArrayList<>(rows.length);

        boolean isQuoteScene = MergeControlHelper.isQuoteScene(model, scenario);
        Set<String> allVersionedOrgs = MergeControlHelper.getAllVersionedOrgs(model, scenario, year, period);
        FormShowParameter formShowParameter = new FormShowParameter();

        Map<String, String> orgIdMap = new HashMap<>(16);
        Map<String, String> orgNumberMap = new HashMap<>(16);
        // Records the first row that survives the version filter; its account summary is passed to
        // the dialog when a single organisation is carried.
        int firstKeptRow = rows[0];
        boolean keptFound = false;

        for (int row : rows) {
            String orgId = dyncol.get(row).getString("orgid");
            String orgNumber = dyncol.get(row).getString("orgnumber");
            if (isQuoteScene && !allVersionedOrgs.contains(orgNumber)) {
                continue;
            }
            if (!keptFound) {
                firstKeptRow = row;
                keptFound = true;
            }
            String orgName = dyncol.get(row).getString("orgname");
            orgids.add(orgId);
            orgNumbers.add(orgNumber);
            orgIdMap.put(orgId, orgName);
            orgNumberMap.put(orgNumber, orgName);
        }
        if (orgNumbers.isEmpty()) {
            throw new KDBizException(FiBcmErrorCode.create("fi.bcm.scenarioVersionError"));
        }
        // Duplicates are removed so the open-period check below compares against the count of
        // distinct organisation numbers.
        orgNumbers = orgNumbers.stream().distinct().collect(Collectors.toList());
        boolean isEnable = ConfigServiceHelper.getBoolParam(getModelId(), "CM012");
        QFilter sceneFilter = new QFilter("id", "=", scenario);
        DynamicObject dot = BusinessDataServiceHelper.loadSingle("bcm_scenemembertree", "sceneperiod",
                new QFilter[]{sceneFilter});
        DynamicObjectCollection scenePeriods = dot.getDynamicObjectCollection("sceneperiod");
        Set<Long> tempIds = scenePeriods.stream()
                .map(per -> per.getDynamicObject("fbasedataid").getLong("id"))
                .collect(Collectors.toSet());
        List<Long> orderPeriods = DimensionUtil.getOrderedMembers(getModelId(), "bcm_periodmembertree", tempIds)
                .stream()
                .map(dy -> dy.getLong("id"))
                .collect(Collectors.toList());
        // The scenario's periods are ordered and cut from the selected one, so ordered periods
        // [p1, p2, p3, p4] with p2 selected give [p2, p3, p4]. A period outside the scenario makes
        // the action end with no message.
        int index = orderPeriods.indexOf(period);
        if (index < 0) {
            return;
        }
        orderPeriods = orderPeriods.subList(index, orderPeriods.size());
        if (isEnable) {
            Map<String, Boolean> result = PeriodSettingHelper.batchCheckPeriodStatus(model, new HashSet<>(orgNumbers),
                    Collections.singleton(scenario), Collections.singleton(year), new HashSet<>(orderPeriods), "datastatus");
            Map<String, List<Long>> orgPeriodNums = new HashMap<>(16);
            for (String orgNumber : orgNumbers) {
                for (Long order : orderPeriods) {
                    // Result keys join number, scenario, year and period ids with underscores, for
                    // example "A_11_22_33" for organisation A, scenario 11, year 22 and period 33.
                    String key = String.format("%s_%s_%s_%s", orgNumber, scenario, year, order);
                    if (result.get(key) != null && result.get(key)) {
                        orgPeriodNums.putIfAbsent(orgNumber, new LinkedList<>());
                        orgPeriodNums.get(orgNumber).add(order);
                    }
                }
            }
            // Every organisation needs at least one open period, otherwise the tip is shown and
            // the dialog is not opened.
            if (orgPeriodNums.size() != orgNumbers.size()) {
                this.getView().showTipNotification(ResManager.loadKDString("所选组织期间未开启，请到期间管理页面开启期间。", "BeginYearCarryListPlugin_7", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            List<Long> includes = orgPeriodNums.get(orgNumbers.get(0));
            boolean isStartCal = true;
            // Intersects the open periods of all organisations in place, keeping the order of the
            // first organisation. For example, A open [p2, p3] and B open [p3, p4] leave [p3]. An
            // empty intersection stops with the same tip.
            for (List<Long> value : orgPeriodNums.values()) {
                includes.retainAll(value);
            }
            if (includes.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("所选组织期间未开启，请到期间管理页面开启期间。", "BeginYearCarryListPlugin_7", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            orderPeriods = includes;
        }
        // Periods go to the dialog as a JSON list of ids, in period order.
        formShowParameter.setCustomParam("periods", SerializationUtils.toJsonString(orderPeriods));
        formShowParameter.setFormId("bcm_carryconfirm_multi");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        formShowParameter.setCustomParam("bcm_scenemembertree", scenario);
        formShowParameter.setCustomParam("bcm_fymembertree", year);
        formShowParameter.setCustomParam("bcm_periodmembertree", period);
        formShowParameter.setCustomParam("orgids", orgids);
        formShowParameter.setCustomParam("orgIdMap", SerializationUtils.serializeToBase64(orgIdMap));
        formShowParameter.setCustomParam("orgNumberMap", SerializationUtils.serializeToBase64(orgNumberMap));
        formShowParameter.setCustomParam("lastyearid", lastyearobj.get(0).getLong("id"));
        // Account data is passed only for a single organisation, because the summary belongs to
        // one grid row.
        if (orgids.size() == 1){
            formShowParameter.setCustomParam("account", getPageCache().get("account"));
            formShowParameter.setCustomParam("accountStr", this.getModel().getValue("account", firstKeptRow));
        }
        // The dialog's result comes back to closedCallBack under the action id carry_confirm.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "carry_confirm"));
        this.getView().showForm(formShowParameter);
    }

    private void showParamForm(){
        // 查找当前[模型+情景+财年]下的结转映射设置单据，存在则编辑，不存在则新增
        if(this.getModel().getValue("scenario") == null || this.getModel().getValue("year") == null) {
            throw new KDBizException(ResManager.loadKDString("请选择情景和财年。", "BeginYearCarryPlugin_12", "fi-bcm-formplugin", new Object[0]));
        }

        Long model = ((DynamicObject)this.getModel().getValue("model")).getLong("id");
        Long scenario = ((DynamicObject)this.getModel().getValue("scenario")).getLong("id");
        Long year = ((DynamicObject)this.getModel().getValue("year")).getLong("id");

        DynamicObject yearObj = QueryServiceHelper.queryOne("bcm_fymembertree", "dseq", new QFilter[]{
                new QFilter("id", "=", year) });

        QFBuilder builder = new QFBuilder("model", "=", getModelId());
        builder.and("dseq", "<", yearObj.get("dseq"))
                .and("number", "like", "FY%");
        DynamicObjectCollection lastyearobj = QueryServiceHelper.query("bcm_fymembertree", "id",
                builder.toArray(), "dseq desc", 1);
        if(lastyearobj ==  null || lastyearobj.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("所选财年为当前体系的第一个财年，请选择其他财年后重试。", "BeginYearCarryPlugin_3", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        IFormView mainPageView = getView().getMainView();
        IFormView parentView = getView().getParentView();
        // 标签页id=carrymap+当前页面id
        String pageId = "carrymap" + getView().getPageId();
        if (mainPageView != null && mainPageView.getView(pageId) != null) {
            // 切换标签页
            IFormView childFormView = mainPageView.getView(pageId);
            childFormView.activate();
            getView().sendFormAction(childFormView);
        } else {
            // 打开新标签页
            QFilter qfmodel = new QFilter("model", "=", model);
            QFilter qfscenario = new QFilter("scenario", "=", scenario);
            QFilter qfyear = new QFilter("year", "=", year);
            DynamicObjectCollection carryobj = QueryServiceHelper.query("bcm_carrymap", "id",
                    new QFilter[]{qfmodel, qfscenario, qfyear}, "id", 1);
            BaseShowParameter basecarrymap = new BaseShowParameter();
            basecarrymap.setFormId("bcm_carrymap");
            // When several records share the model, scenario and year, the one with the smallest
            // id is opened.
            if (!CollectionUtil.isEmpty(carryobj)) {
                basecarrymap.setPkId(carryobj.get(0).getLong("id"));
                basecarrymap.setStatus(OperationStatus.EDIT);
            } else {
                basecarrymap.setStatus(OperationStatus.ADDNEW);
            }
            basecarrymap.setCaption(ResManager.loadKDString("年初结转设置", "BeginYearCarryListPlugin_13", "fi-bcm-formplugin", new Object[0]));
            basecarrymap.setCustomParam("KEY_MODEL_ID", model);
            basecarrymap.setCustomParam("scenario", scenario);
            basecarrymap.setCustomParam("year", year);
            basecarrymap.setCustomParam("lastyear", lastyearobj.get(0).getLong("id"));
            basecarrymap.setPageId(pageId);
            basecarrymap.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            basecarrymap.getOpenStyle().setTargetKey("_submaintab_");
            basecarrymap.setCloseCallBack(new CloseCallBack(this, CARRYYEAR_CALLBACK));
            if (parentView == null) {
                getView().showForm(basecarrymap);
                return;
            }

            basecarrymap.setParentPageId(parentView.getPageId());
            basecarrymap.setParentFormId(parentView.getEntityId());
            parentView.showForm(basecarrymap);
            // The form was shown through the parent view, so that view's pending action is sent
            // along with this view's response.
            getView().sendFormAction(parentView);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if("carry_confirm".equals(actionId)) {
            if(evt.getReturnData() != null) {
                getView().showSuccessNotification(ResManager.loadKDString("执行成功。", "BeginYearCarryPlugin_9", "fi-bcm-formplugin", new Object[0]));
                refreshEntryEntity();
            }
        }
    }

}
