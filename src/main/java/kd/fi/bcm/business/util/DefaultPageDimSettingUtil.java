/*
 * Reads the saved page member selections of report templates (bcm_pageselect) and interprets them
 * in several ways: the raw rows, the templates whose page currency is not EC for each
 * organisation, the resolved member nodes or names grouped by template and organisation, and
 * whether a saved selection has fallen outside the template's current page ranges. Template-level
 * rows are stored under org 0, so each query adds org 0 to the requested organisations. Member ids
 * are turned into tree nodes through MemberReader using the model id found from the model number.
 * Unresolved members are dropped.
 */
package kd.fi.bcm.business.util;

import java.util.List;
import kd.fi.bcm.business.template.model.TemplateModel;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * No fields and no state kept between calls; each public method runs its own query unless it
 * returns early.
 */
public class DefaultPageDimSettingUtil {

    /**
     * The saved page member selections (bcm_pageselect) of the type for the templates: the
     * template-level rows (org 0) and those of the organisations; value, when given, limits the
     * dimensions (ids).
     */
    public static DynamicObjectCollection getPageDimSetting(Set<Long> templateIds, Set<Long> orgIds, Object value, char type) {
        // Org 0 is always queried, so template-level rows come back even when orgIds is null or
        // empty.
        java.util.Set<Long> orgs = new java.util.HashSet<>();
        orgs.add(0L);
        if (orgIds != null) {
            orgs.addAll(orgIds);
        }
        // A null template set is replaced by an empty one so the filter can still be built.
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("template", "in", templateIds == null ? java.util.Collections.emptySet() : templateIds);
        filter.and(new kd.bos.orm.query.QFilter("org", "in", orgs));
        // The type char is compared as a one-character string.
        filter.and(new kd.bos.orm.query.QFilter("type", "=", String.valueOf(type)));
        // A Collection restricts dimensions with "in", any other non-null value with "=", and null
        // leaves dimensions unrestricted.
        if (value instanceof java.util.Collection) {
            filter.and(new kd.bos.orm.query.QFilter("dimension", "in", value));
        } else if (value != null) {
            filter.and(new kd.bos.orm.query.QFilter("dimension", "=", value));
        }
        return kd.bos.servicehelper.QueryServiceHelper.query("bcm_pageselect",
                "id,template.id,org.id,dimension.id,dimension.number,member,type", filter.toArray());
    }

    /**
     * Org id -> the templates (ids) whose saved page currency (bcm_pageselect, the org's own row
     * winning over the template's) is set to a member other than EC (entity currency).
     */
    public static Map<Long, Set<Long>> getOrgIdAndNotEc(String modelNum, Set<Long> orgIds, Set<Long> templateIds) {
        // The cast is needed: without it the call resolves to this more specific Set overload and
        // recurses without end.
        return getOrgIdAndNotEc(modelNum, (Collection<Long>) orgIds, templateIds);
    }

