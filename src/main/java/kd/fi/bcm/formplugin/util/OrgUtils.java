/*
 * Helpers for organisation members whose names depend on the consolidation structure and on dated
 * name-change records. getF7Id reads model, scenario, year and period selections from a page model
 * and feeds them to the no-merge org helpers. The two fuzzy-search methods rewrite the search
 * filter and the result rows of a bcm_entitymembertree picker, but only when its custom data
 * carries the fuzzy flag, a year number and a period id. changeOrgName2Dy, getOrgChangeName2Map
 * and getOrgChangeName form a chain that finds the name in force on a period's filter day and
 * applies it to members.
 */
package kd.fi.bcm.formplugin.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDException;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;

import org.apache.commons.collections4.CollectionUtils;

public class OrgUtils {
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(OrgUtils.class);
    private OrgUtils() {
    }
    public static final String ID = "id";
    /**
     * Key that a picker's custom data must contain before either fuzzy-search method changes
     * anything.
     */
    public static final String ORG_FUZZY_SEARCH_FLAG ="org_fuzzySearch_flag";

    /**
     * Takes model, scenario, year and period from the page's F7 fields of those names; any field
     * left empty is passed on as null.
     */
    public static DynamicObjectCollection dealNoMergeOrgList(DynamicObjectCollection doc, IDataModel pageModel) {
        Long modelId = getF7Id(pageModel, "model");
        Long scenarioId = getF7Id(pageModel, "scenario");
        Long yearId = getF7Id(pageModel, "year");
        Long periodId = getF7Id(pageModel, "period");
        return OrgServiceHelper.dealNoMergeOrgList(doc, modelId, scenarioId, yearId, periodId);
    }

    public static void dealNoMergeOrgs(DynamicObjectCollection doc, IDataModel pageModel, OrgTreeNode root) {
        Long modelId = getF7Id(pageModel, "model");
        Long yearId = getF7Id(pageModel, "year");
        Long scenarioId = getF7Id(pageModel, "scenario");
        Long periodId = getF7Id(pageModel, "period");
        OrgServiceHelper.dealNoMergeOrgs(doc, modelId, scenarioId, yearId, periodId, root);
    }

    /**
     * Returns the selected object's id. It returns null when the field is empty, when the id is 0
     * or when reading throws a KDException, which is logged. For example, a selected object with
     * id 0 yields null, not 0.
     */
    public static Long getF7Id(IDataModel pageModel, String f7Number) {
        Long f7SelectId = null;
        try {
            DynamicObject dy = (DynamicObject) pageModel.getValue(f7Number);
            if (dy == null) {
                return null;
            }
            f7SelectId = dy.getLong(ID);
        } catch (KDException e) {
            log.error("error", e);
        }

        return f7SelectId == null || f7SelectId == 0L ? null : f7SelectId;
    }

