package kd.fi.bcm.business.report;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ReportContextProvider {

    public static DynamicObjectCollection getDataSourceAT(long modelId) {
        // The model's audit-trail members with their data source (id, number, name, datasource).
        return kd.bos.servicehelper.QueryServiceHelper.query("bcm_audittrialmembertree", "id,number,name,datasource",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", modelId)});
    }

    public static DynamicObjectCollection getDataSourceBp(long modelId) {
        // The model's process members with their data source (id, number, name, datasource).
        return kd.bos.servicehelper.QueryServiceHelper.query("bcm_processmembertree", "id,number,name,datasource",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", modelId)});
    }
}
