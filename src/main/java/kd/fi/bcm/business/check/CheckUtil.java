/*
 * Static helpers that pick the check templates a run should use and reverse-confirm check records.
 * analyzingScenarios turns a template's scenario entries into member numbers through rangeNodes,
 * which expands one member by a range code. getApplySceneTmpls uses it to keep the templates that
 * apply to a scenario. queryDispensedTmpls narrows those further to templates assigned to given
 * organisations, again through rangeNodes. queryEffective filters by effective year and period
 * entries, and unAuditBatch moves confirmed records back to unconfirmed.
 */
package kd.fi.bcm.business.check;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.common.Pair;

public class CheckUtil {

    public static Set<String> analyzingScenarios(long modelId, DynamicObjectCollection scenarioRows, Map<String,Set<Pair<Long,String>>> rangeCache) {
        // The scenario numbers a template applies to: its included ranges less its excepted ranges
        // (entry rows: scenariomeb, scenarioscope, isexcept). Ranges are cached by "memberId_scope".
        Set<String> included = new HashSet<>(16);
        // Exceptions are gathered apart and removed only at the end, so an excepting row wins
        // wherever it stands. For example, an included range {S, S1, S2} and an excepted {S1}
        // leave {S, S2} even if the excepting row comes first.
        Set<String> excepted = new HashSet<>(16);
        // Null rows give an empty set before any member lookup is done.
        if (scenarioRows == null) {
            return included;
        }
        String modelNumber = kd.fi.bcm.common.cache.MemberReader.findModelNumberById(modelId);
        for (kd.bos.dataentity.entity.DynamicObject row : scenarioRows) {
            Object member = row.get("scenariomeb");
            // The field can come back as a loaded object or as a plain id, and both yield the
            // member id. An id of 0 means no member, so the row is skipped.
            long memberId = member instanceof kd.bos.dataentity.entity.DynamicObject
                    ? ((kd.bos.dataentity.entity.DynamicObject) member).getLong("id") : row.getLong("scenariomeb");
            if (memberId == 0L) {
                continue;
            }
            int scope = row.getInt("scenarioscope");
            // The scope is part of the key, so the same member under two ranges is cached twice.
            // For example, member 100 with scope 30 is cached under "100_30".
            String key = memberId + "_" + scope;
            Set<Pair<Long, String>> members = rangeCache == null ? null : rangeCache.get(key);
            if (members == null) {
                members = new HashSet<>(16);
                for (kd.fi.bcm.common.cache.IDNumberTreeNode node : rangeNodes(
                        kd.fi.bcm.common.cache.MemberReader.findScenaMemberById(modelNumber, memberId), scope)) {
                    members.add(Pair.onePair(node.getId(), node.getNumber()));
                }
                // Without a cache map, the range is expanded again for each row. A cached set is
                // only read afterwards, because numbers are copied out of it into target.
                if (rangeCache != null) {
                    rangeCache.put(key, members);
                }
            }
            Set<String> target = row.getBoolean("isexcept") ? excepted : included;
            for (Pair<Long, String> m : members) {
                target.add(m.p2);
            }
        }
        included.removeAll(excepted);
        return included;
    }

    /** The members a range (RangeEnum value) around the node covers. */
    public static List<kd.fi.bcm.common.cache.IDNumberTreeNode> rangeNodes(kd.fi.bcm.common.cache.IDNumberTreeNode node, int scope) {
        List<kd.fi.bcm.common.cache.IDNumberTreeNode> result = new ArrayList<>(16);
        // The NotFoundTreeNode sentinel, like null, gives an empty list, so an unknown member adds
        // nothing.
        if (node == null || node == kd.fi.bcm.common.cache.IDNumberTreeNode.NotFoundTreeNode) {
            return result;
        }
        kd.fi.bcm.common.enums.RangeEnum range = kd.fi.bcm.common.enums.RangeEnum.getRangeByVal(scope);
        // An unknown scope code falls back to VALUE_10, which has no case of its own and ends in
        // the default branch: the node alone.
        if (range == null) {
            range = kd.fi.bcm.common.enums.RangeEnum.VALUE_10;
        }
        switch (range) {
            // VALUE_20 and VALUE_40 leave the node out. VALUE_30 and VALUE_50 put it first, before
            // getChildren or getAllChildren respectively.
            case VALUE_20:
                result.addAll(node.getChildren());
                break;
            case VALUE_30:
                result.add(node);
                result.addAll(node.getChildren());
                break;
            case VALUE_40:
                result.addAll(node.getAllChildren());
                break;
            case VALUE_50:
                result.add(node);
                result.addAll(node.getAllChildren());
                break;
            // These take only the leaves among getAllChildren and leave out the node, even when it
            // is a leaf itself.
            case VALUE_60:
            case VALUE_90:
                for (kd.fi.bcm.common.cache.IDNumberTreeNode child : node.getAllChildren()) {
                    if (child.isLeaf()) {
                        result.add(child);
                    }
                }
                break;
            // Unlike the branch above, the node itself is added first when it is a leaf.
            case VALUE_70:
            case VALUE_110:
                if (node.isLeaf()) {
                    result.add(node);
                }
                for (kd.fi.bcm.common.cache.IDNumberTreeNode child : node.getAllChildren()) {
                    if (child.isLeaf()) {
                        result.add(child);
                    }
                }
                break;
            default:
                result.add(node);
                break;
        }
        return result;
    }

