package kd.fi.bcm.business.bizstatus.access;

import kd.fi.bcm.business.allinone.model.McStatus;

public class DataFlowControlStatusAccess {

    public static McStatus getMcStatus(long arg0, long arg1, long arg2, long arg3, long arg4) {
        // Arguments: model, organisation, scenario, year, period.
        return McStatus.getMcStatus(arg0, arg1, arg2, arg3, arg4);
    }
}
