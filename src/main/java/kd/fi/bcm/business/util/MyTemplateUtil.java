package kd.fi.bcm.business.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.template.model.TemplateModel;

public class MyTemplateUtil {

    public static DynamicObject getOwnOrgTemplate(TemplateModel templateModel, long id) {
        // PENDING formplugin/report/util/ReportRecordUtil.java:345; formplugin/report/multi/ModelDataProvider.java:58
        return null;
    }

    public static boolean isExitNewOrgTemplate(TemplateModel templateModel, String text) {
        // PENDING formplugin/template/multiview/MultiViewTemplateProcess.java:3452; formplugin/template/multiview/MultiViewTemplateProcess.java:3630
        return false;
    }

    public static boolean isExitOrgTemplateOrReport(TemplateModel templateModel, String text) {
        // PENDING formplugin/template/multiview/MultiViewTemplateProcess.java:3453; formplugin/template/multiview/MultiViewTemplateProcess.java:3470
        return false;
    }

}