    /*
     * 适用于组织维度_组织名称受合并结构影响，获取所有变更后得名称（模糊搜索匹配组织）
     * @param evt  事件源
     * @param modelId 模型
     */
    public static void resetBasedataFuzzySearchQFilter2Org(BeforeF7SelectEvent evt, long modelId) {
        // Only single-member pickers over bcm_entitymembertree are handled; any other source
        // leaves the filter untouched.
        if (!(evt.getSource() instanceof BasedataEditSingleMemberF7)
                || !"bcm_entitymembertree".equals(((BasedataEditSingleMemberF7) evt.getSource()).getEntity())) {
            return;
        }
        BasedataEditSingleMemberF7 f7 = (BasedataEditSingleMemberF7) evt.getSource();
        
        Map<String, Object> customData = f7.getCustomData();
        if (customData == null || !customData.containsKey(ORG_FUZZY_SEARCH_FLAG)
                || customData.get("yearNum") == null || customData.get("periodId") == null) {
            return;
        }
        
        QFilter searchFilter = f7.getSearchFilter();
        // Only "ftlike" full-text filters are rewritten.
        if (searchFilter == null || !searchFilter.isCP("ftlike")) {
            return;
        }
        String value = (String) searchFilter.getValue();
        // The value has the form "fields#text". For example, "number,name#abc" splits into
        // ["number,name", "abc"] and is rewritten as "number#abc". A text that itself contains #
        // yields more than two parts, and the method then returns with the filter unchanged.
        String[] vals = value.split("#");
        // 处理提交的模糊搜索条件，只保留number和模糊搜索内容
        if (vals.length == 2) { // 只处理一个模糊搜索条件情况
            // vals[0] 既有number 又有name ,这里去掉name
            String keys = Arrays.stream(vals[0].split(",")).filter(e -> !e.equals("name"))
                    .collect(Collectors.joining(","));
            searchFilter.__setValue(keys + "#" + vals[1]);
        } else {
            return;
        }

        DynamicObject modelDo = EntityVersioningUtil.getModelFilter(modelId);
        DynamicObject periodDo = EntityVersioningUtil.getPeriodFilter(customData.get("periodId"));
        // lastDate is the filter day derived from the model, the year number and the period;
        // name-change records are tested against this day.
        Date lastDate = EntityVersioningUtil.getFilterDay(false, modelDo, (String) customData.get("yearNum"), periodDo);

        // Matches name-change records whose name contains the search text; less keeps only records
        // in force on lastDate, meaning already effective and either not expired or open-ended.
        QFilter qf = new QFilter("namechangerds.namerds", "like", "%" + vals[1] + "%");
        QFilter less = new QFilter("namechangerds.nameeffdate", "<=", lastDate)
                .and(new QFilter("namechangerds.nameexpdate", ">=", lastDate)
                        .or("namechangerds.nameexpdate", "is null", null));
        // Extends the number search with the in-force renamed names, and also admits members whose
        // name or number contains the text and whose isexchangerate is '1'.
        searchFilter.or(qf).and(less)
                .or(new QFilter("name", "like", "%" + vals[1] + "%")
                        .or("number", "like", "%" + vals[1] + "%").and("isexchangerate", "=", '1'));

    }

    /*
     * 适用于组织维度_组织名称受合并结构影响，获取所有变更后得名称（模糊搜索匹配组织）
     * @param modelId 模型
     * @param customData 选择器得自定义数据
     * @param queryData 长期维度基础数据 id、number、name 列表
     * @return 获取修改后得queryData , id、number、name 列表
     */
    public static List<Object> resetBasedataFuzzySearchResult2Org(long modelId, Map<String, Object> customData,
            List<Object> queryData) {
        // Returns queryData unchanged when it is empty or the picker's custom data lacks the flag,
        // year number or period id.
        if (CollectionUtils.isEmpty(queryData) || customData == null
                || !customData.containsKey(ORG_FUZZY_SEARCH_FLAG) || customData.get("yearNum") == null 
                || customData.get("periodId") == null) {
            return queryData;
        }
        // Each row is a list of id, number and name, and is wrapped in a bcm_entitymembertree
        // object so that filterOrgsByMergeStruct can work on it.
        List<DynamicObject> collect = queryData.stream().map(e -> (List<String>) e).map(e -> {
            DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_entitymembertree");
            dy.set(ID, e.get(0));
            dy.set("number", e.get(1));
            dy.set("name", e.get(2));
            return dy;
        }).collect(Collectors.toList());
        
        // scenarioId is cast and unboxed directly, so it must be present as a Long, while periodId
        // is converted through LongUtil.toLong.
        FilterOrgStructParam param = new FilterOrgStructParam(modelId, (long) customData.get("scenarioId"),
                customData.get("yearNum").toString(), LongUtil.toLong(customData.get("periodId")));
        
        EntityVersioningUtil.filterOrgsByMergeStruct(param, collect);
        // Rows are rebuilt from the objects after filtering, with the id now read back as a
        // string.
        queryData = collect.stream().map(e -> Arrays.asList(e.getString(ID), e.getString("number"), e.getString("name")))
                .collect(Collectors.toList());
        return queryData;
    }

