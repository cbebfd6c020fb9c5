package kd.fi.bcm.business.convert.util;

import kd.fi.bcm.business.convert.query.BaseConvertFormula;
import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.common.PairList;

public class ConvertSchemeServiceHelper {

    /**
     * The standard conversion setting (bcm_basecvtformula) of the scenario, else the model's one of every scenario (0):
     * the formulas of balance, profit-and-loss and equity accounts and the audit trail members; empty when none is set.
     */
    public static BaseConvertFormula getBaseConvertFormula(long modelId, long scenarioId) {
        kd.bos.dataentity.entity.DynamicObject setting = baseSetting(modelId, scenarioId,
                "balance,profitloss,rights,convertaudittrial.number,cvtdiffaudittrial.number");
        if (setting == null) {
            return new BaseConvertFormula(null, null, null, null, null);
        }
        return new BaseConvertFormula(setting.get("balance"), setting.get("profitloss"), setting.get("rights"),
                setting.getString("convertaudittrial.number"), setting.getString("cvtdiffaudittrial.number"));
    }

    /** The fields of the standard conversion setting (bcm_basecvtformula) of the scenario, else of every scenario (0); null when none. */
    public static kd.bos.dataentity.entity.DynamicObject baseSetting(long modelId, long scenarioId, String fields) {
        for (long scenario : new long[]{scenarioId, 0L}) {
            kd.bos.dataentity.entity.DynamicObject setting = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_basecvtformula", fields,
                    new kd.fi.bcm.common.util.QFBuilder("model", "=", modelId).add("scenario", "=", scenario).toArray());
            if (setting != null) {
                return setting;
            }
        }
        return null;
    }

    public static PairList<Long,String> getOrgConvertPath(BaseData baseData, Long orgId) {
        // The organisation's conversion path in the year and period: its own currency, then its parent's (ConvertServiceHelper.orgConvertPath).
        return ConvertServiceHelper.orgConvertPath(orgId, baseData.getFyId(), baseData.getPeriodId());
    }
}
