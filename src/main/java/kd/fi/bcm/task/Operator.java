/*
 * Base for dispatched operations: holds the model, scenario, year and period context and a warning
 * set shared by every step. The expected order is initParams from the plan, then calYearAndPeriod
 * from the execution parameters, which turns offsets into absolute year and period ids and checks
 * write permission on them, then getEntitySet, which resolves a scope JSON into organization ids.
 * getEntitySet drops organizations that are outside the merge structure for that period, lack
 * write permission, or have a closed period, and each kind of removal adds one warning. Subclasses
 * implement doOperation and read the warnings afterwards.
 */
package kd.fi.bcm.task;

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
import java.util.Objects;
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
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DispatchStrategyEnum;
import kd.fi.bcm.common.enums.ScenarioMemberEnum;
import kd.fi.bcm.common.util.PeriodUtils;

public abstract class Operator {

    private Long modelId;
    private Long scenarioId;
    /**
     * Offsets come from the plan; calYearAndPeriod resets one to 0 when the parameters name that
     * year or period explicitly.
     */
    private Integer yearOffset;
    private Integer periodOffset;
    protected ScenarioMemberEnum scenarioMemberEnum;
    protected static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    protected static final String LOG_ID = "logId";
    private Long yearId;
    private Long periodId;
    /**
     * Warnings from every filter and the subclass collect here; as a set, identical messages
     * appear once, and nothing here clears it.
     */
    private final Set<String> warningMsg = new HashSet<>(16);


    protected void initParams(DynamicObject plan) {
        modelId = plan.getLong("model.id");
        scenarioId = plan.getLong("scenario.id");
        yearOffset = plan.getInt("yearoffset");
        periodOffset = plan.getInt("periodoffset");
        scenarioMemberEnum = setScenarioMemberEnum(plan.getString("scenario.number"), plan.getString("periodtype"));
    }

    /**
     * periodtype "1" gives MRPT and "2" gives YDRPT; otherwise YDRPT only when the scenario number
     * maps to YDRPT, and MRPT for anything else, unknown numbers included.
     */
    private ScenarioMemberEnum setScenarioMemberEnum(String scenario, String periodtype) {
        if ("1".equals(periodtype)) {
            return ScenarioMemberEnum.MRPT;
        }

        if ("2".equals(periodtype)) {
            return ScenarioMemberEnum.YDRPT;
        }

        ScenarioMemberEnum scenarioMember = ScenarioMemberEnum.getMemberByNumber(scenario);
        return scenarioMember == ScenarioMemberEnum.YDRPT ? ScenarioMemberEnum.YDRPT : ScenarioMemberEnum.MRPT;
    }

    /**
     * Example: year chosen and period 0 sets yearOffset to 0, so only periodOffset moves the
     * period inside that year; with both 0 both offsets apply; with both set, the ids are used as
     * given and no offset is computed.
     */
    protected void calYearAndPeriod(DynamicObject param) {
        yearId = param.getLong("year.id");
        periodId = param.getLong("period.id");

        if (yearId == 0 || periodId == 0) {
            if (yearId != 0) {
                yearOffset = 0;
            }

            if (periodId != 0) {
                periodOffset = 0;
            }
            Tuple<Long, Long> newPeriod = PeriodUtils.getPeriodByOffset(modelId,
                    scenarioMemberEnum, yearId, periodId, yearOffset, periodOffset);
            // A zero in either item means the offset led to no existing year or period.
            if (newPeriod.item1 == 0 || newPeriod.item2 == 0) {
                throw new KDBizException(ResManager.loadKDString("财年或期间不存在。", "Operator_0", FI_BCM_FORMPLUGIN));
            }
            // Example: an explicit year with a period offset that runs past its last period
            // returns a different year, which is rejected here.
            if (yearId != 0 && !yearId.equals(newPeriod.item1)) {
                throw new KDBizException(ResManager.loadKDString("已指定财年时期间偏移不能跨财年。", "Operator_1", FI_BCM_FORMPLUGIN));
            }

            DynamicObject scenario = param.getDynamicObject("scenario");
            if (scenario != null) {
                String number = scenario.getString("number");
                List<Long> periodIds = ScenePeriodServiceHelper
                        .getScenePeriodByModel(modelId, Collections.singletonList(number))
                        .get(number);
                // A scenario with a non-empty list of applicable periods must contain the computed
                // period; a missing or empty list means no restriction.
                if (periodIds != null && periodIds.size() > 0 && !periodIds.contains(newPeriod.item2)) {
                    throw new KDBizException(ResManager.loadKDString("偏移计算后的期间不存在于“情景”的适用期间。", "Operator_10", FI_BCM_FORMPLUGIN));
                }
            }
            yearId = newPeriod.item1;
            periodId = newPeriod.item2;
        }
        // The write check runs only when the model is not in the user's limited list; each
        // dimension is checked on a one-element set, and an empty set after filtering means no
        // write permission.
        if (!MemberPermHelper.getLimitedModelListByUser().contains(getModelId())) {
            Set<Long> scenarioIds = Sets.newHashSet(scenarioId);
            retainReadWriteMembers(PresetConstant.SCENE_DIM, "bcm_scenemembertree", scenarioIds);
            if (scenarioIds.size() == 0) {
                throw new KDBizException(ResManager.loadKDString("情景无写入权限。", "Operator_6", FI_BCM_FORMPLUGIN));
            }
            Set<Long> yearIds = Sets.newHashSet(yearId);
            retainReadWriteMembers(PresetConstant.FY_DIM, "bcm_fymembertree", yearIds);
            if (yearIds.size() == 0) {
                throw new KDBizException(ResManager.loadKDString("财年无写入权限。", "Operator_7", FI_BCM_FORMPLUGIN));
            }
            Set<Long> periodIds = Sets.newHashSet(periodId);
            retainReadWriteMembers(PresetConstant.PERIOD_DIM, "bcm_periodmembertree", periodIds);
            if (periodIds.size() == 0) {
                throw new KDBizException(ResManager.loadKDString("期间无写入权限。", "Operator_8", FI_BCM_FORMPLUGIN));
            }
        }
    }