    /** As above, for any collection of org ids. */
    public static Map<Long, Set<Long>> getOrgIdAndNotEc(String modelNum, Collection<Long> orgIds, Set<Long> templateIds) {
        Map<Long, Set<Long>> result = new java.util.LinkedHashMap<>(16);
        // Missing or empty organisations or templates give an empty map without any query.
        if (orgIds == null || orgIds.isEmpty() || templateIds == null || templateIds.isEmpty()) {
            return result;
        }
        Long modelId = kd.fi.bcm.common.cache.MemberReader.findModelIdByNum(modelNum);
        // An unknown model number falls back to model 0 for the member lookups.
        long model = modelId == null ? 0L : modelId;
        java.util.Set<Long> orgs = new java.util.HashSet<>(orgIds);
        // Org 0 is added only to the query; the loop below walks orgIds, so org 0 becomes a key
        // only if the caller passed it.
        orgs.add(0L);
        // template id -> org id -> currency member number
        Map<Long, Map<Long, String>> currency = new java.util.HashMap<>(16);
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_pageselect",
                "template.id,org.id,dimension.memberform,member", new kd.bos.orm.query.QFilter[]{
                        new kd.bos.orm.query.QFilter("template", "in", templateIds), new kd.bos.orm.query.QFilter("org", "in", orgs),
                        new kd.bos.orm.query.QFilter("dimension.number", "=", kd.fi.bcm.common.enums.DimTypesEnum.CURRENCY.getNumber())})) {
            kd.fi.bcm.common.cache.IDNumberTreeNode member = kd.fi.bcm.common.cache.MemberReader.findMemberById(model,
                    row.getString("dimension.memberform"), row.getLong("member"));
            // A member that cannot be resolved is skipped, so its row counts as no currency
            // setting.
            if (member != null && member != kd.fi.bcm.common.cache.IDNumberTreeNode.NotFoundTreeNode) {
                currency.computeIfAbsent(row.getLong("template.id"), k -> new java.util.HashMap<>(8))
                        .put(row.getLong("org.id"), member.getNumber());
            }
        }
        for (Long org : orgIds) {
            for (Long template : templateIds) {
                Map<Long, String> byOrg = currency.get(template);
                if (byOrg == null) {
                    continue;
                }
                // The org's own row wins over the template row. Example: template 5 saved org 0 →
                // EC and org 7 → USD; org 7 gets USD and lists template 5, while org 8 falls back
                // to EC and does not.
                String number = byOrg.containsKey(org) ? byOrg.get(org) : byOrg.get(0L);
                // With neither an org row nor a template row the number is null and the template
                // is not listed.
                if (number != null && !"EC".equals(number)) {
                    result.computeIfAbsent(org, k -> new java.util.LinkedHashSet<>()).add(template);
                }
            }
        }
        return result;
    }

    /**
     * The saved page member selections (bcm_pageselect) of the templates for the organisations and
     * for the templates themselves (org 0), keyed "templateId_orgId": with asNodes the member nodes
     * (List of IDNumberTreeNode), otherwise their names joined by commas.
     */
    public static Map<String, Object> getAllselectPagesByCondition(String modelNum, List<Long> templateIds, Set<Long> orgidList, boolean asNodes) {
        Map<String, Object> result = new java.util.HashMap<>(16);
        if (templateIds == null || templateIds.isEmpty()) {
            return result;
        }
        Long modelId = kd.fi.bcm.common.cache.MemberReader.findModelIdByNum(modelNum);
        // As above, an unknown model number means lookups in model 0.
        long model = modelId == null ? 0L : modelId;
        java.util.Set<Long> orgs = new java.util.HashSet<>();
        orgs.add(0L);
        if (orgidList != null) {
            orgs.addAll(orgidList);
        }
        Map<String, List<kd.fi.bcm.common.cache.IDNumberTreeNode>> nodes = new java.util.LinkedHashMap<>(16);
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_pageselect",
                "template.id,org.id,dimension.memberform,member", new kd.bos.orm.query.QFilter[]{
                        new kd.bos.orm.query.QFilter("template", "in", templateIds), new kd.bos.orm.query.QFilter("org", "in", orgs)})) {
            kd.fi.bcm.common.cache.IDNumberTreeNode member = kd.fi.bcm.common.cache.MemberReader.findMemberById(model,
                    row.getString("dimension.memberform"), row.getLong("member"));
            if (member != null && member != kd.fi.bcm.common.cache.IDNumberTreeNode.NotFoundTreeNode) {
                // Key example: "12_0" for template 12's own selections, "12_34" for org 34;
                // members of every dimension of that pair share one list, in query order.
                nodes.computeIfAbsent(row.getLong("template.id") + "_" + row.getLong("org.id"), k -> new java.util.ArrayList<>()).add(member);
            }
        }
        // Only pairs with at least one resolved member get an entry.
        nodes.forEach((key, members) -> {
            if (asNodes) {
                result.put(key, members);
            } else {
                // Names are joined with a bare comma, e.g. "Jan,USD".
                StringBuilder msg = new StringBuilder();
                for (kd.fi.bcm.common.cache.IDNumberTreeNode m : members) {
                    if (msg.length() > 0) {
                        msg.append(',');
                    }
                    msg.append(m.getName());
                }
                result.put(key, msg.toString());
            }
        });
        return result;
    }

    /**
     * Whether a saved page member selection (bcm_pageselect) of the template lies outside the
     * member range its page dimension now allows (dimensions listing no members allow any).
     */
    public static boolean isChangeforPageSetting(TemplateModel templateModel) {
        // A template never saved (id 0) or without page entries is reported unchanged without a
        // query.
        if (templateModel == null || templateModel.getId() == 0L || templateModel.getPageDimensionEntries() == null) {
            return false;
        }
        String modelId = String.valueOf(templateModel.getModelId());
        Map<Long, Set<Long>> allowedByDim = new java.util.HashMap<>(8);
        for (kd.fi.bcm.business.template.model.PageDimensionEntry entry : templateModel.getPageDimensionEntries()) {
            kd.fi.bcm.business.template.model.Dimension dim = entry.getDimension();
            // Entries with no dimension or no members add nothing, so that dimension stays
            // unrestricted.
            if (dim == null || entry.getMembers() == null || entry.getMembers().isEmpty()) {
                continue;
            }
            Set<Long> allowed = allowedByDim.computeIfAbsent(dim.getId(), k -> new java.util.HashSet<>());
            for (kd.fi.bcm.business.template.model.Member m : entry.getMembers()) {
                allowed.add(m.getId());
                // Each listed member allows itself plus the ids its scope covers; the model id is
                // passed as a string.
                allowed.addAll(kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper.queryMemberIdsByRange(
                        dim.getMemberEntityNumber(), m.getId(), m.getScope(), modelId, null));
            }
        }
        // When no dimension is restricted, no saved selection can fall outside a range.
        if (allowedByDim.isEmpty()) {
            return false;
        }
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_pageselect",
                "dimension.id,member", new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("template", "=", templateModel.getId()),
                        new kd.bos.orm.query.QFilter("dimension", "in", allowedByDim.keySet())})) {
            Set<Long> allowed = allowedByDim.get(row.getLong("dimension.id"));
            long member = row.getLong("member");
            // Member 0 means nothing was chosen and never counts; the first out-of-range row ends
            // the scan with true.
            if (allowed != null && member != 0L && !allowed.contains(member)) {
                return true;
            }
        }
        return false;
    }

}
