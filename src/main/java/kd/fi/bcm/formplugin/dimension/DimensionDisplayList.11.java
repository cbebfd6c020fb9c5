package kd.fi.bcm.formplugin.dimension;

import com.google.common.cache.Cache;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.dimension.helper.SaveDimMemberHelper;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.business.upgrade.DimNodeType;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.CslSchemeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.log.DimMemberOperateTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.dimension.search.DimensionMemberSearch;
import kd.fi.bcm.formplugin.dimension.search.helper.SearchCacheManager;

public class DimensionDisplayList extends AbstractBaseFormPlugin implements BeforeF7SelectListener, ClickListener, HyperLinkClickListener, TreeNodeQueryListener, SelectRowsEventListener, IListPlugin {
    protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(DimensionDisplayList.class);

    protected static String dimenMemRefreshKey = "memresearch";
    protected static String dimensionCacheKey = "select";
    protected static String memberformCacheKey = "memberformCache";

    /**
     * Writes one modify-log row per selected row, all tagged SYSTEM_IMPORT. Any failure, including
     * the model having no "Currency" dimension, is caught and only logged, so no rows are inserted
     * and the caller is not interrupted.
     */
    private void batchCurrencyModifyLog(ListSelectedRowCollection listSelectedRows) {
        try {
            List<DynamicObject> logs = new ArrayList<>(listSelectedRows.size());
            DynamicObject dimension = QueryServiceHelper.queryOne("bcm_dimension", "id", new QFilter[]{new QFilter("model", "=", getModelId()).and(new QFilter("number", "=", "Currency"))});
            // This value is the id of the Currency dimension row, and it is passed to every log
            // row.
            long memberId = dimension.getLong("id");
            for (ListSelectedRow listSelectedRow : listSelectedRows) {
                DynamicObject modifyLog = SaveDimMemberHelper.newMemberModifyLog(getModelId(), memberId, (Long) listSelectedRow.getPrimaryKeyValue(), listSelectedRow.getNumber(), listSelectedRow.getName(), DimMemberOperateTypeEnum.SYSTEM_IMPORT.getValue(), DimMemberOperateTypeEnum.SYSTEM_IMPORT.getName(), null, null, RequestContext.get().getCurrUserId(), 1, RequestContext.get().getLoginIP());

                logs.add(modifyLog);
            }
            SaveDimMemberHelper.batchInsertDimMemberModifyLog(logs);
        } catch (Exception e) {
            log.error("system_import:" + e.getMessage());
        }
    }

    /**
     * The first call on a page returns B and sets the "isAlreadyInit" marker. Every later call on
     * the same page cache returns A.
     */
    private EnumTime getTimer() {
        if (StringUtils.isNotEmpty(getPageCache().get("isAlreadyInit"))) {
            return EnumTime.A;
        }
        getPageCache().put("isAlreadyInit", "1");
        return EnumTime.B;
    }

    /**
     * 处理货币的选择项
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        super.beforeF7Select(e);
        String key = e.getProperty().getName();
        if (!key.equals("bdcurrency")) {
            super.beforeF7Select(e);//调用父类方法
        }
        // The currency F7 lists only records with status "C". Its close callback is keyed by the
        // property name so the returned value can be matched to this field.
        if (key.equals("bdcurrency")) {
            QFilter qf = new QFilter("status", "=", "C");
            ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
            param.getListFilterParameter().setFilter(qf);
            CloseCallBack callBack = new CloseCallBack(this, key);
            e.getFormShowParameter().setCloseCallBack(callBack);
        }
        if ("model".equals(key)) {
            ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
            // In the RPT application the model F7 is limited to RPT and PUB report types. Other
            // applications keep the default list.
            if (ApplicationTypeEnum.RPT == ModelUtil.queryApp(getView())) {
                QFilter qf = new QFilter("ReportType", "in", new String[]{ApplicationTypeEnum.RPT.getOIndex(), ApplicationTypeEnum.PUB.getOIndex()});
                param.getListFilterParameter().setFilter(qf);
            }
        }
    }


    /**
     * Represent a point during execution of the program
     */
    public enum EnumTime {
        /**
         * After initialization
         */
        A,
        /**
         * Before initialization
         */
        B,
        C,
        D,
        E
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        super.hyperLinkClick(event);
        DynamicObject selectMember = getModel().getEntryRowEntity("treeentryentity", event.getRowIndex());
        if (selectMember == null) {
            return;
        }
        long memberid = selectMember.getLong("memberid");
        String storagetype = selectMember.getString("storagetype");
        //选中成员属性 共享
        boolean isShare = StorageTypeEnum.SHARE.getOIndex().equals(storagetype);
        //父编码字段
        String parentNumber = "";
        // The longnumber segments are joined by "!", so the parent is the second-to-last segment.
        // For example, "Entity!A!B" gives parent "A". A single-segment root leaves the parent
        // empty.
        String[] numberPath = selectMember.getString("longnumber").split("!");
        if (numberPath.length > 1) {
            parentNumber = numberPath[numberPath.length - 2];
        }
        onhyperLinkClick(event, memberid, selectMember, parentNumber, isShare);
    }

