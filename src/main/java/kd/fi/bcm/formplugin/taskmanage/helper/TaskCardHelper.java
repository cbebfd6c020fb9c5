/*
 * Serves the consolidation workbench cards in two ways: it finds card pages and pushes values into
 * them, and it counts merge statuses and return counts for those cards. Card pages are located
 * through two JSON maps in the parent page cache: one maps card id to card config, which holds
 * "cardformnum", and one maps card id to page id. refreshRelaCard and existCard resolve the live
 * card views from the main view through those page ids. countMergeStatus and queryMergeBackData
 * build the org tree under the FixedItem entity, turn each org into a row map of statuses, then
 * group or rank those rows.
 */
package kd.fi.bcm.formplugin.taskmanage.helper;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.mergecontrol.MergeStatusService;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.taskmanage.enums.MergeStatusEnum;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AdjustTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StageOpTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 合并作业台卡片 Helper 类
 *
 */
public class TaskCardHelper {

    /**
     * Card layout form ids, matched against the "cardformnum" value stored in each card config.
     */
    public final static String FORM_CARD_MERGEMONITOR = "bcm_card_mergemonitor";
    public final static String FORM_CARD_MERGESTATUSCOUNT = "bcm_card_mergestatuscount";
    public final static String FORM_CARD_MERGEBACKRANK = "bcm_card_mergebackrank";
    public final static String FORM_CARD_TASKCONTEXTF7 = "bcm_card_taskcontextf7";
    public final static String FORM_CARD_TASKPROGRESS = "bcm_card_taskprogress";
    public final static String FORM_CARD_TASKPROGRESSLIST = "bcm_card_taskprogresslist";

    /**
     * Field key that refreshRelaCard sets to the current millis when no dimensions are given, so
     * the card model sees a changed value and refreshes.
     */
    public static final String REFRESHTIME = "refreshtime";

    // 需要批量传参查询的状态
    private static final List<MergeStatusEnum> BatchMcStatus = Lists.newArrayList(
            MergeStatusEnum.COL_FLOWSTATUS,
            MergeStatusEnum.COL_PCFLOWSTATUS,
            MergeStatusEnum.COL_CALCULATESTATUS,
            MergeStatusEnum.COL_PCCALCULATESTATUS,
            MergeStatusEnum.COL_ARCHIVESTATUS
    );
    /**
     * Row key holding the id of the org's ec merge data; queryMergeControlEntity sets it only when
     * that data exists, and queryMergeBackData uses its presence to pick rows.
     */
    private static final String MERGEDATAID_EC = "mergedataid_ec";
    /**
     * Row key for the return count; rows without it are removed before ranking.
     */
    private static final String BACK_NUM = "back_num";


    /**
     * 获取卡片页面 id
     * @param parentPageCache 父缓存
     * @param formId 卡片formId
     * @return 卡片页面id
     */
    public static List<Pair<String, String>> getCardPageId(IPageCache parentPageCache, String formId) {
        // Wraps the single form id so both overloads share the same lookup and numeric sort.
        return getCardPageId(parentPageCache, Collections.singletonList(formId));
    }

    /**
     * 获取卡片页面 ids
     * @param parentPageCache 父缓存
     * @param formIds 卡片formId
     * @return 卡片页面id
     */
    public static List<Pair<String, String>> getCardPageId(IPageCache parentPageCache, List<String> formIds) {
        // Both maps come back empty rather than null when the cache is null or unset, so the loop
        // simply yields an empty list.
        Map<String, String> allCardConfig = getAllCardConfigMap(parentPageCache);
        Map<String, String> allCardPageId = getAllCardPageIdMap(parentPageCache);
        List<Pair<String, String>> cardPageIds = new ArrayList<>(allCardConfig.size());
        for (Map.Entry<String, String> entry : allCardConfig.entrySet()) {
            // Each config value is itself a JSON string and must be parsed again to read its
            // "cardformnum".
            Map<String, String> value = SerializationUtils.fromJsonString(entry.getValue(), Map.class);
            // 这里 entry.getKey() 是卡片 id
            if (formIds.contains(value.get("cardformnum")) && allCardPageId.containsKey(entry.getKey())) {
                cardPageIds.add(Pair.onePair(entry.getKey(), allCardPageId.get(entry.getKey())));
            }
        }
        // Card ids must be numeric strings; sorting them as longs puts "12" before "100", which a
        // plain string sort would reverse.
        cardPageIds.sort(Comparator.comparingLong(e -> Long.parseLong(e.p1)));
        return cardPageIds;
    }

