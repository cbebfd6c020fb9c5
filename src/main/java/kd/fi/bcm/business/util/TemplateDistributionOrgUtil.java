package kd.fi.bcm.business.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Which organisations the templates are distributed to (bcm_distributionentity: template,
 * entity and the range around it, memrangdecombo, with the range codes of the member picker: 10
 * the member, 20 its children, 30 the member and its children, 40 its descendants, 50 the member
 * and its descendants, 60 its siblings, 70 the member and its siblings, 90 its leaf descendants,
 * 110 its non-leaf descendants).
 */
public class TemplateDistributionOrgUtil {

    private static final String ENTITY = "bcm_distributionentity";

    private TemplateDistributionOrgUtil() {
    }

    public static Map<Long, Set<Long>> getTemplate2OrgMapOfDispense(Object modelId) {
        return getTemplate2OrgMapOfDispense(modelId, null, null);
    }

    public static Map<Long, Set<Long>> getTemplate2OrgMapOfDispense(Object modelId, Set<Long> templateIds) {
        return getTemplate2OrgMapOfDispense(modelId, templateIds, null);
    }

    /**
     * For each distributed template (of the given ones, or all), the organisations it is
     * distributed to (of the given ones, or all).
     */
    public static Map<Long, Set<Long>> getTemplate2OrgMapOfDispense(Object modelId, Collection<Long> templateIds,
            Collection<Long> orgIds) {
        long model = toLong(modelId);
        QFilter filter = new QFilter("model", "=", model);
        if (templateIds != null) {
            filter.and(new QFilter("template", "in", templateIds));
        }
        String modelNumber = MemberReader.findModelNumberById(model);
        Map<Long, Set<Long>> map = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "template,entity,memrangdecombo",
                new QFilter[]{filter})) {
            Set<Long> orgs = map.computeIfAbsent(row.getLong("template"), k -> new HashSet<>());
            long entity = row.getLong("entity");
            if (entity == 0L) {
                continue;
            }
            IDNumberTreeNode anchor = MemberReader.findEntityMemberById(modelNumber, entity);
            if (anchor == null || anchor == IDNumberTreeNode.NotFoundTreeNode) {
                continue;
            }
            int range = row.getString("memrangdecombo") == null || row.getString("memrangdecombo").isEmpty() ? 10
                    : Integer.parseInt(row.getString("memrangdecombo"));
            for (Long id : expand(anchor, range)) {
                if (orgIds == null || orgIds.contains(id)) {
                    orgs.add(id);
                }
            }
        }
        return map;
    }

    /** The members in the range around the anchor. */
    static Set<Long> expand(IDNumberTreeNode anchor, int range) {
        Set<Long> ids = new HashSet<>();
        boolean self = range == 10 || range == 30 || range == 50 || range == 70 || range == 0;
        if (self) {
            ids.add(anchor.getId());
        }
        switch (range) {
            case 20:
            case 30:
                for (IDNumberTreeNode c : children(anchor)) {
                    ids.add(c.getId());
                }
                break;
            case 40:
            case 50:
            case 90:
            case 110:
                addDescendants(anchor, range, ids);
                break;
            case 60:
            case 70:
                if (anchor.getParent() != null) {
                    for (IDNumberTreeNode s : children(anchor.getParent())) {
                        if (!s.getId().equals(anchor.getId())) {
                            ids.add(s.getId());
                        }
                    }
                }
                break;
            default:
                ids.add(anchor.getId());
        }
        return ids;
    }

    private static void addDescendants(IDNumberTreeNode node, int range, Set<Long> ids) {
        for (IDNumberTreeNode c : children(node)) {
            if (range == 40 || range == 50 || (range == 90 && c.isLeaf()) || (range == 110 && !c.isLeaf())) {
                ids.add(c.getId());
            }
            addDescendants(c, range, ids);
        }
    }

    private static List<IDNumberTreeNode> children(IDNumberTreeNode node) {
        List<IDNumberTreeNode> c = node.getChildren();
        return c == null ? java.util.Collections.emptyList() : c;
    }

    /** Ids of the model's templates that are distributed to some organisation. */
    public static Set<Long> getDispenseTemplateIds(Object modelId) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "template",
                new QFilter[]{new QFilter("model", "=", toLong(modelId))})) {
            ids.add(row.getLong("template"));
        }
        return ids;
    }

    /** For each of the organisations, the templates distributed to it. */
    public static Map<Long, Set<Long>> getOrgDisTemplateMap(Object modelId, Set<Long> orgIds) {
        Map<Long, Set<Long>> byOrg = new HashMap<>();
        getTemplate2OrgMapOfDispense(modelId, null, orgIds).forEach((template, orgs) -> {
            for (Long org : orgs) {
                byOrg.computeIfAbsent(org, k -> new HashSet<>()).add(template);
            }
        });
        return byOrg;
    }

    /** The organisations the template is distributed to. */
    public static Set<Long> getOrgIdsByTemplateDis(Object modelId, long templateId) {
        Set<Long> orgs = getTemplate2OrgMapOfDispense(modelId, java.util.Collections.singleton(templateId), null)
                .get(templateId);
        return orgs == null ? new HashSet<>() : orgs;
    }

    /**
     * Brings distribution rows of the old layout up to date: rows without a range get the range
     * "the member itself" (10).
     */
    public static void updateOldDistribuition(long modelId) {
        kd.bos.dataentity.entity.DynamicObject[] rows = kd.bos.servicehelper.BusinessDataServiceHelper.load(ENTITY,
                "id,memrangdecombo", new QFilter[]{new QFilter("model", "=", modelId)});
        java.util.List<DynamicObject> changed = new java.util.ArrayList<>();
        for (DynamicObject row : rows) {
            String range = row.getString("memrangdecombo");
            if (range == null || range.isEmpty()) {
                row.set("memrangdecombo", "10");
                changed.add(row);
            }
        }
        if (!changed.isEmpty()) {
            kd.bos.servicehelper.operation.SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }

    private static long toLong(Object v) {
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v == null || v.toString().isEmpty() ? 0L : Long.parseLong(v.toString());
    }
}
