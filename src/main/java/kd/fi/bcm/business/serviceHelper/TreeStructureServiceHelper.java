package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.model.MemberTreeNode;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;

public class TreeStructureServiceHelper {

    public static Map<Long,IDNumberTreeNode> getAllNode(String entityName, Long modelId) {
        // id -> node of all the model's members of the entity.
        return kd.fi.bcm.common.cache.MemberReader.getAllNodeFromCache(entityName, modelId);
    }

    public static Map<Long,MemberTreeNode> getOrgInYearAndPeriod(long modelId, long cslschemeId, long scenarioId, long yearId, long periodId, Pair<Supplier<String>,Function<DynamicObject,Map>> fieldsAndMapper) {
        // id -> node of the model's organisations (of consolidation scheme cslschemeId when given, with the
        // base members) that are in force in year yearId and period periodId (scenario scenarioId). The extra
        // fields fieldsAndMapper.p1 names are read with them; the node keeps no fields, so fieldsAndMapper.p2 is not applied.
        String extra = fieldsAndMapper == null || fieldsAndMapper.p1 == null ? "" : fieldsAndMapper.p1.get();
        String fields = (extra == null ? "" : extra.trim());
        if (!fields.isEmpty() && !fields.endsWith(",")) {
            fields = fields + ",";
        }
        fields = fields + "id,number,parent";
        QFilter filter = new QFilter("model", "=", modelId);
        if (cslschemeId != 0L) {
            filter.and(new QFilter("cslscheme", "=", cslschemeId).or(new QFilter("cslscheme", "=", 0L)));
        }
        kd.bos.dataentity.entity.DynamicObjectCollection orgs = QueryServiceHelper.query(ENTITY, fields, new QFilter[]{filter});
        kd.fi.bcm.business.dimension.util.EntityVersioningUtil.filterVersionOrgTree(orgs, modelId, yearId, periodId, scenarioId);
        Map<Long, MemberTreeNode> result = new HashMap<>(orgs.size() * 2 + 1);
        for (DynamicObject org : orgs) {
            result.put(org.getLong("id"), new MemberTreeNode());
        }
        return result;
    }

    /* Member trees are the member entities of a model (fields id, number, parent, isleaf,
     * longnumber; shared members point to their base member through copyfrom). */
    private static final String ENTITY = "bcm_entitymembertree";

    public static boolean isLeafMembNode(String entity, String number, Long modelId) {
        DynamicObject row = QueryServiceHelper.queryOne(entity, "isleaf",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", number)});
        return row != null && row.getBoolean("isleaf");
    }

    public static DynamicObject getSelfById(String entity, long id, String fields) {
        return QueryServiceHelper.queryOne(entity, fields, new QFilter[]{new QFilter("id", "=", id)});
    }

    /** The direct children (id, number) of the member in the model, in dimension order. */
    public static List<SimpleItem> getChild(String entity, long parentId, long modelId) {
        List<SimpleItem> children = new ArrayList<>(16);
        for (DynamicObject row : QueryServiceHelper.query(entity, "id,number",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("parent", "=", parentId)}, "dseq")) {
            children.add(SimpleItem.newOne(row.getLong("id"), row.getString("number")));
        }
        return children;
    }

    public static String getLongNumber(String entity, long id) {
        DynamicObject row = QueryServiceHelper.queryOne(entity, "longnumber", new QFilter[]{new QFilter("id", "=", id)});
        return row == null ? null : row.getString("longnumber");
    }

    /** The base member of an organisation (its copyfrom when it is a shared member, else itself). */
    public static long getEntityBaseMemberId(long id) {
        return getEntityBaseMemberIds(java.util.Collections.singleton(id)).getOrDefault(id, id);
    }

    /** member id -> base member id, for the given organisations. */
    public static Map<Long, Long> getEntityBaseMemberIds(Collection<Long> ids) {
        Map<Long, Long> result = new HashMap<>(ids.size() * 2);
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "id,copyfrom", new QFilter[]{new QFilter("id", "in", ids)})) {
            long base = row.get("copyfrom") == null ? 0L : row.getLong("copyfrom");
            result.put(row.getLong("id"), base == 0L ? row.getLong("id") : base);
        }
        return result;
    }

    /** base member number -> base member id, for the given organisations. */
    public static Map<String, Long> getEntityBaseMemberNumbers(Collection<Long> ids) {
        Map<String, Long> result = new HashMap<>(ids.size() * 2);
        getEntityBaseMemberid2Numbers(ids).forEach((id, number) -> result.put(number, id));
        return result;
    }

    /** base member id -> base member number, for the given organisations. */
    public static Map<Long, String> getEntityBaseMemberid2Numbers(Collection<Long> ids) {
        Set<Long> baseIds = new HashSet<>(getEntityBaseMemberIds(ids).values());
        Map<Long, String> result = new HashMap<>(baseIds.size() * 2);
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "id,number", new QFilter[]{new QFilter("id", "in", baseIds)})) {
            result.put(row.getLong("id"), row.getString("number"));
        }
        return result;
    }

    /** The ids of the given tree nodes (IDNumberTreeNode, DynamicObject or id). */
    public static Set<Long> getIds(Collection<?> nodes) {
        Set<Long> ids = new HashSet<>(nodes.size() * 2);
        for (Object n : nodes) {
            if (n instanceof kd.fi.bcm.common.cache.IDNumberTreeNode) {
                ids.add(((kd.fi.bcm.common.cache.IDNumberTreeNode) n).getId());
            } else if (n instanceof DynamicObject) {
                ids.add(((DynamicObject) n).getLong("id"));
            } else if (n != null) {
                ids.add(Long.valueOf(String.valueOf(n)));
            }
        }
        return ids;
    }
}
