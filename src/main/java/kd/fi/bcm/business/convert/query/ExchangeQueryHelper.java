package kd.fi.bcm.business.convert.query;

import java.util.HashSet;
import java.util.Map;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.common.Pair;

public class ExchangeQueryHelper {

    public static void clearRateCache(BaseData modelNum) {
        // Rates are queried afresh on each call in this build; no rate cache exists to clear.
    }

    public static void clearRateCache(String modelNum) {
        // Rates are queried afresh on each call in this build; no rate cache exists to clear.
    }

    /** Whether the organisation is converted automatically in the scenario: its rate setting's auto-convert (orgRate). */
    public static boolean getAutoConvert(long modelId, Long sceneId, Long yearId, Long periodId, SimpleVo org) {
        return orgRate(modelId, sceneId == null ? 0L : sceneId, org.getId(), yearId, periodId).p1;
    }

    /** Organisation id -> (converted automatically, rate plan) in the scenario (orgRate). */
    public static Map<Long,Pair<Boolean,Long>> queryOrgRate(Long modelId, Long scenarioId, Long yearId, Long periodId, HashSet<SimpleVo> orgs) {
        Map<Long, Pair<Boolean, Long>> result = new java.util.HashMap<>(orgs.size() * 2 + 1);
        for (SimpleVo org : orgs) {
            result.put(org.getId(), orgRate(modelId, scenarioId == null ? 0L : scenarioId, org.getId(), yearId, periodId));
        }
        return result;
    }

    /**
     * The filter of the model's rate rows (bcm_exchagerate, whose entity is the rate plan) of the organisation's rate
     * plan in the scenario, year and period (orgRate); the rows of every plan while no special rate row nor the standard setting names one.
     */
    public static kd.bos.orm.query.QFilter orgPlanRateFilter(long modelId, Long scenarioId, Long orgId, Long yearId, Long periodId) {
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("model", "=", modelId);
        long plan = orgId == null ? 0L : orgRate(modelId, scenarioId == null ? 0L : scenarioId, orgId, yearId, periodId).p2;
        return plan == 0L ? filter : filter.and(new kd.bos.orm.query.QFilter("entity", "=", plan));
    }

    /**
     * The auto-convert flag and rate plan of an organisation in a scenario, year and period: those of the first special
     * rate setting (bcm_specialrate, by execution order) of the scenario or of every scenario, enabled (status 1) and
     * effective in the year and period (ConvertDifferenceHandle.isApply on its effective rows), whose members hold the
     * organisation, else those of the standard conversion setting (bcm_basecvtformula); (false, 0) when none is set.
     */
    private static Pair<Boolean, Long> orgRate(long modelId, long scenarioId, long orgId, Long yearId, Long periodId) {
        for (kd.bos.dataentity.entity.DynamicObject special : kd.bos.servicehelper.BusinessDataServiceHelper.load("bcm_specialrate",
                "id,scenario,exchangerate,isautoconvert,executionorder,status,entryentity.memberid,effective.effectiveyear,effective.effectiveperiod,effective.applytype,effective.yearscope",
                new kd.fi.bcm.common.util.QFBuilder("model", "=", modelId).add("scenario", "in", new Long[]{scenarioId, 0L}).add("status", "=", "1").toArray(), "executionorder")) {
            if (!kd.fi.bcm.business.convert.convertor.ConvertDifferenceHandle.isApply(yearId == null ? 0L : yearId, periodId == null ? 0L : periodId,
                    special.getDynamicObjectCollection("effective"), kd.fi.bcm.business.dimension.helper.DimensionServiceHelper.getYearIdsByModel(modelId))) {
                continue;
            }
            for (kd.bos.dataentity.entity.DynamicObject member : special.getDynamicObjectCollection("entryentity")) {
                if (member.getLong("memberid") == orgId) {
                    return Pair.onePair(special.getBoolean("isautoconvert"), idOf(special.get("exchangerate")));
                }
            }
        }
        kd.bos.dataentity.entity.DynamicObject base = kd.fi.bcm.business.convert.util.ConvertSchemeServiceHelper.baseSetting(modelId, scenarioId,
                "isautoconvert,exchangerate");
        return base == null ? Pair.onePair(false, 0L) : Pair.onePair(base.getBoolean("isautoconvert"), base.getLong("exchangerate"));
    }

    private static long idOf(Object value) {
        if (value instanceof kd.bos.dataentity.entity.DynamicObject) {
            return ((kd.bos.dataentity.entity.DynamicObject) value).getLong("id");
        }
        return value == null ? 0L : Long.parseLong(value.toString());
    }
}