    protected void onhyperLinkClick(HyperLinkClickEvent event, long memberId, DynamicObject data, String parentNumber, boolean isShare) {
        String dimensionID = getPageCache().get(dimensionCacheKey);
        String selectFields = "id,membermodel,name,number";
        QFilter filter = new QFilter("id", "=", LongUtil.toLong(dimensionID));
        QFilter[] filters = new QFilter[]{filter};
        DynamicObject dimension = QueryServiceHelper.queryOne("bcm_dimension", selectFields, filters);
        if (dimension != null) {
            long trueId = this.getTrueId(dimension, data, memberId);
            String entityName = dimension.getString("membermodel");
            DynamicObject member = QueryServiceHelper.queryOne(entityName, "id,level,storagetype,issysmember,number", new QFilter[]{new QFilter("id", "in", new long[]{trueId})});
            // If the member row cannot be loaded, the entry row id and member id are shown, a
            // failed operation log is written, and no form opens.
            if (member == null) {
                getView().showErrorNotification(String.format(ResManager.loadKDString("数据错误，找不到对应的维度成员：“%1$s--%2$s”。", "DimensionDisplayList_126", "fi-bcm-formplugin", new Object[0]), data.getLong("id"), memberId));
                writeOperationLog(getOperationView(), data.getString("number"), data.getString("name"), getOperationStstusFail());
                return;
            }
            String modelId = getPageCache().get("KEY_MODEL_ID");
            String issysmember = member.getString("issysmember");
            // Shared rows open as SHARE_E and all other rows open as STORE.
            DimNodeType showType = isShare ? DimNodeType.SHARE_E : DimNodeType.STORE;
            showMemberView(modelId, dimension, member.getString("id"), showType, issysmember);
        }
        writeOperationLog(getOperationView(), data.getString("number"), data.getString("name"), getOperationStstusSuccess());
    }

    /**
     * Resolves the member id to open. IC trees use the given id as is. Other trees look the member
     * up by dimension and longnumber, and fall back to the given id when no row matches.
     */
    private long getTrueId(DynamicObject dimension, DynamicObject data, long memberId) {
        String entityName = dimension.getString("membermodel");
        if ("bcm_icmembertree".equals(entityName)) {
            return memberId;
        }
        String trueLongNumber = data.getString("longnumber");
        // Entity longnumbers are matched with the root prefix. For example, "A!B" is looked up as
        // "Entity!A!B", while "Entity" itself and paths already starting with it are left
        // unchanged.
        if ("bcm_entitymembertree".equals(entityName) && !"Entity".equalsIgnoreCase(trueLongNumber)) {
            String startNumber = trueLongNumber.split("!")[0];
            if (!"Entity".equalsIgnoreCase(startNumber)) {
                trueLongNumber = "Entity!" + trueLongNumber;
            }
        }
        QFBuilder qf = new QFBuilder("dimension.id", "=", dimension.getLong("id"));
        qf.add(new QFilter("longnumber", "=", trueLongNumber));
        DynamicObject loadDy = QueryServiceHelper.queryOne(entityName, "id", qf.toArray());
        if (loadDy != null) {
            return loadDy.getLong("id");
        }
        return memberId;
    }

