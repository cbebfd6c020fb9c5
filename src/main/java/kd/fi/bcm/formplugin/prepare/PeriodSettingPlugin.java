/*
 * Shows a model's organization members for the selected scenario, year and period, as a lazily
 * expanded tree or a flat table, and opens or closes each organization's data period and
 * adjustment-entry period. afterCreateNewData restores the last selections and calls
 * loadEntityMember, which builds rows from queryEntityData and adds statuses through
 * queryPeriodManagementEntity; addChildRows does the same for one tree level when a node expands.
 * Toolbar clicks reach refreshView, which caches the operation in the page cache and calls
 * modifyStatus either directly or after the bcm_rangeconfirm dialog returns to closedCallBack.
 * modifyStatus saves bcm_periodmanageentity records, refreshes the grid, writes logs and clears
 * the cached keys.
 */
package kd.fi.bcm.formplugin.prepare;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.period.PeriodConstant;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.batch.BatchInsertService;
import kd.fi.bcm.formplugin.util.OrgUtils;
import kd.fi.bcm.formplugin.util.TreeEntryEntityUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

/**
 * 分录期间管理插件类
 */
public class PeriodSettingPlugin extends AbstractBaseListPlugin implements TreeNodeQueryListener {
    /**
     * Scenario, year and period pickers are set up as LEAF single-member F7s in initialize, are
     * restored first in afterCreateNewData, and a change to any of them takes the dimension branch
     * of propertyChanged.
     */
    private static List<String> dimKeys = Lists.newArrayList("scenario", "year", "period");
    /**
     * The entity picker is registered with the COMMON type rather than LEAF, so its setting
     * differs from the three dimension pickers.
     */
    private static List<String> noLeafKeys = Lists.newArrayList("entity");
    /**
     * Passed as a list to propertyChangedModelUse when the model changes, so all four selections
     * are handled together.
     */
    private static Set<String> allKeys = Sets.newHashSet("scenario", "year", "period", "entity");
    private static final String treeentryentity = "treeentryentity";
    /**
     * Page-cache key that is only removed here, when the model changes.
     */
    private static final String key_noPermMembers = "noPermMembers";
    /**
     * Page-cache key that loadEntityMember removes every time it rebuilds the grid.
     */
    private static final String key_rowIndex = "rowIndex";
    /**
     * Page-cache key holding the last view button key; isShowTable compares it with show_table, so
     * a missing value means tree mode.
     */
    private static final String SHOW_STYLE = "showStyle";

    /**
     * Registers the toolbar listener, this plugin as the grid's cell listener, and a row listener
     * that only calls rowClick to enable or disable the period buttons; then maps each picker key
     * to its F7 type before initSingleMemberF7 builds the pickers.
     */
    @Override
    public void initialize() {
        super.initialize();
        this.addItemClickListeners("toolbarap");
        TreeEntryGrid treeEntry = this.getControl(treeentryentity);
        treeEntry.addCellClickListener(this);
        treeEntry.addRowClickListener(new RowClickEventListener() {
            @Override
            public void entryRowClick(RowClickEvent evt) {
                rowClick();
            }
        });

        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        asMapF7toType(noLeafKeys, SingleF7TypeEnum.COMMON, map);
        initSingleMemberF7(map);
    }

    /**
     * The entity picker gets this plugin as its before-select listener so beforeF7Select can check
     * the other selections and adjust the list filters.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit basedataEdit = this.getControl("entity");
        if (basedataEdit != null) {
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    /**
     * Only the entity picker is handled. It is cancelled with a tip unless year, period and
     * scenario are all set, because the organization list depends on them.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        if ((((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().equals("entity"))) {
            if (getModel().getValue("year") == null || getModel().getValue("period") == null || getModel().getValue("scenario") == null) {
                this.getView().showTipNotification(ResManager.loadKDString("未指定财年、情景、期间。", "PeriodSettingPlugin_23", "fi-bcm-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            FormShowParameter showParameter = beforeF7SelectEvent.getFormShowParameter();
            if (beforeF7SelectEvent.getFormShowParameter() instanceof ListShowParameter) {
                //去掉汇率组织相关的过滤条件
                List<QFilter> filters = ((ListShowParameter) showParameter).getListFilterParameter().getQFilters();
                List<QFilter> result = new ArrayList<>(filters.size());
                // Each list filter is split with recombine, and every part whose property name
                // contains isexchangerate is dropped; the rest are kept as separate filters. For
                // example, a filter on model combined with isexchangerate keeps only its model
                // part.
                filters.forEach(s -> {
                    QFilter[] origin = s.recombine();
                    Arrays.stream(origin).forEach(v -> {
                        if (!v.getProperty().contains("isexchangerate")) {
                            result.add(v);
                        }
                    });
                });
                ((ListShowParameter) showParameter).getListFilterParameter().setQFilters(result);
            }
            // Both flags are passed as the string false to the picker form, whichever list type it
            // uses.
            showParameter.setCustomParam("isShowCslScheme", "false");
            showParameter.setCustomParam("needSchemeFlag", "false");
        }
    }

    /**
     * 获得F7控件携带参数，包含财年、期间、情景
     */
    @Override
    protected Map<String, Object> getF7CustomData(String f7Key) {
        // Only the entity picker receives data; every other key gets an empty map. Year number and
        // id, period id and scenario id are added only when selected, while the fuzzy-search flag
        // is always 1.
        if ("entity".equals(f7Key)) {
            Map<String, Object> customData = new HashMap<>(16);
            DynamicObject yearDy = (DynamicObject) this.getModel().getValue("year");
            DynamicObject scenarioDynamicObject = (DynamicObject) this.getModel().getValue("scenario");
            String periodId = UserSelectUtil.getF7SelectId(this.getView(), "period");
            if (yearDy != null) {
                customData.put("yearNum", yearDy.getString("number"));
                customData.put("yearId", yearDy.getLong("id"));
            }
            if (periodId != null) {
                customData.put("periodId", periodId);
            }
            if (scenarioDynamicObject != null) {
                customData.put("scenarioId", scenarioDynamicObject.getLong("id"));
            }
            customData.put("org_fuzzySearch_flag", 1);
            return customData;
        }
        return Collections.emptyMap();
    }

