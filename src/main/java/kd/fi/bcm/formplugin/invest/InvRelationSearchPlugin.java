package kd.fi.bcm.formplugin.invest;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.invest.componet.OrgF7Com;
import kd.fi.bcm.business.invest.function.TripleConsumer;
import kd.fi.bcm.business.invest.helper.InvRelationTypeHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.database.DimSingleBasedataedit;
import kd.fi.bcm.formplugin.database.LTreeRListEdit;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * 股权穿透主界面插件
 *
 */
public class InvRelationSearchPlugin extends AbstractInvShareBasePlugin implements BeforeF7SelectListener, TabSelectListener, TreeNodeClickListener, IRefreshList, RowClickEventListener, EntryGridBindDataListener {

    private static final List<String> dimKeys = Lists.newArrayList("scenario", "year", "period");
    private static final String MODEL = "model";
    private static final String NUMBER = "number";
    private static final String DIMENSION = "dimension";
    private static final String SCENARIO = "scenario";
    private static final String PERIOD = "period";
    private static final String YEAR = "year";
    private static final String MERGEENTRY_ENTITY = "mergeentry";
    private static final String MERGE_FIELD = "mergedatasource";
    private static final String CHANGEDORG_KEY = "changedOrgMerge";
    private static final String TWOSPACE ="  ";
    private static final String PARENT_ORG = "parentOrg";
    private static final String CHECK_TYPE_FOR_DELETE = "处置且已跨财年";
    // 下拉列表的字段分录标识
    private static final String dynentryentity = "entryentity100";
    // 关联模板
    private static final String BTN_LINK_TEMP = "btn_linktemp";
    private static final String ENTRY_ENTITY = "entryentity";
    // 下拉列表-当前点击行标识
    private static final String ENTRY_ENTITY_SELECT_SUFFIX = "linkTempSelectKey";
    // 下拉列表-已勾选行标识
    private static final String ENTRY_ENTITY_SELECT_ROWS = "linkTempSelectRows";
    private static final String DYN_RATIO_ENTITY_SUFFIX = "100";
    // 下拉列表勾选后的回填字段标识
    private static final String LINKTEMP_TXT_PREFIX = "linktemptxt";
    private static final String LINKTEMP_ID_PREFIX = "linktempid";
    // 下拉列表新增勾选数据后的回填字段标识
    private static final String LINK_TEMP_NEW_TXT_PREFIX = "linktempnewtxt";
    private static final String LINK_TEMP_NEW_ID_PREFIX = "linktempnewid";
    /**
     * Static relation types use suffixes 1 to 25. Suffix 100 is the dynamic entry entity, and
     * suffix 0 is the general toolbar.
     */
    private static final int STATIC_RELATION_TYPE_SUM = 25;
    private static final String SYSTEM_TYPE = "fi-bcm-formplugin";

    public static final String VALIDATE_TEMPLATION_REF = "validateTemplationRef";

    private static final List<String> ORG_AGNOSTIC_WHITE_LIST = Lists.newArrayList("btn_mergemethod", "bar_invrelation", "set_invrelation", "btn_relationlog", "btn_exit");
    private static final String MERGESTRUCTIMPORTDATABACK ="mergestructimportdataback";
    private String logDesc = "";
 
    private String getOperationSave() {
        return ResManager.loadKDString("保存", "InvRelationSearchPlugin_0", SYSTEM_TYPE);
    }

    private String getOperationView() {
        return ResManager.loadKDString("查看", "InvRelationSearchPlugin_1", SYSTEM_TYPE);
    }

    private String getOperationVrecalculateEquity() {
        return ResManager.loadKDString("重算股权", "InvRelationSearchPlugin_3", SYSTEM_TYPE);
    }

    private static String getOperationCopy() {
        return ResManager.loadKDString("从其他期间复制", "InvRelationSearchPlugin_37", SYSTEM_TYPE);
    }

    @Override
    public void refreshList() {

    }

    /**
     * 重新加载配置和列表，并按当前选中组织的权限控制按钮
     */
    private void refreshPage() {
        DynamicObject model = (DynamicObject) this.getModel().getValue(MODEL);
        if (model != null) {
            initConfig(model.getString("id"));
        }
        rebuildList();
        String oldNodeId = this.getPageCache().get("nodeSelected");
        // Edit buttons show only for an organisation that is read-write and not read-only.
        if (checkOrgMemberIsReadWrite(oldNodeId) && !checkOrgMemberIsOnlyRead(oldNodeId)) {
            this.setBtnVisible(true);
        } else {
            this.setBtnVisible(false);
        }
    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
    }

