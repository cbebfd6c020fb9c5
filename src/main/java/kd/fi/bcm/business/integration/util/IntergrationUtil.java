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

    /** The ids (as text) of the org and every org above it in the model's org tree, nearest first. */
    public static java.util.List<String> getOrgParentNodeList(String modelId, String orgId) {
        java.util.List<String> ids = new java.util.ArrayList<>();
        kd.fi.bcm.common.cache.IDNumberTreeNode node = kd.fi.bcm.common.cache.MemberReader.findEntityMemberById(
                Long.parseLong(modelId), Long.valueOf(orgId));
        while (node != null && node != kd.fi.bcm.common.cache.IDNumberTreeNode.NotFoundTreeNode) {
            ids.add(String.valueOf(node.getId()));
            node = node.getParent();
        }
        return ids;
    }

    /** The general ledger's account book entity (org, bookstype, accounttable, periodType). */
    public static String getAccountBookMetadataNumber() {
        return "gl_accountbook";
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