    /**
     * 获取全部卡片配置缓存Map
     *
     * @param parentPageCache 页面缓存
     * @return 缓存Map
     */
    public static Map<String, String> getAllCardConfigMap(IPageCache parentPageCache) {
        // A fresh mutable map is returned when nothing is cached, so callers never receive null.
        Map<String, String> allCardConfigMap = new HashMap<>(8);
        if (parentPageCache != null) {
            String allCardConfigStr = parentPageCache.get("cache_allCardConfig");
            if (StringUtils.isNotEmpty(allCardConfigStr)) {
                allCardConfigMap = SerializationUtils.fromJsonString(allCardConfigStr, Map.class);
            }
        }
        return allCardConfigMap;
    }

    /**
     * 获取全部卡片页面id缓存Map
     *
     * @param parentPageCache 页面缓存
     * @return 缓存Map
     */
    public static Map<String, String> getAllCardPageIdMap(IPageCache parentPageCache) {
        Map<String, String> allCardConfigMap = new HashMap<>(8);
        if (parentPageCache != null) {
            // Same pattern as the config map, but reads the card id to page id map.
            String allCardConfigStr = parentPageCache.get("cache_CardId_PageId_Map");
            if (StringUtils.isNotEmpty(allCardConfigStr)) {
                allCardConfigMap = SerializationUtils.fromJsonString(allCardConfigStr, Map.class);
            }
        }
        return allCardConfigMap;
    }

    /**
     * 刷新相关卡片
     * @param formView cur view
     * @param formId 卡片布局 formId
     * @param updateDim 需要更新的维度
     */
    public static void refreshRelaCard(IFormView formView, String formId, List<Pair<String, Object>> updateDim) {
        // Without a parent view there is no page cache that holds the card maps, so nothing can be
        // refreshed.
        if (null == formView.getParentView()) {
            return;
        }
        IPageCache parentPageCache = formView.getParentView().getPageCache();
        // The card maps live in the parent view's cache, while the card views themselves are
        // looked up from the main view by page id.
        IFormView mainPageView = formView.getMainView();
        for (Pair<String, String> e : getCardPageId(parentPageCache, formId)) {
            String pageId = e.p2;
            // A recorded page id may no longer have an open view; such cards are skipped.
            if (StringUtils.isNotEmpty(pageId) && null != mainPageView.getView(pageId)) {
                IFormView cardFormView = mainPageView.getView(pageId);
                // With no dimensions to push, writing the timestamp alone forces a refresh;
                // otherwise each dimension is set only on cards that have a control with that key.
                if (CollectionUtils.isEmpty(updateDim)) {
                    cardFormView.getModel().setValue(REFRESHTIME, System.currentTimeMillis());
                } else {
                    updateDim.forEach(dim -> {
                        if (null != cardFormView.getControl(dim.p1)) {
                            cardFormView.getModel().setValue(dim.p1, dim.p2);
                        }
                    });
                }
                // The card is a separate page, so its model changes are sent from the current view
                // explicitly.
                formView.sendFormAction(cardFormView);
            }
        }
    }

