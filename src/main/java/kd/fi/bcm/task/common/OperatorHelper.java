package kd.fi.bcm.task.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.serviceHelper.ScenePeriodServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.ScenarioMemberEnum;
import kd.fi.bcm.common.util.PeriodUtils;

/**
 * The tool class of {@link ISchedulePlanOperator} implementation method
 */
public class OperatorHelper {

    /**
     * Blocks reflective instantiation as well as ordinary construction.
     */
    private OperatorHelper() {
        throw new IllegalStateException(String.format(ResManager.loadKDString("%1$s类为常量类，无法继承和实例化。", "OperatorHelper_1", "fi-bcm-formplugin", new Object[0]), this.getClass().getName()));
    }

    /**
     * Correct budget year period and calculate the corresponding year period
     * + represents future time.
     * - represents past time.
     *
     * @param planParam      task param
     * @param scenarioNumber customize scenario number
     * @param yearIdSetting  customize year
     * @param periodIdSetting customize period
     * @return pair of year (left) and period (right)
     */
    public static Pair<Long, Long> calYearAndPeriod(PlanParam planParam, String scenarioNumber, long yearIdSetting, long periodIdSetting) {
        // Works out the year and period a plan acts on, then checks write permission on scenario,
        // year and period for users whose model is not in the limited list.
        long modelId = planParam.getModelId();
        long scenarioId = planParam.getScenarioId();
        int yearOffset = planParam.getYearOffset();
        int periodOffset = planParam.getPeriodOffset();
        ScenarioMemberEnum scenarioMemberEnum = planParam.getScenarioMemberEnum();

        long yearIdNew = yearIdSetting;
        long periodIdNew = periodIdSetting;

        // Offsets are applied only when year or period is left unset (0); with both set they are
        // used as given and no scenario-period check runs.
        if (yearIdNew == 0 || periodIdNew == 0) {
            if (yearIdNew != 0) {
                // without offset while year setting
                yearOffset = 0;
            }
            if (periodIdNew != 0) {
                // without offset while period setting
                periodOffset = 0;
            }

            // Correct budget year period and calculate the corresponding year period
            Tuple<Long, Long> newPeriod = PeriodUtils
                    .getPeriodByOffset(modelId, scenarioMemberEnum, yearIdNew, periodIdNew, yearOffset, periodOffset);
            // A zero in either result means the offset landed outside the defined years or
            // periods.
            if (newPeriod.item1 == 0 || newPeriod.item2 == 0) {
                throw new KDBizException(
                        ResManager.loadKDString("财年或期间不存在。", "OperatorHelper_2", "fi-bcm-formplugin", new Object[0]));
            }
            // With a fixed year, the period offset must stay inside it; e.g. year 2024 set and
            // period offset +3 from the last period would roll into the next year and is rejected.
            if (yearIdNew != 0 && yearIdNew != newPeriod.item1) {
                throw new KDBizException(
                        ResManager.loadKDString("已指定财年时期间偏移不能跨财年。", "OperatorHelper_3", "fi-bcm-formplugin", new Object[0]));
            }

            // If a scenario is given, the calculated period must be one of the periods of the scenario.
            if (scenarioNumber != null) {
                // An empty or missing period list for the scenario means no restriction, so the
                // check passes.
                List<Long> periodIds = ScenePeriodServiceHelper.getScenePeriodByModel(modelId, Collections.singletonList(scenarioNumber)).get(scenarioNumber);
                if (periodIds != null && !periodIds.isEmpty() && !periodIds.contains(newPeriod.item2)) {
                    throw new KDBizException(ResManager.loadKDString("偏移计算后的期间不存在于“情景”的适用期间。", "OperatorHelper_4", "fi-bcm-formplugin", new Object[0]));
                }
            }
            yearIdNew = newPeriod.item1;
            periodIdNew = newPeriod.item2;
        }

        // check permission
        if (!MemberPermHelper.getLimitedModelListByUser().contains(modelId)) {
            // Each check wraps one id in a mutable set because retainReadWriteMembers removes
            // unauthorized ids in place; an emptied set means no write permission.
            Set<Long> scenarioIds = Sets.newHashSet(scenarioId);
            retainReadWriteMembers(modelId, PresetConstant.SCENE_DIM, "bcm_scenemembertree", scenarioIds);
            if (scenarioIds.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("情景无写入权限。", "OperatorHelper_5", "fi-bcm-formplugin", new Object[0]));
            }

            Set<Long> yearIds = Sets.newHashSet(yearIdNew);
            retainReadWriteMembers(modelId, PresetConstant.FY_DIM, "bcm_fymembertree", yearIds);
            if (yearIds.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("财年无写入权限。", "OperatorHelper_6", "fi-bcm-formplugin", new Object[0]));
            }

