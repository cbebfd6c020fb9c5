/*
 * Backs a single-member picker form: it shows one dimension's members in a tree entry grid, lets
 * the user search them, and returns the chosen row or rows to the parent view. Show parameters are
 * read into a BaseDataProperties, turned into a QueryParam whose filter combines model, dimension,
 * share, scheme, period and custom conditions, queried, and written into the grid by
 * TreeEntryEntityUtil. The account tree is loaded lazily when possible, from a parent-to-children
 * TreeMultimap kept in a shared cache; a "noVirtual" page cache flag switches it to a full load.
 * Search hits, the current hit, expanded node ids and the member permission map are kept in the
 * page cache between requests. On confirm or double click, the selection is checked against that
 * permission map and an optional allowed-number list before it is returned.
 */
package kd.fi.bcm.formplugin.disclosure.report;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.common.collect.TreeMultimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.disclosure.enums.DmDimMemberEntityEnum;
import kd.fi.bcm.business.exchangeRate.ExchageRateServiceHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.upgrade.DimensionTree;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.cslscheme.CslSchemeUtils;
import kd.fi.bcm.formplugin.dimension.search.DimensionSearchSort;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.util.FormUtils;
import kd.fi.bcm.formplugin.util.OrgUtils;
import kd.fi.bcm.formplugin.util.TreeEntryEntityUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Form plugin for the member picker; it listens to row clicks on the tree grid and to tree node
 * child queries, and exposes two protected hooks for subclasses to add select fields, grid
 * properties and filter conditions.
 */
public class DmSingleMemberF7 extends AbstractBaseFormPlugin implements RowClickEventListener, TreeNodeQueryListener {

    /**
     * Show parameter key that holds the member entity name; the multi-select check also reads it
     * through ENTITYNAME.
     */
    public static final String ENTITYNAME = "entity";
    private static final String MODEL = "modelId";
    private static final String DIMENSION = "dimId";
    /**
     * Key of the combo that lists the model's dimensions; setDimensionCombo fills it and selects
     * the dseq of the requested dimension.
     */
    private static final String dimension = "dimensioncombo";
    /**
     * Key of the check field that is returned next to the selected rows in multi-select mode; it
     * is hidden unless the caller passes addNewShare.
     */
    private static final String isalls = "isalls";
    protected static final String treeentryentity = "treeentryentity";
    /**
     * Page cache key for the grid row indexes of the last non-account search, wrapped in -1
     * sentinels; FOCUS holds the row currently shown.
     */
    private static final String ROWLIST = "rowlist";
    private static final String FOCUS = "focus";

    @Override
    public void initialize() {
        // The up and down arrows step through search hits; btnok confirms the selection.
        addClickListeners("btnok", "imageup", "imagedown");
        TreeEntryGrid treeentry = (TreeEntryGrid) this.getControl(treeentryentity);
        treeentry.addRowClickListener(this);
        treeentry.addCellClickListener(this);
        // The isalls field only shows when the caller passes addNewShare, whatever its value.
        String addNewShare = (String) this.getView().getFormShowParameter().getCustomParam("addNewShare");
        FieldEdit fieldEdit = (FieldEdit) this.getView().getControl("isalls");
        if (addNewShare == null) {
            fieldEdit.setVisible("", false);
        }
        Search searchControl = (Search) this.getControl("searchap");
        searchControl.addEnterListener(new SearchEnterListener() {

            @Override
            public void search(SearchEnterEvent event) {
                // An empty search resets the view: the cached search hits and expanded node ids
                // are dropped, and the tree is rebuilt with init true, so the dimension combo and
                // scheme control are set again, just as when the form opens.
                if (event.getText() == null || "".equals(event.getText())) {
                    // 清空搜索临时数据
                    getPageCache().remove("search_list");
                    getPageCache().remove("expandList");
                    BaseDataProperties properties = prepareProperties(true);
                    if (!properties.ready) {
                        return;
                    }
                    handleControlState(properties);
                    QueryParam queryParam = prepareBuildTree(properties);
                    setCustomerFilter(queryParam);
                    buildDimEntryTree(queryParam, properties);
                    return;
                }
                List<Map<String, Object>> searchFields = event.getSearchFields();
                searchMember(searchFields);
            }
        });
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

    }

    /**
     * Carries the select field list and two filters: filters includes the caller's customFilter,
     * noCustomFilter leaves it out, so that queryAllMember can load the unfiltered tree around the
     * matching members.
     */
    private static class QueryParam {
        private String selectFields;
        private QFilter filters;
        private QFilter noCustomFilter;
    }

    /**
     * Values read from the show parameters for one request; ready is false when no entity was
     * given, and init marks the first load, when control state and the isFromExcel flag are also
     * set.
     */
    private static class BaseDataProperties {
        private String modelId;
        private Long dimId;
        private String entity;
        private boolean ready = true;
        private boolean init = false;
        private boolean isEpm = false;

        public BaseDataProperties(boolean init) {
            this.init = init;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        BaseDataProperties properties = prepareProperties(true);
        if (!properties.ready) {
            return;
        }
        handleControlState(properties);
        QueryParam queryParam = prepareBuildTree(properties);
        setCustomerFilter(queryParam);
        buildDimEntryTree(queryParam, properties);
        finish(properties);
    }