    /**
     * 显示维度成员界面
     *
     * @param modelId          模型ID
     * @param dimension        维度对象
     * @param selectMemberId   选择成员信息
     * @param type             选择的成员类型
     * @param issysmember      是否系统成员
     */
    private void showMemberView(String modelId, DynamicObject dimension, String selectMemberId, DimNodeType type, String issysmember) {
        // The page id combines this page's id and the member id, so each member gets its own tab,
        // and reopening the same member reuses that page id.
        String pageId = this.getView().getPageId() + "_" + "fromdimtree2" + "_" + selectMemberId;
        Map<String, Object> openParameter = new HashMap<>();
        String formId = dimension.getString("membermodel");
        openParameter.put("formId", formId);
        openParameter.put("pkId", selectMemberId);

        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.getOpenStyle().setTargetKey("_submaintab_");
        //主数据是否为可编辑状态
        boolean isEnable = true;
        // The member form opens read-only for SHARE_V nodes, or when the entity dimension is shown
        // under the default-rate scheme. Otherwise it opens for editing.
        if (type == DimNodeType.SHARE_V || isSelectDefaultRateScheme(dimension.getString("number"))) {//共享节点只能查看 不能修改
            isEnable = false;
        }
        if (isEnable) {
            showParameter.setStatus(OperationStatus.EDIT);
        } else {
            showParameter.setStatus(OperationStatus.VIEW);
        }

        if (dimension.getString("membermodel").equals("bcm_entitymembertree")) {
            String cslSchemeId = getPageCache().get("csltreenodeclick");
            // In the RPT application the report default scheme replaces the scheme node that was
            // clicked.
            if (isRPT()) {
                cslSchemeId = String.valueOf(CslSchemeServiceHelper.getRptDefaultSchemeId(Long.parseLong(modelId)));
            }
            showParameter.setCustomParam("cslscheme", cslSchemeId);
        }

        showParameter.setPageId(pageId);

        // Any type other than STORE is passed with the "shared" label.
        if (type != DimNodeType.STORE) {
            showParameter.setCustomParam("isstorage", ResManager.loadKDString("共享", "DimensionDisplayList_127", "fi-bcm-formplugin", new Object[0]));
        }
        showParameter.setCustomParam("KEY_MODEL_ID", modelId);
        showParameter.setCustomParam("dimensionId", dimension.getString("id"));
        showParameter.setCustomParam("id", selectMemberId);
        showParameter.setCustomParam("dimnodetype", type.getValue());
        showParameter.setCustomParam("pageId", this.getView().getPageId());
        showParameter.setCustomParam("nodeId", getPageCache().get(dimensionCacheKey));
        showParameter.setCustomParam("issysmember", issysmember);
        showParameter.setCustomParam("pageItem", getPageCache().get("pageItem"));
        showParameter.setCaption(String.format(ResManager.loadKDString("%s成员", "DimensionDisplayList_84", "fi-bcm-formplugin", new Object[0]), dimension.getString("name")));
        // The callback is tagged with dimenMemRefreshKey so its close event can be told apart from
        // the F7 callbacks.
        CloseCallBack closeCallBack = new CloseCallBack(this, dimenMemRefreshKey);
        showParameter.setCloseCallBack(closeCallBack);

        this.getView().showForm(showParameter);
    }

    /**
     * Returns true only for the entity dimension when the focused scheme tree node's text equals
     * the DefaultRate name.
     */
    private boolean isSelectDefaultRateScheme(String dimNum) {
        if (DimTypesEnum.ENTITY.getNumber().equals(dimNum)) {
            TreeView treeView = getControl("cslschemetree");
            Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
            if (!CollectionUtils.isEmpty(focusNode) && CslSchemeEnum.DefaultRate.getName().equals(focusNode.get("text"))) {
                return true;
            }
        }
        return false;
    }

    private DynamicObjectCollection getAllMembersByCache(Long modelId, String entityName, String fields, QFilter[] filters) {
        // The key holds only the entity name and model id, not the filters. The first load's
        // filters therefore decide the cached rows until deleteSearchCache drops every
        // "MemberSearch_" key. Rows are ordered by level, then dseq.
        String key = "MemberSearch_" + entityName + "_" + modelId;
        return GlobalCacheServiceHelper.getOrLoadFromCommonCache(key,
                () -> {
                    return QueryServiceHelper.query(entityName, fields, filters, "level,dseq");
                });
    }

