package kd.fi.bcm.business.convert.convertor;

import java.util.List;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ConvertDifferenceHandle {

    public static Set<Long> getEffectiveYears(long arg0, String arg1, List<Long> arg2) {
        // TODO behaviour
        return null;
    }

    public static boolean isApply(long arg0, long arg1, DynamicObjectCollection arg2, List<Long> arg3) {
        // TODO behaviour
        return false;
    }
}
