package kd.fi.bcm.business.allinone.util;

import java.util.Map;
import java.util.Set;

public class AllInOneUtils {

    public static boolean isSubmitted(Long arg0, String arg1, Long arg2, Long arg3, Long arg4) {
        // TODO behaviour
        return false;
    }

    public static Map<String,Boolean> isSubmittedBatch(Long arg0, Set<String> arg1, Long arg2, Long arg3, Long arg4) {
        // TODO behaviour
        return null;
    }
}
