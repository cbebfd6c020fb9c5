package kd.fi.bcm.business.innertrade.adjust;

import java.util.List;
import java.util.Map;

public class AdjustRecordHelper {

    /**
     * Generates the elimination entries of an inner-trade report (model, template, scenario, year,
     * period, currency, org) by the adjustment settings of the processes; returns "code" ("0" success)
     * and "message".
     * Missing: the engine that turns the trade rows into elimination entries by the adjustment settings
     * is not in this repo, so the result always reports that nothing was generated.
     */
    public static Map<String, String> generateAdjustInfo(long id, long id2, long id3, long id4, long id5, long id6, long id7, List<Long> list) {
        Map<String, String> result = new java.util.HashMap<>(2);
        result.put("code", "1");
        result.put("message", kd.bos.dataentity.resource.ResManager.loadKDString("内部交易分录生成引擎不可用，未生成分录。",
                "AdjustRecordHelper_0", "fi-bcm-business", new Object[0]));
        return result;
    }

}
