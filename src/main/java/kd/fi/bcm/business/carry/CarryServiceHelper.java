package kd.fi.bcm.business.carry;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class CarryServiceHelper {
    public static final Set<String> CT_DATAFROMISNULL = java.util.Collections.emptySet();

    public static void carry(CarryContext arg0) {
        // TODO behaviour
    }

    public static void carryYear(Long arg0, Long arg1, Long arg2, Long arg3, Set<Long> arg4) {
        // TODO behaviour
    }

    public static Map<String,Map<String,List<String>>> getCarrySpecialSetting(String arg0, String arg1, String arg2) {
        // TODO behaviour
        return null;
    }

    public static StringBuilder simpleCarry(long arg0, String arg1, String arg2, String arg3, String arg4, String arg5, String arg6, String arg7, Set<String> arg8, Set<String> arg9, String arg10) {
        // TODO behaviour
        return null;
    }
}