    @Override
    public void initialize() {
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        // Scenario, year and period F7s allow only leaf members.
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        // Controls shareholder1 to shareholder25 and shareholder100 are registered as custom
        // controls, so onGetControl can build their member F7s.
        String[] shareholders = new String[STATIC_RELATION_TYPE_SUM];
        for (int i = 0; i < STATIC_RELATION_TYPE_SUM; i++) {
            shareholders[i] = "shareholder" + (i + 1);
        }
        this.getView().addCustomControls(shareholders);
        this.getView().addCustomControls("shareholder100");
        initSingleMemberF7(map);

        // Investee company controls use the same suffixes 1 to 25 plus 100, and all share one
        // organisation F7 component.
        List<String> otherRltInvStedCompany = IntStream.rangeClosed(1, STATIC_RELATION_TYPE_SUM).mapToObj(i -> "investeecompany" + i).collect(
            Collectors.toList());
        otherRltInvStedCompany.add("investeecompany100");
        directOrgF7Com = new OrgF7Com(getView(), otherRltInvStedCompany);
    }

    private OrgF7Com directOrgF7Com;

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), MODEL);
        // Without a model, nothing is loaded and the buttons keep their default state.
        if (StringUtils.isEmpty(modelId)){
            return;
        }
        this.getModel().setValue(MODEL, modelId);
        refreshBillByUserSelect(dimKeys,false);

        initParentParam();
        String orgid =(String) this.getFormCustomParam("orgId");
        if (orgid != null) {
            this.getPageCache().put(PARENT_ORG, orgid);
        }

        // A modelId passed by the opening form takes precedence over the user's saved selection
        // for the scheme, config and tree below.
        String pModelid =(String) this.getFormCustomParam("modelId");
        if (pModelid != null) {
            modelId = pModelid;
        }

        initCslschemeValue(modelId, false);
        this.getPageCache().put("KEY_MODEL_ID", modelId);
        if (!StringUtils.isEmpty(modelId)) {
            initConfig(modelId);
            refreshTree(modelId);

            // With no organisation passed in, the list falls back to the node cached under
            // nodeSelected.
            if (orgid == null) {
                orgid = this.getPageCache().get("nodeSelected");
            }

            // The filter 1 != 1 matches nothing, so without any organisation the bill list comes
            // up empty.
            QFilter qf = new QFilter("1", "!=", 1);
            if (orgid != null) {
                qf = new QFilter("orgunit", "=", StringUtils.isNotEmpty(orgid) ? getEntityBaseMemberId(Long.parseLong(orgid)) : orgid);
            }
            qf.and("isdelete", "=", "0");
            refreshBillList(qf);
            setFilter();
        } else {
            this.getView().setEnable(Boolean.FALSE, new String[] {"copymergestruct"});
        }

        checkGradeOrgScheme();

        if (!StringUtil.isEmptyString(orgid)) {
            if (checkOrgMemberIsReadWrite(orgid) && !checkOrgMemberIsOnlyRead(orgid)) {
                this.setBtnVisible(true);
            } else {
                this.setBtnVisible(false);
            }
        }
        // The flag is cleared after loading, so the initial setup does not count as unsaved data
        // when a tree node is clicked.
        setDataChanged(false);
        // Exactly one of bar_invrelation and set_invrelation is visible, depending on the
        // application type.
        this.getView().setVisible(ConfigServiceHelper.isHwApp(), new String[] {"bar_invrelation"});
        this.getView().setVisible(!ConfigServiceHelper.isHwApp(), new String[] {"set_invrelation"});
        if (BlackListUtils.hasFeatureInCm("CMCSTE")) {
            this.getView().setVisible(false,"mergedatasource");
        }
    }

    private void initParentParam() {
        String pModelid =(String) this.getFormCustomParam("modelId");
        String pSceneid =(String) this.getFormCustomParam("sceneId");
        String pYearid =(String) this.getFormCustomParam("yearId");
        String pPeriodid =(String) this.getFormCustomParam("periodId");
        if (pModelid != null) {
            this.getModel().setValue("model", pModelid);
        }
        if (pSceneid != null) {
            this.getModel().setValue("scenario", pSceneid);
        }
        if (pYearid != null) {
            this.getModel().setValue("year", pYearid);
        }
        if (pPeriodid != null) {
            this.getModel().setValue("period", pPeriodid);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("searchbefore", "searchnext");
        // 添加新工具栏按钮的点击监听
        List<String> toolbars = new ArrayList<>(32);
        for (int i = 1; i <= STATIC_RELATION_TYPE_SUM; i++) {
            toolbars.add("advcontoolbarap" + i);
        }
        // Toolbars 0 and 100 are added to the 25 static ones, giving 27 listeners.
        toolbars.add("advcontoolbarap0");
        toolbars.add("advcontoolbarap100");
        this.addItemClickListeners(toolbars.toArray(new String[0]));
        // 添加维度事件监听
        this.addBeforeF7SelectListeners("scenario", "year", "period", "cslscheme", "mergemethod", "mergeorg", "changetype");
        // The filters are added first and take effect through the final registerFilters call.
        directOrgF7Com.addModelFilter(MODEL).addPermFilter(MODEL).addExchangeRateFilter().addIndependentFilter().registerFilters();
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl(dynentryentity);
        entryGrid.addDataBindListener(this);
    }

    /**
     * 添加F7下拉事件监听
     */
    private void addBeforeF7SelectListeners(String... keys) {
        // Keys not present on the form are skipped, so any of these fields may be absent.
        Arrays.stream(keys).filter(p -> this.getView().getControl(p) != null)
                .forEach(p -> ((BasedataEdit) this.getView().getControl(p)).addBeforeF7SelectListener(this));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String key = beforeF7SelectEvent.getProperty().getName();
        if (key.equals("mergemethod")) {
            List<QFilter> qFilterList = new ArrayList<>(10);
            qFilterList.add(new QFilter("model", "=", getModelId()));
            qFilterList.add(new QFilter("isleaf", "=", true));
            beforeF7SelectEvent.setCustomQFilters(qFilterList);
        }else if (key.equals("mergeorg")) {
            checkDim();
            final TreeView tree = (TreeView) getControl("tree_org");
            Map<String, Object> focusNode = tree.getTreeState().getFocusNode();
            // The focused tree node must have a non-blank parentid before a merge organisation can
            // be chosen. The F7 then offers only its direct children in this model that no other
            // row already uses.
            if (Objects.nonNull(focusNode) && StringUtils.isNotBlank(focusNode.get("parentid"))) {
                Object nodeId = focusNode.get("id");
                Set<Long> selectedOrg = getSelectedOrg();
                QFBuilder qfBuilder = new QFBuilder("parent", "=", ConvertUtil.convertObjToLong(nodeId))
                        .and("model", "=", getModelId())
                        .and("id", "not in", selectedOrg);
                DynamicObject[] orgs = BusinessDataServiceHelper.load("bcm_entitymembertree", "id", qfBuilder.toArray());
                Set<Long> ids = Arrays.stream(orgs).map(org -> org.getLong("id")).collect(Collectors.toSet());
                if (ids.isEmpty()) {
                    // When the focused node has no child left to offer, the condition 1 = 2 leaves
                    // the F7 empty instead of filtering on an empty id list.
                    beforeF7SelectEvent.setCustomQFilters(qfBuilder.and("1", "=", 2).toList());
                } else {
                    beforeF7SelectEvent.setCustomQFilters(qfBuilder.and("id", "in", ids).toList());
                }
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择合并节点。", "InvRelationSearchPlugin_59", SYSTEM_TYPE));
                beforeF7SelectEvent.setCancel(true);
            }
        }else if (key.equals("changetype")) {
            List<QFilter> qFilterList = new ArrayList<>(10);
            qFilterList.add(getChangeTypeFilter());
            beforeF7SelectEvent.setCustomQFilters(qFilterList);
        }
    }

    private QFilter getChangeTypeFilter() {
        // Only enabled change types of the current model are queried.
        QFilter filter = new QFilter("enable", "=", "1").and("model", "=", getModelId());
        DynamicObjectCollection invChangeTypes = QueryServiceHelper.query("bcm_invchangetype",
                "id,name,number,isdefault,change,dseq", filter.toArray(), "model desc");
        Map<String, DynamicObject> invChangetypeSettingMap = new HashMap<>(invChangeTypes.size());
        for(DynamicObject invChangeType : invChangeTypes){
            // Only the first row per number is kept, so change types that share a number appear
            // once in the F7.
            invChangetypeSettingMap.computeIfAbsent(invChangeType.getString(NUMBER), a -> invChangeType);
        }
        Set<Long> ids = invChangetypeSettingMap.values().stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        return new QFilter("id", "in", ids);
    }

    private Set<Long> getSelectedOrg() {
        int[] selectRows = ((EntryGrid) getView().getControl("mergestruct")).getSelectRows();
        DynamicObjectCollection entryColl = getModel().getEntryEntity("mergestruct");
        Set<Long> selectedOrg = new HashSet<>(entryColl.size());
        for (int i = 0; i < entryColl.size(); i++) {
            // The current row is left out so that its own organisation stays selectable. Every
            // other row's organisation is excluded from the merge-organisation F7. Index 0 of the
            // selection is taken as the current row.
            if (i != selectRows[0]) {
                selectedOrg.add(entryColl.get(i).getLong("mergeorg.id"));
            }
        }
        return selectedOrg;
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String selectedNodeId = (String) evt.getNodeId();
        // Without read-write permission the node is still cached. The list is emptied through the
        // always-false filter 1 = 0, and the edit buttons are hidden.
        if (!checkOrgMemberIsReadWrite(selectedNodeId)) {
            setBtnVisible(false);
            this.getPageCache().put("nodeSelected", selectedNodeId);
            refreshBillList(new QFilter("1", "=", 0));
            this.getView().showTipNotification(ResManager.loadKDString("您没有当前操作对应的成员权限，请重新选择。", "InvRelationSearchPlugin_36", SYSTEM_TYPE));
            return;
        }
        // The clicked organisation's consolidation scheme is cached under selectorg_cslscheme.
        DynamicObjectCollection org = QueryServiceHelper.query("bcm_entitymembertree", "cslscheme", new QFBuilder("id", "=", Long.valueOf(selectedNodeId)).toArray());
        if (!org.isEmpty()) {
            this.getPageCache().put("selectorg_cslscheme", ((DynamicObject) org.get(0)).getString("cslscheme"));
        }

        // When focus returns false there are unsaved changes. The switch waits for the
        // treeNodeClickTip confirmation, and isModelChange marks the pending switch.
        if (focus(selectedNodeId)) {
            return;
        }
        this.getView().showConfirm(ResManager.loadKDString("有未保存的数据，是否继续操作", "InvRelationSearchPlugin_6", SYSTEM_TYPE), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("treeNodeClickTip", this));
        this.getPageCache().put("isModelChange", "1");
    }

    private boolean focus(String selectedNodeId) {
        String oldNodeId = this.getPageCache().get("nodeSelected");
        // The newly clicked node is cached before any check. So even when the unsaved-data confirm
        // box is shown, the cache already holds the new node.
        this.getPageCache().put("nodeSelected", selectedNodeId);
        if (StringUtils.isBlank(selectedNodeId)) {
            refreshBillListByTabKey(selectedNodeId);
            return true;
        }
		// For a read-only node the user's entity selection is still stored, but editing is hidden.
		if (checkOrgMemberIsOnlyRead(selectedNodeId)) {
			UserSelectServiceHelper.setEntity(getUserId(), getModelId(), selectedNodeId);
			this.setBtnVisible(false);
		} else {
			this.setBtnVisible(true);
		}
        // The list reloads at once when nothing is dirty, or when the same node is clicked again.
        // Otherwise the caller asks for confirmation first.
        if ((!getDataChanged() && !this.getModel().getDataChanged()) || selectedNodeId.equals(oldNodeId) ) {
            gotoNode();
            return true;
        }
        return false;
    }

    private void setBtnVisible(boolean visible) {
        List<String> visibleAps = Lists.newArrayList("btn_save", "btn_recalculate", "btn_import1", "btn_export1", "btn_mergemethod", "btn_copydata", "addstruct", "delstruct");
        List<String> enableAps = Lists.newArrayList("advconap", "advconap0");
        for (int i = 1; i <= STATIC_RELATION_TYPE_SUM; i++) {
            visibleAps.add("moveon" + i);
            visibleAps.add("movedown" + i);
            visibleAps.add("addentry" + i);
            visibleAps.add("delentry" + i);
            visibleAps.add(BTN_LINK_TEMP + i);
            enableAps.add("advconap" + i);
        }
        visibleAps.addAll(Arrays.asList("moveon100", "movedown100", "addentry100", "delentry100", "btn_linktemp100"));
        enableAps.add("advconap100");

        // Move, add, delete and link-template buttons for all 25 static tabs and tab 100 are shown
        // or hidden together. The advconap panels are enabled or disabled to match.
        this.getView().setVisible(visible, visibleAps.toArray(new String[0]));
        this.getView().setEnable(visible, enableAps.toArray(new String[0]));
        boolean isOpenMergeInfoStruct = ConfigServiceHelper.getBoolParam(getModelId(), "isMergeInfoStruct");
        // This runs after the permission toggle, so addstruct, delstruct and mergeorg end up
        // following the isMergeInfoStruct parameter alone. mergeorgnumber shows only when that
        // parameter is off.
        this.getView().setVisible(isOpenMergeInfoStruct, new String[]{"addstruct","delstruct","mergeorg"});
        this.getView().setVisible(!isOpenMergeInfoStruct, new String[]{"mergeorgnumber"});
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        // The index is whatever follows "shareholder" in the key. For example, "shareholder7"
        // splits into "" and "7", so it binds to entryentity7, and "shareholder100" binds to
        // entryentity100.
        if (key.startsWith("shareholder")) {
            long modelId = getModelId();
            String[] shareholders = key.split("shareholder");
            String index = shareholders[1];
            DimSingleBasedataedit bsEdit = new LTreeRListEdit();
            bsEdit.setF7title(ResManager.loadKDString("成员选择", "InvRelationSearchPlugin_7", SYSTEM_TYPE));
            bsEdit.setModelId(modelId);
            bsEdit.setEntity("bcm_icmembertree");
            bsEdit.setF7Name(key);
            bsEdit.setKey(key);
            bsEdit.setModel(this.getModel());
            bsEdit.setView(this.getView());
            bsEdit.setEntryKey("entryentity" + index);
            bsEdit.setDisplayProp("name");
            bsEdit.setFieldKey(key);
            bsEdit.setEditSearchProp(NUMBER);
            bsEdit.setQFilter(new QFilter(MODEL, "=", modelId));
            // Shareholder members are leaf internal-company members of this model, excluding
            // ICNone.
            bsEdit.getQFilters().add(new QFilter("isleaf", "=", "1"));
            bsEdit.getQFilters().add(new QFilter(NUMBER, "!=", "ICNone"));
            Long dimensionId = MemberReader.getDimensionIdByNum(modelId, "InternalCompany");
            bsEdit.getQFilters().add(new QFilter(DIMENSION, "=", dimensionId));

            Map<String, Object> number = new HashMap<>(16);
            bsEdit.setCustomData(number);
            e.setControl(bsEdit);
        }
    }

    protected void initConfig(String modelId) {
        // Each static relation type of the model is passed on as its number, name and use flag.
        InvRelationTypeHelper.consumeStaticRelationsType(LongUtil.toLong(modelId),
                (TripleConsumer) (number, name, isUse) -> _lambda$initConfig$6((String) number,
                        (ILocaleString) name, (Boolean) isUse));
    }

    /**
     * 设置股东和被投资公司F7的过滤条件
     */
    private void setFilter() {
        String modelId = this.getPageCache().get("KEY_MODEL_ID");
        if (modelId != null) {
            QFilter qf = new QFilter(MODEL, "=", getModelId());
            // 满足叶子节点或者独立组织
            QFilter isLeafQf = new QFilter("isleaf", "=", "1");
            // 独立核算的非叶子节点也要纳进来
            isLeafQf.or(new QFilter("isleaf", "!=", "1")
                    .and(new QFilter("isindependentorg", "=", "1")));
            qf.and(isLeafQf);
            qf.and(new QFilter("longnumber", "!=", "Entity"));
            // 第六个往后的控件设置过滤条件
            for (int i = 6; i <= STATIC_RELATION_TYPE_SUM; i++) {
                BasedataEdit shareholderX = this.getControl("shareholder" + i);
                shareholderX.setQFilter(new QFilter("model", "=", modelId)
                        .and("isleaf", "=", true));
                BasedataEdit investedCompanyX = this.getControl("investeecompany" + i);
                investedCompanyX.setQFilter(qf);
            }
        }
    }

    /**
     * 定位节点
     */
    private void gotoNode() {
        // 保存选择组织
        String selectedNodeId = this.getPageCache().get("nodeSelected");
        this.getPageCache().put("nodeSelected", selectedNodeId);
        //记录选择组织
        List<String> selectnodes = new ArrayList<>(10);
        if (this.getPageCache().get("selectorgs") != null) {
            selectnodes = (List<String>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("selectorgs"));
        }
        // The selected node is moved to the end, so each node appears once, in order of last
        // selection. For example, [a, b, c] with a selected becomes [b, c, a].
        if (!selectnodes.contains(selectedNodeId)) {
            selectnodes.add(selectedNodeId);
        } else {
            selectnodes.remove(selectedNodeId);
            selectnodes.add(selectedNodeId);
        }
        this.getPageCache().put("selectorgs", ObjectSerialUtil.toByteSerialized(selectnodes));
        // An empty node id is still recorded in selectorgs. It is then logged as a failed view and
        // shows an empty list.
        if (selectedNodeId.isEmpty()) {
            writeOperationLog(getOperationView(), getOperationStstusFail());
            this.refreshBillList(new QFilter("1", "=", "0"));
            return;
        }
        writeOperationLog(getOperationView(), getOperationStstusSuccess());
        this.refreshBillListByTabKey(selectedNodeId);
    }

}
