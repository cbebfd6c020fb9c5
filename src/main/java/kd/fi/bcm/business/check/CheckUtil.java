package kd.fi.bcm.business.check;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.common.Pair;

public class CheckUtil {

    public static Set<String> analyzingScenarios(long arg0, DynamicObjectCollection arg1, Map<String,Set<Pair<Long,String>>> arg2) {
        // The scenario numbers a template applies to: its included ranges less its excepted ranges
        // (entry rows: scenariomeb, scenarioscope, isexcept). Ranges are cached by "memberId_scope".
        Set<String> included = new HashSet<>(16);
        Set<String> excepted = new HashSet<>(16);
        if (arg1 == null) {
            return included;
        }
        String modelNumber = kd.fi.bcm.common.cache.MemberReader.findModelNumberById(arg0);
        for (kd.bos.dataentity.entity.DynamicObject row : arg1) {
            Object member = row.get("scenariomeb");
            long memberId = member instanceof kd.bos.dataentity.entity.DynamicObject
                    ? ((kd.bos.dataentity.entity.DynamicObject) member).getLong("id") : row.getLong("scenariomeb");
            if (memberId == 0L) {
                continue;
            }
            int scope = row.getInt("scenarioscope");
            String key = memberId + "_" + scope;
            Set<Pair<Long, String>> members = arg2 == null ? null : arg2.get(key);
            if (members == null) {
                members = new HashSet<>(16);
                for (kd.fi.bcm.common.cache.IDNumberTreeNode node : rangeNodes(
                        kd.fi.bcm.common.cache.MemberReader.findScenaMemberById(modelNumber, memberId), scope)) {
                    members.add(Pair.onePair(node.getId(), node.getNumber()));
                }
                if (arg2 != null) {
                    arg2.put(key, members);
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
    private static List<kd.fi.bcm.common.cache.IDNumberTreeNode> rangeNodes(kd.fi.bcm.common.cache.IDNumberTreeNode node, int scope) {
        List<kd.fi.bcm.common.cache.IDNumberTreeNode> result = new ArrayList<>(16);
        if (node == null || node == kd.fi.bcm.common.cache.IDNumberTreeNode.NotFoundTreeNode) {
            return result;
        }
        kd.fi.bcm.common.enums.RangeEnum range = kd.fi.bcm.common.enums.RangeEnum.getRangeByVal(scope);
        if (range == null) {
            range = kd.fi.bcm.common.enums.RangeEnum.VALUE_10;
        }
        switch (range) {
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
            case VALUE_60:
            case VALUE_90:
                for (kd.fi.bcm.common.cache.IDNumberTreeNode child : node.getAllChildren()) {
                    if (child.isLeaf()) {
                        result.add(child);
                    }
                }
                break;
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

    public static Set<Long> getApplySceneTmpls(Long arg0, long arg1) {
        // The check templates of the model that apply to the scenario (0 = every template).
        return getApplySceneTmpls(arg0 == null ? 0L : arg0, arg1, "bcm_checktmpl");
    }

    public static Set<Long> getApplySceneTmpls(long arg0, long arg1, String arg2) {
        // Ids of the model's rows of the entity whose applicable scenarios (entry "scenarios") hold the
        // scenario; rows without scenarios apply to all; scenario 0 returns every row.
        Set<Long> result = new HashSet<>(16);
        kd.bos.dataentity.entity.DynamicObject[] rows = kd.bos.servicehelper.BusinessDataServiceHelper.load(arg2, "id,scenarios",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", arg0)});
        String sceneNumber = null;
        if (arg1 != 0L) {
            kd.fi.bcm.common.cache.IDNumberTreeNode scene = kd.fi.bcm.common.cache.MemberReader.findScenaMemberById(arg0, arg1);
            sceneNumber = scene == null ? null : scene.getNumber();
        }
        Map<String, Set<Pair<Long, String>>> cache = new java.util.HashMap<>(16);
        for (kd.bos.dataentity.entity.DynamicObject row : rows) {
            if (arg1 == 0L) {
                result.add(row.getLong("id"));
                continue;
            }
            DynamicObjectCollection scenarios = row.getDynamicObjectCollection("scenarios");
            if (scenarios == null || scenarios.isEmpty() || analyzingScenarios(arg0, scenarios, cache).contains(sceneNumber)) {
                result.add(row.getLong("id"));
            }
        }
        return result;
    }

    public static Set<Long> queryDispensedTmpls(long arg0, long arg1, HashSet<Long> arg2, String arg3, HashSet<String> arg4) {
        return queryDispensedTmpls(arg0, arg1, (Set<Long>) arg2, arg3, (Set<String>) arg4);
    }

    public static Set<Long> queryDispensedTmpls(long arg0, long arg1, Set<Long> arg2, String arg3, HashSet<String> arg4) {
        return queryDispensedTmpls(arg0, arg1, arg2, arg3, (Set<String>) arg4);
    }

    public static Set<Long> queryDispensedTmpls(long arg0, long arg1, Set<Long> arg2, String arg3, Set<String> arg4) {
        // Among the given check templates (all when null), those that apply to the scenario and are assigned
        // (bcm_checktmplassignentry: template, entity, range) to one of the organisations (numbers).
        // Assignments by organisation property are not expanded here. arg3 is not used.
        Set<Long> result = new HashSet<>(16);
        Set<Long> applicable = getApplySceneTmpls(arg0, arg1, "bcm_checktmpl");
        if (arg2 != null) {
            applicable.retainAll(arg2);
        }
        if (applicable.isEmpty() || arg4 == null || arg4.isEmpty()) {
            return result;
        }
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("model", "=", arg0);
        filter.and(new kd.bos.orm.query.QFilter("template", "in", applicable));
        String modelNumber = kd.fi.bcm.common.cache.MemberReader.findModelNumberById(arg0);
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_checktmplassignentry",
                "template,entity,range", new kd.bos.orm.query.QFilter[]{filter})) {
            long templateId = row.getLong("template");
            if (result.contains(templateId) || row.getLong("entity") == 0L) {
                continue;
            }
            kd.fi.bcm.common.cache.IDNumberTreeNode org = kd.fi.bcm.common.cache.MemberReader.findEntityMemberById(modelNumber, row.getLong("entity"));
            for (kd.fi.bcm.common.cache.IDNumberTreeNode node : rangeNodes(org, row.getInt("range"))) {
                if (arg4.contains(node.getNumber())) {
                    result.add(templateId);
                    break;
                }
            }
        }
        return result;
    }

    public static Set<Long> queryEffectiveTmpls(long arg0, Long arg1, Long arg2, Set<Long> arg3) {
        // Among the given check templates, those effective in the year and period (entry "effective":
        // applytype "1" applies, other rows except; a row without year or period matches any; yearscope
        // "1" matches every year). A template without effective rows is always effective.
        Set<Long> result = new HashSet<>(16);
        if (arg3 == null || arg3.isEmpty()) {
            return result;
        }
        kd.bos.dataentity.entity.DynamicObject[] rows = kd.bos.servicehelper.BusinessDataServiceHelper.load("bcm_checktmpl", "id,effective",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "in", arg3)});
        for (kd.bos.dataentity.entity.DynamicObject row : rows) {
            DynamicObjectCollection effective = row.getDynamicObjectCollection("effective");
            if (effective == null || effective.isEmpty()) {
                result.add(row.getLong("id"));
                continue;
            }
            boolean applies = false;
            boolean excepted = false;
            for (kd.bos.dataentity.entity.DynamicObject e : effective) {
                long year = e.getLong("effectiveyear");
                long period = e.getLong("effectiveperiod");
                boolean yearMatch = year == 0L || "1".equals(e.getString("yearscope")) || arg1 == null || year == arg1;
                boolean periodMatch = period == 0L || arg2 == null || period == arg2;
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

    public static void unAuditBatch(ArrayList<Long> arg0, String arg1, String arg2, CheckParam arg3) {
        unAuditBatch((List<Long>) arg0, arg1, arg2, arg3);
    }

    public static void unAuditBatch(List<Long> arg0, String arg1, String arg2, CheckParam arg3) {
        // Reverse-confirms the check records arg0 of entity arg2: confirmed (status 2) goes back to unconfirmed
        // (status 1), as the callers read these codes. arg1 is the operation name; writing it to the operation
        // log is left to the callers' log helpers.
        if (arg0 == null || arg0.isEmpty() || arg2 == null) {
            return;
        }
        kd.bos.dataentity.entity.DynamicObject[] rows = kd.bos.servicehelper.BusinessDataServiceHelper.load(arg2, "id,status",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "in", arg0)});
        java.util.List<kd.bos.dataentity.entity.DynamicObject> changed = new java.util.ArrayList<>(rows.length);
        for (kd.bos.dataentity.entity.DynamicObject row : rows) {
            if (row.getInt("status") == 2) {
                row.set("status", "1");
                changed.add(row);
            }
        }
        if (!changed.isEmpty()) {
            kd.bos.servicehelper.operation.SaveServiceHelper.save(changed.toArray(new kd.bos.dataentity.entity.DynamicObject[0]));
        }
    }
}
