/*
 * Shows an organization (entity) member tree for a model in a tree grid, filtered by the scheme in
 * cslscheme plus scenario, year and period, and lets the user search the tree and export it.
 * Changing any of those four fields rebuilds the grid from level 2 and 3 members after version
 * filtering. Expanding a node later queries its children and inserts them below it. A search
 * builds on a member list held in the shared common cache and on a DimensionMemberSearch held in a
 * SearchCacheManager cache, while the page cache keeps the search text and its start member and
 * row between calls. Each rebuild clears both caches, so the next search starts from the new tree.
 */
package kd.fi.bcm.formplugin.dimension;

import com.alibaba.fastjson.JSON;
import com.google.common.cache.Cache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.export.strategy.DimOrgViewExportStrategy;
import kd.fi.bcm.business.export.strategy.ExportExecuteStrategyContext;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CslSchemeEnum;
import kd.fi.bcm.common.enums.DimShowPropertyEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.dimension.search.DimensionMemberSearch;
import kd.fi.bcm.formplugin.dimension.search.helper.SearchCacheManager;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.dimension.util.TreeEntryNewUtil;
import kd.fi.bcm.formplugin.dimension.util.VirtualLoadingUtil;

/**
 * Form plugin that also serves as the tree grid's node-query listener; state between server round
 * trips lives in the page cache, and the static fields are constants.
 */
public class DimensionOrgView extends AbstractBaseListPlugin implements TreeNodeQueryListener {
    private static final String tree_entryentity = "treeentryentity";
    /**
     * Fields whose F7 selectors initialize sets up as single-member pickers limited to leaf
     * members.
     */
    private static final List<String> dimKeys = Arrays.asList("year", "period", "scenario");

    @Override
    public void initialize() {
        super.initialize();
        // The opener passes the model id, which is kept in the page cache; the search reads it
        // back under KEY_MODEL_ID and stops with a tip when it is 0.
        getPageCache().put("KEY_MODEL_ID", (String) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);
    }

