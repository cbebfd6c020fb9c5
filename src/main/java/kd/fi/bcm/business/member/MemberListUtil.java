package kd.fi.bcm.business.member;

import java.util.List;
import kd.bos.orm.query.QFilter;

public class MemberListUtil {

    public static QFilter buildFilter(long modelId, String entityName, Object number) {
        // Not done: the member lists behind range values of 1000 and above are kept by no entity of the first commit;
        // callers take null as "no list members".
        return null;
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
