package kd.fi.bcm.business.olap.verify;

public class OlapDataVerifyServiceHelper {

    public static boolean checkPeriodOpenStatus(Long arg0, String arg1, String arg2, long arg3, long arg4, long arg5) {
        // Arguments: model, model number, org number, scenario, year, period. Whether the org's period is open
        // for data (its data status), as kept by the period management.
        return arg0 != null && kd.fi.bcm.business.period.PeriodSettingHelper.checkPeriodStatus(arg0, arg2, arg3, arg4, arg5, "datastatus");
    }
}
