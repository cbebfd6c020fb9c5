package kd.fi.bcm.business.adjust.check;

import java.util.List;
import java.util.Set;

public class AdjustCheckServiceHelper {

    public static void doSysToMdd(Long arg0, Long arg1, Long arg2, Long arg3, List<Long> arg4, boolean arg5) {
        // TODO behaviour
    }

    public static String getParentDirectChild(String arg0, String arg1) {
        // TODO behaviour
        return null;
    }

    public static List<Long> transfNum2Ids(String arg0, String arg1, Set<String> arg2) {
        // TODO behaviour
        return null;
    }
}