            Set<Long> periodIds = Sets.newHashSet(periodIdNew);
            retainReadWriteMembers(modelId, PresetConstant.PERIOD_DIM, "bcm_periodmembertree", periodIds);
            if (periodIds.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("期间无写入权限。", "OperatorHelper_7", "fi-bcm-formplugin", new Object[0]));
            }
        }
        return Pair.onePair(yearIdNew, periodIdNew);
    }

    /**
     * Remove entities with closed period from the input and return their numbers.
     *
     * @param modelId  modelId
     * @param scenarioId scenarioId
     * @param yearId  year
     * @param periodId  period
     * @param entityIds input entity ids
     * @return the period closed entities
     */
    public static Set<String> checkPeriodStatus(long modelId, long scenarioId, long yearId, long periodId, Collection<Long> entityIds) {
        // Returns nothing and leaves entityIds untouched when the input is empty or model
        // parameter CM012 is off.
        if (CollectionUtils.isEmpty(entityIds) || !ConfigServiceHelper.getBoolParam(modelId, "CM012")) {
            return Collections.emptySet();
        }

        // Ids missing from the cache map to the NotFoundTreeNode number, so several unknown ids
        // can share one key in the multimap.
        Map<Long, IDNumberTreeNode> orgNodeMap = MemberReader.getAllNodeFromCache("bcm_entitymembertree", MemberReader.findModelNumberById(modelId));
        HashMultimap<String, Long> orgNumber2IdMap = HashMultimap.create();
        for (Long entityId : entityIds) {
            orgNumber2IdMap.put(orgNodeMap.getOrDefault(entityId, IDNumberTreeNode.NotFoundTreeNode).getNumber(), entityId);
        }
        // Only numbers returned here have an open data period; every other number is treated as
        // closed.
        Set<String> periodOpenOrgSet = PeriodSettingHelper.batchSelectPeriodStatusOpen(modelId, orgNumber2IdMap.keySet(), scenarioId, yearId, periodId, "datastatus");
        Set<String> periodClosed = new HashSet<>(orgNumber2IdMap.size());
        orgNumber2IdMap.forEach((num, id) -> {
            if (!periodOpenOrgSet.contains(num)) {
                // Mutates the caller's collection, so it must support remove; immutable
                // collections will throw.
                entityIds.remove(id);
                periodClosed.add(num);
            }
        });
        return periodClosed;
    }

    /**
     * Generate warn messages after filtering periods with closed status in checkPeriodStatus
     *
     * @param modelId  modelId
     * @param scenarioId scenarioId
     * @param yearId  year
     * @param periodId  period
     * @param entityIds input entity ids
     * @return the error msg
     */
    public static String checkPeriodStatusWithMsg(long modelId, long scenarioId, long yearId, long periodId, Collection<Long> entityIds) {
        Set<String> periodFilterResult = checkPeriodStatus(modelId, scenarioId, yearId, periodId, entityIds);
        // Returns null when every entity is open, so callers can drop the message by removing
        // null.
        return periodFilterResult.isEmpty() ? null : String.format(ResManager.loadKDString("%1$s数据期间已关闭或未开启，无法进行操作。", "OperatorHelper_9", "fi-bcm-formplugin", new Object[0]), periodFilterResult);
    }

    /**
     * check permission of org
     *
     * @param modelId    the id of model
     * @param entityNum   the entity number
     * @param permItemId the permission item id of authority management
     * @param userId     user id
     */
    public static void checkPermission(long modelId, String entityNum, String permItemId, Long userId) {
        // 管理员默认拥有所有权限
        if (MemberPermHelper.ifUserHasRootPermByModel(userId, String.valueOf(modelId))) {
            return;
        }
        // A result of 0 means no permission; any other value lets the call return normally.
        int permission = PermissionServiceHelper.checkPermission(userId, "bcm_model", modelId, AppMetadataCache.getAppInfo(ApplicationTypeEnum.CM.getAppnum()).getId(), entityNum, permItemId);

        if (permission == 0) {
            DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
            // Falls back to an empty name if the user record cannot be loaded, so the error still
            // reads.
            throw new KDBizException(String.format(ResManager.loadKDString("%1$s无执行操作权限。", "OperatorHelper_8", "fi-bcm-formplugin", new Object[0]), user != null ? user.getString("name") : ""));
        }
    }

    /**
     * Convert Share nodes to Copyfrom nodes
     *
     * @param modelId   model id
     * @param entityNum dimension type
     * @param entitySet dimension member ids
     * @return set of dimension member ids
     */
    public static Set<Long> toBaseId(long modelId, String entityNum, Set<Long> entitySet) {
        // Shared members are replaced by the member they copy from, so a share and its source
        // collapse to one id in the result set.
        Map<Long, IDNumberTreeNode> result = MemberReader.getAllNodeFromCache(entityNum, modelId);
        return entitySet.stream().map(p -> {
            IDNumberTreeNode node = result.get(p);
            return node != null && node.isShare() ? node.getCopyfromId() : p;
        }).collect(Collectors.toSet());
    }

    /**
     * Built in entity filter
     * Note that the period check runs last, on the entities left by the other filters.
     *
     * @param modelId   model id
     * @param scenarioId scenario id
     * @param yearId  year id
     * @param periodId  period id
     * @param entityStr json array of entity id and scope
     * @return pair of member ids (left) and filter messages (right)
     */
    public static Pair<Set<Long>, Set<? extends Object>[]> getEntitySet(long modelId, long scenarioId, long yearId, long periodId, String entityStr) {
        // Each array element needs "id" and "scope"; a repeated id keeps the last scope.
        JSONArray parseArray = JSON.parseArray(entityStr);
        Map<Long, Integer> orgIdScopeMap = new HashMap<>(8);
        for (Object object : parseArray) {
            orgIdScopeMap.put(((JSONObject) object).getLong("id"), ((JSONObject) object).getInteger("scope"));
        }
        DimensionScope ds = new DimensionScope(Long.toString(modelId), new SchemeContext(modelId).getDimensionByNumber("Entity"), orgIdScopeMap);

        // dealNoEffectiveOrg
        Pair<Set<Long>, Set<String>> effectiveFilterResult = getEffectiveEntity(modelId, scenarioId, yearId, periodId, ds.getResolveScopeIds());
        // The later filters remove from this same set in place, so order matters: effective, then
        // permission, then period status.
        Set<Long> resSet = effectiveFilterResult.p1;

        // checkPermission
        Pair<Set<Long>, Set<String>> permFilterResult = dealNoPermOrg(modelId, resSet);

        // checkPeriodStatus
        Set<String> periodFilterResult = checkPeriodStatus(modelId, scenarioId, yearId, periodId, resSet);

        // Message slots: 0 not effective, 1 no write permission, 2 closed period.
        Set<?>[] ss = new Set[3];
        ss[0] = effectiveFilterResult.p2;
        ss[1] = permFilterResult.p2;
        ss[2] = periodFilterResult;
        return Pair.onePair(resSet, ss);
    }

    /**
     * Similar to {@link #getEntitySet(long, long, long, long, String)}. The output messages are combined, deduplicated, and remove null message
     *
     * @param modelId   model id
     * @param scenarioId scenario id
     * @param yearId  year id
     * @param periodId  period id
     * @param entityStr json array of entity id and scope
     * @return pair of member ids (left) and filter messages (right)
     */
    public static Pair<Set<Long>, Set<String>> getEntitySetWithMsg(long modelId, long scenarioId, long yearId, long periodId, String entityStr) {
        JSONArray parseArray = JSON.parseArray(entityStr);
        Map<Long, Integer> orgIdScopeMap = new HashMap<>(8);
        for (Object object : parseArray) {
            orgIdScopeMap.put(((JSONObject) object).getLong("id"), ((JSONObject) object).getInteger("scope"));
        }
        DimensionScope ds = new DimensionScope(Long.toString(modelId), new SchemeContext(modelId).getDimensionByNumber("Entity"), orgIdScopeMap);

        // dealNoEffectiveOrg
        Pair<Set<Long>, String> effectiveFilterResult = getEffectiveEntityWithMsg(modelId, scenarioId, yearId, periodId, ds.getResolveScopeIds());
        Set<Long> resSet = effectiveFilterResult.p1;

        // checkPermission
        Pair<Set<Long>, String> permFilterResult = dealNoPermOrgWithMsg(modelId, resSet);

        // checkPeriodStatus
        String periodFilterResult = checkPeriodStatusWithMsg(modelId, scenarioId, yearId, periodId, resSet);
        // A set of three, so two identical messages collapse into one; nulls from filters with
        // nothing to report are removed afterwards.
        Set<String> warringMsg = new HashSet<>(3);
        warringMsg.add(effectiveFilterResult.p2);
        warringMsg.add(permFilterResult.p2);
        warringMsg.add(periodFilterResult);
        warringMsg.remove(null);
        return Pair.onePair(resSet, warringMsg);
    }

    /**
     * normal filter without period check, and output entity numbers with permission errors
     *
     * @param modelId model id
     * @param resSet  src org ids
     * @return pair of ids without permission error(left) and the entity numbers with permission errors(right)
     */
    public static Pair<Set<Long>, Set<String>> dealNoPermOrg(long modelId, Set<Long> resSet) {
        // checkPermission
        if (!MemberPermHelper.getLimitedModelListByUser().contains(modelId)) {
            // Skipped entirely for models in the user's limited list, where every id is kept.
            Set<Long> writePermissionIds = PermissionServiceImpl.getInstance(modelId).matchWritePermMembers(MemberReader.getDimensionIdByNum(modelId, "Entity"), "bcm_entitymembertree", resSet);
            Set<String> noWritePermSet = new HashSet<>(resSet.size());
            // Removes from the caller's set in place; the returned left element is that same set.
            resSet.removeIf(org -> {
                if (!writePermissionIds.contains(org)) {
                    noWritePermSet.add(MemberReader.findEntityMemberById(MemberReader.findModelNumberById(modelId), org).getNumber());
                    return true;
                }
                return false;
            });
            if (!noWritePermSet.isEmpty()) {
                return Pair.onePair(resSet, noWritePermSet);
            }
        }
        return Pair.onePair(resSet, Collections.emptySet());
    }

    /**
     * normal filter without period check, and output the warning message of entity numbers with permission errors
     *
     * @param modelId model id
     * @param resSet  src org ids
     * @return pair of ids without permission error(left) and the warning message of entity numbers with permission errors(right)
     */
    public static Pair<Set<Long>, String> dealNoPermOrgWithMsg(long modelId, Set<Long> resSet) {
        // checkPermission
        Pair<Set<Long>, Set<String>> permFilterResult = dealNoPermOrg(modelId, resSet);
        Set<String> noPermNumbers = permFilterResult.p2;
        String format = noPermNumbers.isEmpty() ? null : String.format(ResManager.loadKDString("执行人无组织成员%1$s写入权限，请联系管理员。", "OperatorHelper_11", "fi-bcm-formplugin", new Object[0]), noPermNumbers);
        return Pair.onePair(permFilterResult.p1, format);
    }

    /**
     * filter out entities that are not effective in the org structure of the given year and period,
     * and output their numbers
     *
     * @param modelId   model id
     * @param scenarioId scenario id
     * @param yearId   year id
     * @param periodId   period id
     * @param resSet    src org ids
     * @return pair of effective ids(left) and the numbers of not effective entities(right)
     */
    public static Pair<Set<Long>, Set<String>> getEffectiveEntity(long modelId, long scenarioId, long yearId, long periodId, Set<Long> resSet) {

        // The three objects are dereferenced in getResSave without null checks, so the ids must
        // exist.
        DynamicObject dyYear = getDynamicObject(yearId, "bcm_fymembertree");
        DynamicObject dyPeriod = getDynamicObject(periodId, "bcm_periodmembertree");
        DynamicObject dyScenario = getDynamicObject(scenarioId, "bcm_scenemembertree");
        Set<Long> saveRes = getResSave(modelId, dyYear, dyPeriod, dyScenario);

        Set<Long> res = new HashSet<>();
        Set<String> noEffectiveSet = new HashSet<>();
        Set<String> effectiveSet = new HashSet<>();
        resSet.forEach(e -> {
            if (saveRes.contains(e)) {
                res.add(e);
                effectiveSet.add(MemberReader.findEntityMemberById(MemberReader.findModelNumberById(modelId), e).getNumber());
            } else {
                noEffectiveSet.add(MemberReader.findEntityMemberById(MemberReader.findModelNumberById(modelId), e).getNumber());
            }
        });
        // A number that maps to both an effective and a non-effective id is not reported as not
        // effective.
        noEffectiveSet.removeAll(effectiveSet);
        return Pair.onePair(res, noEffectiveSet);
    }

    /**
     * filter out entities that are not effective in the given year and period,
     * and output the warning message of their numbers
     *
     * @param modelId   model id
     * @param scenarioId scenario id
     * @param yearId   year id
     * @param periodId   period id
     * @param resSet    src org ids
     * @return pair of effective ids(left) and the warning message of not effective entities(right)
     */
    public static Pair<Set<Long>, String> getEffectiveEntityWithMsg(long modelId, long scenarioId, long yearId, long periodId, Set<Long> resSet) {
        Pair<Set<Long>, Set<String>> effectiveFilterResult = getEffectiveEntity(modelId, scenarioId, yearId, periodId, resSet);
        Set<String> notEffectiveNumbers = effectiveFilterResult.p2;
        String format = notEffectiveNumbers.isEmpty() ? null : String.format(ResManager.loadKDString("组织成员%1$s在当前财年期间已被处置", "OperatorHelper_10", "fi-bcm-formplugin", new Object[0]), notEffectiveNumbers);
        return Pair.onePair(effectiveFilterResult.p1, format);
    }

    /**
     * Convert members in the form of dimension fields in json data into the corresponding member ids
     *
     * @param modelId   model id
     * @param entityJson   json data, such as: [{"number":"F710049_model"},{"number":"F710048_model"}...{"number":"F710047_model"}]
     * @param entity dimension type
     * @return pair of dimension member and unauthorized members
     */
    public static Pair<Set<Long>, Set<String>> getEntityIds(long modelId, String entityJson, String entity) {
        // Each map is expected to carry the member "number" used by the lookup helper.
        List<Map<String, String>> list = SerializationUtils.fromJsonStringToList(entityJson, Map.class);
        Set<Long> memberIds = QueryMemberDetailsHelper.queryMemberIdsByListData(modelId, entity, list);
            // Users with root permission on the model skip the write check and keep every resolved
            // id.
            if (!MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(modelId))) {
                Set<String> noWritePermSet = retainReadWriteMembers(modelId, PresetConstant.ENTITY_DIM, entity, memberIds);
                return Pair.onePair(memberIds, noWritePermSet);
            }

        return Pair.onePair(memberIds, Collections.emptySet());
    }

    /**
     * get dyObject
     *
     * @param entityId   entity id
     * @param entityType entity type: bcm_fymembertree bcm_periodmembertree bcm_scenemembertree
     */
    public static DynamicObject getDynamicObject(long entityId, String entityType) {
        return BusinessDataServiceHelper.loadSingle(entityId, entityType);
    }

    /**
     * remove member ids without write permission, and output the number of unauthorized members
     *
     * @param modelId     model id
     * @param dimNum    dimension type
     * @param entity    dimension entity
     * @param memberIds member ids
     * @return members without write permission
     */
    private static Set<String> retainReadWriteMembers(long modelId, String dimNum, String entity, Set<Long> memberIds) {
        // Returns early with an immutable empty set; callers only read it.
        if (CollectionUtils.isEmpty(memberIds)) {
            return Collections.emptySet();
        }
        Long dimId = MemberReader.getDimensionIdByNum(modelId, dimNum);

        // Member numbers are resolved through the entity member lookup, whatever dimension dimNum
        // names.
        Set<Long> readWritePermissionIds = PermissionServiceImpl.getInstance(modelId).matchWritePermMembers(dimId, entity, memberIds);
        Set<String> noWritePermSet = new HashSet<>(10);
        memberIds.removeIf(memberId -> {
            if (!readWritePermissionIds.contains(memberId)) {
                noWritePermSet.add(MemberReader.findEntityMemberById(MemberReader.findModelNumberById(modelId), memberId).getNumber());
                return true;
            }
            return false;
        });

        return noWritePermSet;
    }

    /**
     * get the ids of the entities of the model that remain in the org structure of the given scenario, year and period
     *
     * @param modelId   model id
     * @param dyYear    dyObject of year
     * @param dyPeriod    dyObject of period
     * @param dyScenario dyObject of scenario
     * @return effective member ids
     */
    private static Set<Long> getResSave(long modelId, DynamicObject dyYear, DynamicObject dyPeriod, DynamicObject dyScenario) {
        Set<Long> res = new HashSet<>();
        QFilter modelQf = new QFilter("model", "=", modelId);
        // Loads every entity member of the model ordered by level then dseq, before the org
        // structure filter narrows it.
        DynamicObjectCollection orgsSave = QueryServiceHelper.query("bcm_entitymembertree", getSelector(), new QFilter[] {modelQf} , "level, dseq");
        // The year is passed by number while scenario and period are passed by id.
        FilterOrgStructParam param = new FilterOrgStructParam(modelId, dyScenario.getLong("id"), dyYear.getString("number"), dyPeriod.getLong("id"));
        List<DynamicObject> orgList = new ArrayList<>(orgsSave.size());
        orgList.addAll(orgsSave);
        // Removes from orgList in place, which is why the query result is copied into a modifiable
        // list first.
        EntityVersioningUtil.filterOrgsByMergeStruct(param, orgList);
        orgList.forEach(e -> res.add(e.getLong("id")));
        return res;
    }

    private static String getSelector() {
        // These fields are the columns the org structure filter reads from each row.
        return "id,name,number,member,parent.id,dseq,level,longnumber,storageType,share,isleaf";
    }

}
