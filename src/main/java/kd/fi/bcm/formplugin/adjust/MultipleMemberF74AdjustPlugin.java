/*
 * Backs a multi-select org picker that shares the adjustment or elimination entries passed in as
 * the "ids" custom parameter with further organizations. On open it caches each adjustment's
 * number against its owning org and that org's scheme. Checking a tree node reads that cache and
 * the share mapping, and it refuses an org whose process status is submitted. The share mapping
 * comes from CslSchemeUtils and is kept in the page cache. On every read, the orgs moved into the
 * selected grid are appended to it. The two buttons check the selection, the currency settings and
 * any scheme conflicts, then pass the mapping to AdjustOperationThreadHelper.shareAdjustOperation
 * in cover or create mode.
 */
package kd.fi.bcm.formplugin.adjust;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.operation.AdjustOperationThreadHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.cslscheme.CslSchemeUtils;
import kd.fi.bcm.formplugin.cslscheme.RptAdjustEntryCopyHelper;
import kd.fi.bcm.formplugin.database.MultipleMemberF7BasePlugin;
import kd.fi.bcm.formplugin.dimensionnew.ChangeTypeMemberEdit;

/**
 * 调整抵消分录共享组织多选界面
 *
 */
public class MultipleMemberF74AdjustPlugin extends MultipleMemberF7BasePlugin {
    /**
     * Page-cache key for the serialized map from adjustment number to its owning org id and that
     * org's scheme id.
     */
    private static final String cache_org = "cache_org";
    /**
     * Page-cache key for the serialized mapping of adjustment id to share org ids, as returned by
     * CslSchemeUtils before any grid rows are added.
     */
    private static final String cache_commonSetting = "cache_commonSetting";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Fills the cache when the form opens, so later node checks can read it without querying.
        putAdjustOrg2Cache();
    }

    private void putAdjustOrg2Cache(){
        getOrCreateAdjust2OrgMappingFromCache();
    }

    /**
     * Returns a map from adjustment number to (owning org id, owning org scheme id). It is read
     * from the page cache, or built by one query over the "ids" parameter and then cached. For
     * example, an adjustment numbered A01 owned by org 10 in scheme 5 yields A01 -> (10, 5). If
     * the parameter is absent, an empty map is returned and nothing is cached, so the next call
     * queries again.
     */
    private Map<String, Pair<Long, Long>> getOrCreateAdjust2OrgMappingFromCache(){
        Map<String, Pair<Long, Long>> cache = Maps.newHashMap();
        IPageCache pageCache = this.getPageCache();
        String cacheString = pageCache.get(cache_org);
        if (StringUtils.isEmpty(cacheString)){
            JSONArray ids = (JSONArray) this.getView().getFormShowParameter().getCustomParam("ids");
            if (ids!=null) {
                DynamicObjectCollection query = QueryServiceHelper.query("bcm_rptadjust", "id, number, belongorg.id, belongorg.cslscheme", new QFilter("id", QCP.in, ids).toArray());
                // The lambda needs an effectively final reference, hence this alias of cache.
                Map<String, Pair<Long, Long>> _cache = cache;
                query.forEach(q->_cache.put(q.getString("number"), Pair.onePair(q.getLong("belongorg.id"), q.getLong("belongorg.cslscheme"))));
                pageCache.put(cache_org, ObjectSerialUtil.toByteSerialized(cache));
            }
        }else {
            cache = (Map<String, Pair<Long, Long>>) ObjectSerialUtil.deSerializedBytes(cacheString);
        }
        return cache;
    }

    @Override
    public void click(EventObject evt) {
        this.setCurrentTabPage();
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        IDataModel model = this.getModel();
        // deloneb removes the rows selected in the grid of chosen orgs; when none is selected it
        // only shows a tip.
        if(key.equals("deloneb")){
            EntryGrid eg = (EntryGrid) this.getControl(entryentity);
            int[] rows = eg.getEntryState().getSelectedRows();
            if(rows.length<=0){
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u64cd\u4f5c\u6570\u636e\u884c\u3002","MultipleMemberF74AdjustPlugin_2","fi-bcm-formplugin"));
                return;
            }
            model.deleteEntryRows(entryentity, rows);
        } else if(key.equals("btn_covernew")){
            this.coverNew();
        } else if(key.equals("btn_createnew")){
            // Create mode is refused with a tip when canCreateNew finds a scheme conflict with the
            // existing share orgs; cover mode skips that check.
            if (canCreateNew()) {
                this.createNew();
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("\u65b0\u589e\u7684\u5171\u4eab\u7ec4\u7ec7\u4e0e\u539f\u5173\u8054\u5171\u4eab\u5b58\u5728\u51b2\u7a81\uff0c\u8bf7\u68c0\u67e5", "MultipleMemberF74AdjustPlugin_3", "fi-bcm-formplugin"));
            }
        } else {
            super.click(evt);
        }
    }

    private void coverNew(){
        this._createNew(true);
    }

    /**
     * Shared body of both buttons. isCover is true for btn_covernew and false for btn_createnew,
     * and it is passed unchanged to the share operation. checkIllegal throws first when the grid
     * of chosen orgs is empty.
     */
    private void _createNew(boolean isCover){
        checkIllegal();
        JSONArray ids = (JSONArray) this.getView().getFormShowParameter().getCustomParam("ids");

        //获取共享组织Ids
        Multimap<Long, Long> adjustShareOrgIdsMapping = getAdjustShareOrgIdsMapping(ids);

        //获取自定义数据
        Map<String,Object> customData = (Map<String, Object>) getFormCustomParam("customData");
        Map<String, Long> commonDims = (Map<String, Long>) this.getFormCustomParam("commonDim");
        long modelId = (Long)this.getFormCustomParam("modelId");
        // yearId and periodId must be set before checkCopyEntryByExchange runs, because it reads
        // them from this map.
        customData.put("yearId", commonDims.get("year"));
        customData.put("periodId", commonDims.get("period"));
        customData.put("scenarioId", commonDims.get("scenario"));

        //检验按外币取数
        checkCopyEntryByExchange(adjustShareOrgIdsMapping, customData, modelId);

        //获取汇率折算差的变动类型
        DynamicObject changeType = null;
        // When the model uses entry exchange rates, a change-type document is required. Without it
        // the method shows a tip and stops before sharing anything; otherwise changeType stays
        // null in customData.
        if (RptAdjustEntryCopyHelper.isEntryExchangeRate(this.getModelId())) {
            changeType = ChangeTypeMemberEdit.getChangetypeDoc(this.getModelId());
            if (changeType == null) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("\u8be5\u4f53\u7cfb\u4e0d\u5b58\u5728\u7528\u4e8e\u751f\u6210\u6c47\u7387\u6298\u7b97\u5dee\u7684\u53d8\u52a8\u7c7b\u578b\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u5728\u7ef4\u5ea6\u7ba1\u7406-\u53d8\u52a8\u7c7b\u578b\u4e2d\u5904\u7406\u3002",
                        "MultipleMemberF74AdjustPlugin_4", "fi-bcm-formplugin")));
                return;
            }
        }
        customData.put("changeType", changeType);

        // An empty mapping only shows a tip and leaves the form open. Otherwise the share runs,
        // the parent receives "success" and the form closes.
        if(adjustShareOrgIdsMapping.isEmpty()){
            this.getView().showTipNotification(ResManager.loadKDString("\u65e0\u53ef\u5171\u4eab\u8c03\u6574\u62b5\u6d88\u5206\u5f55\u3002", "MultipleMemberF74AdjustPlugin_5", "fi-bcm-formplugin"));
        } else {
            Map<String, Object> f7Map = new HashMap<>();
            f7Map.put("model", modelId);
            f7Map.put("scenario", commonDims.get("scenario"));
            f7Map.put("year", commonDims.get("year"));
            f7Map.put("period", commonDims.get("period"));
            //调整分录共享操作
            AdjustOperationThreadHelper.shareAdjustOperation(f7Map, isCover, adjustShareOrgIdsMapping, customData);
            f7Map.put("adjustIds", ids);
            this.getView().returnDataToParent("success");
            this.getView().close();
        }
    }

    //校验按外币取数
    private void checkCopyEntryByExchange(Multimap<Long, Long> adjustShareOrgIdsMapping, Map<String,Object> paramMap, long modelId){
        //获取默认汇率设置
        DynamicObject defaultRate = BusinessDataServiceHelper.loadSingleFromCache("bcm_adjustconvertset", new QFBuilder("model", QCP.equals, modelId).toArray());
        // Falls back to ClosingRate when the model has no convert setting; only EntryExchangeRate
        // triggers the check below. queryOne returns a single adjustment's owning org, which
        // serves as the source org for every target, and the method returns early when no row is
        // found.
        String rateNumber = defaultRate != null ? defaultRate.getString("defaultrate") : "ClosingRate";
        //获取调整分录所属组织
        DynamicObject adjustHeader = QueryServiceHelper.queryOne("bcm_rptadjust", "belongorg.id",
                new QFBuilder("id", QCP.in, adjustShareOrgIdsMapping.keySet()).toArray());
        if(adjustHeader == null){
            return;
        }
        //来源组织
        Long sourceOrgId = adjustHeader.getLong("belongorg.id");
        // Each of these dimension fields must be filled in the foreign-currency exchange setting.
        List<String> dimensionNums = Lists.newArrayList(new String[]{"account", "changetype", "mycompany", "internalcompany","multigaap","dim1","dim2","dim3","dim4","dim5","dim6"});

        //来源组织币种
        DynamicObject sourceCurrency = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(sourceOrgId,
                (Long) paramMap.get("yearId"),
                (Long) paramMap.get("periodId"));
        //确定组织本位币
        Collection<Long> targetOrgIds = adjustShareOrgIdsMapping.values();
        // Each target org is checked against the source org. If its base currency differs and the
        // rate is EntryExchangeRate, the exchange setting is loaded. A KDBizException then aborts
        // the whole share if that setting is missing or any listed dimension is null.
        targetOrgIds.forEach(d -> {
            DynamicObject targetCurrency = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(d,
                    (Long) paramMap.get("yearId"),
                    (Long) paramMap.get("periodId"));
            if ("EntryExchangeRate".equals(rateNumber) && sourceCurrency.getLong("id") != targetCurrency.getLong("id")) {
                DynamicObject exchange = RptAdjustEntryCopyHelper.queryEntryExChange(modelId);
                dimensionNums.forEach(e -> {
                    if (exchange == null || exchange.get(e) == null) {
                        throw new KDBizException(ResManager.loadKDString("\u5916\u5e01\u62a5\u8868\u6298\u7b97\u5dee\u8bbe\u7f6e\u4e2d\u7684\u7ef4\u5ea6\u6570\u636e\u4e0d\u80fd\u4e3a\u7a7a",
                                "MultipleMemberF74AdjustPlugin_6", "fi-bcm-formplugin"));
                    }
                });
            }
        });
    }

    //从缓存或查询数据库中获取共享组织数据结构
    private Multimap<Long, Long> getAdjustShareOrgIdsMapping(JSONArray ids) {
        Multimap<Long, Long> commonSetting=null;
        IPageCache pageCache = this.getPageCache();
        // The cache holds only the base mapping from CslSchemeUtils, because it is stored before
        // the grid rows are appended. Each call therefore starts from that base and appends the
        // current rows afresh.
        String commonSettingCacheSerial = pageCache.get(cache_commonSetting);
        if(StringUtils.isEmpty(commonSettingCacheSerial)){
            Map<String, Long> commonDims = (Map<String, Long>) this.getFormCustomParam("commonDim");
            // Writes the model id into the commonDim custom parameter map itself before passing it
            // on.
            commonDims.put("model", this.getModelId());
            commonSetting = CslSchemeUtils.getCommonSettingOrgs(ids, commonDims);
            pageCache.put(cache_commonSetting, ObjectSerialUtil.toByteSerialized(commonSetting));
        }else {
            commonSetting = (Multimap<Long, Long>) ObjectSerialUtil.deSerializedBytes(commonSettingCacheSerial);
        }

        //基于选择数据追加共享组织Ids
        DynamicObjectCollection entryEntityDynCollection = this.getModel().getEntryEntity(entryentity);
        Multimap<Long, Long> commonSettingTemp = commonSetting;
        // Each row's mid1 is paired with every adjustment id. For example, ids [1, 2] and rows
        // with mid1 7 and 8 add 1->7, 1->8, 2->7 and 2->8.
        if (entryEntityDynCollection.size()>0){
            entryEntityDynCollection.forEach(e ->{
                ids.forEach(r->{
                    commonSettingTemp.put((Long) r,e.getLong("mid1"));
                });
            });
        }
        return commonSetting;
    }

    private void createNew(){
        this._createNew(false);
    }


    /**
     * 新增共享组织的成员不可属于已有共享组织所在的齐高方案
     */
    private boolean canCreateNew() {
        // Returns false when two conditions meet. First, an org already sharing these adjustments
        // is no longer in the mapping. Second, that org's member lies in a scheme that also holds
        // a member of an org now in the mapping. Returns true when the adjustments have no
        // existing share orgs.
        JSONArray ids = (JSONArray) this.getView().getFormShowParameter().getCustomParam("ids");
        Multimap<Long, Long> adjustShareOrgIdsMapping = getAdjustShareOrgIdsMapping(ids);
        Map<Long, Long> existsCreateOrgs = getExistsCreateOrgs(ids);
        if (existsCreateOrgs.size() > 0) {
            Set<Long> currentOrgs = Sets.newHashSet();
            adjustShareOrgIdsMapping.forEach((k, v) -> {
                // Removing the current orgs leaves existsCreateOrgs holding only the existing
                // share orgs that are absent from the new mapping.
                if (existsCreateOrgs.containsKey(v)) {
                    existsCreateOrgs.remove(v);
                }
                currentOrgs.add(v);
            });

            if (currentOrgs.size() > 0) {
                // Three lookups follow. The first finds the members of the remaining existing
                // orgs, and the second finds every tree node of those members to collect their
                // schemes. The third finds the members of the current orgs, which are then tested
                // for a node in any of those schemes.
                DynamicObjectCollection belongorgs = QueryServiceHelper.query("bcm_entitymembertree", "member", new QFilter("id", QCP.in, existsCreateOrgs.keySet()).toArray());
                belongorgs = QueryServiceHelper.query("bcm_entitymembertree", "cslscheme, member", new QFilter("member", QCP.in, belongorgs.stream().map(v -> v.getLong("member")).collect(Collectors.toSet())).toArray());
                if (belongorgs != null && belongorgs.size() > 0) {
                    Set<Long> cslSchemes = belongorgs.stream().map(v -> v.getLong("cslscheme")).collect(Collectors.toSet());
                    belongorgs = QueryServiceHelper.query("bcm_entitymembertree", "member", new QFilter("id", QCP.in, currentOrgs).toArray());
                    return !QueryServiceHelper.exists("bcm_entitymembertree", new QFilter("member", QCP.in, belongorgs.stream().map(v -> v.getLong("member")).collect(Collectors.toSet())).and(new QFilter("cslscheme", QCP.in, cslSchemes)).toArray());
                }
            }
        }

        return true;
    }

    private void checkIllegal(){
        DynamicObjectCollection entryEntityDynCollection = this.getModel().getEntryEntity(entryentity);
        // Sharing needs at least one org in the selected grid; the exception stops either button
        // before any query runs.
        if(entryEntityDynCollection.size()<=0){
            throw new KDBizException(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u7ec4\u7ec7\u5e76\u79fb\u5165\u5df2\u9009\u533a\u540e\u518d\u64cd\u4f5c", "MultipleMemberF74AdjustPlugin_7", "fi-bcm-formplugin"));
        }
    }
    //获取已存在的共享组织，key与value均为共享组织Id
    private Map<Long, Long> getExistsCreateOrgs(JSONArray ids){
        DynamicObjectCollection queryCollection = QueryServiceHelper.query("bcm_rptadjust",
                "id, shareentry.id, shareentry.shareorg, shareentry.shareadjust, shareentry.seq",
                new QFilter("id", QCP.in, ids).toArray());
        Map<Long,Long> result = Maps.newHashMap();
        // Values equal keys, so the map acts as a set of share org ids found on the adjustments'
        // share entries; duplicates collapse into one key.
        queryCollection.forEach(r->result.put(r.getLong("shareentry.shareorg"), r.getLong("shareentry.shareorg")));
        return result;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView tree = this.getControl("membertreeap");
        // Acts only when a node is checked and isAllowCheck rejects it, in which case the check is
        // undone.
        tree.addTreeNodeCheckListener(eo->{
            String nodeId = (String) eo.getNodeId();
            if(eo.getChecked() && !isAllowCheck(nodeId)){
                tree.uncheckNode(nodeId); //取消选中
            }
        });
        this.addClickListeners("btn_covernew", "btn_createnew");
    }

    //校验所选节点关联组织的流程状态是否允许勾选
    private boolean isAllowCheck(String nodeId){
        this.setCurrentTabPage();
        // Gathers every org whose tree row is needed: the checked nodes, the node being checked,
        // every org in the share mapping and every adjustment's owning org.
        Set<Long> selectedOrgIds = Sets.newHashSet();

        TreeView tree = this.getControl("membertreeap");
        List<String> checkedNodeIds = tree.getTreeState().getCheckedNodeIds();
        if(checkedNodeIds.size()>0){
            checkedNodeIds.forEach(c->selectedOrgIds.add(Long.valueOf(c)));
        }

        Long shareOrgId = Long.valueOf(nodeId);
        selectedOrgIds.add(shareOrgId);

        JSONArray ids = (JSONArray) this.getView().getFormShowParameter().getCustomParam("ids");
        Multimap<Long, Long> adjustShareOrgIdsMapping = getAdjustShareOrgIdsMapping(ids);
        adjustShareOrgIdsMapping.forEach((k,v)->{
            selectedOrgIds.add(v);
        });

        Set<Long> sourceOrgs = Sets.newHashSet();
        Map<String, Pair<Long, Long>> adjustBelongsOrgs = getOrCreateAdjust2OrgMappingFromCache();
        adjustBelongsOrgs.forEach((k,v)->{
            sourceOrgs.add(v.p1);
            selectedOrgIds.add(v.p1);
        });


        //获取选择Id关联的齐高Id
        DynamicObjectCollection belongorgs = CslSchemeUtils.getAllEntityContainShareDynCollection(selectedOrgIds);
        //齐高方案Id与名称映射
        Map<Long, String> id2NameMapping = Maps.newHashMap();
        //成员Id与组织Id映射
        Multimap<Long, Long> member2DynMapping = ArrayListMultimap.create();
        long selectNodeMemberId = 0;
        // The row whose id is the node gives its member. All other rows are grouped by member, so
        // nodes of the same member in other schemes can be found.
        for (DynamicObject temp : belongorgs) {
            if(StringUtils.equals(temp.getString("id"), nodeId)){
                selectNodeMemberId = temp.getLong("member");
            }else {
                member2DynMapping.put(temp.getLong("member"), temp.getLong("id"));
                id2NameMapping.put(temp.getLong("cslscheme"), temp.getString("name"));
            }
        }
        // Keyed by row id; toMap throws IllegalStateException if two rows share an id.
        Map<Long, DynamicObject> id2DynMapping = belongorgs.stream().collect(Collectors.toMap(k->k.getLong("id"), v->v));

        DynamicObject share = id2DynMapping.get(shareOrgId);
        Long shareSchemeId = share.getLong("cslscheme");
        String tip = id2NameMapping.get(shareSchemeId);

        // ArrayListMultimap returns a live, possibly empty collection for a member, so the node's
        // own org is added alongside that member's other nodes. selectNodeMemberId stays 0 when no
        // row matches the node.
        Collection<Long> selectNodeContainsShareCollection = member2DynMapping.get(selectNodeMemberId);
        if(selectNodeContainsShareCollection == null){
            selectNodeContainsShareCollection = Sets.newLinkedHashSet();
        }
        selectNodeContainsShareCollection.add(shareOrgId);
        //流程
        Map<String, Long> commonDims = (Map<String, Long>) this.getFormCustomParam("commonDim");
        // Statuses are read for the model, scenario, year and period held in commonDim. If any
        // org's flow or convert flow is submitted, a tip naming the first org of the collection is
        // shown and the check is refused.
        Map<Long, McStatus> batchGetMcStatus = McStatus.batchGetMcStatus(commonDims.get("model"), Lists.newArrayList(selectNodeContainsShareCollection), commonDims.get("scenario"), commonDims.get("year"), commonDims.get("period"));
        if(batchGetMcStatus.values().stream().anyMatch(status->status.getFlow().isSubmit() || status.getConvertFlow().isSubmit())){
            this.getView().showTipNotification(String.format(ResManager.loadKDString("%s\u7ec4\u7ec7\u6d41\u7a0b\u72b6\u6001\u4e3a\u5df2\u63d0\u4ea4\uff0c\u4e0d\u5141\u8bb8\u518d\u751f\u6210\u5171\u4eab\u5206\u5f55\u3002", "MultipleMemberF74AdjustPlugin_8", "fi-bcm-formplugin"), id2DynMapping.get(selectNodeContainsShareCollection.iterator().next()).getString("name")));
            return false;
        }
        return true;
    }

    //不做方案控制
    @Override
    protected void cslSchemeCtrl() {
    }

}