    @Override
    public void registerListener(java.util.EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
        addClickListeners("searchbefore", "searchnext");

        TreeEntryGrid treeEntry = getControl("treeentryentity");
        // Only levels 2 and 3 are loaded up front, so expanding a node is what pulls deeper
        // children into the grid.
        treeEntry.addTreeNodeQueryListener(this);
        Search sl = this.getControl("searchap");
        // Pressing Enter in the search box starts a new forward search from the current grid row.
        sl.addEnterListener(event -> {
            Object selectPk = treeEntry.getView().getModel().getValue("memberid");
            int selectRow = treeEntry.getModel().getEntryCurrentRowIndex("treeentryentity");
            // With no current member there is no start point, so nothing is searched.
            if (selectPk == null) {
                return;
            }
            DynamicObject dyCslScheme = (DynamicObject) this.getModel().getValue("cslscheme");
            DynamicObject dyYear = (DynamicObject) this.getModel().getValue("year");
            DynamicObject dyPeriod = (DynamicObject) this.getModel().getValue("period");
            DynamicObject dyScene = (DynamicObject) this.getModel().getValue("scenario");
            // Because && binds tighter than ||, this is (not isRPT() and no scheme) or no year or
            // no period or no scenario: the scheme is required only outside isRPT(), while year,
            // period and scenario are always required. The same check recurs in the tree load,
            // child expansion and member export.
            if (!isRPT() && dyCslScheme == null || dyYear == null || dyPeriod == null || dyScene == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请检查视图、情景、财年或期间是否有值。", "DimensionDisplayList_210",
                                "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // An empty text leaves the earlier search state unchanged. The whole event is stored
            // as JSON in 'search' so the before and next buttons can replay it; 'searchText' feeds
            // the search cache key, and 'lastsearch' and 'lastselect' record where this search
            // started.
            if (StringUtils.isNotEmpty(event.getText())) {
                String searchContent = JSON.toJSONString(event);
                getPageCache().put("search", searchContent);
                getPageCache().put("searchText", event.getText());
                getPageCache().put("lastsearch", selectPk.toString());
                getPageCache().put("lastselect", selectRow + "");
                this.dimensionMemberSearchAndUpdateShowView(searchContent, 1);
            }

        });

        BasedataEdit scheme = this.getControl("cslscheme");
        // Registers this plugin so beforeF7Select can narrow the scheme picker.
        scheme.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        // Only the cslscheme picker is narrowed: to schemes of the current model with nodetype
        // '1', excluding the scheme whose number is CslSchemeEnum.DefaultRate's.
        if (((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().equals("cslscheme")) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter filter = new QFilter("model", QCP.equals, getModelId());
            filter.and("nodetype", QCP.equals, '1');
            filter.and("number", QCP.not_equals, CslSchemeEnum.DefaultRate.getNumber());
            showParameter.getListFilterParameter().setFilter(filter);
        }
    }

    @Override
    public void click(java.util.EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("searchbefore".equals(key) || "searchnext".equals(key)) {
            // Both buttons depend on an earlier Enter search; with no stored search they show the
            // no-input tip.
            if (StringUtils.isEmpty(getPageCache().get("search"))) {
                this.getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
                return;
            }
            if ("searchbefore".equals(key)) {
                // A backward search replays the stored search with direction -1 and, unlike the
                // forward path, leaves the recorded start member and row as they were.
                String text = getPageCache().get("search");
                this.dimensionMemberSearchAndUpdateShowView(text, -1);
            } else {
                TreeEntryGrid treeEntry = getControl("treeentryentity");
                Object selectPk = treeEntry.getView().getModel().getValue("memberid");
                int selectRow = treeEntry.getModel().getEntryCurrentRowIndex("treeentryentity");
                if (selectPk == null) {
                    return;
                }
                String text = getPageCache().get("search");
                // A forward search first records the current member and row as the new start, then
                // runs with direction 1.
                if (StringUtils.isNotEmpty(text)) {
                    getPageCache().put("lastsearch", selectPk.toString());
                    getPageCache().put("lastselect", selectRow + "");
                    this.dimensionMemberSearchAndUpdateShowView(text, 1);
                }
            }
        }
    }

    @Override
    public void afterCreateNewData(java.util.EventObject e) {
        super.afterCreateNewData(e);
        String modelId = (String) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        // Also cached under 'model'; the search itself reads the 'KEY_MODEL_ID' entry written in
        // initialize.
        getPageCache().put("model", modelId);
        DimensionUtil.initBizChangeType(getModelId(), getControl("bizchangetype"));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Lower-casing with a fixed locale keeps the switch keys matching whatever the server's
        // default locale is.
        String key = e.getProperty().getName().toLowerCase(Locale.ENGLISH);
        // The casts assume the changed property holds a DynamicObject or null.
        DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
        DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
        // Re-selecting the record with the same primary key is ignored, so the tree is not
        // rebuilt; a change to or from null still goes through.
        if (newValue != null && oldValue != null && newValue.getPkValue().equals(oldValue.getPkValue())) {
            return;
        }
        switch (key) {
            case "scenario":
            case "year":
            case "period":
            case "cslscheme":
                // A false result from the inherited propertyChangedDimUse stops the rebuild.
                Boolean isSureReturn = propertyChangedDimUse(key, newValue, false, false);
                if (!isSureReturn) {
                    return;
                }
                buildTreeByCslschemeId();
                break;
        }
    }

    /**
     * Rebuilds the whole grid for the current filters, then drops every cached search state built
     * from the old tree.
     */
    private void buildTreeByCslschemeId() {
        DynamicObject dyCslScheme = (DynamicObject) this.getModel().getValue("cslscheme");
        DynamicObject dyYear = (DynamicObject) this.getModel().getValue("year");
        DynamicObject dyPeriod = (DynamicObject) this.getModel().getValue("period");
        DynamicObject dyScene = (DynamicObject) this.getModel().getValue("scenario");
        // Any missing required field leaves the current grid as it is, because the rows are only
        // deleted after this check.
        if (!isRPT() && dyCslScheme == null || dyYear == null || dyPeriod == null || dyScene == null) {
            return;
        }
        TreeEntryGrid treeEntry = this.getControl("treeentryentity");
        this.getModel().deleteEntryData("treeentryentity");
        Long modelId = getModelId();
        QFBuilder qf = new QFBuilder("model", QCP.equals, modelId);
        // Under isRPT() the model's default report scheme is used, and the OR also pulls in the
        // member whose number is the entity dimension's number, whatever scheme it has; otherwise
        // only the selected scheme's members are loaded.
        if (isRPT()) {
            qf.and(new QFilter("cslscheme", QCP.equals, CslSchemeServiceHelper.getRptDefaultSchemeId(modelId))
                    .or("number", QCP.equals, DimTypesEnum.ENTITY.getNumber()));
        } else {
            qf.and("cslscheme", QCP.equals, dyCslScheme.getLong("id"));
        }
        // Only levels 2 and 3 are fetched, and deeper members arrive through
        // queryTreeNodeChildren; ordering by level, then dseq, lists parents before their
        // children, with siblings in sequence.
        qf.and("level", QCP.in, Arrays.asList(2, 3));
        DynamicObjectCollection members = QueryServiceHelper.query("bcm_entitymembertree", getSelector(), qf.toArray(),
                "level, dseq");
        if (members.size() == 0) {
            return;
        }
        // Members are then filtered by the organization version for this scenario, year and
        // period; the year is passed by number, while scenario and period are passed by id.
        FilterOrgStructParam param = new FilterOrgStructParam(
                getModelId(), dyScene.getLong("id"), dyYear.getString("number"), dyPeriod.getLong("id"));
        members = EntityVersioningUtil.filterOrgsByVersion(members, param);
        if (members.size() == 0) {
            return;
        }
        List<String> properties = getProperties();
        TreeEntryNewUtil.newTreeEntry(this.getModel(), members, properties);
        // Collapses everything, opens row 0 one level and selects it, so the user starts at the
        // top node.
        treeEntry.setCollapse(true);
        treeEntry.expandOne(0);
        treeEntry.selectRows(0);
        this.getView().updateView("treeentryentity");
        // The name column comes from namechangerds.namerds in the selector, so rows without a
        // value there get their name from MemberReader's tree.
        this.setNameOfRootAndRateOrg(this.getModel().getEntryEntity("treeentryentity"));
        // Both search caches were built from the previous tree, so both are cleared: the
        // DimensionMemberSearch objects and every member list stored under the
        // orgView_memberSearch_ prefix.
        SearchCacheManager searchCacheManager = new SearchCacheManager();
        searchCacheManager.clearDimensionMemberSearch();

        GlobalCacheServiceHelper.getCommonCache().invalidateStartsWithKey("orgView_memberSearch_");

        String formId = this.getView().getFormShowParameter().getFormId();
        long cslId;
        if (isRPT()) {
            cslId = CslSchemeServiceHelper.getRptDefaultSchemeId(modelId);
        } else {
            cslId = dyCslScheme.getLong("id");
        }
        long dimId = MemberReader.getDimensionIdByNum(modelId, DimTypesEnum.ENTITY.getNumber());
        // Also drops common-cache entries whose keys start with formId_modelId_dimId_cslId, with
        // an empty last part when the scheme id is 0; for example form f, model 5, dimension 7 and
        // scheme 9 give the prefix f_5_7_9.
        GlobalCacheServiceHelper.getCommonCache().invalidateStartsWithKey(String.format("%s_%s_%s_%s", formId, modelId, dimId, cslId == 0 ? "" : cslId));
    }

    /**
     * The tree load, child expansion, search and export all use this field list, so their rows
     * have the same shape; the aliases currency, ctrlorg, bizchangetype and name match the column
     * keys in getProperties.
     */
    private String getSelector() {
        return "id,number,parent,dseq,level,storageType,share,isleaf,copyfrom,aggoprt,modifytime,longnumber,"
                + "model,dimension,cslscheme,"
                + "currency.name as currency,ctrlorg.name as ctrlorg,isinnerorg,bizchangerds.id,bizchangerds.changetype as bizchangetype,"
                + "bizchangerds.changetype, bizchangerds.bizeffdate, bizchangerds.bizexpdate, namechangerds.namerds as name, "
                + "namechangerds.nameeffdate, namechangerds.nameexpdate";
    }

    /**
     * Loads the direct children of one expanded node and inserts them under its row.
     */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        DynamicObject dyCslScheme = (DynamicObject) this.getModel().getValue("cslscheme");
        DynamicObject dyYear = (DynamicObject) this.getModel().getValue("year");
        DynamicObject dyPeriod = (DynamicObject) this.getModel().getValue("period");
        DynamicObject dyScene = (DynamicObject) this.getModel().getValue("scenario");
        if (!isRPT() && dyCslScheme == null || dyYear == null || dyPeriod == null || dyScene == null) {
            return;
        }
        long modelId = getModelId();
        DynamicObject obj = this.getModel().getEntryRowEntity("treeentryentity", evt.getRowKey());
        long pMemberId = obj.getLong("id");
        String storagetype = obj.getString("storageType");
        // For a shared member, the query uses the id of the member it was copied from
        // (getCopyfromId) as the parent; a shared member missing from MemberReader's tree raises
        // an error.
        if (StorageTypeEnum.SHARE.getOIndex().equals(storagetype)) {
            IDNumberTreeNode stoMem = MemberReader.findMemberById(modelId, "bcm_entitymembertree",
                    pMemberId);
            if (stoMem == IDNumberTreeNode.NotFoundTreeNode) {
                throw new KDBizException("DimensionOrgView queryTreeNodeChildren the storage member is not found");
            }
            pMemberId = stoMem.getCopyfromId();
        }
        QFilter qFilter = new QFilter("model", QCP.equals, modelId);
        // Matching on parent or id returns the node itself together with its children, and
        // ordering by level puts the node first; members with status A are left out.
        qFilter.and(new QFilter("parent", QCP.equals, pMemberId).or(new QFilter("id", QCP.equals, pMemberId)));
        qFilter.and(new QFilter("status", QCP.not_equals, "A"));
        DynamicObjectCollection members = QueryServiceHelper.query("bcm_entitymembertree", getSelector(),
                qFilter.toArray(), "level, dseq");
        if (members.size() < 1) {
            return;
        }
        FilterOrgStructParam param = new FilterOrgStructParam(
                getModelId(), dyScene.getLong("id"), dyYear.getString("number"), dyPeriod.getLong("id"));
        // Children are filtered with filterOrgsByMergeStruct, not the version filter the initial
        // load uses. The result is not reassigned, so the size check that follows reads the same
        // collection.
        EntityVersioningUtil.filterOrgsByMergeStruct(param, members);
        if (members.size() < 1) {
            return;
        }

        List<String> properties = getProperties();
        TreeEntryNewUtil.insertTreeEntry(this.getModel(), members, properties, evt.getRowKey(),
                obj.getLong("id"), storagetype, "bcm_entitymembertree");
        TreeEntryGrid treeEntry = this.getControl("treeentryentity");
        this.getView().updateView("treeentryentity", evt.getRowKey());
        // members includes the expanded node, so size - 1 is the child count, and the new rows
        // start just below the node; for example, expanding row 4 with three children (four
        // members) collapses rows 5, 6 and 7.
        collapseExpNode(evt.getRowKey() + 1, members.size() - 1, treeEntry);
        // The expanded row is added to the existing selection rather than replacing it, and is
        // passed as the focused row.
        int[] selectRows = treeEntry.getSelectRows();
        int[] newSelectRows = new int[selectRows.length + 1];
        System.arraycopy(selectRows, 0, newSelectRows, 0, selectRows.length);
        newSelectRows[newSelectRows.length - 1] = evt.getRowKey();
        treeEntry.selectRows(newSelectRows, evt.getRowKey());
        VirtualLoadingUtil.cacheExpendIds(getView(), Long.parseLong(evt.getNodeId().toString()));

    }

    /**
     * Collapses rowCount consecutive rows starting at beginRow in one call; a count of zero means
     * only the node itself came back, so nothing is sent.
     */
    private void collapseExpNode(int beginRow, int rowCount, TreeEntryGrid entryGrid) {
        if (rowCount == 0) {
            return;
        }
        int[] allRowIndexs = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            allRowIndexs[i] = beginRow + i;
        }
        entryGrid.collapseOne(allRowIndexs);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            //导出
            case "bar_export":
                exportOrgMembers();
                break;
            //退出
            case "bar_quit":
                getView().close();
                break;
            default:
                break;
        }
    }

    /**
     * Export runs in this order: validate, collect member ids, find the import template, call the
     * export strategy, then send the download URL to the client.
     */
    private void exportOrgMembers() {
        String msg = validate();
        if (StringUtils.isNotEmpty(msg)) {
            getView().showTipNotification(msg);
            return;
        }

        // Replacing 'tree' with 'imp' turns bcm_entitymembertree into bcm_entitymemberimp, the
        // entity the template and strategy are looked up by.
        String entityNameImp = "bcm_entitymembertree".replace("tree", "imp");
        long modelId = getModelId();
        Long dimId = MemberReader.getDimensionIdByNum(modelId, DimTypesEnum.ENTITY.getNumber());

        List<Long> selectTreeNode = new ArrayList<>(16);
        TreeEntryGrid treeEntryGrid = getControl("treeentryentity");
        int[] selectRows = treeEntryGrid.getSelectRows();
        // The selected grid rows decide what is exported. With no selection, every member of the
        // scheme that passes the version filter is exported, plus the member numbered as
        // SysDimensionEnum.Entity.
        if (selectRows.length > 0) {
            for (int i : selectRows) {
                DynamicObject entryRowEntity = getModel().getEntryRowEntity("treeentryentity", i);
                long id = entryRowEntity.getLong("id");
                selectTreeNode.add(id);
            }
        } else {
            List<DynamicObject> members = getAllMembersOfCsl(modelId);
            for (DynamicObject dynamicObject : members) {
                selectTreeNode.add(dynamicObject.getLong("id"));
            }
            // 必须加入单位维度
            QFilter qf = new QFilter("model", QCP.equals, getModelId());
            qf.and(new QFilter("number", QCP.equals, SysDimensionEnum.Entity.getNumber()));
            DynamicObject dy = QueryServiceHelper.queryOne("bcm_entitymembertree", "id", qf.toArray());
            selectTreeNode.add(dy.getLong("id"));
        }

        QFBuilder qb = new QFBuilder("bizobject.number", QCP.equals, entityNameImp);
        // A template matches on the import entity, on a template type of IMPT or none, and on a
        // fixed number chosen by isRPT(); the first primary key found is used.
        qb.add(new QFilter("templatetype", QCP.equals, "IMPT").or(new QFilter("templatetype", "is null", null)));
        String template = isRPT() ? "bcm_entitymemberimp_IMPT_RPT" : "bcm_entitymemberimp_IMPT_S";
        qb.add(new QFilter("number", QCP.equals, template));
        List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("export", "bos_importtemplate", qb.toArray(), "", -1);
        if (pkIds.size() == 0) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请先预制导入模板。", "DimensionDisplayList_36", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        String schemeId = null;
        // Under isCM() the selected scheme's id is sent, and under isRPT() the default report
        // scheme's id; in any other case schemeId stays null.
        if (isCM()) {
            schemeId = ((DynamicObject) this.getValue("cslscheme")).getString("id");
            if (StringUtils.isEmpty(schemeId)) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("请先选择组织视图或分类。", "DimensionDisplayList_37", "fi-bcm-formplugin", new Object[0]));
                return;
            }
        } else if (isRPT()) {
            schemeId = String.valueOf(CslSchemeServiceHelper.getRptDefaultSchemeId(modelId));
        }
        try {
            FormView formView = (FormView) getView();
            String appId = formView.getFormShowParameter().getServiceAppId();
            Map<String, Object> outputParams = new HashMap<>();
            outputParams.put("modelId", modelId);
            outputParams.put("userDimId", dimId);
            outputParams.put("schemeId", schemeId);
            outputParams.put("selectData", selectTreeNode);

            ExportExecuteStrategyContext exportExecuteStrategyContext = new ExportExecuteStrategyContext();
            exportExecuteStrategyContext.setExport(new DimOrgViewExportStrategy());


            // The strategy returns a download URL; when it is empty, no download action is sent.
            String url = exportExecuteStrategyContext.export(appId, (Long) pkIds.get(0), entityNameImp, "bcm_entitymembertree", outputParams);
            if (StringUtils.isNotEmpty(url)) {
                getClientViewProxy().addAction("download", url);
            }
            DynamicObjectCollection datas = this.getModel().getEntryEntity("treeentryentity");
            // The operation log is written only when the grid has rows, which validate already
            // requires outside isRPT().
            if (datas != null && !datas.isEmpty()) {
                OperationLogUtil.writeOperationLog(this.getView(), ResManager.loadKDString("导出", "DimensionDisplayList_38", "fi-bcm-formplugin", new Object[0]),
                        ResManager.loadKDString("导出成功", "DimensionDisplayList_39", "fi-bcm-formplugin", new Object[0]), getModelId());
            }
        } catch (IOException e) {
            log.error(e);
            // An IOException from the export is logged and rethrown as a business exception with
            // an empty error code.
            throw new KDBizException(e, new ErrorCode("", ""), e.getMessage());
        }

    }

    /**
     * Loads the scheme's members at every level and applies the same version filter as the initial
     * load. Because validate skips its checks under isRPT(), a missing required field in that case
     * is stopped here by the exception. When nothing matches, a tip is shown but the empty list is
     * still returned.
     */
    private List<DynamicObject> getAllMembersOfCsl(long modelId) {
        DynamicObject dyCslScheme = (DynamicObject) this.getModel().getValue("cslscheme");
        DynamicObject dyYear = (DynamicObject) this.getModel().getValue("year");
        DynamicObject dyPeriod = (DynamicObject) this.getModel().getValue("period");
        DynamicObject dyScene = (DynamicObject) this.getModel().getValue("scenario");
        if (!isRPT() && dyCslScheme == null || dyYear == null || dyPeriod == null || dyScene == null) {
            throw new KDBizException(ResManager.loadKDString("请检查页面参数，必录项不能为空", "DimensionOrgView_6", "fi-bcm-formplugin"));
        }
        QFBuilder qf = new QFBuilder("model", QCP.equals, modelId);
        if (isRPT()) {
            qf.and(new QFilter("cslscheme", QCP.equals, CslSchemeServiceHelper.getRptDefaultSchemeId(modelId))
                    .or("number", QCP.equals, DimTypesEnum.ENTITY.getNumber()));
        } else {
            qf.and("cslscheme", QCP.equals, dyCslScheme.getLong("id"));
        }
        DynamicObjectCollection members = QueryServiceHelper.query("bcm_entitymembertree", getSelector(), qf.toArray(),
                "level, dseq");
        if (members.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("未找到符合条件的成员", "DimensionOrgView_7", "fi-bcm-formplugin"));
            return members;
        }
        FilterOrgStructParam param = new FilterOrgStructParam(
                getModelId(), dyScene.getLong("id"), dyYear.getString("number"), dyPeriod.getLong("id"));
        members = EntityVersioningUtil.filterOrgsByVersion(members, param);
        if (members.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("未找到符合条件的成员", "DimensionOrgView_7", "fi-bcm-formplugin"));
            return members;
        }

        return members;
    }

    /**
     * 过滤查询
     *
     * @param searchContent 查询内容
     * @param searchType    查询方向
     */
    private void dimensionMemberSearchAndUpdateShowView(String searchContent, int searchType) {
        // The model id comes from the page cache entry written in initialize.
        Long modelId = LongUtil.toLong(getPageCache().get("KEY_MODEL_ID"));
        if (modelId == 0) {
            getView().showTipNotification(
                    ResManager.loadKDString("没有体系。", "DimensionDisplayList_129", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        //构建Cache构建条件
        Long dimensionId = MemberReader.getDimensionIdByNum(modelId, DimTypesEnum.ENTITY.getNumber());
        QFilter filter = new QFilter("model", QCP.equals, modelId);
        filter.and(new QFilter("dimension", QCP.equals, dimensionId));
        String searchText = getPageCache().get("searchText");
        // The search cache key joins model id, search text and dimension id with no separator, and
        // adds the scheme id outside isRPT(); for example, model 5, text 'ab', dimension 7 and
        // scheme 9 give '5ab79'.
        String searchKey = getModelId() + searchText + dimensionId;
        if (isRPT()) {
            filter.and(
                    new QFilter("cslscheme", QCP.equals, CslSchemeServiceHelper.getRptDefaultSchemeId(modelId))
                            .or("number", QCP.equals, DimTypesEnum.ENTITY.getNumber()));
        } else {
            DynamicObject cslData = (DynamicObject) this.getModel().getValue("cslscheme");
            Long cslId = cslData.getLong("id");
            Long parentId = cslData.getLong("parent.id");
            searchKey = searchKey + cslId;
            // A scheme without a parent (parent id null or 0) adds no scheme filter, so every
            // entity member of the model is searched; a scheme with a parent limits the search to
            // its own members.
            if (!(parentId == null || parentId == 0)) {
                filter.and("cslscheme", QCP.equals, cslId);
            }
        }
        // Members with status A are left out here too, as in child expansion.
        filter.and("status", QCP.not_equals, "A");
        String selectMemberFields = getSelector();
        // The cached member list is keyed by entity, model and filters. It is dropped whenever
        // the tree is rebuilt.
        DynamicObjectCollection members = getAllMembersByCache(modelId, "bcm_entitymembertree", selectMemberFields,
                filter.toArray());
        // Names are filled in before filtering, and the call also refreshes the grid.
        this.setNameOfRootAndRateOrg(members);
        // The casts assume scenario, year and period are set, which the Enter handler checks
        // before the first search.
        FilterOrgStructParam param = new FilterOrgStructParam(getModelId(),
                ((DynamicObject) getValue("scenario")).getLong("id"), ((DynamicObject) getValue("year")).getString("number"),
                ((DynamicObject) getValue("period")).getLong("id"));
        EntityVersioningUtil.filterOrgsByMergeStruct(param, members);
        if (members.size() < 1) {
            return;
        }
        List<String> properties = getProperties();

        SearchCacheManager searchCacheManager = new SearchCacheManager();
        Cache<String, DimensionMemberSearch> dimensionMemberSearchLoadingCache = searchCacheManager.getDimensionMemberSearch();
        DimensionMemberSearch dimensionMemberSearch = null;
        try {
            // One search object is kept per key, so its position carries over between before and
            // next clicks; the loader runs only when the key is missing. Any failure is logged and
            // rethrown as a KDBizException.
            dimensionMemberSearch = dimensionMemberSearchLoadingCache.get(searchKey,
                    () -> createDimensionMemberSearch(members.toArray(new DynamicObject[]{}), properties, searchContent,
                            this.getView().getFormShowParameter().getFormId()));
        } catch (Exception e) {
            log.error("dimension search error." + ThrowableHelper.toString(e));
            throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode(e.getMessage()), e.getMessage());
        }

        if (dimensionMemberSearch == null) {
            return;
        }

        // When dimensionChange is "true", the search goes back to the start of its match list;
        // after a successful search the flag is stored as "false".
        if ("true".equals(getPageCache().get("dimensionChange"))) {
            dimensionMemberSearch.reSetFindListIndex();
        }

        // Moves the current match by searchType (1 forward, -1 back, as the buttons pass it); a
        // non-empty message from the search object is shown instead of searching.
        String setResult = dimensionMemberSearch.setSearchAtFindListIndex(searchType);
        if (StringUtils.isNotEmpty(setResult)) {
            this.getView().showTipNotification(setResult);
            return;
        }

        // doSearch returns the grid row to focus, or a negative value when nothing matches.
        int focusRowIndex = dimensionMemberSearch.doSearch((AbstractFormDataModel) this.getModel(), properties,
                "treeentryentity");
        if (focusRowIndex < 0) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "DimensionDisplayList_131", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // Expands the tree down to the matched row so it becomes visible and focused.
        dimensionMemberSearch.expandSearchedMemberRow(this, this.getModel(), "treeentryentity", focusRowIndex);
        getPageCache().put("dimensionChange", "false");
    }

    /**
     * The cache key is built from the entity name, the model id and Arrays.toString of the
     * filters, so each filter set gets its own entry. The cached rows are added to a new
     * collection of the same type, so membership filtering by the caller acts on that new
     * collection.
     */
    private DynamicObjectCollection getAllMembersByCache(Long modelId, String entityName, String fields, QFilter[] filters) {
        String key = "orgView_memberSearch_" + entityName + "_" + modelId + "_" + Arrays.toString(filters);
        DynamicObjectCollection cached = GlobalCacheServiceHelper.getOrLoadFromCommonCache(key,
                () -> QueryServiceHelper.query(entityName, fields, filters));
        DynamicObjectCollection copy = new DynamicObjectCollection(cached.getDynamicObjectType(), null);
        copy.addAll(cached);
        return copy;
    }

    /**
     * The configured show list is narrowed to the fields this grid supports, and memberid (the
     * search starts from it) and longnumber are always added last.
     */
    private List<String> getProperties() {
        String appId = getView().getFormShowParameter().getAppId();
        // Columns the grid can show; the configured show list for this entity and app is cut down
        // to these, keeping the list's own order.
        List<String> fields = Arrays.asList("number", "name", "storagetype", "currency", "ctrlorg", "isinnerorg", "bizchangetype");
        DimShowPropertyEnum dimEnum = DimShowPropertyEnum.getEnumBySign("bcm_entitymembertree", appId);
        List<String> properties = Arrays.asList(dimEnum.getShowlist()).stream()
                .filter(x -> fields.contains(x))
                .collect(Collectors.toList());
        properties.add("memberid");
        properties.add("longnumber");
        return properties;
    }

    /**
     * Loader used on a search-cache miss, building the search over the given members and grid
     * fields.
     */
    private DimensionMemberSearch createDimensionMemberSearch(DynamicObject[] dimensionMembers, List<String> entryFields, String searchText, String formId) {
        return new DimensionMemberSearch(dimensionMembers, entryFields, searchText, formId);

    }

    /**
     * Returns an error text, or an empty string when export may go on; under isRPT() every check
     * is skipped.
     */
    private String validate() {
        if (isRPT()) {
            return "";
        }
        DynamicObject dyCslScheme = (DynamicObject) this.getModel().getValue("cslscheme");
        DynamicObject dyYear = (DynamicObject) this.getModel().getValue("year");
        DynamicObject dyPeriod = (DynamicObject) this.getModel().getValue("period");
        DynamicObject dyScene = (DynamicObject) this.getModel().getValue("scenario");
        // After the early return, !isRPT() is true, so scheme, year, period and scenario are all
        // required here.
        if (!isRPT() && dyCslScheme == null || dyYear == null || dyPeriod == null || dyScene == null) {
            return ResManager.loadKDString("请选择正确的过滤条件。", "DimensionOrgView_3", "fi-bcm-formplugin");
        }

        String cslscheme = ((DynamicObject) this.getModel().getValue("cslscheme")).getString("number");
        // A scheme numbered DefaultRateScheme is refused before the grid rows are checked.
        if ("DefaultRateScheme".equals(cslscheme)) {
            return ResManager.loadKDString("汇率组织视图不支持导出。", "DimensionOrgView_5", "fi-bcm-formplugin");
        }
        DynamicObjectCollection datas = this.getModel().getEntryEntity("treeentryentity");
        if (datas != null && datas.size() != 0) {
            return "";
        } else {
            return ResManager.loadKDString("没有可导出的数据", "DimensionOrgView_4", "fi-bcm-formplugin");
        }
    }

    /**
     * Fills each empty name from MemberReader's tree by member id and leaves it empty when the
     * member is not found. The grid is then refreshed, even when the list passed in is the
     * search's member list rather than the grid rows.
     */
    private void setNameOfRootAndRateOrg(List<DynamicObject> dys) {
        long modelId = getModelId();
        for (DynamicObject dy : dys) {
            if (StringUtils.isEmpty(dy.getString("name"))) {
                IDNumberTreeNode memberTree = MemberReader.findMemberById(modelId, "bcm_entitymembertree", dy.getLong("id"));
                if (IDNumberTreeNode.NotFoundTreeNode != memberTree) {
                    dy.set("name", memberTree.getName());
                }
            }
        }

        this.getView().updateView("treeentryentity");
    }
}
