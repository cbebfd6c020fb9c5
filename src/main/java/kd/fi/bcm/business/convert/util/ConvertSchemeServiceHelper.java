package kd.fi.bcm.business.convert.util;

import kd.fi.bcm.business.convert.query.BaseConvertFormula;
import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.common.PairList;

public class ConvertSchemeServiceHelper {

    public static BaseConvertFormula getBaseConvertFormula(long modelId, long scenarioId) {
        // Not done: needs the currency-conversion engine (convert schemes and formulas), which is not in this repo.
        return null;
    }

    public static PairList<Long,String> getOrgConvertPath(BaseData baseData, Long orgId) {
        // The organisation's conversion path in the year and period: its own currency, then its parent's (ConvertServiceHelper.orgConvertPath).
        return ConvertServiceHelper.orgConvertPath(orgId, baseData.getFyId(), baseData.getPeriodId());
    }
}
