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

    public static boolean getAutoConvert(long modelId, Long sceneId, Long yearId, Long periodId, SimpleVo simpleVo) {
        // Not done: the auto-convert setting and org rate tables are not named by any caller.
        return false;
    }

    public static Map<Long,Pair<Boolean,Long>> queryOrgRate(Long modelId, Long scenarioId, Long yearId, Long periodId, HashSet<SimpleVo> orgs) {
        // Not done: the auto-convert setting and org rate tables are not named by any caller.
        return null;
    }
}
