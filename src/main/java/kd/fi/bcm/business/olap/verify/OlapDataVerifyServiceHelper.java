package kd.fi.bcm.business.olap.verify;

public class OlapDataVerifyServiceHelper {

    public static boolean checkPeriodOpenStatus(Long modelId, String modelNum, String number, long scenarioId, long fyId, long periodId) {
        // Arguments: model, model number, org number, scenario, year, period. Whether the org's period is open
        // for data (its data status), as kept by the period management.
        return modelId != null && kd.fi.bcm.business.period.PeriodSettingHelper.checkPeriodStatus(modelId, number, scenarioId, fyId, periodId, "datastatus");
    }
}
