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

    public static void checkChangeTypeUsed(long modelId, Set<String> numbers, BiConsumer<String,String> orgCheckAction) {
        // Reports (change type number, organisation long number) for each organisation whose business change records use one of the types.
        if (numbers == null || numbers.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("bizchangerds.changetype", "in", new ArrayList<>(numbers)));
        Set<String> reported = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "longnumber,bizchangerds.changetype changetype", filter.toArray())) {
            String type = row.getString("changetype");
            if (type != null && numbers.contains(type) && reported.add(type + "|" + row.getString("longnumber"))) {
                orgCheckAction.accept(type, row.getString("longnumber"));
            }
        }
    }

    public static DynamicObjectCollection dealNoMergeOrgList(DynamicObjectCollection orgs, long modelId, long sceneId, long yearId, long periodId) {
        // Drops, from the given rows, the organisations that do not take part in the merge for scenario, year and period.
        if (orgs == null || orgs.isEmpty()) {
            return orgs;
        }
        DynamicObjectCollection noMerge = getNoMergeOrgList(orgs, modelId, sceneId, yearId, periodId);
        orgs.removeAll(noMerge);
        return orgs;
    }

    public static DynamicObjectCollection dealNoMergeOrgList(DynamicObjectCollection orgs, String modelId, String sceneId, String yearId, String periodId) {
        return dealNoMergeOrgList(orgs, Long.parseLong(modelId), Long.parseLong(sceneId), Long.parseLong(yearId), Long.parseLong(periodId));
    }

    public static void dealNoMergeOrgs(DynamicObjectCollection doc, Long modelId, Long scenarioId, Long yearId, Long periodId, OrgTreeNode root) {
        // The same for the rows and, when given, for the tree below the node.
        if (modelId == null || scenarioId == null || yearId == null || periodId == null) {
            return;
        }
        Set<String> noMerge = noMergeNumbers(modelId, scenarioId, yearId, periodId);
        if (noMerge.isEmpty()) {
            return;
        }
        if (doc != null) {
            doc.removeIf(row -> noMerge.contains(row.getString("number")));
        }
        if (root != null) {
            removeNoMergeNodes(root, noMerge);
        }
    }

    public static PairList<String,Object> getDeleteRateOrgPairList(long modelId, List<String> rateNumbers) {
        // The cube scope of the exchange-rate organisations: Entity -> their numbers and their "parent_member" cube numbers.
        PairList<String, Object> pairs = new PairList<>();
        List<String> numbers = new ArrayList<>();
        if (rateNumbers != null && !rateNumbers.isEmpty()) {
            for (DynamicObject row : QueryServiceHelper.query(ENTITY, "number,longnumber",
                    new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "in", rateNumbers)})) {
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

    public static String getEnumTextByValue(String changetype, long modelId) {
        // The name of the model's equity change type (bcm_invchangetype) numbered changetype; the number itself when there is none.
        if (changetype == null) {
            return null;
        }
        DynamicObject type = QueryServiceHelper.queryOne("bcm_invchangetype", "name",
                new QFilter("model", "=", modelId).and(new QFilter("number", "=", changetype)).toArray());
        return type == null ? changetype : type.getString("name");
    }

    public static void getMergeOrgListByParentDisable(DynamicObjectCollection orgs, String modelIdText, long scenarioId, String yearNumber, String periodId, Object orgFilter) {
        // Drops the organisations one of whose ancestors is not in force in fiscal year yearNumber and period periodId.
        if (orgs == null || orgs.isEmpty()) {
            return;
        }
        long modelId = Long.parseLong(modelIdText);
        Map<Long, Long> parents = new HashMap<>(256);
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "id,parent", new QFilter[]{new QFilter("model", "=", modelId)})) {
            parents.put(row.getLong("id"), row.getLong("parent"));
        }
        Set<Long> ancestors = new HashSet<>();
        for (DynamicObject row : orgs) {
            Long p = parents.get(row.getLong("id"));
            while (p != null && p != 0L && ancestors.add(p)) {
                p = parents.get(p);
            }
        }
        Set<Long> disabled = new HashSet<>(kd.fi.bcm.business.dimension.util.EntityVersioningUtil.getOrgsByVersion(modelId, scenarioId, yearNumber,
                Long.parseLong(periodId), new ArrayList<>(ancestors)));
        if (disabled.isEmpty()) {
            return;
        }
        orgs.removeIf(row -> {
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

    public static DynamicObjectCollection getNoMergeOrgList(DynamicObjectCollection doc, long modelId, long sceneId, long yearId, long periodId) {
        // The given rows whose organisation does not take part in the merge for scenario, year and period.
        DynamicObjectCollection result = new DynamicObjectCollection();
        if (doc == null || doc.isEmpty()) {
            return result;
        }
        Set<String> noMerge = noMergeNumbers(modelId, sceneId, yearId, periodId);
        for (DynamicObject row : doc) {
            if (noMerge.contains(row.getString("number"))) {
                result.add(row);
            }
        }
        return result;
    }

    public static DynamicObjectCollection getOrgListByPremOnWrite(long modelId, List<Long> allOrgIds) {
        // The given organisations (rows of the organisation tree) the current user may write; all of them for a user
        // with root permission on the model.
        if (allOrgIds == null || allOrgIds.isEmpty()) {
            return new DynamicObjectCollection();
        }
        DynamicObjectCollection orgs = QueryServiceHelper.query(ENTITY, ORG_FIELDS + ",model,storagetype,copyfrom,level",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("id", "in", allOrgIds)});
        long userId = kd.bos.context.RequestContext.get().getCurrUserId();
        if (kd.fi.bcm.business.serviceHelper.MemberPermHelper.ifUserHasRootPermByModel(userId, String.valueOf(modelId))) {
            return orgs;
        }
        Long dimId = kd.fi.bcm.common.cache.MemberReader.getDimensionIdByNum(modelId, "Entity");
        Map<Long, Integer> perms = kd.fi.bcm.business.serviceHelper.MemberPermHelper.getMemberPermission(ENTITY, dimId, modelId);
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
        // the exchange-rate plans and their root are left out, as the organisation pickers leave them out
        QFilter filter = new QFilter("model", "=", modelId);
        kd.fi.bcm.business.exchangeRate.ExchageRateServiceHelper.delExchangeRatePlanFilter(filter, ENTITY);
        return QueryServiceHelper.query(ENTITY, ORG_FIELDS, new QFilter[]{filter,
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
