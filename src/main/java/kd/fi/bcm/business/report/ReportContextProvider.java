package kd.fi.bcm.business.report;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ReportContextProvider {

    public static DynamicObjectCollection getDataSourceAT(long arg0) {
        // TODO behaviour
        return null;
    }

    public static DynamicObjectCollection getDataSourceBp(long arg0) {
        // TODO behaviour
        return null;
    }
}
