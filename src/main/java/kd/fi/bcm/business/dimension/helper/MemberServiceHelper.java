/*
 * Adds user-defined members to a dimension and looks up base members and the highest child
 * sequence. createMember finds the dimension and parent, skips numbers the dimension already has,
 * and builds paired member and tree rows with dseq values continuing after the parent's last
 * child. It then saves the members, the tree rows and the parent, in that order, and registers the
 * new numbers in the cube. getBaseMember excludes rows copied from another member.
 */
package kd.fi.bcm.business.dimension.helper;

import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.dimension.DimMemTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;

public class MemberServiceHelper {

    public static void createMember(Long cubeId, String dimension, Map<String,String> number2Name, Long parentId, DimMemTypeEnum issysmember) {
        // New user-defined members (number -> name) under the parent parentId of dimension dimension, of member type issysmember, in the
        // member table, the tree and the cube; numbers the dimension has already are left alone.
        if (number2Name == null || number2Name.isEmpty()) {
            return;
        }
        // cubeId is matched against the dimension's model, so it must be the model id; the same id
        // filters the tree and names the cube through findModelNumberById.
        DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "id,number", new QFilter[]{new QFilter("model", "=", cubeId), new QFilter("number", "=", dimension)});
        // The parent is loaded as a full object rather than queried because its isleaf flag is
        // changed and saved.
        DynamicObject parent = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(parentId, "bcm_userdefinedmembertree");
        // An unknown dimension or parent ends the call silently, with nothing created.
        if (dim == null || parent == null) {
            return;
        }
        java.util.Set<String> existing = new java.util.HashSet<>();
        // Duplicates are looked for across the whole dimension in the model, not only under this
        // parent, so a number used anywhere in the dimension is skipped.
        for (DynamicObject row : QueryServiceHelper.query("bcm_userdefinedmembertree", "number", new QFilter[]{new QFilter("model", "=", cubeId),
                new QFilter("dimension", "=", dim.getLong("id")), new QFilter("number", "in", new java.util.ArrayList<>(number2Name.keySet()))})) {
            existing.add(row.getString("number"));
        }
        // New children continue after the existing ones: with siblings at dseq 1 to 3, the first
        // new member gets 4 and the next 5.
        int seq = getMaxSeqByParent("bcm_userdefinedmembertree", cubeId, parentId);
        java.util.List<DynamicObject> members = new java.util.ArrayList<>();
        java.util.List<DynamicObject> trees = new java.util.ArrayList<>();
        java.util.List<kd.fi.bcm.common.Tuple<String, Integer, String>> cube = new java.util.ArrayList<>();
        for (Map.Entry<String, String> e : number2Name.entrySet()) {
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
            // The new node sits one level below its parent and is created as a leaf.
            tree.set("level", parent.getInt("level") + 1);
            tree.set("member", member);
            tree.set("parent", parentId);
            tree.set("storagetype", kd.fi.bcm.common.enums.StorageTypeEnum.UNSHARE.getOIndex());
            tree.set("datatype", "0");
            tree.set("aggoprt", "1");
            tree.set("isleaf", true);
            // The long number extends the parent's path with "!": a parent "R!A" and number "B"
            // give "R!A!B".
            tree.set("longnumber", parent.getString("longnumber") + "!" + e.getKey());
            tree.set("number", e.getKey());
            tree.set("name", e.getValue());
            // With no member type given, the members are created as floating members.
            tree.set("issysmember", issysmember == null ? DimMemTypeEnum.FLOATMEM.getIndex() : issysmember.getIndex());
            tree.set("dseq", ++seq);
            trees.add(tree);
            // The cube entry names the parent by number so the cube can place the new member under
            // it.
            cube.add(kd.fi.bcm.common.Tuple.create(e.getKey(), 1, parent.getString("number")));
        }
        // When every number already existed, nothing is saved and the parent keeps its leaf flag.
        if (trees.isEmpty()) {
            return;
        }
        // With at least one new child, the parent can no longer be a leaf.
        parent.set("isleaf", false);
        // Members are saved before the tree rows that point to them, and the parent is saved after
        // its children.
        kd.bos.servicehelper.operation.SaveServiceHelper.save(members.toArray(new DynamicObject[0]));
        kd.bos.servicehelper.operation.SaveServiceHelper.save(trees.toArray(new DynamicObject[0]));
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{parent});
        // The cube is only updated after the database rows are saved.
        kd.fi.bcm.business.serviceHelper.OlapServiceHelper.batchCreateDimensionMembers(
                kd.fi.bcm.common.cache.MemberReader.findModelNumberById(cubeId), dim.getString("number"), cube);
    }

    public static DynamicObject getBaseMember(String entityName, String selectFields, QFilter qfilter) {
        // The first member the filter selects that is not a share copy (copyfrom 0), with the fields selectFields.
        QFilter filter = qfilter.copy().and(new QFilter("copyfrom", "=", 0L).or(new QFilter("copyfrom", "is null", null)));
        return QueryServiceHelper.queryOne(entityName, selectFields, filter.toArray());
    }

    public static int getMaxSeqByParent(String entityName, long modelId, long pasteId) {
        // The largest dseq among the children of the parent in the model (0 without children).
        int max = 0;
        // Only children of this parent in this model are read; a parent without children yields 0,
        // so numbering starts at 1.
        for (DynamicObject row : QueryServiceHelper.query(entityName, "dseq", new QFilter("model", "=", modelId).and(new QFilter("parent", "=", pasteId)).toArray())) {
            max = Math.max(max, row.getInt("dseq"));
        }
        return max;
    }

    /**
     * Merges the builder's filters into one and hands the work to getBaseMember.
     */
    public static DynamicObject queryOneBaseMember(String memberId, String entity, QFBuilder filterBuilder) {
        return getBaseMember(memberId, entity, filterBuilder.toOneFilter());
    }
}
