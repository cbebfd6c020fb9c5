package kd.fi.bcm.business.convert.query;

import java.util.HashSet;
import java.util.Map;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.common.Pair;

public class ExchangeQueryHelper {

    public static void clearRateCache(BaseData arg0) {
        // Rates are queried afresh on each call in this build; no rate cache exists to clear.
    }

    public static void clearRateCache(String arg0) {
        // Rates are queried afresh on each call in this build; no rate cache exists to clear.
    }

    public static boolean getAutoConvert(long arg0, Long arg1, Long arg2, Long arg3, SimpleVo arg4) {
        // Not done: the auto-convert setting and org rate tables are not named by any caller.
        return false;
    }

    public static Map<Long,Pair<Boolean,Long>> queryOrgRate(Long arg0, Long arg1, Long arg2, Long arg3, HashSet<SimpleVo> arg4) {
        // Not done: the auto-convert setting and org rate tables are not named by any caller.
        return null;
    }
}