    private void setCustomerFilter(QueryParam queryParam) {
        // 自定义过滤条件
        String serialFilter = (String) this.getView().getFormShowParameter().getCustomParam("customFilter");
        if (serialFilter != null) {
            // The custom filter is ANDed onto the unfiltered base filter; without customFilter,
            // filters stays the base filter.
            QFilter qFilter = QFilter.fromSerializedString(serialFilter);
            queryParam.filters = qFilter.and(queryParam.noCustomFilter);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // The caller can force the scheme field visible or hidden with the string "true" or
        // "false"; this runs after cslSchemeCtrl has already set the visibility from the entity.
        String isShowCslScheme = (String) getFormCustomParam("isShowCslScheme");
        if (StringUtils.isNotEmpty(isShowCslScheme)) {
            getView().setVisible(Boolean.valueOf(isShowCslScheme), "cslscheme");
        }
    }

    /**
     * Only on the first load (init true) does this fill the dimension combo and set up the scheme
     * control; later rebuilds leave the controls alone.
     */
    private void handleControlState(BaseDataProperties properties) {
        if (!properties.init) {
            return;
        }
        String modelId = properties.modelId;
        setDimensionCombo(Long.valueOf(modelId), properties.isEpm);
        cslSchemeCtrl();
    }

    /**
     * Reads entity, modelId and dimId from the show parameters; a missing entity shows a tip and
     * returns properties with ready false, and callers that check ready stop there. The model id
     * is also put in the page cache under KEY_MODEL_ID.
     */
    private BaseDataProperties prepareProperties(boolean init) {
        BaseDataProperties properties = new BaseDataProperties(init);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String entity = (String) showParameter.getCustomParam("entity");
        if (entity == null) {
            properties.ready = false;
            this.getView()
                .showTipNotification(ResManager.loadKDString("未指定维度实体。", "DmSingleMemberF7_0", "fi-bcm-formplugin"));
            return properties;
        }
        properties.entity = entity;
        if (entity.startsWith("epm")) {
            properties.isEpm = true;
        }
        // modelId is required once an entity is given; a null custom parameter here would throw
        // before dimId is read.
        String modelId = showParameter.getCustomParam("modelId").toString();
        properties.modelId = modelId;
        getPageCache().put("KEY_MODEL_ID", modelId);
        properties.dimId = (Long) showParameter.getCustomParam("dimId");
        return properties;
    }

    /**
     * Builds the member query: model and optional dimension first, then entity-specific
     * exclusions, scheme and permission conditions, then extra select fields. The and calls on
     * dimFilter are not reassigned, except for the result of the customerFilter hook.
     */
    private QueryParam prepareBuildTree(BaseDataProperties properties) {
        QueryParam queryParam = new QueryParam();
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Long dimId = properties.dimId;
        QFilter dimFilter = new QFilter("model", "=", LongUtil.toLong(properties.modelId));
        if (dimId != null) {
            dimFilter.and("dimension", "=", dimId);
        }
        // Share members (storage type "3") are excluded only when the caller passes isContainShare
        // false; the default keeps them.
        boolean isContainShare = getFormCustomParam("isContainShare", true);
        if (!isContainShare) {
            dimFilter.and(QFilter.of("storagetype != ?", "3"));
        }
        String entity = properties.entity;
        // Only for the account tree: isShowExchangeRate, with any value, drops account type "8",
        // and the customFilter is ANDed into the base filter itself, so for accounts
        // noCustomFilter also carries it and queryAllMember is narrowed too.
        if ("bcm_accountmembertree".equals(entity)) {
            String isShowExchangeRate = (String) showParameter.getCustomParam("isShowExchangeRate");
            if (isShowExchangeRate != null) {
                dimFilter.and("accounttype", "!=", "8");
            }
            // 追加自定义过滤条件
            String serialFilter = (String) this.getView().getFormShowParameter().getCustomParam("customFilter");
            if (serialFilter != null) {
                QFilter customFilter = QFilter.fromSerializedString(serialFilter);
                dimFilter.and(customFilter);
            }
        }
        // Each entity other than the entity tree passes its filter and entity name to
        // ExchageRateServiceHelper.delExchangeRatePlanFilter before the subclass hook runs.
        if (!"bcm_entitymembertree".equals(entity)) {
            ExchageRateServiceHelper.delExchangeRatePlanFilter(dimFilter, entity);
        }
        // Subclasses may return a different or extended filter here; the base hook returns it
        // unchanged.
        dimFilter = customerFilter(dimFilter);
        // 若成员树为组织，则启用方案过滤
        if ("bcm_entitymembertree".equals(entity)) {
            addCslSchemeFilter(dimFilter, properties);
        }
        // 是否显示上一年，本年度，上一期间，当前期间成员
        boolean isDisplayAllFyOrPeriodMemb = getFormCustomParam("isDisplayAllFyOrPeriodMemb", false);
        // By default the year tree hides LastYear and CurrentYear and the period tree hides
        // LastPeriod and CurrentPeriod; isDisplayAllFyOrPeriodMemb true keeps them.
        if (!isDisplayAllFyOrPeriodMemb) {
            if ("bcm_fymembertree".equals(entity))// 年
            {
                dimFilter.and("number", "!=", "LastYear").and("number", "!=", "CurrentYear");
            } else if ("bcm_periodmembertree".equals(entity)) // 期间
            {
                dimFilter.and("number", "!=", "LastPeriod").and("number", "!=", "CurrentPeriod");
            }
        }
        // 是否显示币种PC成员
        boolean isShowCurrencyPC = ifShowCurrencyPC();
        if ("bcm_currencymembertree".equals(entity) && !isShowCurrencyPC) {
            dimFilter.and("number", "!=", "PC");
        }

        String selectFields = "id,number,name,parent,level,isleaf,dimension,dseq,longnumber,storagetype";
        if (isDisplayAllFyOrPeriodMemb) {
            selectFields = "id,number,name,parent,level,isleaf,dimension,dseq,longnumber,storagetype";
        }
        // The entity tree also selects entitypart.isoffsetentry and copyfrom on top of the base
        // field list.
        if ("bcm_entitymembertree".equals(entity)) {
            selectFields = selectFields + ",entitypart.isoffsetentry,copyfrom";
        }
        // The audit trial tree always selects datasource, and is limited to the ids in
        // customData.fifterId only when customData.ifFifterDataSource is present.
        if ("bcm_audittrialmembertree".equals(entity)) {
            List<Object> idList = new ArrayList<>();
            boolean ifFifterDataSource = ifFifterDataSource(idList);
            selectFields = selectFields + ",datasource";
            if (ifFifterDataSource) {
                dimFilter.and("id", "in", idList);
            }
        }
        // 是否需要根据组织方案进行过滤
        String isneedSchemeFlag = (String) getFormCustomParam("needSchemeFlag");
        // When the caller passes needSchemeFlag "false" for the entity tree, members are still
        // limited to schemes the current user may use, excluding rate schemes, taken from
        // getModelId().
        if (StringUtils.isNotEmpty(isneedSchemeFlag) && !Boolean.parseBoolean(isneedSchemeFlag) && "bcm_entitymembertree".equals(entity)) {
            dimFilter.and("cslscheme", "in",
                CslSchemeServiceHelper.getCurrUserHavePermCslSchemeIdNotRateScheme(String.valueOf(getModelId()), true));
        }
        // Extra select fields from a subclass are appended after a comma; the base hook returns an
        // empty string, so nothing is added.
        String fieldsMore = getFieldsFromSubClass();
        selectFields = StringUtils.isNotEmpty(fieldsMore) ? selectFields + "," + fieldsMore : selectFields;
        queryParam.selectFields = selectFields;
        // setCustomerFilter narrows filters with the caller's custom filter, if any.
        queryParam.noCustomFilter = dimFilter;
        queryParam.filters = dimFilter;
        return queryParam;
    }

    /**
     * Presence is what counts: any non-null showCurrencyPC in customData, even Boolean false,
     * makes this return true.
     */
    private boolean ifShowCurrencyPC() {
        boolean isShowCurrencyPC = false;
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        JSONObject customParamJson = (JSONObject) showParameter.getCustomParam("customData");
        if (customParamJson != null) {
            Map<String, Object> customParamMap = customParamJson.getInnerMap();
            Object showCurrencyPC = customParamMap.get("showCurrencyPC");
            if (showCurrencyPC != null) {
                isShowCurrencyPC = true;
            }
        }
        return isShowCurrencyPC;
    }

    /**
     * Returns true and copies customData.fifterId into idList when customData.ifFifterDataSource
     * is present; idList is an out-parameter that prepareBuildTree then uses in an "id in"
     * condition.
     */
    private boolean ifFifterDataSource(List<Object> idList) {
        boolean isFifterDataSource = false;
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        JSONObject customParamJson = (JSONObject) showParameter.getCustomParam("customData");
        if (customParamJson != null) {
            Map<String, Object> customParamMap = customParamJson.getInnerMap();
            Object fifterDataSource = customParamMap.get("ifFifterDataSource");
            List fifterId = (List) customParamMap.get("fifterId");
            if (fifterDataSource != null) {
                isFifterDataSource = true;
                idList.addAll(fifterId);
            }
        }
        return isFifterDataSource;
    }

    /**
     * Two queries feed the grid: queryDimDoc gives the members that match every filter, whose ids
     * are cached as "memberId", and queryAllMember gives the tree they sit in; fillEntryData gets
     * both.
     */
    private void buildDimEntryTree(QueryParam queryParam, BaseDataProperties properties) {
        DynamicObjectCollection memberColls = queryDimDoc(queryParam, properties);
        Set<Long> memberIds = new HashSet<>(memberColls.size());
        for (DynamicObject member : memberColls) {
            memberIds.add(member.getLong("id"));
        }
        // 缓存成员ID
        this.getPageCache().put("memberId", SerializationUtils.toJsonString(memberIds));
        // 查询所有节点
        DynamicObjectCollection allMembers = queryAllMember(queryParam, properties);
        // 赋值
        fillEntryData(allMembers, memberIds, properties);
    }

    /**
     * Ordered by level then dseq, so parents come before their children in the result.
     */
    private DynamicObjectCollection queryAllMember(QueryParam queryParam, BaseDataProperties properties) {
        String entity = properties.entity;
        return QueryServiceHelper.query(entity, queryParam.selectFields,
            new QFilter[] {queryParam.noCustomFilter}, "level asc,dseq asc");
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        BaseDataProperties properties = prepareProperties(false);
        // Continues only for the account entity while "noVirtual" is unset, that is, when the tree
        // was loaded lazily; for any other entity, or after a full load, the grid already has
        // every row.
        if (!("bcm_accountmembertree".equals(properties.entity) && !StringUtils.isNotEmpty(getPageCache().get("noVirtual")))) {
            return;
        }
        // Skips row keys past the end of the grid, e.g. a row key of 5 when only 5 rows (0 to 4)
        // exist.
        if (this.getModel().getEntryEntity(treeentryentity).size() < (evt.getRowKey() + 1)) {
            return;
        }
        QueryParam queryParam = prepareBuildTree(properties);
        setCustomerFilter(queryParam);
        TreeEntryGrid treeEntry = (TreeEntryGrid) this.getControl(treeentryentity);
        // 根据ID查询其所有下级
        DynamicObject obj = this.getModel().getEntryRowEntity(treeentryentity, evt.getRowKey());
        if (obj == null)
            return;
        // 缓存展开的下级列表
        cacheExpandList(obj.getLong("id"));

        // The same cache key as the first load means the multimap is not queried again while it
        // stays in the shared cache; no entry for the row's id means it has no children to add.
        TreeMultimap<Long, MemberIndex> multiMap = getAccountFromCache(queryParam, properties);
        if (multiMap == null || !multiMap.containsKey(obj.getLong("id"))) {
            return;
        }
        DynamicObjectCollection newcoll = trans2DynamicObjectCollection(multiMap.asMap().get(obj.getLong("id")));
        Pair<List<String>, List<String>> propertiyPair = getPropertyList(properties);
        TreeEntryEntityUtil.fillTreeEntryEntity4Virture(this.getView(), this.getModel(), newcoll, propertiyPair.getLeft(),
            propertiyPair.getRight(), evt.getRowKey());
        // After the children are inserted the row is expanded, selected, focused on its number
        // cell and refreshed, then selected once more with itself as the focus row.
        treeEntry.expandOne(evt.getRowKey());
        treeEntry.selectRows(evt.getRowKey());
        treeEntry.focusCell(evt.getRowKey(), "number");
        this.getView().updateView(treeentryentity, evt.getRowKey());
        treeEntry.selectRows(new int[] {evt.getRowKey()}, evt.getRowKey());
    }

    // 展开成员
    private void cacheExpandList(long... ids) {
        Set<Long> expandList = getCachExpandList();
        for (Long id : ids) {
            expandList.add(id);
        }
        getPageCache().put("expandList", ObjectSerialUtil.toByteSerialized(expandList));
    }

    // 获取展开的成员
    @SuppressWarnings("unchecked")
    private Set<Long> getCachExpandList() {
        String serial = getPageCache().get("expandList");
        Set<Long> expandList = null;
        if (StringUtils.isNotEmpty(serial)) {
            expandList = (Set<Long>) ObjectSerialUtil.deSerializedBytes(serial);
        } else {
            expandList = new HashSet<Long>();
        }
        return expandList;
    }

    /**
     * Tries a lazy load: takes the children of the smallest parent id key in the multimap and, for
     * each, its own children. If any of those first-level members has no children, it sets
     * "noVirtual" and falls back to the full query in queryDimDoc.
     */
    private DynamicObjectCollection queryAccountDimDoc(QueryParam queryParam, BaseDataProperties properties) {
        TreeMultimap<Long, MemberIndex> multiMap2 = getAccountFromCache(queryParam, properties);
        DynamicObjectCollection newcoll = new DynamicObjectCollection();
        if (multiMap2 != null && multiMap2.size() > 0) {
            Map.Entry<Long, Collection<MemberIndex>> entry = multiMap2.asMap().firstEntry();
            boolean isVirtual = true;
            // TreeMultimap.get never returns null but an empty set, so a leaf child is what trips
            // this check; one leaf is enough to switch the whole tree to a full load.
            for (MemberIndex val : entry.getValue()) {
                if (multiMap2.get(val.getDynObj().getLong("id")) == null
                    || multiMap2.get(val.getDynObj().getLong("id")).size() == 0) {
                    this.getPageCache().put("noVirtual", "true");
                    isVirtual = false;
                    break;
                }
            }
            if (!isVirtual) {
                return queryDimDoc(queryParam, properties);
            }
            // Each first-level member is followed by its own children in dseq order, giving the
            // two top levels of rows the grid shows first.
            multiMap2.asMap().firstEntry().getValue().forEach(e -> {
                newcoll.add(e.getDynObj());
                if (multiMap2.get(e.getDynObj().getLong("id")) != null) {
                    Collection<MemberIndex> inds = multiMap2.get(e.getDynObj().getLong("id"));
                    for (MemberIndex ind : inds) {
                        newcoll.add(ind.getDynObj());
                    }
                }
            });
        }
        // 初始加载时，缓存展开的成员
        if (!CollectionUtils.isEmpty(newcoll)) {
            cacheExpandList(newcoll.get(0).getLong("id"));
        }
        return newcoll;
    }

    /**
     * The key joins the model number, the select field list and the text of the full filter, so
     * any change in fields or filter conditions gives a separate cache entry.
     */
    private String getCacheKey(QueryParam queryParam, BaseDataProperties properties) {
        return "" + MemberReader.findModelNumberById(Long.valueOf(getModelId())) + queryParam.selectFields
            + queryParam.filters.toString();
    }

    @SuppressWarnings("unchecked")
    private TreeMultimap<Long, MemberIndex> getAccountFromCache(QueryParam queryParam, BaseDataProperties p) {
        String cacheKey = getCacheKey(queryParam, p);
        this.getPageCache().put(p.entity + "_f7_cache", cacheKey);
        return GlobalCacheServiceHelper.getOrLoadFromCommonCache(
            cacheKey, () -> {
                DynamicObjectCollection memberColl = QueryServiceHelper.query(this.getClass().getName(), p.entity,
                    queryParam.selectFields, queryParam.filters.toArray(), "level asc");
                // Children are keyed by parent id and ordered by dseq within each parent; siblings
                // with the same dseq are ordered by id.
                TreeMultimap<Long, MemberIndex> multiMap = TreeMultimap.create(Ordering.natural(),
                    Comparator.<MemberIndex>comparingInt(d -> d.getDynObj().getInt("dseq"))
                        .thenComparingLong(d -> d.getDynObj().getLong("id")));
                // Every member is filed under its parent id; because TreeMultimap values form a
                // sorted set, two rows with the same dseq and id count as one.
                memberColl.forEach(dyna -> multiMap.put(dyna.getLong("parent"), new MemberIndex(dyna)));
                return multiMap;
            });
    }

    /**
     * Same cache key with "accounttree" appended, holding the flat member list ordered by level
     * and dseq that the account search builds its tree from.
     */
    private DynamicObjectCollection getAccountDOFromCache(QueryParam queryParam, BaseDataProperties p) {
        String cacheKey = getCacheKey(queryParam, p) + "accounttree";
        this.getPageCache().put(p.entity + "_accountf7_cache", cacheKey);
        return GlobalCacheServiceHelper.getOrLoadFromCommonCache(cacheKey, () -> {
            return QueryServiceHelper.query(this.getClass().getName(), p.entity, queryParam.selectFields,
                queryParam.filters.toArray(), "level,dseq");
        });
    }

    /**
     * Account trees go through the lazy path until "noVirtual" is set; every other entity runs a
     * plain query ordered from the deepest level up.
     */
    private DynamicObjectCollection queryDimDoc(QueryParam queryParam, BaseDataProperties properties) {
        if ("bcm_accountmembertree".equals(properties.entity)
            && StringUtils.isEmpty(this.getPageCache().get("noVirtual"))) {
            return queryAccountDimDoc(queryParam, properties);
        }
        DynamicObjectCollection memberColls;
        String entity = properties.entity;
        // Period members are also sorted by number between level and dseq.
        if ("bcm_periodmembertree".equals(entity)) {
            memberColls = QueryServiceHelper.query(this.getClass().getName(), entity,
                queryParam.selectFields, queryParam.filters.toArray(), "level desc,number,dseq");
        } else {
            memberColls = QueryServiceHelper.query(this.getClass().getName(), entity,
                queryParam.selectFields, queryParam.filters.toArray(), "level desc,dseq");
        }
        if ("bcm_periodmembertree".equals(entity)) {
            checkSPConfig(memberColls);
        }
        // 组织按合并结构过滤
        else if (entity.equals("bcm_entitymembertree")) {
            @SuppressWarnings("unchecked")
            Map<String, Object> customData = (Map<String, Object>) getFormCustomParam("customData");
            if (customData != null) {
                // The entity tree is narrowed by the merge structure only when customData names
                // both yearNum and periodId and a non-zero scenario id can be found; the no-merge
                // organization step also needs yearId and scenarioId.
                if (customData.get("yearNum") != null && customData.get("periodId") != null) {
                    long sceneId = getScenarioId();
                    if (sceneId != 0) {
                        FilterOrgStructParam param = new FilterOrgStructParam(LongUtil.toLong(properties.modelId),
                            sceneId, customData.get("yearNum").toString(), LongUtil.toLong(customData.get("periodId")));
                        EntityVersioningUtil.filterOrgsByMergeStruct(param, memberColls);
                    }
                    if (customData.get("yearId") != null && customData.get("scenarioId") != null) {
                        OrgServiceHelper.dealNoMergeOrgList(memberColls, properties.modelId,
                            customData.get("scenarioId").toString(), customData.get("yearId").toString(),
                            customData.get("periodId").toString());
                    }
                }
            }
        }
        return memberColls;
    }

    @Override
    public long getScenarioId() {
        Long scenarioId = super.getScenarioId();
        if (scenarioId == 0L) {
            @SuppressWarnings("unchecked")
            Map<String, Object> customData = (Map<String, Object>) getFormCustomParam("customData");
            scenarioId = LongUtil.toLong(customData.get("scenarioId"));
        }
        if (scenarioId == 0L && getView().getParentView() != null) {
            scenarioId = OrgUtils.getF7Id(getView().getParentView().getModel(), "scenario");
        }

        return scenarioId == null ? 0L : scenarioId.longValue();
    }


    /**
     * Writes the rows first, then sets which nodes start collapsed.
     */
    private void fillEntryData(DynamicObjectCollection allMembers, Set<Long> memberIds,
        BaseDataProperties properties) {
        addEntryData(allMembers, memberIds, properties);
        handleEntryState(properties);
    }

    /**
     * Returns two parallel lists: grid property names on the left and source field names on the
     * right, matched by position, so id is written to memberid. Custom forms add storagetype, the
     * rate form adds datasource for the audit trial tree, and subclasses may append more to both
     * lists.
     */
    private Pair<List<String>, List<String>> getPropertyList(BaseDataProperties properties) {
        List<String> propertyList =
            Lists.newArrayList("number", "name", "memberid", "isleaf", "dimension");
        List<String> dynamicObjecPpropertyList =
            Lists.newArrayList("number", "name", "id", "isleaf", "dimension");
        if ("bcm_singlemember_custom".equals(this.getView().getFormShowParameter().getFormId())) {
            propertyList.add("storagetype");
            dynamicObjecPpropertyList.add("storagetype");
        }
        if ("bcm_singlemember_rate".equals(this.getView().getFormShowParameter().getFormId())
            && "bcm_audittrialmembertree".equals(properties.entity)) {
            propertyList.add("datasource");
            dynamicObjecPpropertyList.add("datasource");
        }
        settingFromSubClass(propertyList, dynamicObjecPpropertyList);
        return Pair.of(propertyList, dynamicObjecPpropertyList);
    }

    // 填充分录行数据
    @SuppressWarnings("unchecked")
    private void addEntryData(DynamicObjectCollection memberColls, Set<Long> memberIds, BaseDataProperties properties) {
        // An empty or null result returns before the grid is cleared, so the rows already shown
        // stay.
        if (memberColls == null || memberColls.size() <= 0) {
            return;
        }
        this.getModel().deleteEntryData(treeentryentity);
        String entity = properties.entity;
        String modelId = properties.modelId;
        Long dimId = properties.dimId;
        boolean noRoot = false;
        Pair<List<String>, List<String>> propertiyPair = getPropertyList(properties);
        // noRoot is set for a non-EPM entity tree with a scheme chosen when the last member in the
        // collection has the entity dimension's number.
        if (!isEPM() && "bcm_entitymembertree".equals(entity) && !ObjectUtils.isEmpty(this.getValue("cslscheme"))
            && DimTypesEnum.ENTITY.getNumber().equals(memberColls.get(memberColls.size() - 1).getString("number"))) {
            noRoot = true;
        }
        // Users with this model in MemberPermHelper's limited model list skip member permission
        // checks; the flag is cached as "isroot" for the multi-select check.
        boolean modelManage = MemberPermHelper.getLimitedModelListByUser().contains(Long.valueOf(modelId));
        this.getPageCache().put("isroot", String.valueOf(modelManage));
        // A non-empty "filter" id list from the caller acts as a whitelist, applied after the
        // permission check.
        List<Long> pkids = (List<Long>) this.getFormCustomParam("filter");
        // For the lazy account tree the permission map is cached but not used to fill rows; rows
        // are inserted from position 0 as a virtual tree.
        if ("bcm_accountmembertree".equals(properties.entity)
            && StringUtils.isEmpty(this.getPageCache().get("noVirtual"))) {
            if (!modelManage) {
                Map<Long, Integer> permission = MemberPermHelper.getMemberPermission(entity, dimId, modelId);
                this.getPageCache().put("permission", ObjectSerialUtil.toJson(permission));
            }
            TreeEntryEntityUtil.fillTreeEntryEntity4Virture(this.getView(), this.getModel(), memberColls,
                propertiyPair.getLeft(), propertiyPair.getRight(), 0);

        } else if (pkids != null && !pkids.isEmpty()) {
            PermissionService service = PermissionServiceImpl.getInstance(LongUtil.toLong(modelId));
            Map<Long, List<Long>> relationMap = MemberPermHelper.BuildPCRelation(memberColls);
            // Admins skip the removal loop, so they see every member even outside the whitelist;
            // for others a member stays only if memberCanShow allows it and its id is in the list.
            if (!service.isAdmin()) {
                Iterator<DynamicObject> iterator = memberColls.iterator();
                while (iterator.hasNext()) {
                    DynamicObject member = iterator.next();
                    Long id = member.getLong("id");
                    // 根据模型权限进行过滤
                    if (!service.memberCanShow(dimId, id, relationMap)) {
                        iterator.remove();
                    } else if (!CollectionUtils.isEmpty(pkids) && !pkids.contains(id)) {
                        iterator.remove();
                    }
                }
            }
            TreeEntryEntityUtil.fillTreeEntryEntityUserSeq(this.getModel(), memberColls,
                propertiyPair.getLeft(), propertiyPair.getRight(), noRoot);
        } else if (!modelManage && !properties.isEpm) {
            Map<Long, Integer> permission = new HashMap<>();
            // 全局权限使用老维度实体
            String orientity = DmDimMemberEntityEnum.getOldEntityNum(entity);
            permission.putAll(MemberPermHelper.getMemberPermission(orientity, dimId, modelId));
            this.getPageCache().put("permission", ObjectSerialUtil.toJson(permission));
            TreeEntryEntityUtil.fillTreeEntryEntityUserSeqDm(this.getModel(), memberColls, memberIds, permission,
                propertiyPair.getLeft(), propertiyPair.getRight(), Boolean.valueOf(noRoot));
        } else {
            TreeEntryEntityUtil.fillTreeEntryEntityUserSeqDm(this.getModel(), memberColls, memberIds,
                propertiyPair.getLeft(), propertiyPair.getRight(), Boolean.valueOf(noRoot));
        }
        this.getView().updateView(treeentryentity);
    }

    protected Map<Long, Integer> getPermissionMap(String entity, String modelId, Long dimId) {
        return MemberPermHelper.getMemberPermission(entity, dimId, modelId);
    }

    // 填充界面状态
    private void handleEntryState(BaseDataProperties properties) {
        String entity = properties.entity;
        TreeEntryGrid treeEntryGrid = (TreeEntryGrid) this.getView().getControl(treeentryentity);
        treeEntryGrid.setCollapse(false);
        if (entity.equals("bcm_entitymembertree") || entity.equals("bcm_accountmembertree")
            || entity.equals("bcm_changetypemembertree")) {
            int count = this.getModel().getEntryRowCount(treeentryentity);
            if (count > 1) {
                int[] nextRows = this.getModel().getEntryNextRows(treeentryentity, 1, true);
                IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
                clientViewProxy.invokeControlMethod(treeentryentity, "collapseAllNode", new Object[] {nextRows});
            }
        }
    }

    /**
     * Only on the first load: a non-null isFromExcel parameter is stored as text so later requests
     * know to return client data too.
     */
    private void finish(BaseDataProperties properties) {
        if (!properties.init) {
            return;
        }
        Object obj = getFormCustomParam("isFromExcel");
        if (obj != null) {
            this.getPageCache().put("isFromExcel", obj.toString());
        }
    }

    /**
     * 加载方案控件
     */
    private void cslSchemeCtrl() {
        // Reads the entity from the show parameters again and shows the scheme field only for the
        // entity tree; only then is a scheme value set.
        String entity = (String) getFormCustomParam("entity");
        boolean showCslScheme = "bcm_entitymembertree".equals(entity);
        IFormView view = getView();
        view.setVisible(Boolean.valueOf(showCslScheme), new String[] {"cslscheme"});
        if (showCslScheme) {
            setCslSchemeValue();
        }
    }

    /**
     * Without a cslscheme parameter the model's default scheme is set and the field refreshed;
     * with one, that scheme is set and locked when the form is opened from the guide menu.
     */
    private void setCslSchemeValue() {
        long modelId = getModelId();
        IDataModel model = getModel();
        Long schemeId = (Long) this.getFormCustomParam("cslscheme");
        if (schemeId == null) {
            // 设置默认方案
            CslSchemeUtils.setDefaultCslSchemeValue(String.valueOf(modelId), false, this.getView());
            this.getView().updateView("cslscheme");
        } else {
            model.setValue("cslscheme", schemeId);
            if (isGuideMenu()) {
                this.getView().setEnable(false, new String[] {"cslscheme"});
            }
        }
        // cslschemeisselect true locks the scheme field whether or not it came from a parameter.
        if ((getFormCustomParam("cslschemeisselect") != null) && (boolean) getFormCustomParam("cslschemeisselect")) {
            this.getView().setEnable(false, new String[] {"cslscheme"});
        }
    }

    @Override
    protected boolean isGuideMenu() {
        return this.getView() != null && GuidePageUtils.isFromGuide(this.getView());
    }

    @SuppressWarnings("unchecked")
    private void addCslSchemeFilter(QFilter dimFilter, BaseDataProperties properties) {
        Map<String, Object> customData = (Map<String, Object>) this.getFormCustomParam("customData");
        CslSchemeServiceHelper.QueryOrgParam param = CslSchemeServiceHelper.QueryOrgParam.of("model", properties.modelId);
        boolean needSchemeFlag = true;
        // Scheme filtering starts on and is turned off for RPT when customData is missing or names
        // a sourcePage; a needSchemeFlag parameter can only turn it off, since it is ANDed with
        // the current value.
        if (isRPT() && (customData == null || customData.get("sourcePage") != null)) {
            needSchemeFlag = false;
        }
        String isneedSchemeFlag = (String) getFormCustomParam("needSchemeFlag");
        if (StringUtils.isNotEmpty(isneedSchemeFlag)) {
            needSchemeFlag = needSchemeFlag && Boolean.parseBoolean(isneedSchemeFlag);
        }
        param.setNeedSchemeFilter(needSchemeFlag);
        DynamicObject schemeDyn = null;
        if (schemeDyn == null) {
            // 按当前用户有权限的方案过滤
            Set<Long> cslSet =
                CslSchemeServiceHelper.getCurrUserHavePermCslSchemeIdNotRateScheme(properties.modelId, false);
            param.setCslSchemeSet(cslSet);
        }
        if (schemeDyn != null) {
            param.setCslScheme(Pair.of(schemeDyn.getLong("id"), schemeDyn.getString("number")));
        }
        // 多期间方案，保存方案期间
        if (customData != null && customData.get("yearNum") != null && customData.get("periodId") != null) {
            param.setYearNum(String.valueOf(customData.get("yearNum")));
            param.setPeriodId(String.valueOf(customData.get("periodId")));
        }
        dimFilter.and(CslSchemeServiceHelper.genQueryFilter(param));
    }

    /**
     * Subclass hook for the member filter, called after the base conditions and before scheme and
     * period conditions are added; the base version returns its argument.
     */
    protected QFilter customerFilter(QFilter dimFilter) {
        return dimFilter;
    }

    /**
     * When the caller passes a serialized periodFilter, keeps only the period members that filter
     * selects plus every ancestor of them, found by walking up the parent links of the loaded
     * members.
     */
    private void checkSPConfig(DynamicObjectCollection memberColls) {
        Object periodFilterObj = this.getView().getFormShowParameter().getCustomParam("periodFilter");
        if (periodFilterObj != null) {
            QFilter periodFilter = (QFilter) ObjectSerialUtil.deSerializedBytes(periodFilterObj.toString());
            DynamicObjectCollection realcol = QueryServiceHelper.query(
                DmDimMemberEntityEnum.getNewEntityNum("bcm_periodmembertree"), "id, longnumber", new QFilter[] {periodFilter});
            Map<Long, Long> parentMap = new HashMap<>();
            memberColls.forEach(m -> parentMap.put(m.getLong("id"), m.getLong("parent")));
            Set<Long> pathIds = new HashSet<>();
            for (DynamicObject real : realcol) {
                Long pid = real.getLong("id");
                // Stops at a null parent or at an id already in pathIds; the second stop skips
                // paths walked before. If 30's parent is 20 and 20's parent is 10, pathIds gets
                // 30, 20 and 10, then whatever lies above 10.
                while (pid != null && pathIds.add(pid)) {
                    pid = parentMap.get(pid);
                }
            }
            memberColls.removeIf(meb -> {
                for (DynamicObject real : realcol) {
                    // A member is kept if it is in the period filter result or it is an ancestor
                    // of a kept member, i.e. it is on that member's path.
                    if (real.getLong("id") == meb.getLong("id") || pathIds.contains(meb.getLong("id"))) {
                        return false;
                    }
                }
                return true;
            });
        }
    }

    /**
     * Fills the dimension combo and selects the entry whose id equals the dimId parameter; the
     * combo value is that dimension's dseq, e.g. dseq 3 for the dimension with that id, and 0 when
     * none matches.
     */
    private void setDimensionCombo(Long modelId, Boolean isEpm) {
        ComboEdit dimensioncombo = (ComboEdit) this.getView().getControl(dimension);
        List<String[]> dimensionlist = getDimensionComData(modelId, isEpm);
        FormUtils.customDynamicEnum(dimensionlist, dimensioncombo);
        String dimId = this.getView().getFormShowParameter().getCustomParam("dimId").toString();
        int f7value = 0;
        for (String[] dimension : dimensionlist) {
            if (dimId.equals(dimension[4])) {
                f7value = Integer.parseInt(dimension[1]);
                break;
            }
        }
        this.getModel().setValue(dimension, f7value);
    }

    /**
     * Each array is name, dseq, member model entity, member table entity and id, in dseq order;
     * EPM models read epm_dimension instead of bcm_dimension.
     */
    private List<String[]> getDimensionComData(Long modelId, Boolean isEpm) {
        String algoKey = this.getClass().getName();
        String selectFields = "id,name,dseq,membermodel,membertable";
        QFilter fmodelid = new QFilter("model", "=", modelId);
        QFilter[] filters = new QFilter[] {fmodelid};
        String entityName = "bcm_dimension";
        if (isEpm) {
            entityName = "epm_dimension";
        }
        DynamicObjectCollection colls =
            QueryServiceHelper.query(algoKey, entityName, selectFields, filters, "dseq");
        List<String[]> listDimension = new ArrayList<>();
        if (colls != null && colls.size() > 0) {
            for (DynamicObject task : colls) {
                String[] dimensionMap = new String[5];
                dimensionMap[0] = task.getString("name");
                dimensionMap[1] = task.getString("dseq");
                dimensionMap[2] = DmDimMemberEntityEnum.getNewEntityNum(task.getString("membermodel"));
                dimensionMap[3] = DmDimMemberEntityEnum.getNewEntityNum(task.getString("membertable"));
                dimensionMap[4] = task.getString("id");
                listDimension.add(dimensionMap);
            }
        }
        return listDimension;
    }

    @SuppressWarnings("unchecked")
    protected void exitAndReturn(IDataModel model) {
        int row = model.getEntryCurrentRowIndex(treeentryentity);
        DynamicObject selectedRow = model.getEntryRowEntity(treeentryentity, row);
        if (selectedRow == null) {
            getView().close();
            return;
        }
        if (getControl("scope") != null) {
            selectedRow.set("scopeval", getModel().getValue("scope"));
        }
        // Runs only when a permission map was cached in addEntryData; non-EPM members with no
        // permission are refused, and from report adjustment, read-only members are refused too.
        if (StringUtils.isNotEmpty(this.getPageCache().get("permission"))) {
            Map<Long, Integer> permission =
                (Map<Long, Integer>) ObjectSerialUtil.parseObject(this.getPageCache().get("permission"), Map.class);
            if (!isEPM() && PermEnum.NOPERM.getValue() == permission.get(selectedRow.getLong("id"))) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("您没有当前成员的操作权限，请重新选择。", "DmSingleMemberF7_1", "fi-bcm-formplugin"));
                return;
            }
            // 报表调整时校验读写权限
            Map<String, Object> customParams = (Map<String, Object>) getView().getFormShowParameter().getCustomParam("customData");
            if (customParams != null && customParams.get("fromPage") != null && "rptAdjust".equals(customParams.get("fromPage").toString())) {
                if (PermEnum.READONLY.getValue() == permission.get(selectedRow.getLong("id"))) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("您没有当前成员的读写权限，请重新选择。", "DmSingleMemberF7_2", "fi-bcm-formplugin"));
                    return;
                }
            }
        }
        // An allowed-number list from the caller refuses any member whose number is not in it, or
        // every member if the list is empty, using the caller's message with the member name
        // filled in.
        String memberJson = (String) this.getView().getFormShowParameter().getCustomParam("allmembernumbers");
        if (StringUtils.isNotEmpty(memberJson)) {
            String msg = (String) this.getView().getFormShowParameter().getCustomParam("allmembernumbersmsg");
            List<String> members = JacksonUtils.fromJson(memberJson, List.class);
            if (CollectionUtils.isEmpty(members) || !members.contains(String.valueOf(selectedRow.get("number")))) {
                this.getView().showTipNotification(String.format(msg, selectedRow.get("name")));
                return;
            }
        }
        // The row is set as return data, also sent to the client as a map of text values when
        // opened from Excel, then returned to the parent before the form closes.
        this.getView().setReturnData(selectedRow);
        if (isFromExcel()) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("id", String.valueOf(selectedRow.get("id")));
            map.put("memberid", String.valueOf(selectedRow.get("memberid")));
            map.put("pid", String.valueOf(selectedRow.get("pid")));
            map.put("name", String.valueOf(selectedRow.get("name")));
            map.put("number", String.valueOf(selectedRow.get("number")));
            this.getView().setClientReturnData(map);
        }
        this.getView().returnDataToParent(selectedRow);
        this.getView().close();
    }

    /**
     * Only presence of the page cache key matters; the stored text is not read.
     */
    private boolean isFromExcel() {
        Object isFromExcel = this.getPageCache().get("isFromExcel");
        if (isFromExcel == null) {
            return false;
        }
        return true;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (key.equals("btnok")) {
            Object isMul = this.getView().getFormShowParameter().getCustomParam("isMul");
            if (isMul != null && Boolean.parseBoolean(isMul.toString())) {
                exitAndReturnMul(getModel());
            } else {
                exitAndReturn(getModel());
            }
        }
        if ("imageup".equals(key) || "imagedown".equals(key)) {
            BaseDataProperties properties = prepareProperties(false);
            if ("bcm_accountmembertree".equals(properties.entity)) {
                searchPreOrNext4Account(key, properties);
                return;
            }
            String serial = getPageCache().get(ROWLIST);
            if (StringUtils.isEmpty(serial)) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请先搜索需要的内容。", "DmSingleMemberF7_3", "fi-bcm-formplugin"));
                return;
            }
            @SuppressWarnings("unchecked")
            List<Integer> list = (List<Integer>) ObjectSerialUtil.deSerializedBytes(serial);
            if (list == null) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请先搜索需要的内容。", "DmSingleMemberF7_3", "fi-bcm-formplugin"));
                return;
            }
            serial = getPageCache().get(FOCUS);
            int focusrow = (int) ObjectSerialUtil.deSerializedBytes(serial);
            if ("imageup".equals(key)) {
                // With list [-1, 4, 9, -1] and focus 4, up reads index 0, gets -1 and shows the
                // "first item" tip; from 9 it moves to 4.
                focusrow = list.get(list.indexOf(focusrow) - 1);
                if (focusrow == -1) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("当前选中的是第一条内容。", "DmSingleMemberF7_4", "fi-bcm-formplugin"));
                    return;
                }
            } else if ("imagedown".equals(key)) {
                // With the same list and focus 9, down reads index 3, gets the -1 sentinel and
                // shows the "last item" tip.
                focusrow = list.get(list.indexOf(focusrow) + 1);
                if (focusrow == -1) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("当前选中的是最后一条内容。", "DmSingleMemberF7_5", "fi-bcm-formplugin"));
                    return;
                }
            }
            getPageCache().put(FOCUS, ObjectSerialUtil.toByteSerialized(focusrow));
            // TreeEntryEntityUtil.focus gives the rows to expand so the hit is visible; the new
            // focus row is cached before the grid changes.
            int[] eids = TreeEntryEntityUtil.focus(this.getModel(), focusrow);
            TreeEntryGrid treeEntry = (TreeEntryGrid) this.getControl(treeentryentity);
            treeEntry.expandOne(eids);
            treeEntry.selectRows(focusrow);
        }
    }

    @SuppressWarnings("unchecked")
    private void searchPreOrNext4Account(String key, BaseDataProperties properties) {
        String serial = getPageCache().get("search_list");
        if (StringUtils.isEmpty(serial)) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请先搜索需要的内容。", "DmSingleMemberF7_3", "fi-bcm-formplugin"));
            return;
        }
        kd.fi.bcm.common.Pair<Integer, PairList<Long, Long>> searchList =
            (kd.fi.bcm.common.Pair<Integer, PairList<Long, Long>>) ObjectSerialUtil.deSerializedBytes(serial);
        QueryParam queryParam = prepareBuildTree(properties);
        if ("imageup".equals(key)) {
            // Stepping up needs at least two hits and a current index above 0; e.g. with three
            // hits at index 1 it moves to index 0.
            if (searchList.p2.size() <= 1 || searchList.p1 == 0) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("当前选中的是第一条内容。", "DmSingleMemberF7_4", "fi-bcm-formplugin"));
                return;
            }
            findOrLoadRow(searchList.p2.getPair((searchList.p1 - 1)), properties, queryParam);
            getPageCache().put("search_list",
                ObjectSerialUtil.toByteSerialized(kd.fi.bcm.common.Pair.onePair((searchList.p1 - 1), searchList.p2)));
        } else if ("imagedown".equals(key)) {
            // Stepping down stops at the last index, e.g. index 2 of three hits.
            if (searchList.p2.size() <= 1 || searchList.p2.size() - 1 == searchList.p1) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("当前选中的是最后一条内容。", "DmSingleMemberF7_5", "fi-bcm-formplugin"));
                return;
            }
            findOrLoadRow(searchList.p2.getPair(searchList.p1 + 1), properties, queryParam);
            getPageCache().put("search_list",
                ObjectSerialUtil.toByteSerialized(kd.fi.bcm.common.Pair.onePair((searchList.p1 + 1), searchList.p2)));
        }
    }

    @SuppressWarnings("unchecked")
    protected void exitAndReturnMul(IDataModel model) {
        TreeEntryGrid treeEntryGrid = (TreeEntryGrid) this.getView().getControl(treeentryentity);
        int[] rows = treeEntryGrid.getSelectRows();
        DynamicObjectCollection c = new DynamicObjectCollection();
        DynamicObject[] selectRows = new DynamicObject[rows.length];
        for (int i = 0; i < rows.length; i++) {
            selectRows[i] = model.getEntryRowEntity(treeentryentity, rows[i]);
            c.add(model.getEntryRowEntity(treeentryentity, i));
        }
        for (int i = 0; i < rows.length; i++) {
            DynamicObject selectedRow = selectRows[i];
            if (selectedRow == null) {
                getView().close();
                return;
            }
            if (getControl("scope") != null) {
                selectedRow.set("scopeval", getModel().getValue("scope"));
            }
            // 非模型管理员时校验成员权限
            if (!Boolean.parseBoolean(this.getPageCache().get("isroot")) && !("bcm_accountmembertree".equals(getFormCustomParam(ENTITYNAME)))
                && StringUtils.isNotEmpty(this.getPageCache().get("permission"))) {
                Map<Long, Integer> permission =
                    (Map<Long, Integer>) ObjectSerialUtil.parseObject(this.getPageCache().get("permission"), Map.class);
                if (PermEnum.NOPERM.getValue() == permission.get(selectedRow.getLong("id"))) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("您没有当前操作对应的成员权限，请重新选择。", "DmSingleMemberF7_6", "fi-bcm-formplugin"));
                    return;
                }
            }
        }
        // The result is a map with the isalls value and the array of selected rows, sent as return
        // data and to the parent.
        Object isallsValue = getModel().getValue(isalls);
        Map<String, Object> resultMap = Maps.newHashMap();
        resultMap.put(isalls, isallsValue);
        resultMap.put("selectRows", selectRows);
        this.getView().setReturnData(resultMap);
        this.getView().returnDataToParent(resultMap);
        this.getView().close();

    }

    @Override
    public void entryRowDoubleClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowDoubleClick(evt);
        Object isMul = this.getView().getFormShowParameter().getCustomParam("isMul");
        if (isMul != null && Boolean.parseBoolean(isMul.toString())) {
            exitAndReturnMul(getModel());
        } else {
            exitAndReturn(getModel());
        }

    }

    /**
     * Returns hits as (member id, parent id) pairs: exact matches first, sorted by storage type
     * priority, then the root's partial match if any, then partial matches gathered child level by
     * child level in pre-order.
     */
    private PairList<Long, Long> findIndexListDeep(DimensionTree<String, DynamicObject> dimensionTreeRoot, List<Map<String, Object>> searchFields) {
        // 全字段对比查找
        PairList<Long, Long> findList = new PairList<>();
        // 完全匹配的结点
        List<DimensionSearchSort> fullMatch = new ArrayList<>();
        // The root's exact match goes into fullMatch here; its partial match is thrown away here
        // and added by preOrderTravel instead.
        addThisOneOrNot(dimensionTreeRoot, searchFields, fullMatch, Lists.newArrayList());
        preOrderTravel(dimensionTreeRoot, searchFields, fullMatch, findList);
        if (!CollectionUtils.isEmpty(fullMatch)) {
            // 先对全匹配的元素排序，保证它们排正序
            fullMatch.sort(Comparator.comparingInt(DimensionSearchSort::getIndex));
            List<kd.fi.bcm.common.Pair<Long, Long>> fullMatchList = new ArrayList<>(10);
            fullMatch.forEach(match -> fullMatchList.add(match.getPair()));
            // Exact matches go in front of every partial match; List.sort is stable, so ties keep
            // the tree order.
            findList.addAll(0, fullMatchList);
        }
        return findList;
    }

    /**
     * 先序遍历
     *
     * @param tempTreeNode 成员树
     * @param searchFields 搜索字段
     * @param fullMatch 完全匹配结点列表
     * @param findList 匹配结果列表
     */
    private void preOrderTravel(DimensionTree<String, DynamicObject> tempTreeNode, List<Map<String, Object>> searchFields,
        List<DimensionSearchSort> fullMatch, PairList<Long, Long> findList) {
        // 根节点单独匹配
        if (tempTreeNode.getParent() == null) {
            // The root is tested on its own; its exact match goes to a throwaway list, since
            // findIndexListDeep already recorded it.
            List<DimensionSearchSort> rootNode = new ArrayList<>();
            addThisOneOrNot(tempTreeNode, searchFields, new ArrayList<>(), rootNode);
            if (!rootNode.isEmpty()) {
                findList.add(rootNode.get(0).getPair());
            }
        }
        // Partial matches among the direct children are sorted by priority and added before
        // recursing, so siblings stay together ahead of their descendants.
        List<DimensionSearchSort> fuzzyMatch = new ArrayList<>();
        // 匹配当前节点的子节点
        for (DimensionTree<String, DynamicObject> child : tempTreeNode.getChildren()) {
            addThisOneOrNot(child, searchFields, fullMatch, fuzzyMatch);
        }
        // 子节点排序
        Collections.sort(fuzzyMatch, Comparator.comparingInt(DimensionSearchSort::getIndex));
        fuzzyMatch.forEach(fuzzy -> findList.add(fuzzy.getPair()));
        for (DimensionTree<String, DynamicObject> child : tempTreeNode.getChildren()) {
            preOrderTravel(child, searchFields, fullMatch, findList);
        }
    }


    @SuppressWarnings("unchecked")
    private void addThisOneOrNot(DimensionTree<String, DynamicObject> tempTreeNode, List<Map<String, Object>> searchFields
        , List<DimensionSearchSort> fullMatch, List<DimensionSearchSort> fuzzyMatch) {
        String name = tempTreeNode.getData().getString("name").toLowerCase();
        String number = tempTreeNode.getData().getString("number").toLowerCase();
        String storageType = tempTreeNode.getData().getString("storagetype");
        Long memberId = tempTreeNode.getData().getLong("id");
        Long parentId = tempTreeNode.getData().getLong("parent");
        for (Map<String, Object> searchField : searchFields) {
            // The search values are lowercased once per field so the substring test can compare
            // against lowercased text.
            Set<String> texts = ((List<String>) searchField.get("value")).stream()
                .map(text -> text.toLowerCase()).collect(Collectors.toSet());
            List<String> fieldNames = (List<String>) searchField.get("fieldName");
            // One field name searches only number or only name; two field names search both,
            // whichever two are given; any other count matches nothing.
            if (fieldNames.size() == 1) {
                if ("number".equals(fieldNames.get(0))) {
                    if (strEqualsTexts(number, texts)) {
                        storageTypeMatch(storageType, kd.fi.bcm.common.Pair.onePair(memberId, parentId), number, fullMatch);
                    } else if (strContainTexts(number, texts)) {
                        storageTypeMatch(storageType, kd.fi.bcm.common.Pair.onePair(memberId, parentId), number, fuzzyMatch);
                    }
                } else if ("name".equals(fieldNames.get(0))) {
                    if (strEqualsTexts(name, texts)) {
                        storageTypeMatch(storageType, kd.fi.bcm.common.Pair.onePair(memberId, parentId), number, fullMatch);
                    } else if (strContainTexts(name, texts)) {
                        storageTypeMatch(storageType, kd.fi.bcm.common.Pair.onePair(memberId, parentId), number, fuzzyMatch);
                    }
                }
            } else if (fieldNames.size() == 2) {
                if (strEqualsTexts(number, texts) || strEqualsTexts(name, texts)) {
                    storageTypeMatch(storageType, kd.fi.bcm.common.Pair.onePair(memberId, parentId), number, fullMatch);
                } else if (strContainTexts(number, texts) || strContainTexts(name, texts)) {
                    storageTypeMatch(storageType, kd.fi.bcm.common.Pair.onePair(memberId, parentId), number, fuzzyMatch);
                }
            }
        }
    }

    /**
     * 收起树搜索
     */
    private void searchMember(List<Map<String, Object>> searchFields) {
        BaseDataProperties properties = prepareProperties(false);
        if ("bcm_accountmembertree".equals(properties.entity)) {
            search4Account(searchFields);
            return;
        }
        // 首尾默认各加了个-1，是为了前/后一条内容的时候，都能取到接下来/上一条
        List<Integer> list = new ArrayList<>(10);
        list.add(-1);
        QueryParam queryParam = prepareBuildTree(properties);
        setCustomerFilter(queryParam);
        // dynamicObjects 包含了所有符合条件的成员
        DynamicObjectCollection dynamicObjects = queryDimDoc(queryParam, properties);
        DimensionTree<String, DynamicObject> searchTree =
            DimensionTree.createTreeFromDyn(dynamicObjects.toArray(new DynamicObject[0]));
        // The tree is built from the same filtered query that filled the grid, so each hit should
        // have a row to map to.
        PairList<Long, Long> findList = findIndexListDeep(searchTree, searchFields);
        DynamicObjectCollection collection = this.getModel().getEntryEntity(treeentryentity);
        // Hits without a matching grid row are skipped, so the row list can be shorter than the
        // hit list.
        findList.forEach(find -> {
            DynamicObject dynamicObject = collection.stream()
                .filter(c -> find.p1 == c.getLong("id")).findFirst().orElse(null);
            if (dynamicObject != null && StringUtils.isNotEmpty(dynamicObject.getString("seq"))) {
                String seq = dynamicObject.getString("seq");
                // seq，是分录中的行标号，从1开始，行索引index需要值-1
                list.add(Integer.parseInt(seq) - 1);
            }
        });
        // 末尾默认加了个-1
        list.add(-1);
        TreeEntryGrid treeEntry = (TreeEntryGrid) this.getControl(treeentryentity);
        // 大于2，是因为前后默认都添加了-1
        if (list.size() > 2) {
            this.getPageCache().put(ROWLIST, ObjectSerialUtil.toByteSerialized(list));
            // 第二个是第一个搜索到符合条件的内容
            int focusRow = list.get(1);
            this.getPageCache().put(FOCUS, ObjectSerialUtil.toByteSerialized(focusRow));
            int[] ids = TreeEntryEntityUtil.focus(getModel(), focusRow);
            // Row 0 is collapsed before the first hit's path is expanded and the row selected.
            treeEntry.collapse(0);
            treeEntry.expandOne(ids);
            treeEntry.selectRows(focusRow);
        } else {
            this.getView().showTipNotification(
                ResManager.loadKDString("暂无相关数据。", "DmSingleMemberF7_7", "fi-bcm-formplugin"));
        }
    }

    /**
     * Searches the whole account list from the shared cache, not only the rows loaded, then loads
     * the first hit's ancestors into the grid if needed.
     */
    private void search4Account(List<Map<String, Object>> searchFields) {
        BaseDataProperties properties = prepareProperties(false);
        QueryParam queryParam = prepareBuildTree(properties);
        setCustomerFilter(queryParam);
        // 查询所有科目
        DynamicObjectCollection dynamicObjects = getAccountDOFromCache(queryParam, properties);
        DimensionTree<String, DynamicObject> searchTree =
            DimensionTree.createTreeFromDyn(dynamicObjects.toArray(new DynamicObject[0]));
        PairList<Long, Long> findList = findIndexListDeep(searchTree, searchFields);
        if (findList.size() <= 0) {
            this.getView().showTipNotification(
                ResManager.loadKDString("暂无相关数据。", "DmSingleMemberF7_7", "fi-bcm-formplugin"));
            return;
        }
        // Index 0 marks the first hit as current for the arrow buttons.
        getPageCache().put("search_list", ObjectSerialUtil.toByteSerialized(kd.fi.bcm.common.Pair.onePair(0, findList)));
        // 第一个是第一个搜索到符合条件的内容
        findOrLoadRow(findList.getPair(0), properties, queryParam);
    }

    // 按存储类型确定排序优先级
    private void storageTypeMatch(String storageType, kd.fi.bcm.common.Pair<Long, Long> pair, String longNumber,
        List<DimensionSearchSort> match) {
        if (StorageTypeEnum.DYNAMIC.index.equals(storageType)) {
            match.add(new DimensionSearchSort(1, longNumber, pair));
        } else if (StorageTypeEnum.STORAGE.index.equals(storageType)) {
            match.add(new DimensionSearchSort(2, longNumber, pair));
        } else if (StorageTypeEnum.LABEL.index.equals(storageType)) {
            match.add(new DimensionSearchSort(2, longNumber, pair));
        } else if (StorageTypeEnum.UNSHARE.index.equals(storageType)) {
            match.add(new DimensionSearchSort(2, longNumber, pair));
        } else {
            match.add(new DimensionSearchSort(3, longNumber, pair));
        }
    }

    /**
     * True when any search text is a substring of str; an empty text set gives false.
     */
    private boolean strContainTexts(String str, Set<String> texts) {
        boolean flag = false;
        for (String text : texts) {
            if (str.toLowerCase(Locale.ENGLISH).contains(text)) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * True when str equals any search text, ignoring case.
     */
    private boolean strEqualsTexts(String str, Set<String> texts) {
        boolean flag = false;
        for (String text : texts) {
            if (str.equalsIgnoreCase(text)) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    // 定位搜索结果行，必要时逐级展开其上级节点
    @SuppressWarnings("unchecked")
    private void findOrLoadRow(kd.fi.bcm.common.Pair<Long, Long> e, BaseDataProperties properties, QueryParam queryParam) {
        Set<Long> expandList = getCachExpandList();
        Stack<Long> expendPath = new Stack<Long>();
        TreeEntryGrid treeEntry = (TreeEntryGrid) this.getControl(treeentryentity);
        // p2 is the parent id; if it is in the expanded set the hit's row is already loaded.
        if (!expandList.contains(e.p2)) {
            // 逐级展开找到指定节点
            expendPath.push(e.p2);
            // 记录路径
            long pid = e.p2.longValue();
            // Walks up until an expanded ancestor or id 0; e.g. hit M under C under expanded B
            // pushes only C.
            while (true) {
                IDNumberTreeNode pnode = MemberReader.findMemberById(getModelId(), properties.entity, Long.valueOf(pid)).getParent();
                pid = pnode == null ? 0 : pnode.getId();
                if (expandList.contains(pid) || pid == 0) {
                    break;
                }
                expendPath.push(pid);
            }
            // The whole path is marked expanded before the rows are inserted.
            cacheExpandList(expendPath.stream().mapToLong(Long::valueOf).toArray());
            List<Integer> expandRows = new ArrayList<>();
            TreeMultimap<Long, MemberIndex> multiMap = getAccountFromCache(queryParam, properties);
            Pair<List<String>, List<String>> propertiyPair = getPropertyList(properties);
            // Popping gives the highest ancestor first, which matters because a child's row only
            // exists once its parent's children have been inserted.
            while (!expendPath.isEmpty()) {
                pid = expendPath.pop().longValue();
                int insertIndex = findEntryIndex(pid);
                if (insertIndex > -1) {
                    expandRows.add(insertIndex);
                    // Children are inserted only when the first of them, by dseq, is not already
                    // in the grid, so a node loaded earlier is not loaded twice.
                    if (multiMap != null && multiMap.containsKey(pid)
                        && findEntryIndex(multiMap.get(pid).first().getDynObj().getLong("id")) < 0) {
                        TreeEntryEntityUtil.fillTreeEntryEntity4Virture(this.getView(), this.getModel(),
                            trans2DynamicObjectCollection(multiMap.get(pid)), propertiyPair.getLeft(),
                            propertiyPair.getRight(), insertIndex);
                    }
                }
            }
            treeEntry.expandOne(expandRows.stream().mapToInt(Integer::valueOf).toArray());
            this.getView().updateView(treeentryentity);
        }
        // 上级已展开，直接定位
        else {
            // The parent was already expanded, so the rows on the hit's path only need expanding.
            int[] eids = TreeEntryEntityUtil.focus(this.getModel(), findEntryIndex(e.p1));
            treeEntry.expandOne(eids);
        }
        // Selects the hit's row, or index -1 if it could not be found.
        treeEntry.selectRows(findEntryIndex(e.p1));
    }

    /**
     * A null input gives an empty collection.
     */
    private DynamicObjectCollection trans2DynamicObjectCollection(Collection<MemberIndex> coll) {
        DynamicObjectCollection colls = new DynamicObjectCollection();
        if (coll != null) {
            coll.forEach(e -> colls.add(e.getDynObj()));
        }
        return colls;
    }

    /**
     * Linear scan over the grid rows by id; returns the 0-based row index or -1 when absent.
     */
    private int findEntryIndex(Long findId) {
        int i = 0;
        DynamicObjectCollection entries = this.getModel().getEntryEntity(treeentryentity);
        for (DynamicObject o : entries) {
            if (findId == o.getLong("id")) {
                return i;
            }
            i++;
        }
        return -1;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            // 选择树方案改变
            case "cslscheme": {
                buildDimEntryTree();
                break;
            }
        }
    }

    /**
     * Rebuilds without init, so the combo and scheme control are left alone, then saves the chosen
     * scheme as the current user's selection for the model in the CM application.
     */
    private void buildDimEntryTree() {
        BaseDataProperties properties = prepareProperties(false);
        QueryParam queryParam = prepareBuildTree(properties);
        setCustomerFilter(queryParam);
        buildDimEntryTree(queryParam, properties);
        DynamicObject schemeDyn = (DynamicObject) this.getModel().getValue("cslscheme");
        if (schemeDyn != null) {
            UserSelectModel userSelectModel = new UserSelectModel();
            userSelectModel.setModel(properties.modelId);
            userSelectModel.setApplication(ApplicationTypeEnum.CM);
            userSelectModel.setOnlyModel(false);
            userSelectModel.setModifier(RequestContext.get().getUserId());
            userSelectModel.setCslScheme(schemeDyn.getString("id"));
            UserSelectUtil.savetUserSelect(userSelectModel);
        }
    }

    /**
     * True only when the parent view's entity is bcm_eb_report_list.
     */
    public boolean isBcmReportPage() {
        IFormView parentView = this.getView().getParentView();
        if (parentView != null && "bcm_eb_report_list".equals(parentView.getEntityId())) {
            return true;
        }
        return false;
    }

    @SuppressWarnings("unused")
    private static class MemberIndex {
        private String number;
        private String name;
        private DynamicObject dynObj;

        private MemberIndex(DynamicObject dynObj) {
            this.number = dynObj.getString("number").toLowerCase(Locale.ENGLISH);
            this.name = dynObj.getString("name").toLowerCase(Locale.ENGLISH);
            this.dynObj = dynObj;
        }

        private String getNumber() {
            return number;
        }

        private String getName() {
            return name;
        }

        private DynamicObject getDynObj() {
            return dynObj;
        }
    }

    /**
     * Subclass hook for extra comma-separated select fields; an empty result adds none.
     */
    protected String getFieldsFromSubClass() {
        return "";
    }

    /**
     * Subclass hook to append matching grid property and source field names; both lists must grow
     * together to stay paired by position.
     */
    protected void settingFromSubClass(List<String> propertyList, List<String> dynamicObjectPropertyList) {}
}
