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

    public static void lockUpgradeModelForChangeCM006(long arg0) {
        // Missing: the host's cube store has no model lock for switching dynamic computing on.
    }

    public static void repairModelByDim(String arg0, String arg1, boolean arg2) {
        // Re-registers every member of the dimension in the model's cube under its parent.
        syncCubeMembers(arg0, arg1, null, true);
    }

    public static void repairModelByParents(String arg0, String arg1, boolean arg2, List<Long> arg3) {
        // Re-registers the children of the parents (all descendants when arg2) in the cube; no parents: the whole dimension.
        syncCubeMembers(arg0, arg1, arg3 == null || arg3.isEmpty() ? null : new java.util.HashSet<>(arg3), arg2);
    }

    public static void repairModelByParents(String arg0, String arg1, boolean arg2, ArrayList<Long> arg3) {
        repairModelByParents(arg0, arg1, arg2, (List<Long>) arg3);
    }

    public static void repairModelByParents(String arg0, String arg1, boolean arg2, Set<Long> arg3) {
        repairModelByParents(arg0, arg1, arg2, arg3 == null ? null : new ArrayList<>(arg3));
    }

    public static void repairModelByScope(String arg0, String arg1, boolean arg2, DynamicObjectCollection arg3) {
        // Re-registers the given members (id, number, parent.id, aggoprt; parents first) in the
        // cube under their parents; with arg2 also their descendants.
        if (arg3 == null || arg3.isEmpty()) {
            return;
        }
        Long modelId = MemberReader.findModelIdByNum(arg0);
        String entity = MemberReader.getEntityNumberByDim(arg0, arg1);
        if (modelId == null || entity == null) {
            return;
        }
        java.util.Map<Long, String> numbers = new java.util.HashMap<>(64);
        for (DynamicObject row : QueryServiceHelper.query(entity, "id,number",
                new QFilter("model", "=", modelId).and(new QFilter("dimension.number", "=", arg1)).toArray())) {
            numbers.put(row.getLong("id"), row.getString("number"));
        }
        List<kd.fi.bcm.common.Tuple<String, Integer, String>> members = new ArrayList<>(arg3.size());
        java.util.Set<Long> ids = new java.util.HashSet<>();
        for (DynamicObject row : arg3) {
            ids.add(row.getLong("id"));
            long parent = row.containsProperty("parent.id") ? row.getLong("parent.id") : row.getLong("parent");
            members.add(new kd.fi.bcm.common.Tuple<>(row.getString("number"), row.get("aggoprt") == null ? 1 : row.getInt("aggoprt"),
                    numbers.get(parent)));
        }
        OlapServiceHelper.batchCreateDimensionMembers(arg0, arg1, members);
        if (arg2) {
            syncCubeMembers(arg0, arg1, ids, true);
        }
    }

    public static void syncModel(long arg0) {
        // Registers every member of every dimension of the model in its cube.
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "number", new QFilter("id", "=", arg0).toArray());
        if (model != null) {
            updateModel(arg0, model.getString("number"));
        }
    }

    public static void updateModel(long arg0, String arg1) {
        // Registers every member of every dimension of model arg0 in cube arg1.
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "number", new QFilter("model", "=", arg0).toArray(), "dseq")) {
            syncCubeMembers(arg1, dim.getString("number"), null, true);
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