    public static Set<Long> getApplySceneTmpls(Long modelId, long scenarioId) {
        // The check templates of the model that apply to the scenario (0 = every template).
        return getApplySceneTmpls(modelId == null ? 0L : modelId, scenarioId, "bcm_checktmpl");
    }

    public static Set<Long> getApplySceneTmpls(long modelId, long scenarioId, String entityName) {
        // Ids of the model's rows of the entity whose applicable scenarios (entry "scenarios") hold the
        // scenario; rows without scenarios apply to all; scenario 0 returns every row.
        Set<Long> result = new HashSet<>(16);
        kd.bos.dataentity.entity.DynamicObject[] rows = kd.bos.servicehelper.BusinessDataServiceHelper.load(entityName, "id,scenarios",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", modelId)});
        // Looked up once for all rows. A scenario missing from the tree leaves null; rows with
        // scenario entries then match only if a collected number is null too, while rows without
        // entries still apply.
        String sceneNumber = null;
        if (scenarioId != 0L) {
            kd.fi.bcm.common.cache.IDNumberTreeNode scene = kd.fi.bcm.common.cache.MemberReader.findScenaMemberById(modelId, scenarioId);
            sceneNumber = scene == null ? null : scene.getNumber();
        }
        // Shared by every row of this call, so a member range used by several templates is
        // expanded once.
        Map<String, Set<Pair<Long, String>>> cache = new java.util.HashMap<>(16);
        for (kd.bos.dataentity.entity.DynamicObject row : rows) {
            if (scenarioId == 0L) {
                result.add(row.getLong("id"));
                continue;
            }
            DynamicObjectCollection scenarios = row.getDynamicObjectCollection("scenarios");
            // The emptiness checks short-circuit, so analyzingScenarios runs only for rows that
            // list scenarios.
            if (scenarios == null || scenarios.isEmpty() || analyzingScenarios(modelId, scenarios, cache).contains(sceneNumber)) {
                result.add(row.getLong("id"));
            }
        }
        return result;
    }

    public static Set<Long> queryDispensedTmpls(long modelId, long scenarioId, HashSet<Long> templateIds, String elimType, HashSet<String> orgNumbers) {
        // The casts route the call to the Set overload below instead of back here.
        return queryDispensedTmpls(modelId, scenarioId, (Set<Long>) templateIds, elimType, (Set<String>) orgNumbers);
    }

    public static Set<Long> queryDispensedTmpls(long modelId, long scenarioId, Set<Long> templateIds, String elimType, HashSet<String> orgNumbers) {
        // Casting orgNumbers picks the Set overload; without the cast, the call would resolve to
        // this method again.
        return queryDispensedTmpls(modelId, scenarioId, templateIds, elimType, (Set<String>) orgNumbers);
    }

    public static Set<Long> queryDispensedTmpls(long modelId, long scenarioId, Set<Long> templateIds, String elimType, Set<String> orgNumbers) {
        // Among the given check templates (all when null), those that apply to the scenario and are assigned
        // (bcm_checktmplassignentry: template, entity, range) to one of the organisations (numbers).
        // Assignments by organisation property are not expanded here. elimType is not used.
        Set<Long> result = new HashSet<>(16);
        // getApplySceneTmpls builds a new set on each call, so narrowing it with retainAll touches
        // nothing else.
        Set<Long> applicable = getApplySceneTmpls(modelId, scenarioId, "bcm_checktmpl");
        if (templateIds != null) {
            applicable.retainAll(templateIds);
        }
        // With nothing to match, the assignment query is skipped.
        if (applicable.isEmpty() || orgNumbers == null || orgNumbers.isEmpty()) {
            return result;
        }
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("model", "=", modelId);
        filter.and(new kd.bos.orm.query.QFilter("template", "in", applicable));
        String modelNumber = kd.fi.bcm.common.cache.MemberReader.findModelNumberById(modelId);
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_checktmplassignentry",
                "template,entity,range", new kd.bos.orm.query.QFilter[]{filter})) {
            long templateId = row.getLong("template");
            // A template already found needs no further rows. An entity of 0 means the row names
            // no organisation.
            if (result.contains(templateId) || row.getLong("entity") == 0L) {
                continue;
            }
            kd.fi.bcm.common.cache.IDNumberTreeNode org = kd.fi.bcm.common.cache.MemberReader.findEntityMemberById(modelNumber, row.getLong("entity"));
            // The first organisation of the assigned range found among orgNumbers adds the
            // template. For example, a template assigned to E with a range covering E and its
            // child E1 is selected when orgNumbers is {E1}.
            for (kd.fi.bcm.common.cache.IDNumberTreeNode node : rangeNodes(org, row.getInt("range"))) {
                if (orgNumbers.contains(node.getNumber())) {
                    result.add(templateId);
                    break;
                }
            }
        }
        return result;
    }

    public static Set<Long> queryEffectiveTmpls(long modelId, Long yearId, Long periodId, Set<Long> templateIds) {
        return queryEffective("bcm_checktmpl", yearId, periodId, templateIds);
    }

    public static Set<Long> queryEffective(String entity, Long yearId, Long periodId, Set<Long> ids) {
        // Among the given check templates (or the entity's, e.g. check formulas), those effective in the year and period (entry "effective":
        // applytype "1" applies, other rows except; a row without year or period matches any; yearscope
        // "1" matches every year, "3" its year and the years before it, "4" its year and the years after it, years
        // ordered by number as the effective-period pages order them). A template without effective rows is always effective.
        Set<Long> result = new HashSet<>(16);
        // No ids means no load and an empty result.
        if (ids == null || ids.isEmpty()) {
            return result;
        }
        kd.bos.dataentity.entity.DynamicObject[] rows = kd.bos.servicehelper.BusinessDataServiceHelper.load(entity, "id,effective",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "in", ids)});
        for (kd.bos.dataentity.entity.DynamicObject row : rows) {
            DynamicObjectCollection effective = row.getDynamicObjectCollection("effective");
            if (effective == null || effective.isEmpty()) {
                result.add(row.getLong("id"));
                continue;
            }
            // Both flags are gathered over all effective rows, so one matching except row
            // outweighs any number of matching apply rows.
            boolean applies = false;
            boolean excepted = false;
            for (kd.bos.dataentity.entity.DynamicObject e : effective) {
                long year = e.getLong("effectiveyear");
                long period = e.getLong("effectiveperiod");
                String yearScope = e.getString("yearscope");
                // The first four tests short-circuit: no row year, scope "1", no year asked, or
                // the same id. A null yearId is caught there, so yearNumber never receives null.
                // Scopes "3" and "4" compare year numbers with String.compareTo, querying the
                // asked year's number again for each such row.
                boolean yearMatch = year == 0L || "1".equals(yearScope) || yearId == null || year == yearId
                        || "3".equals(yearScope) && yearNumber(yearId).compareTo(e.getString("effectiveyear.number")) < 0
                        || "4".equals(yearScope) && yearNumber(yearId).compareTo(e.getString("effectiveyear.number")) > 0;
                // A row without a period, or a run without a period, matches any period.
                boolean periodMatch = period == 0L || periodId == null || period == periodId;
                if (yearMatch && periodMatch) {
                    if ("1".equals(e.getString("applytype"))) {
                        applies = true;
                    } else {
                        excepted = true;
                    }
                }
            }
            if (applies && !excepted) {
                result.add(row.getLong("id"));
            }
        }
        return result;
    }

    /** The number of a fiscal year (FY2026). */
    private static String yearNumber(long yearId) {
        // Looks up the number on each call, without caching.
        return kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_fymembertree", "number",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "=", yearId)}).getString("number");
    }

    public static void unAuditBatch(ArrayList<Long> recordIds, String operationName, String entityName, CheckParam checkParam) {
        // The cast selects the List overload below rather than this one.
        unAuditBatch((List<Long>) recordIds, operationName, entityName, checkParam);
    }

    public static void unAuditBatch(List<Long> recordIds, String operationName, String entityName, CheckParam checkParam) {
        // Reverse-confirms the check records recordIds of entity entityName: confirmed (status 2) goes back to unconfirmed
        // (status 1), as the callers read these codes. operationName is the operation name; writing it to the operation
        // log is left to the callers' log helpers.
        if (recordIds == null || recordIds.isEmpty() || entityName == null) {
            return;
        }
        kd.bos.dataentity.entity.DynamicObject[] rows = kd.bos.servicehelper.BusinessDataServiceHelper.load(entityName, "id,status",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "in", recordIds)});
        java.util.List<kd.bos.dataentity.entity.DynamicObject> changed = new java.util.ArrayList<>(rows.length);
        for (kd.bos.dataentity.entity.DynamicObject row : rows) {
            // Only confirmed rows change; all others are neither modified nor saved. The status is
            // read as an int but written as the string "1".
            if (row.getInt("status") == 2) {
                row.set("status", "1");
                changed.add(row);
            }
        }
        // With no confirmed row, nothing is saved.
        if (!changed.isEmpty()) {
            kd.bos.servicehelper.operation.SaveServiceHelper.save(changed.toArray(new kd.bos.dataentity.entity.DynamicObject[0]));
        }
    }
}