    /**
     * Runs only when model parameter CM012 is true, and then removes ids in place, so the caller's
     * collection must be mutable. Ids are grouped by member number in a multimap because several
     * ids can share one number, and ids missing from the cache take the NotFoundTreeNode number.
     * Each id whose number has no open data status for the current scenario, year and period is
     * removed, and the closed numbers are reported in one warning.
     */
    protected void checkPeriodStatus(Collection<Long> entityIds) {
        if (CollectionUtils.isEmpty(entityIds)) {
            return;
        }
        if (ConfigServiceHelper.getBoolParam(getModelId(), "CM012")) {
            Map<Long, IDNumberTreeNode> orgNodeMap = MemberReader.getAllNodeFromCache("bcm_entitymembertree", MemberReader.findModelNumberById(getModelId()));
            HashMultimap<String, Long> orgNumber2IdMap = HashMultimap.create();
            for (Long entityId : entityIds) {
                orgNumber2IdMap.put(orgNodeMap.getOrDefault(entityId, IDNumberTreeNode.NotFoundTreeNode).getNumber(), entityId);
            }
            Set<String> periodOpenOrgSet = PeriodSettingHelper.batchSelectPeriodStatusOpen(modelId,
                    orgNumber2IdMap.keySet(), scenarioId, yearId, periodId, "datastatus");

            Set<String> periodClosed = new HashSet<>(orgNumber2IdMap.size());
            orgNumber2IdMap.forEach((num, id) -> {
                if (!periodOpenOrgSet.contains(num)) {
                    entityIds.remove(id);
                    periodClosed.add(num);
                }
            });

            if (periodClosed.size() > 0) {
                getWarningMsg().add(String.format(ResManager.loadKDString("%s数据期间已关闭或未开启，无法进行操作。", "Operator_2", FI_BCM_FORMPLUGIN), periodClosed));
            }
        }
    }

    /**
     * The first step always runs; SUCCESS needs the previous step to have succeeded, and FAIL
     * needs it to have failed. Example: FAIL with preStatus true at index 2 returns false. Other
     * strategies always run.
     */
    protected boolean checkOperationStatus(DispatchStrategyEnum strategyEnum, boolean preStatus, int index) {
        if (index == 1) {
            return true;
        }

        if (DispatchStrategyEnum.SUCCESS == strategyEnum && !preStatus) {
            return false;
        }

        if (DispatchStrategyEnum.FAIL == strategyEnum && preStatus) {
            return false;
        }
        return true;
    }

    protected void checkPermission(long modelId, String entityNum, String permItemId, Long userId) {
        // Users with root permission on the model skip the item check.
        if (MemberPermHelper.ifUserHasRootPermByModel(userId, String.valueOf(modelId))) {
            return;
        }

        int permission = PermissionServiceHelper.checkPermission(
                userId,
                "bcm_model",
                modelId,
                AppMetadataCache.getAppInfo(ApplicationTypeEnum.CM.getAppnum()).getId(),
                entityNum,
                permItemId
        );
        // A result of 0 is treated as denied; the message uses the user's name, or an empty string
        // when no bos_user record is found.
        if (permission == 0) {
            DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
            throw new KDBizException(String.format(ResManager.loadKDString("%s无执行操作权限。", "Operator_3", FI_BCM_FORMPLUGIN), user != null ? user.getString("name") : ""));
        }
    }


