package kd.fi.bcm.business.integration.util;

import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

import java.util.Set;

public class IntergrationUtil {

    private static final String RULES = "bcm_intergration_entity";

    /**
     * The template's integration rules (bcm_intergration_entity) that apply to the org: for each
     * cell key the rule of the nearest org among the org, its parents and "no org" (0).
     */
    private static Map<String, DynamicObject> effectiveRules(long templateId, long modelId, long orgId) {
        List<String> orgs = getOrgParentNodeList(String.valueOf(modelId), String.valueOf(orgId));
        orgs.add("0");
        DynamicObjectCollection allRules = kd.bos.servicehelper.QueryServiceHelper.query(RULES,
                "id,dimkey,membkey,org.id,floatarea,floatindex,datafrom",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("template", "=", templateId),
                        new kd.bos.orm.query.QFilter("org", "in", orgs)});
        Map<String, List<DynamicObject>> byOrg = classRulesByOrg(allRules);
        Map<String, DynamicObject> acctmap = new java.util.LinkedHashMap<>();
        for (String org : orgs) {
            List<DynamicObject> rules = byOrg.get(org);
            if (rules != null) {
                for (DynamicObject dot : rules) {
                    addRulesObjToMap(acctmap, dot);
                }
            }
        }
        return acctmap;
    }

    /** The ids (as text) of the template's integration rules that apply to the org. */
    public static Set<String> getAcctByTemplateSet(String templateId, String modelId, String orgId) {
        Set<String> ids = new java.util.LinkedHashSet<>();
        for (DynamicObject rule : effectiveRules(Long.parseLong(templateId), Long.parseLong(modelId), Long.parseLong(orgId)).values()) {
            ids.add(rule.getString("id"));
        }
        return ids;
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

    /** The rules grouped by their org id (as text; "0" for rules without an org). */
    public static Map<String, List<DynamicObject>> classRulesByOrg(DynamicObjectCollection allRules) {
        Map<String, List<DynamicObject>> result = new java.util.HashMap<>(16);
        if (allRules == null) {
            return result;
        }
        for (DynamicObject rule : allRules) {
            result.computeIfAbsent(String.valueOf(rule.getLong("org.id")), k -> new java.util.ArrayList<>()).add(rule);
        }
        return result;
    }

    /**
     * Adds the rule under its cell key (dimension key, member key, float area and index); callers
     * go from the nearest org outwards, so a key already taken keeps its nearer rule.
     */
    public static void addRulesObjToMap(Map<String,DynamicObject> acctmap, DynamicObject dot) {
        String key = dot.getString("dimkey") + "&" + dot.getString("membkey") + "&" + dot.getString("floatarea")
                + "&" + dot.getString("floatindex");
        acctmap.putIfAbsent(key, dot);
    }

    /** Cell key ("dimkey&membkey") -> formula (datafrom) of the template's rules that apply to the org. */
    public static Map<String, String> getAcctByOrg(long id, long modelId, long orgId) {
        Map<String, String> result = new java.util.HashMap<>(16);
        for (DynamicObject rule : effectiveRules(id, modelId, orgId).values()) {
            result.putIfAbsent(rule.getString("dimkey") + "&" + rule.getString("membkey"), rule.getString("datafrom"));
        }
        return result;
    }

}
