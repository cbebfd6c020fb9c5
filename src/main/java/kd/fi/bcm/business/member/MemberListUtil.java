package kd.fi.bcm.business.member;

import java.util.List;
import kd.bos.orm.query.QFilter;

public class MemberListUtil {

    public static QFilter buildFilter(long modelId, String entityName, Object rangeValue) {
        // A range value of 1000 and above names a member list of the model (bcm_memberlist, by its number; chosen, as no
        // caller names the field): its static members (bcmstaticlist.memberid) and the members its dynamic rows take
        // (bcmdynamiclist.base with the range bcmdynamiclist.scope, a RangeEnum value; scope chosen). No such list: null.
        kd.bos.dataentity.entity.DynamicObject memberList = rangeValue == null ? null : kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(
                "bcm_memberlist", "id,number,bcmstaticlist,bcmdynamiclist", new QFilter[]{new QFilter("model", "=", modelId),
                        new QFilter("number", "=", rangeValue.toString())});
        if (memberList == null) {
            return null;
        }
        java.util.Set<Long> ids = new java.util.LinkedHashSet<>(16);
        for (kd.bos.dataentity.entity.DynamicObject row : memberList.getDynamicObjectCollection("bcmstaticlist")) {
            ids.add(idOf(row.get("memberid")));
        }
        for (kd.bos.dataentity.entity.DynamicObject row : memberList.getDynamicObjectCollection("bcmdynamiclist")) {
            long baseId = idOf(row.get("base"));
            int scope = row.get("scope") == null || row.getString("scope").isEmpty() ? 10 : Integer.parseInt(row.getString("scope"));
            ids.addAll(kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper.queryMemberIdsByRange(entityName, baseId, scope,
                    String.valueOf(modelId), null));
        }
        ids.remove(0L);
        return new QFilter("model", "=", modelId).and(new QFilter("id", "in", new java.util.ArrayList<>(ids)));
    }

    /** The id a reference field holds (a member row or its id). */
    private static long idOf(Object reference) {
        if (reference instanceof kd.bos.dataentity.entity.DynamicObject) {
            return ((kd.bos.dataentity.entity.DynamicObject) reference).getLong("id");
        }
        return reference == null || reference.toString().isEmpty() ? 0L : Long.parseLong(reference.toString());
    }

    public static List<Long> getMemberList(long modelId, long dimensionId, int scope) {
        // Ids of the members of dimension dimensionId in model modelId that the range scope (RangeEnum value) takes, counted
        // from the dimension's root member, in tree order.
        List<Long> result = new java.util.ArrayList<>(16);
        kd.bos.dataentity.entity.DynamicObject dim = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_dimension", "id,membermodel",
                new QFilter[]{new QFilter("id", "=", dimensionId)});
        if (dim == null || dim.getString("membermodel") == null || dim.getString("membermodel").isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("dimension", "=", dimensionId));
        kd.bos.dataentity.entity.DynamicObjectCollection members = kd.bos.servicehelper.QueryServiceHelper.query(
                dim.getString("membermodel"), "id,parent,level,isleaf,dseq", new QFilter[]{filter}, "level,dseq");
        if (members.isEmpty()) {
            return result;
        }
        kd.bos.dataentity.entity.DynamicObject root = members.get(0);
        long rootId = root.getLong("id");
        int rootLevel = root.getInt("level");
        for (kd.bos.dataentity.entity.DynamicObject member : members) {
            long id = member.getLong("id");
            boolean self = id == rootId;
            boolean child = !self && member.getInt("level") == rootLevel + 1;
            boolean leaf = member.getBoolean("isleaf");
            boolean take;
            switch (scope) {
                case 10:
                case 310:
                    take = self;
                    break;
                case 20:
                    take = child;
                    break;
                case 30:
                    take = self || child;
                    break;
                case 40:
                    take = !self;
                    break;
                case 60:
                case 90:
                    take = !self && leaf;
                    break;
                case 70:
                case 110:
                    take = self || leaf;
                    break;
                default:
                    take = true;
                    break;
            }
            if (take) {
                result.add(id);
            }
        }
        return result;
    }
}
