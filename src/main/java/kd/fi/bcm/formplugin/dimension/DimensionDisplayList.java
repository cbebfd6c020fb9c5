package kd.fi.bcm.formplugin.dimension;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.dimension.strategy.DimensionListContext;
import kd.fi.bcm.formplugin.dimension.strategy.DimensionListStrategy;
import kd.fi.bcm.formplugin.dimension.update.DimensionUpdateUtil;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;

/**
 * List plugin for the dimension page. It handles the dimension tree, the member tree grid, the
 * member bill list and the consolidation scheme tree.
 */
public class DimensionDisplayList extends AbstractBaseFormPlugin
        implements BeforeF7SelectListener, ClickListener, HyperLinkClickListener, TreeNodeQueryListener,
        SelectRowsEventListener, IListPlugin {
    public enum EnumTime {
        A, B, C, D, E
    }

    protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(DimensionDisplayList.class);
    /** 成员全列表 */
    private static final String ALL_MEMBERS = "allMembers";

    private static final String CURRENT_SELECT_MEMBER = "currentSelectMember";

    protected static String dimenRefreshKey = "research";

    protected static String dimenMemRefreshKey = "memresearch";

    protected static String dimensionCacheKey = "select";

    protected static String memberformCacheKey = "memberformCache";

    private static final String userselectsign = "userselectsign";

    private static final String allshowrowid = "allshowrowid";

    private static final String rowlist = "rowlist";

    private static final String rowcount = "rowcount";

    protected static final String CSLTREENODECLICK = "csltreenodeclick";

    protected static final String cslschemetree = "cslschemetree";

    private static final String cache_root = "cache_root";

    private static final String btnaddgroup = "btnaddgroup";

    private static final String btneditgroup = "btneditgroup";

    private static final String btndelgroup = "btndelgroup";

    protected static final String CUSTOM_PRO_TMP = "customprotmp";

    protected static final String CUSTOM_PRO_IMP = "customproimp";

    private static final List<String> importSupportedList = Arrays.asList("bcm_entitymembertree",
            "bcm_accountmembertree", "bcm_changetypemembertree", "bcm_userdefinedmembertree", "bcm_currencymembertree",
            "bcm_audittrialmembertree", "bcm_scenemembertree");

    private static final String introducesynchro = "introducesynchro";

    private static final String treeviewap = "treeviewap";

    private static final String treeentryentity = "treeentryentity";

    private static final String billlistap_com = "billlistapcom";

    protected static final String PRE_SOURCE = "presource";

    protected static final String flexpanelap7 = "flexpanelap7";

    private static final String isDeleteForce = "isDeleteForce";

    protected static final String ISEXTDIM = "isExtDim";

    protected static final String MEMBER_REFER_REPORT = "memreferreport";

    private static final String NAME = "name";

    private static final String ID = "id";

    private static final String MEMNUMBER = "number";

    /**
     * Text flags "yes" and "no" used where a has-data state is stored as a string.
     */
    private static final String hasData = "yes";

    private static final String noData = "no";

    protected static final String PAGE_ITEM = "pageItem";

    protected static final String SHOW_CONFIG_CALLBACK = "show_config_callback";

    protected static final String SHOW_TREE = "show_tree";

    protected static final String SHOW_TABLE = "show_table";

    public static final List<String> memberModels = Arrays.asList("bcm_accountmembertree", "bcm_icmembertree",
            "bcm_userdefinedmembertree", "bcm_processmembertree", "bcm_audittrialmembertree",
            "bcm_mycompanymembertree", "bcm_rulemembertree");

    private String getOperationStstusFail() {
        return ResManager.loadKDString("失败", "DimensionDisplayList_9", "fi-bcm-formplugin", new Object[0]);
    }

    protected String getOperationStstusSuccess() {
        return ResManager.loadKDString("成功", "DimensionDisplayList_8", "fi-bcm-formplugin", new Object[0]);
    }

    private String getOperationCreateandmodify() {
        return ResManager.loadKDString("同步成员（新增、修改）", "DimensionDisplayList_4", "fi-bcm-formplugin", new Object[0]);
    }

    private String getOperationSynchronousDynamicComputing() {
        return ResManager.loadKDString("同步动态计算", "DimensionDisplayList_1", "fi-bcm-formplugin", new Object[0]);
    }

    private String getOperationView() {
        return ResManager.loadKDString("查看", "DimensionDisplayList_0", "fi-bcm-formplugin", new Object[0]);
    }

    protected Set<String> noControlButtons = new HashSet<>(Arrays.asList("baritemdel", "baritemsysimp", "baritemmember",
            "setmapping", "baritemaddscheme", "baritemrefresh", "baritemrefresh", "definedproperty", "enumtype",
            "barorgview", "baraccview", "barimportcc", "barexportcc", "barsycn", "newenumtype", "dimensionmodifylog",
            "syncmember", "lastImportView", "introducesynchro", "baritemaddshare", "adddifprocess", "showconfig",
            "customprotmp", "customproimp", "memreferreport", "newenum"));
    private static final List NOT_ALLOW_MOVE = Lists.newArrayList(new String[] { "bcm_fymembertree",
            "bcm_periodmembertree", "bcm_processmembertree", "bcm_currencymembertree", "bcm_audittrialmembertree",
            "bcm_changetypemembertree", "bcm_icmembertree" });

    private static final String[] numberWithoutOrg = { "Account", "Currency" };

    private static final String[] number = { "Entity", "Account", "Currency", "Scenario" };

    @Override
    public void initialize() {
        this.addItemClickListeners("toolbarap");
        TreeView tree = (TreeView) this.getView().getControl("treeviewap");
        TreeEntryGrid treeEntry = (TreeEntryGrid) this.getControl("treeentryentity");
        BillList billlistap = (BillList) this.getView().getControl("billlistapcom");
        // The default is written only when the key is absent, so a member model already chosen by
        // a tree click survives a later initialize.
        if (this.getPageCache().get("presource") == null) {
            this.getPageCache().put("presource", "bcm_entitymembertree");
        }
        // The list form id is set only when the list has none, so a form already bound is not
        // replaced.
        if (StringUtils.isEmpty(billlistap.getBillFormId())) {
            this.setBillListFormId();
        }

        getView().setVisible(true, new String[] { "enumtype" });
        // When the CMMeta feature check is true, the add-scheme and mapping buttons are hidden.
        if (BlackListUtils.hasFeatureInCm("CMMeta")) {
            getView().setVisible(false, new String[] { "baritemaddscheme", "setmapping" });
        }
        treeEntry.addHyperClickListener(this);
        this.addClickListeners(new String[] { "btnadd", "btndel", "btnedit", "imageup", "imagedown", btnaddgroup,
                btneditgroup, btndelgroup, "dimup", "dimdown" });
        tree.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                TreeView.TreeState state = tree.getTreeState();
                // Without a focused node none of the per-dimension visibility below changes, but
                // treeOnClick still runs.
                if (state.getFocusNode() != null) {
                    String dimensionKeyID = state.getFocusNode().get(ID).toString();
                    DynamicObject dimension = getDimension(dimensionKeyID);
                    // For an extension dimension, presource and the list form id are left
                    // unchanged, so the bill list keeps the member model shown before. ISEXTDIM is
                    // cached as the text "true" or "false".
                    boolean isExtDim = QueryServiceHelper.exists("bcm_dimension_ext", dimensionKeyID);
                    if (isExtDim == true) {
                        getPageCache().put(ISEXTDIM, Boolean.TRUE.toString());
                    } else {
                        getPageCache().put(ISEXTDIM, Boolean.FALSE.toString());
                        getPageCache().put("presource", dimension.getString("membermodel"));
                        setBillListFormId();
                    }

                    String dimensionNumber = dimension.getString("number");
                    getPageCache().put("dimensionnumber", dimensionNumber);
                    // Choosing InternalCompany creates the ICO entity node first, then points both
                    // memberform and entity at the internal-company member tree.
                    if ("InternalCompany".equals(dimensionNumber)) {
                        DimensionUpdateUtil.createICOEntityNode(dimension.getString("model.id"));
                        getPageCache().put("memberform", "bcm_icmembertree");
                        getPageCache().put("entity", "bcm_icmembertree");

                    } else if (DimTypesEnum.PROCESS.getNumber().equalsIgnoreCase(dimensionNumber)) {
                        DimensionUpdateUtil.createCSTEEntity(dimension.getLong("model.id"));
                    }
                    // Year, Period and ChangeType hide introducesynchro; every other dimension
                    // shows it.
                    if (!"Year".equals(dimensionNumber) && !"Period".equals(dimensionNumber)
                            && !"ChangeType".equals(dimensionNumber)) {
                        getView().setVisible(true, new String[] { "introducesynchro" });
                    } else
                        getView().setVisible(false, new String[] { "introducesynchro" });

                    if ("Process".equals(dimensionNumber)) {
                        getView().setVisible(true, new String[] { "adddifprocess" });
                    } else
                        getView().setVisible(false, new String[] { "adddifprocess" });
                    // addadjust is shown only for Period, and only when the model parameter
                    // isOpenAdjust is true.
                    if ("Period".equals(dimensionNumber)) {
                        getView().setVisible(ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), "isOpenAdjust"),
                                new String[] { "addadjust" });
                    } else
                        getView().setVisible(false, new String[] { "addadjust" });
                    if ("Entity".equals(dimensionNumber)) {
                        DimensionUtil.initBizChangeType(getModelId(), (ComboEdit) getControl("bizchangetype"));
                    }

                    // Moving dimensions up or down is offered only for non-extension dimensions
                    // that use the user-defined member tree.
                    if (isExtDim == false && "bcm_userdefinedmembertree".equals(dimension.getString("membermodel"))) {
                        getView().setVisible(true, new String[] { "dimup", "dimdown" });
                    } else {
                        getView().setVisible(false, new String[] { "dimup", "dimdown" });
                    }

                    // 是否开启新枚举
                    boolean isOpenNewEnum = ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), "isOpenNewEnum");
                    getView().setVisible(isOpenNewEnum, new String[] { "newenum" });
                    getView().setVisible(!isOpenNewEnum, new String[] { "newenumtype" });
                }
                treeOnClick(tree);
            }
        });

        treeEntry.addRowClickListener(new RowClickEventListener() {
            @Override
            public void entryRowClick(RowClickEvent evt) {
                // A negative row index carries no row, so the click is ignored.
                if (evt.getRow() >= 0) {
                    resetUIStatusOnEntryClick(evt);
                }
            }

        });
        // The toolbar state is refreshed before the clicked node's children are queried.
        treeEntry.addCellClickListener(evt -> {
            setStatusOfBaritem();
            queryTreeNodeChildren(evt);
        });
        //搜索，回车回调的方法
        Search se = (Search) this.getControl("searchap");
        se.addEnterListener((searchEvent) -> {
            Object selectPk = treeEntry.getView().getModel().getValue("memberid");
            int selectRow = treeEntry.getModel().getEntryCurrentRowIndex(treeentryentity);
            // With no member selected there is no start point for the search, so Enter does
            // nothing. Empty text also leaves the cached search untouched.
            if (selectPk == null) {
                return;
            }
            if (StringUtils.isNotEmpty(searchEvent.getText())) {
                String searchContent = JSON.toJSONString(searchEvent);
                this.getPageCache().put("search", searchContent);
                this.getPageCache().put("searchText", searchEvent.getText());
                // The member and row the search starts from are kept so the up and down buttons
                // can continue from them.
                this.getPageCache().put("lastsearch", selectPk.toString());
                this.getPageCache().put("lastselect", selectRow + "");
                dimensionMemberSearchAndUpdateShowView(searchContent,1);
            }
        });
        TreeView cslTree = (TreeView) this.getView().getControl(cslschemetree);
        cslTree.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                cslTreeNodeClick(cslTree);
            }
        });
        // 编号超链接
        billlistap.addHyperClickListener(new HyperLinkClickListener() {
            @Override
            public void hyperLinkClick(HyperLinkClickEvent e) {
                // The focused row id is unboxed from Long, and the member is re-read with its
                // parent number and long number for the hyperlink handler.
                long id = (Long) billlistap.getFocusRowPkId();
                DynamicObject curMember = QueryServiceHelper.queryOne(billlistap.getEntityId(), "id,number,name,parent.number,longnumber", new QFilter[] { new QFilter("id", "in", new long[] { id}) });
                onhyperLinkClick(e, id, curMember, curMember.getString("parent.number"),false);
            }
        });
        // 设置默认过滤
        billlistap.addSetFilterListener(event -> {
            QFilter qf = new QFilter("model", "=", getModelId());
            qf.and(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex()));
            event.getQFilters().add(qf);
            // User-defined dimensions all use the same member entity, so rows are also filtered by
            // the focused dimension id. Entity members are ordered by consolidation scheme first,
            // and the others by level and parent number.
            if ("bcm_userdefinedmembertree".equals(billlistap.getEntityId())) {
                String dimensionKeyID = tree.getTreeState().getFocusNode().get(ID).toString();
                event.getQFilters().add(new QFilter("dimension", "=", Long.parseLong(dimensionKeyID)));
            } else if ("bcm_entitymembertree".equals(billlistap.getEntityId())) {
                event.setOrderBy("cslscheme.id, level, dseq");
            } else {
                event.setOrderBy("level, parent.number, dseq");
            }
        });
        billlistap.addPackageDataListener((event) -> {
            // The cache entry under dimensionCacheKey must hold a numeric dimension id before list
            // rows are packaged, because Long.parseLong throws on null or non-numeric text.
            DimensionListContext ctx = new DimensionListContext(event, getModelId(), Long.parseLong((String) this.getPageCache().get(dimensionCacheKey)));
            DimensionListStrategy.getDimMemberListStrategy(billlistap.getEntityId()).setValueOfDimField(ctx);
        });
        billlistap.addCreateListDataProviderListener(this::beforeCreateListDataProvider);
    }

    public DynamicObject getDimension(String dimId) {
        return MemberReader.getDimensionDynById(LongUtil.toLong(dimId));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // 检查模型是否存在
        if (StringUtils.isEmpty(getPageCache().get("KEY_MODEL_ID")) || getPageCache().get("KEY_MODEL_ID").equals("0")) {
            getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
            return;
        }
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Only Button sources are handled. Other clickable controls registered above pass through
        // with no action here.
        if (evt.getSource() instanceof Button) {
            if ("btnadd".equals(((Button) evt.getSource()).getKey())) {// 新增
                // In CM mode a modal dimension-choice form opens in the sub tab, and its result
                // returns under the callback key addNewDim. Otherwise the confirm dialog runs
                // directly.
                if (isCM()) {
                    FormShowParameter param = new FormShowParameter();
                    param.setStatus(OperationStatus.ADDNEW);
                    param.getOpenStyle().setShowType(ShowType.Modal);//模态
                    param.getOpenStyle().setTargetKey("_submaintab_");//子级容器
                    param.setCaption(ResManager.loadKDString("新增维度选择", "ExtDimEditPlugin_180", "fi-bcm-formplugin", new Object[0]));
                    param.setFormId("bcm_newdim");
                    param.setCustomParam("model", getModelId());
                    param.setCloseCallBack(new CloseCallBack(this, "addNewDim"));
                    this.getView().showForm(param);
                } else {
                    this.addNewDimConfirm("addnewdim_confirm_two");
                }

            } else if ("btnedit".equals(((Button) evt.getSource()).getKey())) {// 编辑
                // Editing opens bcm_dimension for the dimension id cached under dimensionCacheKey,
                // and closing it triggers the dimenRefreshKey callback.
                String nodeID = getPageCache().get(dimensionCacheKey);
                BaseShowParameter showParameter = new BaseShowParameter();
                showParameter.setPkId(nodeID);
                showParameter.setFormId("bcm_dimension");
                showParameter.setStatus(OperationStatus.EDIT);
                showParameter.setCaption(ResManager.loadKDString("维度 - 编辑", "DimensionDisplayList_10", "fi-bcm-formplugin", new Object[0]));
                showParameter.setCustomParam("KEY_MODEL_ID", getModelId());
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                CloseCallBack closeCallBack = new CloseCallBack(this, dimenRefreshKey);
                showParameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(showParameter);
            } else if (btnaddgroup.equals(key)) {
                addCslSchemeGroup();
            } else if (btneditgroup.equals(key)) {
                editCslSchemeGroup();
            } else if ("imageup".equals(key)) {
                // Stepping up or down needs the text from an earlier Enter search. Direction -1
                // searches upward and 1 searches downward.
                if (StringUtils.isEmpty(this.getPageCache().get("search"))) {
                    this.getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
                    return;
                } else {
                    String text = this.getPageCache().get("search");
                    dimensionMemberSearchAndUpdateShowView(text,-1);
                }
            } else if ("imagedown".equals(key)) {
                if (StringUtils.isEmpty(this.getPageCache().get("search"))) {
                    this.getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
                    return;
                } else {
                    TreeEntryGrid treeEntry = (TreeEntryGrid) this.getControl("treeentryentity");
                    Object selectPk = treeEntry.getView().getModel().getValue("memberid");
                    int selectRow = treeEntry.getModel().getEntryCurrentRowIndex(treeentryentity);
                    // Only the downward step records the current member and row as the new
                    // starting point; the upward step reuses the last stored position.
                    String text = this.getPageCache().get("search");
                    if (StringUtils.isNotEmpty(text)) {
                        this.getPageCache().put("lastsearch", selectPk.toString());
                        this.getPageCache().put("lastselect", selectRow + "");
                        dimensionMemberSearchAndUpdateShowView(text,1);
                    }
                }
            } else if ("dimup".equals(key) || "dimdown".equals(key)) {
                userDefinedDimUpAndDown(key);
            }
        }
    }

    private void userDefinedDimUpAndDown(String key) {
        long modelId = getModelId();
        QFilter qf = new QFilter("model", "=", modelId);
        // Dimensions are loaded in dseq order, so the move helpers get them as they are displayed.
        // An empty result is logged and nothing is moved or refreshed.
        DynamicObject[] dimDys = BusinessDataServiceHelper.load("bcm_dimension", "id, number, membermodel, dseq",
                qf.toArray(), "dseq");
        if (dimDys.length == 0) {
            DimensionDisplayList.log.error("dimDys is null");
            return;
        }
        if ("dimup".equals(key)) {
            moveUpDim(dimDys);
        } else {
            moveDownDim(dimDys);
        }
        TreeView tree = (TreeView) this.getView().getControl("treeviewap");
        // The tree is cleared before searchDimension refills it; otherwise the reordered
        // dimensions would be added next to the old nodes.
        tree.deleteAllNodes();
        searchDimension(EnumTime.E,String.valueOf(modelId));
        // Cache entries whose keys start with getDimensionDynById- are dropped after the tree is
        // rebuilt, so later id lookups are not served from entries cached before the dseq move.
        GlobalCacheServiceHelper.getCommonCache().invalidateStartsWithKey("getDimensionDynById-");
    }
}