    /**
     * Shared members are replaced by their copy-from id, while ids not in the cache or not shared
     * stay as they are; because the result is a set, a share and its base collapse into one id.
     */
    protected Set<Long> toBaseId(String entityNum, Set<Long> entitySet) {
        Map<Long, IDNumberTreeNode> result = MemberReader.getAllNodeFromCache(entityNum, getModelId());

        return entitySet.stream().map(entityId -> {
            IDNumberTreeNode node = result.get(entityId);
            if (node != null && node.isShare()) {
                return node.getCopyfromId();
            }
            return entityId;
        }).collect(Collectors.toSet());
    }

    /**
     * Expects a JSON array of objects with id and scope; when an id repeats, the later scope wins.
     * The effectiveness filter returns a new set, and the permission and period filters that
     * follow shrink that same set in place.
     */
    protected Set<Long> getEntitySet(String entityStr) {
        JSONArray parseArray = JSONObject.parseArray(entityStr);
        Map<Long, Integer> orgIdScopeMap = new HashMap<>(8);
        for (Object object : parseArray) {
            orgIdScopeMap.put(((JSONObject) object).getLong("id"), ((JSONObject) object).getInteger("scope"));
        }

        DimensionScope ds = new DimensionScope(Long.toString(getModelId()),
                new SchemeContext(getModelId()).getDimensionByNumber("Entity"), orgIdScopeMap);
        Set<Long> resSet = getEffectiveEntity(ds.getResolveScopeIds());
        dealNoPermOrg(resSet);
        checkPeriodStatus(resSet);
        return resSet;
    }

    /**
     * Filters the given set in place and returns that same set, adding one warning that lists
     * every removed member number.
     */
    protected Set<Long> dealNoPermOrg(Set<Long> resSet) {
        if (!MemberPermHelper.getLimitedModelListByUser().contains(getModelId())) {
            Set<Long> writePermissionIds = PermissionServiceImpl.getInstance(modelId).matchWritePermMembers(MemberReader.getDimensionIdByNum(getModelId(), "Entity"), "bcm_entitymembertree", resSet);
            Set<String> noWritePermSet = new HashSet<>(resSet.size());
            resSet.removeIf(org -> {
                if (!writePermissionIds.contains(org)) {
                    noWritePermSet.add(MemberReader.findEntityMemberById(MemberReader.findModelNumberById(getModelId()), org).getNumber());
                    return true;
                }
                return false;
            });
            if (noWritePermSet.size() > 0) {
                getWarningMsg().add(String.format(ResManager.loadKDString("执行人无组织成员%s写入权限，请联系管理员。", "Operator_5", FI_BCM_FORMPLUGIN), noWritePermSet));
            }
        }
        return resSet;
    }

    /**
     * Returns a new set and leaves the input unchanged. A number that belongs to both a kept id
     * and a dropped id, such as a share, is not reported as disposed.
     */
    protected Set<Long> getEffectiveEntity(Set<Long> resSet) {
        DynamicObject dyYear = getDynamicObject(getYearId(), "bcm_fymembertree");
        DynamicObject dyPeriod = getDynamicObject(getPeriodId(), "bcm_periodmembertree");
        DynamicObject dyScenario = getDynamicObject(getScenarioId(), "bcm_scenemembertree");
        Set<Long> saveRes = getResSave(dyYear, dyPeriod, dyScenario);
        Set<Long> res = new HashSet<>();
        Set<String> noEffectiveSet = new HashSet<>();
        Set<String> effectiveSet = new HashSet<>();
        resSet.forEach(e -> {
            if (saveRes.contains(e)) {
                res.add(e);
                effectiveSet.add(MemberReader.findEntityMemberById(MemberReader.findModelNumberById(getModelId()), e).getNumber());
            } else {
                noEffectiveSet.add(MemberReader.findEntityMemberById(MemberReader.findModelNumberById(getModelId()), e).getNumber());
            }
        });
        noEffectiveSet.removeAll(effectiveSet);
        if (noEffectiveSet.size() > 0) {
            getWarningMsg().add(String.format(ResManager.loadKDString("组织成员%s在当前财年期间已被处置/禁用，无法执行操作。", "Operator_9", FI_BCM_FORMPLUGIN), noEffectiveSet));
        }
        return res;
    }