    /**
     * 通过改变的维度，判断是否需要刷新相关stat卡片
     * @param e PropertyChangedArgs
     * @param formView cur formView
     * @param formId 目标卡片布局 formId
     * @param f7DimKeys 监听的f7维度 keys
     */
    public static void refreshRelaCardByChangeDim(PropertyChangedArgs e, IFormView formView, String formId, List<String> f7DimKeys) {
        // Only changes to the watched F7 dimension keys may trigger a card update.
        String keyName = e.getProperty().getName();
        if (!f7DimKeys.contains(keyName)) {
            // 变更不为监听到的key则直接跳过
            return;
        }
        // Only the first change row is examined.
        ChangeData data = e.getChangeSet()[0];
        List<Pair<String, Object>> updateDims;
        // A new selection, or a change where the old value was null, takes this branch. Every
        // watched key that has no F7 selection is pushed as null, and the changed key is then
        // added with its selected id. Example: keys [model, entity, period], entity picked, period
        // empty gives [(period, null), (entity, id)]. When all watched keys are selected, the list
        // stays empty and refreshRelaCard writes the refresh timestamp instead.
        if ((null != data.getNewValue() || null == data.getOldValue())) {
            updateDims = f7DimKeys.stream()
                    .filter(dimKey -> null == UserSelectUtil.getF7SelectId(formView, dimKey))
                    .map(dimKey -> Pair.onePair(dimKey, null))
                    .collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(updateDims)) {
                updateDims.add(Pair.onePair(keyName, UserSelectUtil.getF7SelectId(formView, keyName)));
            }
        } else {
            // A cleared selection pushes null for that key alone, but clearing model triggers no
            // card update.
            if (Objects.equals("model", keyName)) {
                return;
            }
            updateDims = Collections.singletonList(Pair.onePair(keyName, null));
        }
        refreshRelaCard(formView, formId, updateDims);
    }

    /**
     * 是否存在卡片
     * @param formView cur view
     * @param formId 卡片布局 formId
     * @return boolean
     */
    public static boolean existCard(IFormView formView, String formId) {
        // Uses the same card lookup as refreshRelaCard and reports true at the first card whose
        // page still has a view.
        if (null == formView.getParentView()) {
            return false;
        }
        boolean exist = false;
        IPageCache parentPageCache = formView.getParentView().getPageCache();
        IFormView mainPageView = formView.getMainView();
        for (Pair<String, String> e : getCardPageId(parentPageCache, formId)) {
            String pageId = e.p2;
            if (StringUtils.isNotEmpty(pageId) && null != mainPageView.getView(pageId)) {
                exist = true;
                break;
            }
        }
        return exist;
    }

    /**
     * 统计合并状态投放到指定的缓存中
     * @param statusEnum MergeStatusEnum 需要统计的状态
     * @param fixedItem 固定行
     * @param process 流程号
     * @param entityType 实体类型
     * @param cacheMap 指定的统计结果缓存
     */
    public static void countMergeStatus(MergeStatusEnum statusEnum,
                                        FixedItem fixedItem,
                                        String process,
                                        EntryType entityType,
                                        Map<String, LinkedHashMap<String, Integer>> cacheMap) {
        // If any of model, scenario, year, period or entity is missing, cacheMap is left
        // untouched.
        if (fixedItemNull(fixedItem)) {
            return;
        }
        // Only the check and adjust statuses pass the process type on; a null process type makes
        // queryMergeControlEntity skip the check-result query.
        String processType = (statusEnum == MergeStatusEnum.COL_CHKSTATUS || statusEnum == MergeStatusEnum.COL_ADJUSTSTATUS) ? process : null ;
        DynamicObjectCollection orgTree = getOrgTree(fixedItem);
        // A single query serves all batch statuses plus the check status. batchMcStatus always
        // writes all five batch status counts, so requesting one of them fills five cache entries.
        // For the check status, a sixth entry is then counted from the same rows.
        if (BatchMcStatus.contains(statusEnum) || statusEnum == MergeStatusEnum.COL_CHKSTATUS ) {
            List<Map<String, Object>> list = queryMergeControlEntity(orgTree, fixedItem, entityType, processType);
            batchMcStatus(list, cacheMap);
            if (statusEnum == MergeStatusEnum.COL_CHKSTATUS ) {
                // 查询检查流程审核状态已经通过上面方法的第一次查询赋值到 list
                cacheMap.put(statusEnum.getCode(), countMergeStatus(list, statusEnum));
            }
        } else if (statusEnum == MergeStatusEnum.COL_ADJUSTSTATUS) {
            // Adjust status needs its own query and writes only its own entry; any other status
            // enum writes nothing.
            List<Map<String, Object>> list = queryAdjustAuditStatus(orgTree, fixedItem, entityType, processType);
            cacheMap.put(statusEnum.getCode(), countMergeStatus(list, statusEnum));
        }
    }

    /**
     * True when any of the five fixed members needed to locate merge data is absent.
     */
    private static boolean fixedItemNull(FixedItem fixedItem) {
        return null == fixedItem.getModel()
                || null == fixedItem.getScenario()
                || null == fixedItem.getFy()
                || null == fixedItem.getPeriod()
                || null == fixedItem.getEntity();
    }

    /**
     * 统计某个状态，按状态枚举的名称分类
     * @param dyns list
     * @param statusEnum 状态枚举
     * @return LinkedHashMap
     */
    private static LinkedHashMap<String, Integer> countMergeStatus(List<Map<String, Object>> dyns, MergeStatusEnum statusEnum) {
        // Groups rows by the text of the status column; a row lacking the column is grouped under
        // "null" by String.valueOf. LinkedHashMap keeps the order in which values are first seen.
        LinkedHashMap<String, Integer> map = dyns
                .stream()
                .collect(Collectors.groupingBy(e -> String.valueOf(e.get(statusEnum.getColkey())),
                        LinkedHashMap::new,
                        Collectors.summingInt(e -> 1)));
        // Raw values are mapped to display names, and raw values that share a name have their
        // counts summed. Example: raw counts 3 and 2 with the same name give that name 5.
        LinkedHashMap<String, Integer> resultMap = new LinkedHashMap<>(map.size());
        for (Map.Entry<String, Integer> entry : map.entrySet()) {
            String name = statusEnum.getStatusName(entry.getKey());
            // computeIfAbsent seeds 0 so the following put adds the raw count.
            Integer count = resultMap.computeIfAbsent(name, e -> 0);
            resultMap.put(name, count + entry.getValue());
        }
        return resultMap;
    }

    /**
     * 批量获取以及统计合并状态
     * @param list list
     * @param cacheMap 指定的统计缓存Map
     */
    private static void batchMcStatus(List<Map<String, Object>> list, Map<String, LinkedHashMap<String, Integer>> cacheMap) {
        // Overwrites any earlier cache entry for each of the five batch codes, using the same row
        // list.
        for (MergeStatusEnum e : BatchMcStatus) {
            cacheMap.put(e.getCode(), countMergeStatus(list, e));
        }
    }

    /**
     * 查询关联的单据状态
     * @param orgTree list
     * @param fixedItem 固定行
     * @param entityType 实体类型
     * @param processType 流程类型
     * @return list
     */
    public static List<Map<String, Object>> queryMergeControlEntity(DynamicObjectCollection orgTree,
                                                                    FixedItem fixedItem,
                                                                    EntryType entityType,
                                                                    String processType) {
        // A non-empty process type turns on the check-result column.
        boolean isChkCheck =  StringUtils.isNotEmpty(processType);
        MergeControlService mergeService = MergeControlService.getInstance();
        long modelId = fixedItem.getModelId();
        long scenarioId = fixedItem.getScenarioId();
        long yearId = fixedItem.getFyId();
        long periodId = fixedItem.getPeriodId();
        // Whether the org rows carry a name is read from the first row's type; an empty tree gives
        // false.
        boolean isContainName = CollectionUtils.isNotEmpty(orgTree) ? orgTree.get(0).getDynamicObjectType().getProperties().containsKey("name") : false;
        List<Map<String, Object>> result = new ArrayList<>(orgTree.size());
        // Ids are collected into a set so the merge data and check results are fetched in one
        // batch each.
        Set<Long> memberIds = orgTree.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        Map<Long, MergeData> mcDataMap = MergeStatusService.getInstance().batchGetMcData(modelId, scenarioId, yearId, periodId, memberIds);
        // Check results are fetched only when needed; each pair holds two results, chosen below by
        // process type.
        Map<Long, Pair<String, String>> chkResult = isChkCheck ? mergeService.getChkCheckResult(modelId, scenarioId, yearId, periodId, memberIds, processType) : null ;
        for (DynamicObject org : orgTree) {
            long orgId = org.getLong("id");
            Map<String, Object> rowObj = getRowObj(org);

            MergeData mergeData = mcDataMap.get(orgId);
            McStatus mcStatus = mergeData.getMergeStatus();
            // The five merge-control statuses are stored under the row keys that countMergeStatus
            // later groups by.
            rowObj.put("calculatestatus", mcStatus.getCalculate().getStatus());
            rowObj.put("pccalculatestatus", mcStatus.getConvert().getStatus());
            rowObj.put("flowstatus", mcStatus.getFlow().getStatus());
            rowObj.put("pcflowstatus", mcStatus.getPcFlow().getStatus());
            rowObj.put("archivestatus", mcStatus.getArchive().getStatus());

            // The ec merge id, and the name when the tree has one, are added only for orgs with ec
            // data.
            DynamicObject ecData = mergeData.getEcData();
            if (null != ecData) {
                rowObj.put(MERGEDATAID_EC, ecData.getLong("id"));
                if (isContainName) {
                    rowObj.put("name", org.getString("name"));
                }
            }

            if (isChkCheck) {
                Pair<String, String> chkPair = null;
                if (chkResult != null) {
                    chkPair = chkResult.get(orgId);
                }

                String checkResult;
                if (chkPair == null) {
                    // 无检查结果时，计算成功默认为 C，否则为 B
                    checkResult = (mcStatus != null && mcStatus.getCalculate().isSuccess()) ? "C" : "B";
                } else {
                    // For the ERPT process type the first result of the pair is used, otherwise
                    // the second.
                    checkResult = Objects.equals(processType, AdjustTypeEnum.ERPT.getValue()) ? chkPair.p1 : chkPair.p2;
                }
                rowObj.put("chkstatus", checkResult);
            }
            result.add(rowObj);
        }
        return result;
    }

    /**
     * 查询分录状态，针对调整未审核状体
     * @param orgTree list
     * @param fixedItem 固定行
     * @param entityType 实体类型
     * @param processType 流程类型
     * @return list
     */
    public static List<Map<String, Object>> queryAdjustAuditStatus(DynamicObjectCollection orgTree,
                                                                    FixedItem fixedItem,
                                                                    EntryType entityType,
                                                                    String processType) {
        long modelId = fixedItem.getModelId();
        long scenarioId = fixedItem.getScenarioId();
        long yearId = fixedItem.getFyId();
        long periodId = fixedItem.getPeriodId();
        // Ids of orgs with unaudited adjustments, held as strings, so each org id is read with
        // getString to match.
        Set<String> unAuditOrSet = AdjustmentServiceHelper.collectUnAuditAdjust(modelId,scenarioId,yearId,periodId,orgTree);
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject org : orgTree) {
            String orgNumber = org.getString("number");
            Map<String, Object> rowObj = getRowObj(org);
            // The number is compared to "Entity". Any other row gets 1 if its id
            // appears in the unaudited set and 0 otherwise.
            if (!"Entity".equalsIgnoreCase(orgNumber)) { // 合并层级不校验
                // A row numbered "Entity" gets no adjuststatus at all, so countMergeStatus counts
                // it under "null".
                int status = unAuditOrSet.contains(org.getString("id")) ? 1 : 0;
                rowObj.put("adjuststatus", status);
            }
            result.add(rowObj);
        }
        return result;
    }

    /**
     * Base row shared by both queries: id as a long plus the raw number; callers add status
     * columns to it.
     */
    private static Map<String, Object> getRowObj(DynamicObject org) {
        Map<String, Object> rowObj = new HashMap<>(8);
        rowObj.put("id", org.getLong("id"));
        rowObj.put("number", org.get("number"));
        return rowObj;
    }

    /**
     * 获取组织树
     * @param fixedItem 固定行
     * @return DynamicObjectCollection
     */
    private static DynamicObjectCollection getOrgTree(FixedItem fixedItem) {
        long modelId = fixedItem.getModelId();
        long pid = fixedItem.getEntityId();
        // When model parameter CM030 is off, the org tree is limited to merge orgs.
        boolean onlyMergeOrg = !ConfigServiceHelper.getBoolParam(modelId, "CM030");
        return MergeControlService.getInstance().getOrgTreeSimple(fixedItem, pid, true, onlyMergeOrg , false);
    }

    /**
     * 查询退回数据
     * @param fixedItem 固定行
     * @param topNum top数
     * @return map
     */
    public static Map<String, Integer> queryMergeBackData(FixedItem fixedItem, int topNum) {
        // Without complete fixed members and a valid entity id, there is nothing to rank.
        if (fixedItemNull(fixedItem) || !LongUtil.isvalidLong(fixedItem.getEntityId())) {
            return new LinkedHashMap<>(0);
        }
        DynamicObjectCollection orgTree = getOrgTree(fixedItem);
        // Null entity and process types mean no check results are queried; only the ec merge ids
        // matter here.
        List<Map<String, Object>> list = queryMergeControlEntity(orgTree, fixedItem, null, null);
        Set<Long> mergeControlIds = list.stream()
                .filter(e -> e.containsKey(MERGEDATAID_EC))
                .map(e -> (Long) e.get(MERGEDATAID_EC))
                .collect(Collectors.toSet());
        // Holds at most topNum merge ids with their return counts, highest first.
        LinkedHashMap<Long, Integer> flowTaskMap = countFlowTask(mergeControlIds, StageOpTypeEnum.BACK.getCode(), topNum);
        if (flowTaskMap.isEmpty()) {
            return new LinkedHashMap<>(0);
        }

        // The set lets only the first row for each merge id take the count; later rows with the
        // same id get none and are removed.
        Set<Long> uniqueMcId = new HashSet<>(flowTaskMap.size());
        for (Map<String, Object> e : list) {
            Long mergeControlId = (Long) e.get(MERGEDATAID_EC);
            if (null != mergeControlId && flowTaskMap.containsKey(mergeControlId) && uniqueMcId.add(mergeControlId) ) {
                e.put(BACK_NUM, flowTaskMap.get(mergeControlId));
            }
        }
        list.removeIf(e -> !e.containsKey(BACK_NUM));
        // Descending by return count, so the highest counts are kept when the loop stops at
        // topNum.
        list.sort((o1, o2) -> ((Integer) o2.get(BACK_NUM)).compareTo((Integer) o1.get(BACK_NUM)));
        // Passes the year number, not its id, to look up names of orgs that are effective in the
        // merge structure.
        FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(
                fixedItem.getModelId(),
                fixedItem.getScenarioId(),
                fixedItem.getFyNum(),
                fixedItem.getPeriodId());
        Map<Long, String> orgId2Names = EntityVersioningUtil
                .filterEffectiveOrgByMergeStruct(filterOrgStructParam, list.stream().map(e -> (Long) e.get("id")).collect(Collectors.toList()));

        // Keys are "number_name". Example: number E01, name Org and 4 returns give "E01_Org"
        // mapped to 4. An org that the filter does not return gets the name "null".
        Map<String, Integer> dataMap = new LinkedHashMap<>(topNum);
        int index = 0;
        for (Map<String, Object> e : list) {
            if (index >= topNum) {
                break;
            }
            String name = orgId2Names.get(e.get("id"));
            dataMap.put(e.get("number") + "_" + name, (Integer) e.get(BACK_NUM));
            index++;
        }

        return dataMap;
    }

    /**
     * 统计某个阶段的被退回次数
     * @param bizIds 合并关联的数据 merge ctrl data id
     * @param action 阶段id
     * @param topNum top 显示数量
     * @return LinkedHashMap
     */
    private static LinkedHashMap<Long,Integer> countFlowTask(Set<Long> bizIds, String action, int topNum) {
        // An empty id set returns early rather than building an empty IN list.
        if (CollectionUtils.isEmpty(bizIds)) {
            return new LinkedHashMap<>(0);
        }
        LinkedHashMap<Long,Integer> flowTaskMap = new LinkedHashMap<>(topNum);
        StringBuilder sqlBuilder = new StringBuilder();
        // The query groups return tasks by business id, orders them by count descending and keeps
        // only the first topNum groups.
        sqlBuilder.append("select top ").append(topNum).append(" a.fbizid as bizid,count(1) as total ");
        sqlBuilder.append("from t_bcm_flowtask a ");
        sqlBuilder.append("where a.fbizid in (");
        // Ids are Longs, so their text joins into a plain numeric IN list.
        sqlBuilder.append(String.join(",", bizIds.stream().map(e -> e.toString()).collect(Collectors.toList())));
        sqlBuilder.append(")");
        sqlBuilder.append("and a.faction = '").append(action).append("' ");
        sqlBuilder.append("group by a.fbizid ");
        sqlBuilder.append("order by count(1) desc ");
        // Rows arrive in descending count order, and the LinkedHashMap keeps that ranking; the
        // handler fills the map directly and returns null.
        DB.query(DBRoute.of("bcm"), sqlBuilder.toString(), rs -> {
            while (rs.next()) {
                Long bizid = rs.getLong("bizid");
                int total = rs.getInt("total");
                flowTaskMap.put(bizid, total);
            }
            return null;
        });
        return flowTaskMap;
    }

    /**
     * "model" and "cslscheme" have fixed localized titles. Any other key is upper-cased in the
     * English locale to match a DimTypesEnum constant; valueOf throws for a key with no matching
     * constant.
     */
    public static String getDimTitle(Long modelId, String dimKey) {
        String name = "";
        if (Objects.equals("model", dimKey)) {
            name = ResManager.loadKDString("体系", "TaskCardHelper_1", "fi-bcm-formplugin");
        } else if (Objects.equals("cslscheme", dimKey)) {
            name = ResManager.loadKDString("组织视图", "TaskCardHelper_2", "fi-bcm-formplugin");
        } else {
            DimTypesEnum dimTypesEnum = DimTypesEnum.valueOf(dimKey.toUpperCase(Locale.ENGLISH));
            // With a valid model id, the model's own dimension name is used, falling back to the
            // enum name when that name is empty.
            if (LongUtil.isvalidLong(modelId)) {
                String dimName = MemberReader.getDimensionNameById(MemberReader.getDimensionIdByNum(modelId, dimTypesEnum.getNumber()));
                name = StringUtils.isNotEmpty(dimName) ? dimName : dimTypesEnum.getName();
            } else {
                name = dimTypesEnum.getName();
            }
        }
        return name;
    }
}