    /**
     * 组织成员存在变更记录，按照年月获取变更后的名称
     * @param modelId 模型ID
     * @param fyId 财年ID 
     * @param periodId 期间ID 
     * @param orgs 组织成员
     * @return Collection<DynamicObject> 名称已替换为变更后名称的组织成员
     */
    public static Collection<DynamicObject> changeOrgName2Dy(long modelId,long fyId, long periodId, Collection<DynamicObject> orgs,String entityKey,boolean isClone) {
        // entityKey points at a nested member. For example, "entity" reads "entity.id" and writes
        // "entity.name"; an empty key uses "id" and "name".
        String keyid = StringUtils.isNotEmpty(entityKey) ? entityKey+".id" :"id";
        String keyName= StringUtils.isNotEmpty(entityKey) ? entityKey+".name" :"name";
        List<Object> orgIds = orgs.stream().map(e ->e.getLong(keyid)).collect(Collectors.toList());
        Map<Long, String> id2NumMap = getOrgChangeName2Map(modelId,fyId,periodId,orgIds);
        // With no name changes in force, the input collection itself is returned.
        if (id2NumMap.isEmpty()) {
            return orgs;
        }
        CloneUtils cloneUtils = new CloneUtils(true, false);
        
        return orgs.stream().map(e -> {
            String name = id2NumMap.get(e.getLong(keyid));
            DynamicObject clone = e;
            if (StringUtils.isNotEmpty(name)) {
                // Only members with a changed name are touched. With isClone they are cloned so
                // the caller's objects keep their old name; otherwise they are renamed in place.
                clone= isClone ? (DynamicObject) cloneUtils.clone(e) : e;
                clone.set(keyName, name);
            }
            return clone;
        }).collect(Collectors.toList());
    }

    
    /**
     * 组织成员存在变更记录，按照年月获取变更后的名称
     * @param modelId 模型ID
     * @param fyId 财年ID 
     * @param periodId 期间ID 
     * @param orgIds 组织成员IDS
     * @return Map<Long, String> << 成员ID,组织成员名称>>
     */
    public static  Map<Long, String> getOrgChangeName2Map(long modelId,long fyId,  long periodId, Collection<Object> orgIds) {
        // A zero fiscal year or period skips the query and returns an empty map. If several
        // records for one id match, the row read last wins.
        Map<Long, String> id2NumMap = new HashMap<>(orgIds.size());
        if (fyId == 0 || periodId == 0) {
            return id2NumMap;
        }
        getOrgChangeName(modelId,fyId, periodId,orgIds, (id, number) -> {
            id2NumMap.put(id, number);
        });
        return id2NumMap;
    }
    
    /**
     * @param modelId 模型ID
     * @param fyId 财年ID 
     * @param periodId 期间ID 
     * @param orgIds 组织成员IDS
     * @param consumer 最终返回<id,name> 数据接口
     */
    public static void getOrgChangeName(long modelId,long fyId,  long periodId, Collection<Object> orgIds,BiConsumer<Long, String> consumer) {
        
        QFilter qf= new QFilter("id","in",orgIds);
        
        DynamicObject modelDo = EntityVersioningUtil.getModelFilter(modelId);
        DynamicObject periodDo = EntityVersioningUtil.getPeriodFilter(periodId);
        // The fiscal year's number is looked up by fyId because the filter-day calculation takes
        // the year number rather than its id.
        Date lastDate = EntityVersioningUtil.getFilterDay(false, modelDo, MemberReader.findFyMemberById(modelId, fyId).getNumber(), periodDo);
        // The filter is effective date on or before the date, and either no expiry date or
        // expiry date on or after the date.
        QFilter firstQf = new QFilter("namechangerds.nameeffdate", "<=", lastDate); // 生效日期小于等于筛选日期
        QFilter lastQf = new QFilter("namechangerds.nameexpdate", ">=", lastDate); // 失效日期大于等于筛选日期
        lastQf.or("namechangerds.nameexpdate","is null",null);
        firstQf.and(lastQf);
        
        qf.and(firstQf);
        // Yields one row per member and name-change record in force on lastDate, with the changed
        // name exposed as "name"; try-with-resources closes the DataSet.
        try (DataSet ds = QueryServiceHelper.queryDataSet("orgchangeName", "bcm_entitymembertree", "id,namechangerds.namerds as name", qf.toArray(), null, -1)) {
            ds.forEachRemaining(e -> {
                consumer.accept(e.getLong("id"), e.getString("name"));
            });
        }
    }
}
