package kd.fi.bcm.business.dimension.helper;

import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.dimension.DimMemTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;

public class MemberServiceHelper {

    public static void createMember(Long arg0, String arg1, Map<String,String> arg2, Long arg3, DimMemTypeEnum arg4) {
        // TODO behaviour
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