    /**
     * Finds the next match for searchContent and expands and focuses that row. The tree's focused
     * node takes precedence over the cached dimension id.
     */
    private void dimensionMemberSearchAndUpdateShowView(String searchContent, int searchType) {
        TreeView tree = getControl("treeviewap");
        TreeView.TreeState state = tree.getTreeState();
        String dimensionId = getPageCache().get(dimensionCacheKey);
        if (state.getFocusNode() != null) {
            dimensionId = state.getFocusNode().get("id").toString();
        }
        Long modelId = LongUtil.toLong(getPageCache().get("KEY_MODEL_ID"));
        // A zero model id stops the search with a tip and nothing is queried.
        if (modelId == 0) {
            getView().showTipNotification(ResManager.loadKDString("没有体系。", "DimensionDisplayList_129", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        String entityName = getPageCache().get(memberformCacheKey);
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("dimension", "=", LongUtil.toLong(dimensionId)));

        String searchText = getPageCache().get("searchText");
        // The search cache key is model id + dimension id + cached search text. For entity trees
        // the focused scheme node id is appended, so each scheme keeps its own search state.
        String searchKey = getModelId() + dimensionId + searchText;
        if ("bcm_entitymembertree".equals(entityName)) {
            // Entity members whose business change has an expiry date are left out.
            filter.and(QFilter.isNull("bizchangerds.bizexpdate"));
            TreeView cslTree = getView().getControl("cslschemetree");
            searchKey += cslTree.getTreeState().getFocusNodeId();
            if (isRPT()) {
                filter.and(new QFilter("cslscheme", "=", CslSchemeServiceHelper.getRptDefaultSchemeId(modelId)).or("number", "=", DimTypesEnum.ENTITY.getNumber()));
            } else {
                if (cslTree.getTreeState().getFocusNode() != null && (StringUtils.isNotEmpty(cslTree.getTreeState().getFocusNode().get("parentid").toString()) || "0".equals(cslTree.getTreeState().getFocusNode().get("parentid").toString()))) {
                    filter.and("cslscheme", "=", LongUtil.toLong(getPageCache().get("csltreenodeclick")));
                }
            }
        }

        // Members with status "A" are excluded from the search.
        QFilter statusFilter = new QFilter("status", "!=", "A");
        QFilter[] memberFilters = new QFilter[]{filter, statusFilter};

        String selectMemberFields = getSelectMemberFields(entityName);
        DynamicObject[] members = getAllMembersByCache(modelId, entityName, selectMemberFields, memberFilters).toArray(new DynamicObject[0]);

        List<String> properties = getProperties(entityName, null);
        SearchCacheManager searchCacheManager = new SearchCacheManager();
        Cache<String, DimensionMemberSearch> dimensionMemberSearchLoadingCache = searchCacheManager.getDimensionMemberSearch();
        DimensionMemberSearch dimensionMemberSearch = null;
        try {
            // The search object is built only on a cache miss. Errors are logged, and the method
            // then returns without a notification.
            dimensionMemberSearch = dimensionMemberSearchLoadingCache.get(searchKey, () -> createDimensionMemberSearch(members, properties, searchContent, getView().getFormShowParameter().getFormId()));
        } catch (Exception e) {
            log.error("dimension search error." + ThrowableHelper.toString(e));
        }

        if (dimensionMemberSearch == null) {
            return;
        }

        // treeOnClick sets this flag, so the first search after switching dimension restarts from
        // the first hit. The flag is cleared only after a search finds a row.
        if ("true".equals(getPageCache().get("dimensionChange"))) {
            dimensionMemberSearch.reSetFindListIndex();
        }

        // A non-empty result is a message for the user, and the search stops there.
        String setResult = dimensionMemberSearch.setSearchAtFindListIndex(searchType);
        if (StringUtils.isNotEmpty(setResult)) {
            getView().showTipNotification(setResult);
            return;
        }

        int focusRowIndex = dimensionMemberSearch.doSearch((AbstractFormDataModel) getModel(), properties, "treeentryentity");
        // A negative index means nothing matched.
        if (focusRowIndex < 0) {
            getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "DimensionDisplayList_131", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        dimensionMemberSearch.expandSearchedMemberRow(this, getModel(), "treeentryentity", focusRowIndex);
        getPageCache().put("dimensionChange", "false");
    }

    private DimensionMemberSearch createDimensionMemberSearch(DynamicObject[] dimensionMembers, List<String> entryFields, String searchText, String formId) {
        return new DimensionMemberSearch(dimensionMembers, entryFields, searchText, formId);
    }

    /**
     * Clears the search state in the page cache and the search box. It also invalidates all cached
     * search objects and the cached member lists, so the next search reloads members from the
     * database.
     */
    protected void deleteSearchCache() {
        getPageCache().remove("allshowrowid");
        getPageCache().remove("rowlist");
        getPageCache().remove("rowcount");
        IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
        proxy.invokeControlMethod("searchap", "setSearchCondition", "");
        Search search = getControl("searchap");
        search.setSearchKey("");
        getPageCache().remove("search");
        getPageCache().remove("searchText");
        getPageCache().remove("lastsearch");
        getPageCache().remove("lastselect");
        SearchCacheManager searchCacheManager = new SearchCacheManager();
        Cache<String, DimensionMemberSearch> dimensionMemberSearchLoadingCache = searchCacheManager.getDimensionMemberSearch();
        dimensionMemberSearchLoadingCache.invalidateAll();
        GlobalCacheServiceHelper.getCommonCache().invalidateStartsWithKey("MemberSearch_");
    }

    /**
     * Resets search and grid sort/filter state when a dimension is chosen, then shows or enables
     * toolbar items depending on the dimension number.
     */
    protected void handleOnClickCommonEvent(String dimensionNum) {
        deleteSearchCache();
        AbstractGrid control = getControl("billlistap");
        control.getEntryState().put("sortInfo", null);
        control.getEntryState().put("oldCondition", null);
        control.getEntryState().put("columnQFilter", null);
        getPageCache().put("cutmember", null);
        getPageCache().put("allcutmember", null);
        editEnable(true);
        if ("InternalCompany".equals(dimensionNum)) {
            getView().setEnable(false, new String[]{"searchap", "imageup", "imagedown"});
        } else {
            getView().setEnable(true, new String[]{"searchap", "imageup", "imagedown"});
        }

        if ("Entity".equals(dimensionNum) && !isRPT()) {
            getView().setVisible(true, new String[]{"baritemaddscheme"});
        } else {
            getView().setVisible(false, new String[]{"baritemaddscheme"});
        }

        if (DimTypesEnum.PERIOD.getNumber().equals(dimensionNum)) {
            getView().setVisible(false, new String[]{"baritemaddshare"});
        } else {
            getView().setVisible(true, new String[]{"baritemaddshare"});
        }

        if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dimensionNum)) {
            getView().setVisible(Boolean.FALSE, new String[]{"baritemcut", "baritempaste"});
        } else {
            getView().setVisible(Boolean.TRUE, new String[]{"baritemcut", "baritempaste"});
        }
    }

    /**
     * The tree's focused node wins. Without a focus, the last dimension id kept in the page cache
     * is used.
     */
    protected String getSelectDimensionId(TreeView tree) {
        String dimensionID;
        TreeView.TreeState state = tree.getTreeState();
        if (state.getFocusNode() != null) {
            dimensionID = state.getFocusNode().get("id").toString();
        } else {
            dimensionID = getPageCache().get(dimensionCacheKey);
        }
        return dimensionID;

    }

    protected void treeOnClick(TreeView tree) {
        String dimensionID = getSelectDimensionId(tree);

        // Old entries are removed before the page cache records the new dimension. The
        // "dimensionChange" flag makes the next search restart its index.
        getModel().deleteEntryData("treeentryentity");
        getPageCache().put(dimensionCacheKey, dimensionID);
        getPageCache().put("dimensionChange", "true");
        DynamicObject dimension = this.getDimension(dimensionID);

        String pageItem = getPageCache().get("pageItem");
        if (dimension != null) {
            String dimMemberSign = dimension.getString("membermodel");
            // In table mode the entity, account and user-defined dimensions are shown as a flat
            // list. Structure-editing buttons are disabled there and re-enabled in tree mode.
            if ("show_table".equals(pageItem) && ("bcm_entitymembertree".equals(dimMemberSign)
                    || "bcm_accountmembertree".equals(dimMemberSign)
                    || "bcm_userdefinedmembertree".equals(dimMemberSign))) {
                this.buildMemberList();
                getView().setEnable(Boolean.FALSE, new String[]{"baritemaddsub", "baritemaddlevel", "baritemaddshare", "baritemaddscheme", "baritemmove", "baritemap", "baritemdel"});
                getView().setVisible(false, new String[]{"barsycnbymember"});
            } else {
                buildMemberTrees(dimension, dimensionID);
                getView().updateView("treeentryentity");
                getView().setEnable(true, new String[]{"baritemaddsub", "baritemaddlevel", "baritemaddshare", "baritemaddscheme", "baritemmove", "baritemap", "baritemdel"});
                getView().setVisible(true, new String[]{"barsycnbymember"});
            }
        }

    }

}
