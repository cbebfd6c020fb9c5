package kd.fi.bcm.business.adjust.util;

import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.common.Pair;

public class ApplyEntityHelper {

    public static DimensionScope getApplyEntityScope(long arg0, List<Map<String,Object>> arg1) {
        // TODO behaviour
        return null;
    }

    public static Pair<String,List<Map<String,Object>>> getItemAndNameByDyn(long arg0, DynamicObjectCollection arg1) {
        // TODO behaviour
        return null;
    }

    public static DynamicObjectCollection getSysProperty(Long arg0, String arg1) {
        // TODO behaviour
        return null;
    }

    public static DynamicObjectCollection getSysPropertyValue(Long arg0, String arg1) {
        // TODO behaviour
        return null;
    }
}
