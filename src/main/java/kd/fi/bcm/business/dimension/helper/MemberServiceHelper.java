package kd.fi.bcm.business.dimension.helper;

import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.dimension.DimMemTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;

public class MemberServiceHelper {

    public static void createMember(Long arg0, String arg1, Map<String,String> arg2, Long arg3, DimMemTypeEnum arg4) {
        // New user-defined members (number -> name) under the parent arg3 of dimension arg1, of member type arg4, in the
        // member table, the tree and the cube; numbers the dimension has already are left alone.
        if (arg2 == null || arg2.isEmpty()) {
            return;
        }
        DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "id,number", new QFilter[]{new QFilter("model", "=", arg0), new QFilter("number", "=", arg1)});
        DynamicObject parent = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(arg3, "bcm_userdefinedmembertree");
        if (dim == null || parent == null) {
            return;
        }
        java.util.Set<String> existing = new java.util.HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("bcm_userdefinedmembertree", "number", new QFilter[]{new QFilter("model", "=", arg0),
                new QFilter("dimension", "=", dim.getLong("id")), new QFilter("number", "in", new java.util.ArrayList<>(arg2.keySet()))})) {
            existing.add(row.getString("number"));
        }
        int seq = getMaxSeqByParent("bcm_userdefinedmembertree", arg0, arg3);
        java.util.List<DynamicObject> members = new java.util.ArrayList<>();
        java.util.List<DynamicObject> trees = new java.util.ArrayList<>();
        java.util.List<kd.fi.bcm.common.Tuple<String, Integer, String>> cube = new java.util.ArrayList<>();
        for (Map.Entry<String, String> e : arg2.entrySet()) {
            if (existing.contains(e.getKey())) {
                continue;
            }
            DynamicObject member = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("bcm_userdefinedmember");
            DimensionServiceHelper.initDimensionDyObjectWithOrg(member);
            member.set("number", e.getKey());
            member.set("name", e.getValue());
            member.set("model", parent.get("model"));
            member.set("dimension", parent.get("dimension"));
            members.add(member);
            DynamicObject tree = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("bcm_userdefinedmembertree");
            DimensionServiceHelper.initDimensionDyObject(tree);
            tree.set("model", parent.get("model"));
            tree.set("dimension", parent.get("dimension"));
            tree.set("level", parent.getInt("level") + 1);
            tree.set("member", member);
            tree.set("parent", arg3);
            tree.set("storagetype", kd.fi.bcm.common.enums.StorageTypeEnum.UNSHARE.getOIndex());
            tree.set("datatype", "0");
            tree.set("aggoprt", "1");
            tree.set("isleaf", true);
            tree.set("longnumber", parent.getString("longnumber") + "!" + e.getKey());
            tree.set("number", e.getKey());
            tree.set("name", e.getValue());
            tree.set("issysmember", arg4 == null ? DimMemTypeEnum.FLOATMEM.getIndex() : arg4.getIndex());
            tree.set("dseq", ++seq);
            trees.add(tree);
            cube.add(kd.fi.bcm.common.Tuple.create(e.getKey(), 1, parent.getString("number")));
        }
        if (trees.isEmpty()) {
            return;
        }
        parent.set("isleaf", false);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(members.toArray(new DynamicObject[0]));
        kd.bos.servicehelper.operation.SaveServiceHelper.save(trees.toArray(new DynamicObject[0]));
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{parent});
        kd.fi.bcm.business.serviceHelper.OlapServiceHelper.batchCreateDimensionMembers(
                kd.fi.bcm.common.cache.MemberReader.findModelNumberById(arg0), dim.getString("number"), cube);
    }

    public static DynamicObject getBaseMember(String arg0, String arg1, QFilter arg2) {
        // The first member the filter selects that is not a share copy (copyfrom 0), with the fields arg1.
        QFilter filter = arg2.copy().and(new QFilter("copyfrom", "=", 0L).or(new QFilter("copyfrom", "is null", null)));
        return QueryServiceHelper.queryOne(arg0, arg1, filter.toArray());
    }

    public static int getMaxSeqByParent(String arg0, long arg1, long arg2) {
        // The largest dseq among the children of the parent in the model (0 without children).
        int max = 0;
        for (DynamicObject row : QueryServiceHelper.query(arg0, "dseq", new QFilter("model", "=", arg1).and(new QFilter("parent", "=", arg2)).toArray())) {
            max = Math.max(max, row.getInt("dseq"));
        }
        return max;
    }

    public static DynamicObject queryOneBaseMember(String arg0, String arg1, QFBuilder arg2) {
        return getBaseMember(arg0, arg1, arg2.toOneFilter());
    }
}
