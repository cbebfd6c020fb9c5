package kd.fi.bcm.business.dimension.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;

public class DynamicComputingServiceHelper {

    public static void lockUpgradeModelForChangeCM006(long modelId) {
        // Dynamic computing switched on from the setting does what the model upgrade would do: the newest upgrade
        // content (bcm_upgradecontent, entryentity: model, status) records the model as upgraded, so the upgrade page
        // offers it only a re-run (ModelUpgradeLogPlugin.isUpgraded).
        kd.bos.dataentity.entity.DynamicObject[] contents = kd.bos.servicehelper.BusinessDataServiceHelper.load("bcm_upgradecontent",
                "id,entryentity", new QFilter[0], "delevertime desc", 1);
        if (contents.length == 0) {
            return;
        }
        DynamicObjectCollection entries = contents[0].getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entries) {
            Object model = entry.get("model");
            if (modelId == (model instanceof DynamicObject ? ((DynamicObject) model).getLong("id") : model == null ? 0L : Long.parseLong(model.toString()))) {
                entry.set("status", Boolean.TRUE);
                kd.bos.servicehelper.operation.SaveServiceHelper.save(contents);
                return;
            }
        }
        DynamicObject entry = entries.addNew();
        entry.set("model", modelId);
        entry.set("status", Boolean.TRUE);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(contents);
    }

    public static void repairModelByDim(String cube, String number, boolean withDescendants) {
        // Re-registers every member of the dimension in the model's cube under its parent.
        syncCubeMembers(cube, number, null, true);
    }

    public static void repairModelByParents(String modelNum, String dimNum, boolean isAll, List<Long> parentIds) {
        // Re-registers the children of the parents (all descendants when isAll) in the cube; no parents: the whole dimension.
        syncCubeMembers(modelNum, dimNum, parentIds == null || parentIds.isEmpty() ? null : new java.util.HashSet<>(parentIds), isAll);
    }

    public static void repairModelByParents(String modelNum, String dimNum, boolean isAll, ArrayList<Long> parentIds) {
        repairModelByParents(modelNum, dimNum, isAll, (List<Long>) parentIds);
    }

    public static void repairModelByParents(String modelNum, String dimNum, boolean isAll, Set<Long> parentIds) {
        repairModelByParents(modelNum, dimNum, isAll, parentIds == null ? null : new ArrayList<>(parentIds));
    }

    public static void repairModelByScope(String modelNumber, String number, boolean withDescendants, DynamicObjectCollection toRepairOrgs) {
        // Re-registers the given members (id, number, parent.id, aggoprt; parents first) in the
        // cube under their parents; with withDescendants also their descendants.
        if (toRepairOrgs == null || toRepairOrgs.isEmpty()) {
            return;
        }
        Long modelId = MemberReader.findModelIdByNum(modelNumber);
        String entity = MemberReader.getEntityNumberByDim(modelNumber, number);
        if (modelId == null || entity == null) {
            return;
        }
        java.util.Map<Long, String> numbers = new java.util.HashMap<>(64);
        for (DynamicObject row : QueryServiceHelper.query(entity, "id,number",
                new QFilter("model", "=", modelId).and(new QFilter("dimension.number", "=", number)).toArray())) {
            numbers.put(row.getLong("id"), row.getString("number"));
        }
        List<kd.fi.bcm.common.Tuple<String, Integer, String>> members = new ArrayList<>(toRepairOrgs.size());
        java.util.Set<Long> ids = new java.util.HashSet<>();
        for (DynamicObject row : toRepairOrgs) {
            ids.add(row.getLong("id"));
            long parent = row.containsProperty("parent.id") ? row.getLong("parent.id") : row.getLong("parent");
            members.add(new kd.fi.bcm.common.Tuple<>(row.getString("number"), row.get("aggoprt") == null ? 1 : row.getInt("aggoprt"),
                    numbers.get(parent)));
        }
        OlapServiceHelper.batchCreateDimensionMembers(modelNumber, number, members);
        if (withDescendants) {
            syncCubeMembers(modelNumber, number, ids, true);
        }
    }

    public static void syncModel(long modelId) {
        // Registers every member of every dimension of the model in its cube.
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "number", new QFilter("id", "=", modelId).toArray());
        if (model != null) {
            updateModel(modelId, model.getString("number"));
        }
    }

    public static void updateModel(long modelId, String number) {
        // Registers every member of every dimension of model modelId in cube number.
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "number", new QFilter("model", "=", modelId).toArray(), "dseq")) {
            syncCubeMembers(number, dim.getString("number"), null, true);
        }
    }

    /**
     * Registers the dimension's members in the cube (number, aggregation operator, parent number): all of
     * them when parents is null, else the children of the parents (and, deep, their descendants).
     */
    private static void syncCubeMembers(String cube, String dimNumber, Set<Long> parents, boolean deep) {
        Long modelId = MemberReader.findModelIdByNum(cube);
        String entity = MemberReader.getEntityNumberByDim(cube, dimNumber);
        if (modelId == null || entity == null) {
            return;
        }
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("dimension.number", "=", dimNumber));
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, "id,number,parent,parent.number pnumber,aggoprt", filter.toArray(), "level,dseq");
        java.util.Map<Long, List<DynamicObject>> children = new java.util.HashMap<>(rows.size() * 2);
        for (DynamicObject row : rows) {
            children.computeIfAbsent(row.get("parent") == null ? 0L : row.getLong("parent"), k -> new ArrayList<>()).add(row);
        }
        List<DynamicObject> chosen = new ArrayList<>();
        if (parents == null) {
            chosen.addAll(rows);
        } else {
            List<Long> stack = new ArrayList<>(parents);
            java.util.Set<Long> seen = new java.util.HashSet<>();
            while (!stack.isEmpty()) {
                Long parent = stack.remove(stack.size() - 1);
                for (DynamicObject child : children.getOrDefault(parent, new ArrayList<DynamicObject>())) {
                    if (seen.add(child.getLong("id"))) {
                        chosen.add(child);
                        if (deep) {
                            stack.add(child.getLong("id"));
                        }
                    }
                }
            }
        }
        List<kd.fi.bcm.common.Tuple<String, Integer, String>> members = new ArrayList<>(chosen.size());
        for (DynamicObject row : chosen) {
            members.add(new kd.fi.bcm.common.Tuple<>(row.getString("number"), row.get("aggoprt") == null ? 1 : row.getInt("aggoprt"), row.getString("pnumber")));
        }
        OlapServiceHelper.batchCreateDimensionMembers(cube, dimNumber, members);
    }
}