    /**
     * Lazy loading of a tree node's children. The first check returns when the row key is past the
     * end of the entry, e.g. 3 rows and row key 3 gives 3 < 4.
     */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        if (this.getModel().getEntryEntity(treeentryentity).size() < evt.getRowKey() + 1) {
            return;
        }
        TreeEntryGrid treeEntry = this.getControl(treeentryentity);
        // addChildRows returns the indexes of the rows it inserted; an empty result means nothing
        // was added, so a tip is shown and the node is collapsed again.
        int[] re = addChildRows(evt.getRowKey());
        if (re == null || re.length < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("当前财年期间下，没有有效的下级组织节点。", "PeriodSettingPlugin_6", "fi-bcm-formplugin", new Object[0]));
            treeEntry.collapse(evt.getRowKey());
            return;
        }

        IClientViewProxy po = this.getView().getService(IClientViewProxy.class);
        // The new child rows are collapsed on the client so each shows as an unexpanded node, then
        // the parent row is selected again.
        po.invokeControlMethod(treeentryentity, "collapseAllNode", new Object[]{re});
        treeEntry.selectRows(evt.getRowKey());
    }

    /**
     * Inserts the direct children of the row at rowKey, with period statuses, under that row. It
     * returns an empty array when the row is missing, when its children are already present, or
     * when any of model, scenario, year or period is unset.
     */
    private int[] addChildRows(int rowKey) {
        DynamicObject obj = this.getModel().getEntryRowEntity(treeentryentity, rowKey);
        if (obj == null) {
            return new int[0];
        }

        // The row id becomes the parent id of the inserted rows and the pid the next row is
        // compared with.
        long pid = (Long) obj.get("id");
        try {
            // If the row right below already has this row as parent and a non-blank number, its
            // children were loaded before, so nothing is inserted twice.
            DynamicObject next = this.getModel().getEntryRowEntity(treeentryentity, rowKey + 1);
            if (next != null && next.getLong("pid") == pid && StringUtils.isNotEmpty(next.getString("number").trim())) {
                return new int[0];
            }
        } catch (Throwable t) {
            // Any failure while reading the next row is only logged, and loading continues as if
            // no children were present.
            log.error(String.format("PeriodSettingPlugin - addChildRows:\n%s", ThrowableHelper.toString(t)));
        }

        String modelId = UserSelectUtil.getF7SelectId(this.getView(), "model");
        String sceneId = UserSelectUtil.getF7SelectId(this.getView(), "scenario");
        String yearId = UserSelectUtil.getF7SelectId(this.getView(), "year");
        String periodId = UserSelectUtil.getF7SelectId(this.getView(), "period");

        if (modelId == null || sceneId == null || yearId == null || periodId == null) {
            return new int[0];
        }

        //1.查询分录下级组织
        DynamicObjectCollection orgChildren = PeriodSettingHelper
                .getOrgChildren(false, LongUtil.toLong(modelId), pid, null, true);

        // The queried direct children of pid are narrowed by the merge structure valid for this
        // scenario, year number and period, then passed through the no-merge handling for the same
        // selections.
        FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(LongUtil.toLong(modelId), LongUtil.toLong(sceneId),
                ((DynamicObject) this.getModel().getValue("year")).getString("number"), LongUtil.toLong(periodId));
        EntityVersioningUtil.filterOrgsByMergeStruct(filterOrgStructParam, orgChildren);
        OrgServiceHelper.dealNoMergeOrgList(orgChildren, modelId, sceneId, yearId, periodId);


        //2.查询期间管理的实体的状态
        String entityType = "org";
        if (!orgChildren.isEmpty()) {
            entityType = null;
            orgChildren = queryPeriodManagementEntity(orgChildren, modelId, sceneId, yearId, periodId);
        }

        //3.插入分录组织数据
        List<String> properties = PeriodConstant.getProperties(entityType);
        // Rows are inserted below rowKey with pid as parent, and their indexes are returned to
        // queryTreeNodeChildren.
        int[] re = TreeEntryEntityUtil
                .insertTreeEntry(this.getView(), orgChildren, properties, rowKey, pid, false);

        return re;
    }

    /**
     * 查询期间管理中记录的期间状态,按组织树顺序返回带期间状态的组织行
     */
    private DynamicObjectCollection queryPeriodManagementEntity(DynamicObjectCollection orgTree, String modelId,
                                                                String scenarioId, String yearId, String periodId) {

        // Builds one new entry row per organization in orgTree order: org columns are copied,
        // statuses are filled with defaults, and a stored bcm_periodmanageentity record for the
        // same organization number overrides them. The entry type of treeentryentity gives the new
        // rows their structure.
        EntryType entityType = (EntryType) this.getModel().getDataEntityType().getAllEntities().get(treeentryentity);

        DynamicObjectCollection result = new DynamicObjectCollection();

        Set<String> orgNumbers = new HashSet<>();

        for (DynamicObject org : orgTree) {
            orgNumbers.add(org.getString("number"));
        }

        // Records are matched on scenario, year, period and model plus the set of organization
        // numbers gathered above.
        QFBuilder qf = new QFBuilder();
        qf.add("scenario", "=", ConvertUtil.convertStrToLong(scenarioId));
        qf.add("year", "=", ConvertUtil.convertStrToLong(yearId));
        qf.add("period", "=", ConvertUtil.convertStrToLong(periodId));
        qf.add("model", "=", ConvertUtil.convertStrToLong(modelId));
        qf.add("orgnumber", "in", orgNumbers);

        //查询期间管理中数据
        DynamicObject[] docs = BusinessDataServiceHelper.load("bcm_periodmanageentity",
                "id,datastatus,entrystatus,executeaction,operator,optime,org.number,orgnumber",
                qf.toArray());
        // Keyed by organization number; if two records share a number, the later one in the load
        // result replaces the earlier.
        Map<String, DynamicObject> mcMap = new HashMap<>(docs.length);
        for (DynamicObject mc : docs) {
            mcMap.put(mc.getString("orgnumber"), mc);
        }

        //查询系统参数
        boolean initPeriodStatus = ConfigServiceHelper.getCM012InitPeriodStatus(ConvertUtil.convertStrToLong(modelId));

        // CM012's initial-status setting decides the defaults: true gives datastatus A and
        // entrystatus A, false gives C and C, and exchange-rate organizations get entrystatus D
        // either way; executeaction starts as E.
        Set<String> showOrgNumber = new HashSet<>(16);
        for (DynamicObject org : orgTree) {
            // In table mode a repeated organization number produces only its first row; tree mode
            // keeps repeats.
            if (isShowTable() && !showOrgNumber.add(org.getString("number"))) {
                continue;
            }
            DynamicObject rowObj = new DynamicObject(entityType);
            for (String col : PeriodConstant.getProperties("org")) {
                rowObj.set(col, org.get(col));
            }

            rowObj.set("datastatus", initPeriodStatus ? "A" : "C");
            rowObj.set("entrystatus", initPeriodStatus ? (org.getBoolean("isexchangerate") ? "D" : "A")
                    : (org.getBoolean("isexchangerate") ? "D" : "C"));
            rowObj.set("executeaction", "E");
            // 如果存在期间记录 快照一下
            if (mcMap.containsKey(org.getString("number"))) {
                // Copying the periodsetting columns from the record replaces the defaults, so
                // stored statuses always win over CM012.
                DynamicObject mc = mcMap.get(org.getString("number"));
                for (String col : PeriodConstant.getProperties("periodsetting")) {
                    rowObj.set(col, mc.get(col));
                }
            }
            //Entity 行特殊处理
            if ("Entity".equals(org.getString("number"))) {
                // The row numbered Entity shows no status or operator; modifyStatus skips it and
                // rowClick disables the buttons when it alone is selected in table mode.
                rowObj.set("datastatus", null);
                rowObj.set("entrystatus", null);
                rowObj.set("executeaction", null);
                rowObj.set("operator", null);
                rowObj.set("optime", null);
            }
            result.add(rowObj);
        }

        return result;
    }

    /**
     * 初始化界面后，恢复前端值
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // The order matters: dimension selections are restored first, the remembered entity is
        // checked against the model, and only then is the grid loaded and the buttons hidden.
        super.afterCreateNewData(e);
        refreshBillByUserSelect(dimKeys, true);
        setDefaultEntityValue(Long.toString(getModelId()), getView());
        refreshData();
        hideButton();
    }

    /**
     * When isRPT is true, the adjustment-period buttons and the entrystatus column are hidden,
     * leaving only data-period control.
     */
    private void hideButton() {
        if (isRPT()) {
            this.getView().setVisible(Boolean.FALSE, "openadjustperiod", "closeadjustperiod", "entrystatus");
        }
    }

    /**
     * Reloads the whole grid from the current selections; used by refresh, by view switches and by
     * modifyStatus in table mode.
     */
    private void refreshData() {
        this.loadEntityMember();
    }

    /**
     * 从用户表获取用户上次选择的组织，如果该组织不存在于当前模型，则置空
     *
     * @param modelId
     * @param iFormView
     */
    private void setDefaultEntityValue(String modelId, IFormView iFormView) {
        // Reads the user's stored CM selection and takes its organization as the initial entity.
        // The value is set between beginInit and endInit so it is loaded as initial data rather
        // than as a user edit.
        IDataModel dataModel = iFormView.getModel();
        Object orgId = null;
        UserSelectModel userSelectByForm = UserSelectServiceHelper.getUserSelectByForm(RequestContext.get().getUserId(),
                "issummury,id," +
                        "model,model.id,isadjustlisttype,application,entity,year,period,scenario,currency,modifier,modifydate," +
                        "onlymodel,formid,version," +
                        "cslscheme," +
                        "dmmodel", ApplicationTypeEnum.CM, " ");
        if (userSelectByForm != null) {
            orgId = userSelectByForm.getOrg();
        }
        dataModel.beginInit();
        // The remembered organization is dropped when missing, equal to "0", or not found in
        // bcm_entitymembertree for this model.
        if (orgId == null || "0".equals(orgId) || !existsOrg(orgId, Long.valueOf(modelId))) {
            orgId = null;
        }
        dataModel.setValue("entity", orgId);
        dataModel.endInit();
    }

    /**
     * True when a bcm_entitymembertree row has this id and belongs to this model.
     */
    private boolean existsOrg(Object orgId, Long modelId) {
        return QueryServiceHelper.exists("bcm_entitymembertree", QFilter.of("id = ? and model = ? ", LongUtil.toLong(orgId), modelId).toArray());
    }

    /**
     * 查询分录树
     */
    private void loadEntityMember() {
        // Entry rows are deleted before the checks, so any early return leaves an empty grid; all
        // five selections, including entity, are required.
        getPageCache().remove(key_rowIndex);
        String modelId = UserSelectUtil.getF7SelectId(this.getView(), "model");
        String sceneId = UserSelectUtil.getF7SelectId(this.getView(), "scenario");
        String yearId = UserSelectUtil.getF7SelectId(this.getView(), "year");
        String periodId = UserSelectUtil.getF7SelectId(this.getView(), "period");
        String entityId = UserSelectUtil.getF7SelectId(this.getView(), "entity");
        this.getModel().deleteEntryData(treeentryentity);
        if (modelId == null || sceneId == null || yearId == null || periodId == null || entityId == null) {
            return;
        }

        QFilter qcf = new QFilter("model", "=", ConvertUtil.convertStrToLong(modelId));
        QFilter qcf1 = new QFilter("id", "=", ConvertUtil.convertStrToLong(entityId));
        DynamicObject root = QueryServiceHelper.queryOne("bcm_entitymembertree",
                PeriodConstant.getOrgSelectStr(), new QFilter[]{qcf, qcf1});
        // An entity that no longer exists in the model is cleared, and nothing is loaded.
        if (null == root) {
            this.getModel().setValue("entity", null);
            return;
        }
        //查询分录下的组织,排除合并日志中明确不参与合并的组织
        DynamicObjectCollection orgTree = queryEntityData(LongUtil.toLong(modelId), root);
        if (!orgTree.isEmpty()) {
            //将查询出来的组织查询表中期间状态，将查询表后的数据返回
            List<String> properties = PeriodConstant.getProperties(null);
            orgTree = queryPeriodManagementEntity(orgTree, modelId, sceneId, yearId, periodId);
            if (isShowTable()) {
                // 列表模式批量插入分录行
                BatchInsertService<DynamicObject> bs = new BatchInsertService<>(treeentryentity,
                        properties.toArray(new String[0]));
                // Table mode creates all rows in one batch; operator is written as its id through
                // the operator.id path, every other property as its raw value.
                bs.batchCreateNewEntryRow(this.getView(), orgTree, mcData -> {
                    List<Object> rowData = new ArrayList<>(10);
                    properties.forEach(p -> {
                        if ("operator".equals(p)) {
                            rowData.add(mcData.getLong(p + ".id"));
                        } else {
                            rowData.add(mcData.get(p));
                        }
                    });
                    return rowData.toArray();
                });
            } else {
                TreeEntryGrid treeEntry = this.getControl(treeentryentity);
                // 插入分录数据
                int parentLevel = (int) root.get("level");
                // Tree mode builds the rows from the root's level, so row depth follows the member
                // tree.
                int[] re = TreeEntryEntityUtil
                        .createTreeEntryFp(this.getView(), orgTree, properties, String.valueOf(parentLevel), false);
                treeEntry.setCollapse(false);//设置不折叠
                treeEntry.collapse(re);//展开只需要折叠第一层即可.
                treeEntry.selectRows(0);//定位
            }

        }

        this.getView().updateView(treeentryentity);
    }

    /**
     * 查询合并组织树，返回root组织及其下级组织
     *
     * @param modelId 模型ID
     * @param rootOrg root组织
     */
    DynamicObjectCollection queryEntityData(long modelId, DynamicObject rootOrg) {

        // Returns the root first, then members of the model that pass the entity-dimension
        // read/write permission filter and belong to a consolidation scheme the user may use,
        // ordered by dseq. The merge-structure filter and no-merge handling then run over the
        // whole list, the root included.
        DynamicObjectCollection orgTree = new DynamicObjectCollection();
        orgTree.add(rootOrg);

        long parentId = rootOrg.getLong("id");
        String sceneId = UserSelectUtil.getF7SelectId(this.getView(), "scenario");
        String yearNum = ((DynamicObject) this.getModel().getValue("year")).getString("number");
        String yearId = UserSelectUtil.getF7SelectId(this.getView(), "year");
        String periodId = UserSelectUtil.getF7SelectId(this.getView(), "period");

        QFilter qFilter = new QFilter("model", "=", modelId);

        //添加组织维度权限过滤
        long orgDimId = DimensionServiceHelper.getIdByNum("bcm_dimension", modelId, DimEntityNumEnum.ENTITY.getNumber());
        qFilter.and(PermissionServiceImpl.getInstance(modelId).getReadOrWritePermFilter(orgDimId, "bcm_entitymembertree", "id"));

        // Table mode takes every descendant id from the cached member tree; tree mode asks only
        // for direct children, since deeper levels are loaded on expand by addChildRows.
        if (isShowTable()) {
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, parentId);
            List<Long> ids = new ArrayList<>(orgNode.getAllChildrenIds());
            qFilter.and("id", "in", ids);
        } else {
            qFilter.and("parent", "=", parentId);
        }
        qFilter.and("cslscheme", "in", CslSchemeServiceHelper.getCurrUserHavePermCslSchemeIdNotRateScheme(String.valueOf(modelId), true));
        orgTree.addAll(QueryServiceHelper.query("bcm_entitymembertree", PeriodConstant.getOrgSelectStr(),
                qFilter.toArray(), "dseq"));

        FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(modelId, LongUtil.toLong(sceneId),
                yearNum, LongUtil.toLong(periodId));
        EntityVersioningUtil.filterOrgsByMergeStruct(filterOrgStructParam, orgTree);

        OrgServiceHelper.dealNoMergeOrgList(orgTree, (Long) modelId, LongUtil.toLong(sceneId),
                LongUtil.toLong(yearId), LongUtil.toLong(periodId));

        return orgTree;
    }

    /**
     * 下拉框变化监听，如果变化则改变树界面。
     *
     * @param e
     * @see PropertyChangedArgs
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Reacts to header field changes by updating the entity selection and then reloading the
        // grid.
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        DynamicObject yearDy = (DynamicObject) this.getModel().getValue("year");
        DynamicObject scenarioDy = (DynamicObject) this
                .getModel().getValue("scenario");
        DynamicObject periodDy = (DynamicObject) this.getModel().getValue("period");
        // Holds the current entity only on the dimension path; whether it is empty later decides
        // where the entity's display name comes from.
        DynamicObjectCollection doc = new DynamicObjectCollection();
        //如果变化的字段非页面上下拉框属性,则直接返回
        if (PeriodConstant.getProperties(null).contains(propName)) {
            // Changes to the entry's own columns return here, so editing a status cell never
            // reloads the grid.
            return;
        }

        // Only the first change is read; a change that keeps the same id does nothing.
        DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
        DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();

        if (newValue != null && oldValue != null && newValue.getLong("id") == oldValue.getLong("id")) {
            return;
        }

        // Model change: when chooseBackModel is cached nothing happens; otherwise all four
        // selections are reset, the flag is removed even if the reset fails, and the grid is
        // cleared before the reload below.
        if ("model".equals(propName)) {
            if (getPageCache().get("chooseBackModel") != null) {
                return;
            }
            try {
                propertyChangedModelUse(new ArrayList<>(allKeys));
            } finally {
                getPageCache().remove("chooseBackModel");
            }
            getPageCache().remove(key_noPermMembers);
            this.getModel().deleteEntryData(treeentryentity);

        } else if (dimKeys.contains(propName)) {
            // propertyChangedDimUse returning false stops here; any empty year, scenario or period
            // then clears the entity.
            Boolean isSureReturn = propertyChangedDimUse(propName, newValue, false, false);
            if (!isSureReturn) {
                return;
            }

            //需要判断年，情景，期间是否为空，如果为空，不触发选择模型数据集提示
            if (this.getModel().getValue("year") == null || this.getModel().getValue("scenario") == null || this.getModel().getValue("period") == null) {
                // Clearing the entity here skips the merge checks that need all three values.
                this.getModel().setValue("entity", null);
                return;
            }

            DynamicObject entityOld = (DynamicObject) this.getModel().getValue("entity");
            if (entityOld == null) {
                return;
            }
            doc.add(entityOld);
            // The remembered entity is checked against the merge structure of the new period; if
            // it is filtered out, the user is told and the entity is cleared.
            FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(this.getModelId(),
                    scenarioDy.getLong("id"), yearDy.getString("number"), periodDy.getLong("id"));
            EntityVersioningUtil.filterOrgsByMergeStruct(filterOrgStructParam, doc);

            if (doc.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("所选期间范围组织已发生变更，原有记忆功能已失效，请重新选择组织成员。", "PeriodSettingPlugin_22", "fi-bcm-formplugin", new Object[0]));
                this.getModel().setValue("entity", null);
                return;

            }

            // When the entity does not take part in consolidation for this period, a tip names it;
            // the entity is cleared and loading stops whenever CM030 is false, and when CM030 is
            // true loading continues.
            DynamicObjectCollection noMerge = OrgServiceHelper.getNoMergeOrgList(doc, this.getModelId(), scenarioDy.getLong("id"), yearDy.getLong("id"), periodDy.getLong("id"));
            if (!noMerge.isEmpty()) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%s,在此期间不参与合并。", "PeriodSettingPlugin_24", "fi-bcm-formplugin", new Object[0]), noMerge.get(0).getString("name")));
                //如果cm030参数=true,则需要继续加载
                if (!ConfigServiceHelper.getBoolParam(getModelId(), "CM030")
                        || !ConfigServiceHelper.getBoolParam(getModelId(), "CM030") && !ConfigServiceHelper.getNonLeafOfCM030(getModelId())) {
                    this.getModel().setValue("entity", null);
                    return;
                }
            }
        } else if ("cslscheme".equals(propName)) {
            // A scheme change is stored for the user and the entity is cleared, since the allowed
            // organizations depend on the scheme.
            saveUserChangedCslscheme(newValue);
            this.getModel().setValue("entity", null);
        } else if ("entity".equals(propName)) {
            // The newly chosen entity is looked up in the current model; if absent it is cleared
            // with a tip. The user's selection is saved whenever a model id is positive.
            long modelId = loadModelId();
            if (null != newValue) {
                if (modelId > 0) {
                    QFilter changeOrgFilter = new QFilter("model", "=", modelId)
                            .and("id", "=", newValue.getLong("id"));
                    DynamicObject changeToOrg = QueryServiceHelper.queryOne("bcm_entitymembertree",
                            PeriodConstant.getOrgSelectStr(), changeOrgFilter.toArray());
                    if (null == changeToOrg) {
                        this.getView().showTipNotification(ResManager.loadKDString("当前体系不存在该组织，已重置清空，请重新选择。", "PeriodSettingPlugin_16",
                                "fi-bcm-formplugin", new Object[0]));
                        this.getModel().setValue("entity", null);
                    }
                    savetUserSelectWhenOtherChange("entity", new UserSelectModel());
                }
            }
        }

        // After the reload, the entity's display name comes from the checked entity on the
        // dimension path, otherwise from the first grid row, which is the root.
        this.loadEntityMember();
        if (!doc.isEmpty()) {
            OrgUtils.dealNoMergeOrgList(doc, this.getModel());
            DynamicObject entityDyn = (DynamicObject) this.getModel().getValue("entity");
            entityDyn.set("name", doc.get(0).getString("name"));
            this.getView().updateView("entity");
        } else {
            DynamicObject entityDyn = (DynamicObject) this.getModel().getValue("entity");
            DynamicObject entryRowEntity = this.getView().getControl(treeentryentity).getModel().getEntryRowEntity(treeentryentity,0);
            if (entityDyn!=null && entryRowEntity != null) {
                entityDyn.set("name", entryRowEntity.getString("name"));
                this.getView().updateView("entity");
            }
        }
    }

    /**
     * Delegates to loadModelId so the base class and this plugin read the same model id.
     */
    @Override
    public long getModelId() {
        return loadModelId();
    }


    /**
     * Every button except refresh and the two view buttons needs at least one selected row. The
     * four period buttons also need CM012 to be on.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        TreeEntryGrid treeEntryGrid = this.getView().getControl(treeentryentity);
        int[] selectRows = treeEntryGrid.getSelectRows();
        if (!"refresh".equals(key) && !"show_table".equals(key) && !"show_tree".equals(key) && selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择具体行。", "PeriodSettingPlugin_7", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        //使用期间管理时，需要提示用户开启系统参数功能
        if (!ConfigServiceHelper.getBoolParam(this.getModelId(), "CM012") && (key.equals("opendataperiod") || key.equals("closedataperiod") || key.equals("openadjustperiod") || key.equals("closeadjustperiod"))) {
            this.getView().showTipNotification(ResManager.loadKDString("使用期间管理功能需开启系统参数，请联系体系管理员前往参数列表开启参数CM012。", "PeriodSettingPlugin_8", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        // The open and close buttons pass the status column they change (datastatus or
        // entrystatus) and the open flag to refreshView, together with the button key.
        switch (key) {
            case "opendataperiod":
                this.refreshView(treeEntryGrid, "datastatus", true, key);
                break;
            case "closedataperiod":
                this.refreshView(treeEntryGrid, "datastatus", false, key);
                break;
            case "openadjustperiod":
                this.refreshView(treeEntryGrid, "entrystatus", true, key);
                break;
            case "closeadjustperiod":
                this.refreshView(treeEntryGrid, "entrystatus", false, key);
                break;
            case "refresh":
                this.refreshData();
                break;
            // The chosen view is stored before the reload because loadEntityMember and
            // queryEntityData read it through isShowTable.
            case "show_tree":
            case "show_table":
                setShowStyle(key);
                refreshData();
                break;
            default:
                break;
        }
    }

    private void setShowStyle(String key) {
        this.getPageCache().put(SHOW_STYLE, key);
    }

    /**
     * True only when the page cache holds show_table, so tree mode is the default.
     */
    private boolean isShowTable() {
        return "show_table".equals(this.getPageCache().get(SHOW_STYLE));
    }

    /**
     * Enables the four period buttons only when a row is selected, except in table mode when the
     * single selected row is the Entity row.
     */
    private void rowClick() {
        TreeEntryGrid treeEntry = this.getControl(treeentryentity);
        int[] selects = treeEntry.getSelectRows();
        boolean showBtn = selects.length > 0;
        if (isShowTable() && selects.length == 1
                && "Entity"
                .equals(this.getModel().getEntryRowEntity(treeentryentity, selects[0]).get("number"))) {
            showBtn = false;
        }
        this.getView().setEnable(showBtn, "opendataperiod", "closedataperiod", "openadjustperiod",
                "closeadjustperiod");
    }

    /**
     * 操作确认页面关闭回调
     *
     * @param evt
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Only the bcm_rangeconfirm dialog is handled; a null range, meaning no value came back,
        // or no selected row ends here.
        super.closedCallBack(evt);
        if (StringUtils.equalsIgnoreCase(evt.getActionId(), "bcm_rangeconfirm")) {
            Integer orgRange = (Integer) evt.getReturnData();

            if (orgRange == null) {
                return;
            }

            TreeEntryGrid treeentry = this.getControl(treeentryentity);
            int[] selects = treeentry.getSelectRows();
            if (selects.length == 0) {
                return;
            }

            DynamicObject modelDy = (DynamicObject) this.getModel().getValue("model");
            DynamicObject scenarioDy = (DynamicObject) this.getModel().getValue("scenario");
            DynamicObject yearDy = (DynamicObject) this.getModel().getValue("year");
            DynamicObject periodDy = (DynamicObject) this.getModel().getValue("period");

            if (modelDy == null || scenarioDy == null || yearDy == null || periodDy == null) {
                return;
            }

            long modelId = modelDy.getLong("id");
            long sceneId = scenarioDy.getLong("id");
            long yearId = yearDy.getLong("id");
            long periodId = periodDy.getLong("id");
            String operationKey = this.getPageCache().get("selectButton_period");
            // The status column and open flag come from the page cache written by refreshView
            // before the dialog opened; a missing flag parses as false.
            boolean switchFlag = Boolean.parseBoolean(this.getPageCache().get("switch_period"));

            // The selection is widened by the chosen range and filtered before the statuses are
            // changed.
            DynamicObjectCollection orgs = dealOrgDataByRange(modelId, sceneId, yearId, periodId, orgRange);

            modifyStatus(modelId, sceneId, yearId, periodId, operationKey, switchFlag, orgs);
        }
    }

    /**
     * 期间状态修改
     *
     * @param modelId      模型id
     * @param sceneId      情景id
     * @param yearId       财年id
     * @param periodId     期间id
     * @param operationKey 操作按钮key
     * @param switchFlag   是否开启
     * @param orgs         操作的组织
     */
    private void modifyStatus(long modelId, long sceneId, long yearId, long periodId, String operationKey,
                              boolean switchFlag, DynamicObjectCollection orgs) {
        //先获取期间管理中的数据
        Set<String> orgNumbers = new HashSet<>();
        // Entity rows are left out of the record query because they never get a status record.
        for (DynamicObject org : orgs) {
            if (!"Entity".equals(org.getString("number"))) {
                orgNumbers.add(org.getString("number"));
            }
        }
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("scenario", "=", sceneId);
        qfBuilder.add("year", "=", yearId);
        qfBuilder.add("period", "=", periodId);
        qfBuilder.add("model", "=", modelId);
        qfBuilder.add("orgnumber", "in", orgNumbers);

        //查询期间管理中数据
        DynamicObject[] docs = BusinessDataServiceHelper.load("bcm_periodmanageentity",
                "id,datastatus,entrystatus,executeaction,operator,optime,org.id,org.number,orgnumber",
                qfBuilder.toArray());
        Map<String, DynamicObject> mcMap = new HashMap<>(docs.length);
        for (DynamicObject dmc : docs) {
            mcMap.put(dmc.getString("orgnumber"), dmc);
        }

        Date time = TimeServiceHelper.now();
        List<DynamicObject> dynamicUpdateList = new ArrayList<>(orgs.size());
        List<DynamicObject> dynamicSaveList = new ArrayList<>(orgs.size());
        String message;
        String msg1 = ResManager.loadKDString("数据期间", "PeriodSettingPlugin_9", "fi-bcm-formplugin", new Object[0]);
        String msg2 = ResManager.loadKDString("调整分录期间", "PeriodSettingPlugin_10", "fi-bcm-formplugin", new Object[0]);
        // operationKey here is the status column name, datastatus or entrystatus, and chooses the
        // label used in the messages; the button key itself is read from the page cache for
        // logging.
        message = operationKey.equals("datastatus") ? msg1 : msg2;
        // The set is reused to track processed organization numbers, so a repeated organization is
        // handled once, and refreshView(Set) later uses it to update the grid.
        orgNumbers.clear();
        // sbr collects organizations whose entry period cannot change because the data period is
        // not open, sb those that cannot be closed because never opened, sbf those already in the
        // requested state; only whether each is empty shapes the message.
        StringBuilder sbr = new StringBuilder(), sb = new StringBuilder(),
                sbf = new StringBuilder();

        boolean defaultInitPeriod = ConfigServiceHelper.getCM012InitPeriodStatus(modelId);
        List<String> rateOrgNumberList = new ArrayList<>(10);
        for (DynamicObject org : orgs) {
            if (!orgNumbers.contains(org.getString("number")) && !"Entity".equals(org.getString("number"))) {
                DynamicObject mc = null;
                //1. 更新的组织存在期间管理中 判断要更新的期间状态是否符合预期
                if (mcMap.containsKey(org.getString("number"))) {
                    // With a stored record: closing from B or opening from A is redundant, closing
                    // from C is refused, exchange-rate organizations are kept off entry-period
                    // changes, and entry-period changes need datastatus A. Example: opening entry
                    // period with datastatus B lands in sbr.
                    mc = mcMap.get(org.getString("number"));
                    String status = mc.getString(operationKey);
                    //判断数据期间是否存在是否符合预期
                    if (!switchFlag && "B".equals(status)) {
                        sbf.append(mc.getString("orgnumber")).append(" ");
                        continue;
                    } else if (switchFlag && "A".equals(status)) {
                        sbf.append(mc.getString("orgnumber")).append(" ");
                        continue;
                    } else if (!switchFlag && "C".equals(status)) {
                        sb.append(mc.getString("orgnumber")).append(" ");
                        continue;
                    } else if ("true".equals(org.getString("isexchangerate")) && "entrystatus".equals(operationKey)) {
                        rateOrgNumberList.add(mc.getString("orgnumber"));
                        continue;
                    } else if ("entrystatus".equals(operationKey)) {
                        if (!"A".equals(mc.get("datastatus"))) {
                            sbr.append(mc.getString("orgnumber")).append(" ");
                            continue;
                        }
                    }
                } else {   //2.更新的组织不存期间管理中 判断要更新的期间状态是否符合预期
                    // Without a record, entry-period changes skip exchange-rate organizations, and
                    // when CM012 defaults are off the implied status is C, so opening goes to sbr
                    // and closing to sb; data-period changes always go on.
                    if ("entrystatus".equals(operationKey)) {
                        if ("true".equals(org.getString("isexchangerate"))) {
                            rateOrgNumberList.add(org.getString("number"));
                            continue;
                        }
                        // 系统参数未设置期间默认打开时，分录期间不能直接操作
                        if (!defaultInitPeriod) {
                            if (switchFlag) {
                                //前端提示状态必须为“开启”
                                sbr.append(org.getString("number")).append(" ");
                                continue;
                            }
                            //前端提示状态必须为“开启”
                            sb.append(org.getString("number")).append(" ");
                            continue;
                        }
                    }
                }

                DynamicObject dyo;
                // A new record carries model, scenario, year, period and the organization number;
                // an existing record is changed in place.
                if (!mcMap.containsKey(org.getString("number"))) {
                    dyo = BusinessDataServiceHelper.newDynamicObject("bcm_periodmanageentity");
                    dyo.set("model", modelId);
                    dyo.set("scenario", sceneId);
                    dyo.set("year", yearId);
                    dyo.set("period", periodId);
                    dyo.set("orgnumber", (mc == null) ? org.getString("number") : mc.getString("orgnumber"));
                } else {
                    dyo = mc;
                }
                orgNumbers.add(org.getString("number"));
                //按钮操作
                if (dyo != null) {
                    // Data-period changes set datastatus and executeaction to A when opening or B
                    // when closing, and entrystatus the same for non-exchange-rate organizations
                    // but D otherwise. Entry-period changes set entrystatus A or B, keep or
                    // default datastatus, and set executeaction C or D.
                    if ("datastatus".equals(operationKey)) {
                        dyo.set("datastatus", switchFlag ? "A" : "B");
                        // 非汇率组织
                        if ("false".equals(org.getString("isexchangerate"))) {
                            dyo.set("entrystatus", switchFlag ? "A" : "B");
                        } else {
                            dyo.set("entrystatus", "D");
                        }
                        dyo.set("executeaction", switchFlag ? "A" : "B");
                    } else {
                        dyo.set("entrystatus", switchFlag ? "A" : "B");
                        dyo.set("datastatus", mc == null ? (defaultInitPeriod ? "A" : "C") : mc.getString("datastatus"));
                        dyo.set("executeaction", switchFlag ? "C" : "D");
                    }
                    dyo.set("optime", time);
                    dyo.set("operator", RequestContext.getOrCreate().getUserId());
                }
                // Records that already existed are updated, new ones are saved, so each
                // organization is written once.
                if (mcMap.containsKey(org.getString("number"))) {
                    dynamicUpdateList.add(dyo);
                } else {
                    dynamicSaveList.add(dyo);
                }
            }
        }

        //提示信息
        StringBuilder notificationMessage = new StringBuilder();
        // Messages are joined in a fixed order: data period closed, not yet opened, already in
        // state.
        if (sbr.length() > 0) {
            String message1 = ResManager.loadKDString("组织的数据期间已经关闭，不能单独打开分录期间,如需操作请先打开数据期间。", "PeriodSettingPlugin_12", "fi-bcm-formplugin", new Object[0]);
            notificationMessage.append(message1);
        }
        if (sb.length() > 0) {
            String message1 = String.format(ResManager.loadKDString("组织的%s为未开启，不能直接关闭，如需关闭请先打开后再关闭。", "PeriodSettingPlugin_13", "fi-bcm-formplugin", new Object[0]), message);
            notificationMessage.append(message1);
        }
        if (sbf.length() > 0) {
            String message1;
            if (switchFlag) {
                message1 = String.format(ResManager.loadKDString("组织的%s已经打开，不需要再打开。", "PeriodSettingPlugin_14", "fi-bcm-formplugin", new Object[0]), message);
            } else {
                message1 = String.format(ResManager.loadKDString("组织的%s已经关闭，不需要再关闭。", "PeriodSettingPlugin_15", "fi-bcm-formplugin", new Object[0]), message);
            }
            notificationMessage.append(message1);
        }
        //保存
        if (!dynamicSaveList.isEmpty()) {
            // New records are saved first, then existing ones updated; either call runs only when
            // its list is non-empty.
            SaveServiceHelper.save(dynamicSaveList.toArray(new DynamicObject[0]));
        }
        //更新
        if (!dynamicUpdateList.isEmpty()) {
            SaveServiceHelper.update(dynamicUpdateList.toArray(new DynamicObject[0]));
        }
        //刷新界面
        if (isShowTable()) {
            // Table mode reloads everything; tree mode updates only the changed rows, which must
            // happen before removeCacheKey because refreshView(Set) reads the cached keys.
            refreshData();
        } else {
            refreshView(orgNumbers);
            this.getView().updateView(PeriodSettingPlugin.treeentryentity);
        }

        // Each saved or updated record gets one log line of scenario, year and period numbers,
        // organization number and operation name; a failure while logging is only written to the
        // error log and does not change the result shown.
        String opName = getOpName(getPageCache().get("operationKey"));
        try {
            PairList<String, String> logs = new PairList<>();
            IDNumberTreeNode scenaTreeNode = MemberReader.findScenaMemberById(modelId, sceneId);
            String sceneNumber = scenaTreeNode.getNumber();

            IDNumberTreeNode fyTreeNode = MemberReader.findFyMemberById(modelId, yearId);
            String fyNumber = fyTreeNode.getNumber();

            IDNumberTreeNode pdTreeNode = MemberReader.findPeriodMemberById(modelId, periodId);
            String periodNumber = pdTreeNode.getNumber();

            String opDesPre = String.format("%s %s %s", sceneNumber, fyNumber, periodNumber);
            if (!dynamicSaveList.isEmpty()) {
                for (DynamicObject record : dynamicSaveList) {
                    String orgNumber = record.getString("orgnumber");
                    String logDes = String.format("%s %s %s%s", opDesPre, orgNumber, opName, ResultStatusEnum.SUCCESS.getName());
                    logs.addPair(opName, logDes);
                }
            }
            if (!dynamicUpdateList.isEmpty()) {
                for (DynamicObject record : dynamicUpdateList) {
                    String orgNumber = record.getString("orgnumber");
                    String logDes = String.format("%s %s %s%s", opDesPre, orgNumber, opName, ResultStatusEnum.SUCCESS.getName());
                    logs.addPair(opName, logDes);
                }
            }

            // 插入操作日志
            writeBatchLogs(logs, modelId);
        } catch (Exception e) {
            log.error("batch insert log error:", e);
        }

        // Blocked organizations take precedence over the exchange-rate message, and success is
        // shown only when neither applies; every path clears the cached keys.
        if (notificationMessage.length() > 0) {
            this.getView().showTipNotification(notificationMessage.toString());
            removeCacheKey();
            return;
        } else if(rateOrgNumberList.size() > 0){
            String msg = String.format(ResManager.loadKDString("%1$s 汇率组织不适用分录期间管理。","PeriodSettingPlugin_11","fi-bcm-formplugin",new Object[0]), String.join(",",rateOrgNumberList));
            this.getView().showTipNotification(msg);
            removeCacheKey();
            return;
        }
        showOpResult(opName, ResultStatusEnum.SUCCESS);
        removeCacheKey();
    }

    /**
     * For each grid row whose number was processed, every row with the same memberid gets the same
     * new status values modifyStatus saved, plus the current user and time. The status column and
     * open flag come from the page cache.
     */
    private void refreshView(Set<String> orgNumbers) {
        String key = getPageCache().get("selectButton_period");
        boolean switchFlag = Boolean.parseBoolean(getPageCache().get("switch_period"));
        int size = this.getModel().getEntryEntity(treeentryentity).size();
        int count = 0;
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(treeentryentity);
        for (DynamicObject dynamicObject : dynamicObjects) {
            if (orgNumbers.contains(dynamicObject.getString("number"))) {
                for (int i = 0; i < size; i++) {
                    if (dynamicObject.get("memberid").equals(this.getModel().getValue("memberid", i))) {
                        count = i;
                        if ("datastatus".equals(key)) {
                            this.getModel().setValue("datastatus", switchFlag ? "A" : "B", count);
                            // 非汇率组织
                            if ("false".equals(dynamicObject.getString("isexchangerate"))) {
                                this.getModel().setValue("entrystatus", switchFlag ? "A" : "B", count);
                            }
                            this.getModel().setValue("executeaction", switchFlag ? "A" : "B", count);
                        } else {
                            this.getModel().setValue("entrystatus", switchFlag ? "A" : "B", count);
                            this.getModel().setValue("executeaction", switchFlag ? "C" : "D", count);
                        }
                        this.getModel().setValue("operator", RequestContext.getOrCreate().getUserId(), count);
                        this.getModel().setValue("optime", TimeServiceHelper.now(), count);
                    }
                }
            }
        }
    }

    /**
     * Clears the three keys refreshView writes, so a later dialog close cannot reuse an old
     * operation.
     */
    private void removeCacheKey() {
        getPageCache().remove("operationKey");
        getPageCache().remove("selectButton_period");
        getPageCache().remove("switch_period");
    }

    /**
     * @param orgRange 1-直接打开选中组织  2-直接子成员  （层级）3-下层所有成员（递归）
     */
    private DynamicObjectCollection dealOrgDataByRange(long modelId, long sceneId, long yearId, long periodId, int orgRange) {

        // Example: selected A with children B and C and grandchild D gives {A} for range 1,
        // {A,B,C} for range 2 and {A,B,C,D} for range 3. The set removes overlap between
        // selections; children are added only when the cached node has a positive id. The result
        // keeps only permitted organizations valid in the merge structure for the period.
        Set<Long> orgIdSet = new HashSet<>(16);

        //点击选中行组织，根据选中范围取下方对应组织
        TreeEntryGrid treeEntry = getControl("treeentryentity");
        int[] selects = treeEntry.getSelectRows();
        for (int i : selects) {
            DynamicObject selectOrgDy = this.getModel().getEntryRowEntity(treeentryentity, i);
            long orgId = selectOrgDy.getLong("id");
            orgIdSet.add(orgId);
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
            if (orgNode.getId() > 0) {
                if (orgRange == 2) {
                    orgIdSet.addAll(orgNode.getChildrenIds());
                } else if (orgRange == 3) {
                    orgIdSet.addAll(orgNode.getAllChildrenIds());
                }
            }
        }

        //财年成员
        IDNumberTreeNode fyNode = MemberReader.findFyMemberById(modelId, yearId);

        DynamicObjectCollection orgList = PeriodSettingHelper.getHasPermOrgListByIds(modelId, orgIdSet);

        FilterOrgStructParam param = new FilterOrgStructParam(modelId, sceneId, fyNode.getNumber(), periodId);
        EntityVersioningUtil.filterOrgsByMergeStruct(param, orgList);

        return orgList;
    }


    /**
     * 期间开关操作：树模式下选中非末级组织时先弹出范围确认，否则直接修改状态
     */
    private void refreshView(TreeEntryGrid treeEntryGrid, String key, boolean flag, String operationKey) {
        // A selected row whose isleaf is the string false marks a parent organization, which in
        // tree mode needs the range dialog first.
        int[] selectRows = treeEntryGrid.getSelectRows();
        // 如果不是平铺模式，选择了单位组织，直接打开分支选择窗口（是否关联此单位下全部公司）
        boolean existUnitOrg = false;
        for (int i : selectRows) {
            if (getModel().getEntryRowEntity(treeentryentity, i).get("isleaf").equals("false")) {
                existUnitOrg = true;
                break;
            }
        }

        // The status column, open flag and button key are cached before branching, since both
        // modifyStatus and the dialog's closedCallBack read them.
        this.getPageCache().put("selectButton_period", key);
        this.getPageCache().put("switch_period", Boolean.toString(flag));
        this.getPageCache().put("operationKey", operationKey);

        // Table mode, or a selection of leaves only, changes the selected permitted organizations
        // at once; unlike the dialog path no merge-structure filter is applied.
        if (isShowTable() || !existUnitOrg) {
            DynamicObject modelDy = (DynamicObject) this.getModel().getValue("model");
            DynamicObject scenarioDy = (DynamicObject) this.getModel().getValue("scenario");
            DynamicObject yearDy = (DynamicObject) this.getModel().getValue("year");
            DynamicObject periodDy = (DynamicObject) this.getModel().getValue("period");

            if (modelDy == null || scenarioDy == null || yearDy == null || periodDy == null) {
                return;
            }

            long modelId = modelDy.getLong("id");
            long sceneId = scenarioDy.getLong("id");
            long yearId = yearDy.getLong("id");
            long periodId = periodDy.getLong("id");

            Set<Long> orgIdSet = new HashSet<>(selectRows.length);
            for (int i : selectRows) {
                DynamicObject selectOrgDy = this.getModel().getEntryRowEntity(treeentryentity, i);
                long orgId = selectOrgDy.getLong("id");
                orgIdSet.add(orgId);
            }
            DynamicObjectCollection orgList = PeriodSettingHelper.getHasPermOrgListByIds(modelId, orgIdSet);
            modifyStatus(modelId, sceneId, yearId, periodId, key, flag, orgList);

        } else {
            // The dialog opens modally with a close callback named bcm_rangeconfirm, which
            // closedCallBack matches; isOnlyEntity is passed when only the Entity row is selected.
            FormShowParameter param = new FormShowParameter();
            param.setFormId("bcm_rangeconfirm");
            if (selectRows.length == 1 && "Entity".equals(this.getModel().getEntryRowEntity(treeentryentity, selectRows[0]).get("number"))) {
                param.setCustomParam("isOnlyEntity", "true");
            }
            param.setCaption(ResManager.loadKDString("操作确认", "PeriodSettingPlugin_17", "fi-bcm-formplugin", new Object[0]));
            param.setCloseCallBack(new CloseCallBack(this, "bcm_rangeconfirm"));
            param.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(param);
        }
    }

    /**
     * Maps a button key to its log operation name; any other key gives an empty name.
     */
    private String getOpName(String operationKey) {
        String opName = "";
        switch (operationKey) {
            case "opendataperiod":
                opName = OpItemEnum.OPEN_PERIOD.getName();
                break;
            case "closedataperiod":
                opName = OpItemEnum.CLOSE_PERIOD.getName();
                break;
            case "openadjustperiod":
                opName = OpItemEnum.OPEN_ADJUSTPERIOD.getName();
                break;
            case "closeadjustperiod":
                opName = OpItemEnum.CLOSE_ADJUSTPERIOD.getName();
                break;
            default:
                break;
        }
        return opName;
    }

    /**
     * Shows a success notification for SUCCESS and an error notification for any other status,
     * with the operation name filled into the text.
     */
    private void showOpResult(String opName, ResultStatusEnum statusEnum) {
        if (statusEnum == ResultStatusEnum.SUCCESS) {
            this.getView().showSuccessNotification(
                    String.format(ResManager.loadKDString("%s成功。", "PeriodSettingPlugin_25", "fi-bcm-formplugin", new Object[0]), opName));
        } else {
            this.getView().showErrorNotification(
                    String.format(ResManager.loadKDString("%s失败。", "PeriodSettingPlugin_26", "fi-bcm-formplugin", new Object[0]), opName));
        }

    }

}
