package kd.fi.bcm.business.invest.changecase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.check.CheckUtil;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.common.enums.invest.InvCaseChangeTypeEnum;
import kd.fi.bcm.common.model.ResultBox;

/**
 * Loads the organisations of a consolidation scheme that changed in the chosen periods of a year into the
 * page-dimension records (bcm_invcasepagedim) that the change-case handling list runs: one record a changed
 * organisation, period and change case of the change's kind.
 */
public class InvCasePageDimLoadOrgService {

    private static final String PAGE_DIM = "bcm_invcasepagedim";

    private final Long modelId;
    private final Long cslSchemeId;
    private final Long scenarioId;
    private final Long yearId;

    public InvCasePageDimLoadOrgService(Long modelId, Long cslSchemeId, Long scenarioId, Long yearId) {
        this.modelId = modelId;
        this.cslSchemeId = cslSchemeId;
        this.scenarioId = scenarioId;
        this.yearId = yearId;
    }

    /**
     * Reads the business change records (bizchangerds: change type and effective date) of the scheme's organisations
     * (entityNumber and those below it, when given) whose date falls in the chosen periods (periodStr, a period scope
     * in Base64; every period of the year when none) and keeps a record for each change case of the change's kind:
     * every case of the scenario and scheme when isAllCase, else the case caseId, never the cases in noPermCaseIds.
     * A record that is already there is not added again. The result says how many were loaded; empty when none.
     */
    public ResultBox doHandleLoadOrg(String periodStr, String entityNumber, long caseId, String isAllCase, List<Long> noPermCaseIds) {
        ResultBox box = ResultBox.of();
        boolean allCases = "1".equals(isAllCase) || "true".equalsIgnoreCase(isAllCase);
        if (!allCases && caseId == 0L) {
            box.addError(ResManager.loadKDString("请选择变动方案。", "InvCasePageDimLoadOrgService_0", "fi-bcm-business", new Object[0]));
            return box;
        }
        Map<String, List<DynamicObject>> casesByKind = casesByChangeKind(allCases, caseId, noPermCaseIds);
        Map<String, Long> periods = periodsOf(periodStr);
        DynamicObject year = QueryServiceHelper.queryOne("bcm_fymembertree", "id,number", new QFilter("id", "=", yearId).toArray());
        if (casesByKind.isEmpty() || periods.isEmpty() || year == null) {
            return box;
        }
        Set<String> existing = new HashSet<>(16);
        for (DynamicObject dim : QueryServiceHelper.query(PAGE_DIM, "org,tarperiod,case", new QFilter[] {
                new QFilter("model", "=", modelId), new QFilter("scenario", "=", scenarioId), new QFilter("year", "=", yearId) })) {
            existing.add(dim.getLong("org") + "|" + dim.getLong("tarperiod") + "|" + dim.getLong("case"));
        }
        SimpleDateFormat monthOf = new SimpleDateFormat("yyyy|MM");
        List<DynamicObject> toSave = new ArrayList<>(16);
        for (DynamicObject org : changedOrgs(entityNumber)) {
            for (DynamicObject change : org.getDynamicObjectCollection("bizchangerds")) {
                String kind = changeKindOf(change.getString("changetype"));
                Date effective = change.getDate("bizeffdate");
                if (kind == null || effective == null || !casesByKind.containsKey(kind)) {
                    continue;
                }
                String[] yearAndMonth = monthOf.format(effective).split("\\|");
                Long periodId = periods.get("M_M" + yearAndMonth[1]);
                if (periodId == null || !year.getString("number").equals("FY" + yearAndMonth[0])) {
                    continue;
                }
                for (DynamicObject changeCase : casesByKind.get(kind)) {
                    if (existing.add(org.getLong("id") + "|" + periodId + "|" + changeCase.getLong("id"))) {
                        toSave.add(newPageDim(org, periodId, changeCase.getLong("id")));
                    }
                }
            }
        }
        if (!toSave.isEmpty()) {
            SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
            box.addSuccess(String.format(ResManager.loadKDString("加载变动组织记录%s条。", "InvCasePageDimLoadOrgService_1",
                    "fi-bcm-business", new Object[0]), toSave.size()));
        }
        return box;
    }

