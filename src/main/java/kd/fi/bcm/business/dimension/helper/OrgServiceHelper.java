package kd.fi.bcm.business.dimension.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.cache.IDNumberTreeNode;

public class OrgServiceHelper {

    public static void checkChangeTypeUsed(long arg0, Set<String> arg1, BiConsumer<String,String> arg2) {
        // Reports (change type number, organisation long number) for each organisation whose business change records use one of the types.
        if (arg1 == null || arg1.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("model", "=", arg0).and(new QFilter("bizchangerds.changetype", "in", new ArrayList<>(arg1)));
        Set<String> reported = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "longnumber,bizchangerds.changetype changetype", filter.toArray())) {
            String type = row.getString("changetype");
            if (type != null && arg1.contains(type) && reported.add(type + "|" + row.getString("longnumber"))) {
                arg2.accept(type, row.getString("longnumber"));
            }
        }
    }

    public static DynamicObjectCollection dealNoMergeOrgList(DynamicObjectCollection arg0, long arg1, long arg2, long arg3, long arg4) {
        // Drops, from the given rows, the organisations that do not take part in the merge for scenario, year and period.
        if (arg0 == null || arg0.isEmpty()) {
            return arg0;
        }
        DynamicObjectCollection noMerge = getNoMergeOrgList(arg0, arg1, arg2, arg3, arg4);
        arg0.removeAll(noMerge);
        return arg0;
    }

    public static DynamicObjectCollection dealNoMergeOrgList(DynamicObjectCollection arg0, String arg1, String arg2, String arg3, String arg4) {
        return dealNoMergeOrgList(arg0, Long.parseLong(arg1), Long.parseLong(arg2), Long.parseLong(arg3), Long.parseLong(arg4));
    }

    public static void dealNoMergeOrgs(DynamicObjectCollection arg0, Long arg1, Long arg2, Long arg3, Long arg4, OrgTreeNode arg5) {
        // The same for the rows and, when given, for the tree below the node.
        if (arg1 == null || arg2 == null || arg3 == null || arg4 == null) {
            return;
        }
        Set<String> noMerge = noMergeNumbers(arg1, arg2, arg3, arg4);
        if (noMerge.isEmpty()) {
            return;
        }
        if (arg0 != null) {
            arg0.removeIf(row -> noMerge.contains(row.getString("number")));
        }
        if (arg5 != null) {
            removeNoMergeNodes(arg5, noMerge);
        }
    }

    public static PairList<String,Object> getDeleteRateOrgPairList(long arg0, List<String> arg1) {
        // The cube scope of the exchange-rate organisations: Entity -> their numbers and their "parent_member" cube numbers.
        PairList<String, Object> pairs = new PairList<>();
        List<String> numbers = new ArrayList<>();
        if (arg1 != null && !arg1.isEmpty()) {
            for (DynamicObject row : QueryServiceHelper.query(ENTITY, "number,longnumber",
                    new QFilter[]{new QFilter("model", "=", arg0), new QFilter("number", "in", arg1)})) {
                numbers.add(row.getString("number"));
                String derived = OlapPresetHelper.getDeriveNum(row.getString("longnumber"));
                if (derived != null && !numbers.contains(derived)) {
                    numbers.add(derived);
                }
            }
        }
        pairs.addPair(kd.fi.bcm.common.PresetConstant.ENTITY_DIM, numbers);
        return pairs;
    }

    public static String getEnumTextByValue(String arg0, long arg1) {
        // The name of the model's equity change type (bcm_invchangetype) numbered arg0; the number itself when there is none.
        if (arg0 == null) {
            return null;
        }
        DynamicObject type = QueryServiceHelper.queryOne("bcm_invchangetype", "name",
                new QFilter("model", "=", arg1).and(new QFilter("number", "=", arg0)).toArray());
        return type == null ? arg0 : type.getString("name");
    }

    public static void getMergeOrgListByParentDisable(DynamicObjectCollection arg0, String arg1, long arg2, String arg3, String arg4, Object arg5) {
        // Drops the organisations one of whose ancestors is not in force in fiscal year arg3 and period arg4.
        if (arg0 == null || arg0.isEmpty()) {
            return;
        }
        long modelId = Long.parseLong(arg1);
        Map<Long, Long> parents = new HashMap<>(256);
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "id,parent", new QFilter[]{new QFilter("model", "=", modelId)})) {
            parents.put(row.getLong("id"), row.getLong("parent"));
        }
        Set<Long> ancestors = new HashSet<>();
        for (DynamicObject row : arg0) {
            Long p = parents.get(row.getLong("id"));
            while (p != null && p != 0L && ancestors.add(p)) {
                p = parents.get(p);
            }
        }
        Set<Long> disabled = new HashSet<>(kd.fi.bcm.business.dimension.util.EntityVersioningUtil.getOrgsByVersion(modelId, arg2, arg3,
                Long.parseLong(arg4), new ArrayList<>(ancestors)));
        if (disabled.isEmpty()) {
            return;
        }
        arg0.removeIf(row -> {
            Long p = parents.get(row.getLong("id"));
            Set<Long> seen = new HashSet<>();
            while (p != null && p != 0L && seen.add(p)) {
                if (disabled.contains(p)) {
                    return true;
                }
                p = parents.get(p);
            }
            return false;
        });
    }

    public static DynamicObjectCollection getNoMergeOrgList(DynamicObjectCollection arg0, long arg1, long arg2, long arg3, long arg4) {
        // The given rows whose organisation does not take part in the merge for scenario, year and period.
        DynamicObjectCollection result = new DynamicObjectCollection();
        if (arg0 == null || arg0.isEmpty()) {
            return result;
        }
        Set<String> noMerge = noMergeNumbers(arg1, arg2, arg3, arg4);
        for (DynamicObject row : arg0) {
            if (noMerge.contains(row.getString("number"))) {
                result.add(row);
            }
        }
        return result;
    }

    public static DynamicObjectCollection getOrgListByPremOnWrite(long arg0, List<Long> arg1) {
        // The given organisations (rows of the organisation tree) the current user may write; all of them for a user
        // with root permission on the model.
        if (arg1 == null || arg1.isEmpty()) {
            return new DynamicObjectCollection();
        }
        DynamicObjectCollection orgs = QueryServiceHelper.query(ENTITY, ORG_FIELDS + ",model,storagetype,copyfrom,level",
                new QFilter[]{new QFilter("model", "=", arg0), new QFilter("id", "in", arg1)});
        long userId = kd.bos.context.RequestContext.get().getCurrUserId();
        if (kd.fi.bcm.business.serviceHelper.MemberPermHelper.ifUserHasRootPermByModel(userId, String.valueOf(arg0))) {
            return orgs;
        }
        Long dimId = kd.fi.bcm.common.cache.MemberReader.getDimensionIdByNum(arg0, "Entity");
        Map<Long, Integer> perms = kd.fi.bcm.business.serviceHelper.MemberPermHelper.getMemberPermission(ENTITY, dimId, arg0);
        int dflt = kd.fi.bcm.business.serviceHelper.MemberPermHelper.getDefaultPermValue(dimId);
        int readWrite = kd.fi.bcm.common.enums.PermEnum.READWRITE.getValue();
        orgs.removeIf(row -> perms.getOrDefault(row.getLong("id"), dflt) != readWrite);
        return orgs;
    }

    /* Organisations are the bcm_entitymembertree rows of a model (parent links form the tree). */
    private static final String ENTITY = "bcm_entitymembertree";
    private static final String ORG_FIELDS = "id,number,name,parent,isleaf,longnumber,cslscheme,dseq,storagetype";

    /** Adds the ids of all descendants of the node. */
    public static void addAllChildrens(IDNumberTreeNode node, Set<Long> ids) {
        for (IDNumberTreeNode child : node.getChildren()) {
            ids.add(child.getId());
            addAllChildrens(child, ids);
        }
    }

    /** The ids of all ancestors of the given organisations in the model. */
    public static Set<Long> findAllParentOrgs(long modelId, List<Long> orgIds) {
        Map<Long, Long> parents = new HashMap<>(256);
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "id,parent", new QFilter[]{new QFilter("model", "=", modelId)})) {
            parents.put(row.getLong("id"), row.getLong("parent"));
        }
        Set<Long> result = new HashSet<>(16);
        for (Long id : orgIds) {
            Long p = parents.get(id);
            while (p != null && p != 0L && result.add(p)) {
                p = parents.get(p);
            }
        }
        return result;
    }

    public static DynamicObjectCollection getOrgList(long modelId, List<Long> orgIds) {
        return QueryServiceHelper.query(ENTITY, ORG_FIELDS,
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("id", "in", orgIds)}, "dseq");
    }

    /** All descendants of the organisation in the model, in dimension order. */
    public static DynamicObjectCollection getAllOrgChildren(Long modelId, long orgId) {
        DynamicObject org = QueryServiceHelper.queryOne(ENTITY, "longnumber", new QFilter[]{new QFilter("id", "=", orgId)});
        if (org == null) {
            return new DynamicObjectCollection();
        }
        return QueryServiceHelper.query(ENTITY, ORG_FIELDS, new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("longnumber", "like", org.getString("longnumber") + "!%")}, "dseq");
    }

    /** The consolidation scheme the organisation belongs to (0 when none). */
    public static long getCslSchemeId(Long orgId) {
        DynamicObject org = QueryServiceHelper.queryOne(ENTITY, "cslscheme", new QFilter[]{new QFilter("id", "=", orgId)});
        return org == null || org.get("cslscheme") == null ? 0L : org.getLong("cslscheme");
    }

    /** Numbers of the model's organisations that do not take part in the merge for scenario, year and period. */
    private static Set<String> noMergeNumbers(long modelId, long scenarioId, long yearId, long periodId) {
        Set<String> numbers = kd.fi.bcm.business.mergecontrol.MergeControlHelper.getNoMergeByNumber(modelId, scenarioId, yearId, periodId);
        return numbers == null ? new HashSet<String>() : numbers;
    }

    private static void removeNoMergeNodes(OrgTreeNode node, Set<String> noMerge) {
        if (node.getChildren() == null) {
            return;
        }
        for (Object child : new ArrayList<>(node.getChildren())) {
            if (child instanceof OrgTreeNode) {
                OrgTreeNode org = (OrgTreeNode) child;
                if (noMerge.contains(org.getNumber())) {
                    node.removeChild(org);
                } else {
                    removeNoMergeNodes(org, noMerge);
                }
            }
        }
    }
}
