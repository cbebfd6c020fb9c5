package kd.fi.bcm.business.dimension.helper;

import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.common.enums.dimension.DimMemTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;

public class MemberServiceHelper {

    public static void createMember(Long arg0, String arg1, Map<String,String> arg2, Long arg3, DimMemTypeEnum arg4) {
        // TODO behaviour
    }

    public static DynamicObject getBaseMember(String arg0, String arg1, QFilter arg2) {
        // TODO behaviour
        return null;
    }

    public static int getMaxSeqByParent(String arg0, long arg1, long arg2) {
        // TODO behaviour
        return 0;
    }

    public static DynamicObject queryOneBaseMember(String arg0, String arg1, QFBuilder arg2) {
        // TODO behaviour
        return null;
    }
}
