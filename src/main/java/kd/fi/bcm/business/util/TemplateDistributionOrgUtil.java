package kd.fi.bcm.business.util;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TemplateDistributionOrgUtil {

    public static Map<Long,Set<Long>> getTemplate2OrgMapOfDispense(Long value, HashSet<Long> hashSet, Set<Long> set) {
        // PENDING task/FormulaCollectionOperator.java:143
        return null;
    }

    public static Map<Long, Set<Long>> getTemplate2OrgMapOfDispense(long modelId) {
        // PENDING formplugin/intergration/AutoDataCollectByOrgPlugin.java:143
        return null;
    }

    public static Map<Long, Set<Long>> getTemplate2OrgMapOfDispense(long modelId, Set<Long> tplIdSet) {
        // PENDING formplugin/intergration/DataCollectedNewPlugin.java:2022; formplugin/report/ReportMultiExportServiceV0.java:3272
        return null;
    }

    public static Map<Long, Set<Long>> getTemplate2OrgMapOfDispense(Long modelId) {
        // PENDING formplugin/intergration/scheme/ISSchemeTemplateSelectPlugin.java:178
        return null;
    }

    public static Map<Long, Set<Long>> getTemplate2OrgMapOfDispense(long modelid, HashSet<Long> hashSet, Set<Long> set) {
        // PENDING formplugin/report/util/DataCollectUtil.java:575
        return null;
    }

    public static Set<Long> getDispenseTemplateIds(Long modelId) {
        // PENDING formplugin/excel/action/ExcelFormulaDataCollectAction.java:107
        return null;
    }

    public static Map<Long, Set<Long>> getTemplate2OrgMapOfDispense(Long value, Set<Long> set, Set<Long> set2) {
        // PENDING formplugin/excel/action/ExcelYearCarryAction.java:568; formplugin/excel/action/ExcelTemplateAction.java:321
        return null;
    }

    public static Map<Long, Set<Long>> getTemplate2OrgMapOfDispense(long id, Set<Long> set, Set<Long> set2) {
        // PENDING formplugin/template/util/StatusReportExportService.java:169
        return null;
    }

    public static void updateOldDistribuition(long modelid) {
        // PENDING formplugin/template/DistributionPlugin.java:875
    }

    public static Map<Long, Set<Long>> getOrgDisTemplateMap(String modelId, Set<Long> orgIdSet) {
        // PENDING formplugin/template/MyTemplatePlugin.java:765
        return null;
    }

    public static Set<Long> getOrgIdsByTemplateDis(long id, long templateId) {
        // PENDING formplugin/report/AbstractMultiReportPlugin.java:14036
        return null;
    }

    public static Set<Long> getOrgIdsByTemplateDis(String modelId, long id) {
        // PENDING formplugin/template/TemplateListPlugin.java:1147
        return null;
    }

}