    /** The change kind of a case (InvCaseChangeTypeEnum) that an organisation's business change type stands for; null for none. */
    static String changeKindOf(String bizChangeType) {
        if (bizChangeType == null) {
            return null;
        }
        if (!OrgBizChangeTypeEnum.isNewTypes(bizChangeType)) {
            return null;
        }
        switch (OrgBizChangeTypeEnum.valueOf(bizChangeType)) {
            case mergerNewlyAdded:
            case sameControlNewlyAdded:
            case sameControlParentNewlyAdded:
            case liquidationNewlyAdded:
            case newAdd:
                return InvCaseChangeTypeEnum.ADD.getIndex();
            case unchangedControlIncre:
            case unchangedControlBuy:
                return InvCaseChangeTypeEnum.INCREASE.getIndex();
            case unchangedControlDecre:
                return InvCaseChangeTypeEnum.DECREASE.getIndex();
            case liquidationDisposal:
            case sameControlDisposal:
            case sameControlParentDisposal:
                return InvCaseChangeTypeEnum.DISPOSE.getIndex();
            default:
                return null;
        }
    }

    /** The change cases to load for, by their change kind: of the model, applying to the scenario and given to the scheme. */
    private Map<String, List<DynamicObject>> casesByChangeKind(boolean allCases, long caseId, List<Long> noPermCaseIds) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("id", "in", CheckUtil.getApplySceneTmpls(modelId, scenarioId, "bcm_invchangecaseentity"));
        filter.and("distributeentry.cslscheme", "=", cslSchemeId);
        if (!allCases) {
            filter.and("id", "=", caseId);
        }
        if (noPermCaseIds != null && !noPermCaseIds.isEmpty()) {
            filter.and("id", "not in", noPermCaseIds);
        }
        Map<String, List<DynamicObject>> cases = new HashMap<>(4);
        for (DynamicObject changeCase : QueryServiceHelper.query("bcm_invchangecaseentity", "id,changetype", filter.toArray())) {
            cases.computeIfAbsent(changeCase.getString("changetype"), kind -> new ArrayList<>(4)).add(changeCase);
        }
        return cases;
    }

    /** The chosen periods by number: those of the scope, else every month of the model. */
    private Map<String, Long> periodsOf(String periodStr) {
        QFilter filter = new QFilter("model", "=", modelId);
        if (periodStr != null && !periodStr.isEmpty()) {
            DimensionScope scope = (DimensionScope) SerializationUtils.deSerializeFromBase64(periodStr);
            filter.and(new QFilter("id", "in", scope.getResolveScopeIds()));
        }
        Map<String, Long> periods = new HashMap<>(16);
        for (DynamicObject period : QueryServiceHelper.query("bcm_periodmembertree", "id,number", filter.toArray())) {
            if (period.getString("number").startsWith("M_M")) {
                periods.put(period.getString("number"), period.getLong("id"));
            }
        }
        return periods;
    }

    /** The scheme's organisations with their change records: the one numbered entityNumber and those below it, or all. */
    private DynamicObject[] changedOrgs(String entityNumber) {
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("cslscheme", "=", cslSchemeId));
        if (entityNumber != null && !entityNumber.isEmpty()) {
            filter.and(new QFilter("number", "=", entityNumber).or(new QFilter("longnumber", "like", "%!" + entityNumber + "!%")));
        }
        return BusinessDataServiceHelper.load("bcm_entitymembertree",
                "id,number,parent,parent.number,bizchangerds,bizchangerds.changetype,bizchangerds.bizeffdate", filter.toArray());
    }

    private DynamicObject newPageDim(DynamicObject org, Long periodId, Long caseId) {
        DynamicObject dim = BusinessDataServiceHelper.newDynamicObject(PAGE_DIM);
        dim.set("model", modelId);
        dim.set("scenario", scenarioId);
        dim.set("year", yearId);
        dim.set("org", org.getLong("id"));
        // chosen: the target organisation is the changed one's parent in the scheme (the list names the fields only)
        DynamicObject parent = org.getDynamicObject("parent");
        dim.set("tarparentorg", parent == null ? null : parent.getLong("id"));
        dim.set("tarorgnumber", parent == null ? null : parent.getString("number"));
        dim.set("tarperiod", periodId);
        dim.set("case", caseId);
        return dim;
    }

}
