package kd.fi.bcm.business.integration.util;

import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

import java.util.Set;

public class IntergrationUtil {

    public static Set<String> getAcctByTemplateSet(String text, String text2, String orgId) {
        // PENDING formplugin/report/util/DataCollectUtil.java:658
        return null;
    }

    public static Object getOrgParentNodeList(String text, String text2) {
        // PENDING formplugin/report/formula/ReportFormulaUtil.java:80
        return null;
    }

    public static Object getAccountBookMetadataNumber() {
        // PENDING formplugin/dimension/imp/AccountImportPlugin.java:122
        return null;
    }

    public static Map<String, List<DynamicObject>> classRulesByOrg(DynamicObjectCollection allRules) {
        // PENDING formplugin/report/formula/ReportFormulaUtil.java:89
        return null;
    }

    public static void addRulesObjToMap(Map<String,DynamicObject> acctmap, DynamicObject dot) {
        // PENDING formplugin/report/formula/ReportFormulaUtil.java:96
    }

    public static Map<String, String> getAcctByOrg(long id, long modelId, long orgId) {
        // PENDING formplugin/template/multiview/TempFormulaUtil.java:342
        return null;
    }

}