    /**
     * Loads every entity member of the model, ordered by level and dseq, into a mutable list, and
     * the ids are read back from orgList after filterOrgsByMergeStruct. The year goes in by
     * number, but the scenario and period go in by id.
     */
    private Set<Long> getResSave(DynamicObject dyYear, DynamicObject dyPeriod, DynamicObject dyScenario) {
        Set<Long> res = new HashSet<>();
        QFilter modelQf = new QFilter("model", "=", getModelId());
        DynamicObjectCollection orgsSave = QueryServiceHelper.query("bcm_entitymembertree", getSelector(), new QFilter[]{modelQf}, "level, dseq");
        FilterOrgStructParam param = new FilterOrgStructParam(getModelId(), dyScenario.getLong("id"), dyYear.getString("number"), dyPeriod.getLong("id"));
        List<DynamicObject> orgList = new ArrayList<>(orgsSave.size());
        orgsSave.forEach(org -> orgList.add(org));
        EntityVersioningUtil.filterOrgsByMergeStruct(param, orgList);
        orgList.forEach(e -> res.add((Long)e.getLong("id")));
        return res;
    }


    private String getSelector(){
        return "id,name,number,member,parent.id,dseq,level,longnumber,storageType,share,isleaf";
    }

    /**
     * Removes, in place, members the executor cannot write to. Names for the warning are looked up
     * in the given member tree, and the warning is added only for the entity dimension.
     */
    protected void retainReadWriteMembers(String dimNum, String entity, Set<Long> memberIds) {
        // A null or empty set returns at once with no lookups.
        if (CollectionUtils.isEmpty(memberIds)) {
            return;
        }
        Long dimId = MemberReader.getDimensionIdByNum(getModelId(), dimNum);
        Set<Long> readWritePermissionIds = PermissionServiceImpl.getInstance(modelId).matchWritePermMembers(dimId, entity, memberIds);
        Set<String> noWritePermSet = new HashSet<>(10);
        Map<Long, IDNumberTreeNode> nodeMap = MemberReader.getAllNodeFromCache(entity, getModelId());
        memberIds.removeIf(memberId -> {
            if (!readWritePermissionIds.contains(memberId)) {
                // Ids missing from the cache use the NotFoundTreeNode number, so the lookup does
                // not fail.
                noWritePermSet.add(nodeMap.getOrDefault(memberId, IDNumberTreeNode.NotFoundTreeNode).getNumber());
                return true;
            }
            return false;
        });
        if (noWritePermSet.size() > 0 && PresetConstant.ENTITY_DIM.equals(dimNum)) {
            getWarningMsg().add(String.format(ResManager.loadKDString("执行人无组织成员%s写入权限，请联系管理员。", "Operator_5", FI_BCM_FORMPLUGIN), noWritePermSet));
        }
    }


    /**
     * The JSON list of maps is resolved to ids by QueryMemberDetailsHelper; permission is checked
     * for the current request user, not for an executor, and is skipped when that user has root
     * permission.
     */
    protected Set<Long> getEntityIds(String entityJson, String entity) {
        List<Map<String, String>> list = SerializationUtils.fromJsonStringToList(entityJson, Map.class);
        Set<Long> memberIds = QueryMemberDetailsHelper.queryMemberIdsByListData(getModelId(), entity, list);
        if (!MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(getModelId()))) {
            retainReadWriteMembers(PresetConstant.ENTITY_DIM, entity, memberIds);
        }
        return memberIds;
    }

    /**
     * Loads bcm_dspparamentity by execparamid and throws, naming the operation, when no record
     * exists.
     */
    protected DynamicObject getExecParams(DynamicObject operator) {
        long execParamId = operator.getLong("execparamid");
        String operationName = operator.getString("operationname");
        DynamicObject execParam = BusinessDataServiceHelper.loadSingle(execParamId, "bcm_dspparamentity");
        if (Objects.isNull(execParam)) {
            throw new KDBizException(String.format(ResManager.loadKDString("执行操作[%s]没有设置执行参数。", "Operator_4", FI_BCM_FORMPLUGIN), operationName));
        }
        return execParam;
    }

    protected DynamicObject getDynamicObject(long entityId, String entityNumber) {
        return BusinessDataServiceHelper.loadSingle(entityId, entityNumber);
    }

    /**
     * Returns true when the operation succeeded; messages go to getWarningMsg.
     */
    protected abstract boolean doOperation(DynamicObject operator, Map<String, Object> paramMap);


    public Long getModelId() {
        return modelId;
    }

    public Long getScenarioId() {
        return scenarioId;
    }


    public Long getYearId() {
        return yearId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    /**
     * Returns the live set, and callers add to it directly.
     */
    public Set<String> getWarningMsg() {
        return warningMsg;
    }
}
