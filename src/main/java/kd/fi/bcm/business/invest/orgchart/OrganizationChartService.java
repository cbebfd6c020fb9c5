package kd.fi.bcm.business.invest.orgchart;

import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;

public class OrganizationChartService {
    public OrganizationChartService(Map<String,List<DynamicObject>> holder) {
        // PENDING ctor formplugin/invest/InvRelationReportPlugin.java:706
    }

    public static Object buildData(DynamicObject ctrlOrg) {
        // PENDING formplugin/invest/InvRelationReportPlugin.java:706
        return null;
    }

}
