package kd.fi.bcm.business.check;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.common.Pair;

public class CheckUtil {

    public static Set<String> analyzingScenarios(long arg0, DynamicObjectCollection arg1, Map<String,Set<Pair<Long,String>>> arg2) {
        // TODO behaviour
        return null;
    }

    public static Set<Long> getApplySceneTmpls(Long arg0, long arg1) {
        // TODO behaviour
        return null;
    }

    public static Set<Long> getApplySceneTmpls(long arg0, long arg1, String arg2) {
        // TODO behaviour
        return null;
    }

    public static Set<Long> queryDispensedTmpls(long arg0, long arg1, HashSet<Long> arg2, String arg3, HashSet<String> arg4) {
        // TODO behaviour
        return null;
    }

    public static Set<Long> queryDispensedTmpls(long arg0, long arg1, Set<Long> arg2, String arg3, HashSet<String> arg4) {
        // TODO behaviour
        return null;
    }

    public static Set<Long> queryDispensedTmpls(long arg0, long arg1, Set<Long> arg2, String arg3, Set<String> arg4) {
        // TODO behaviour
        return null;
    }

    public static Set<Long> queryEffectiveTmpls(long arg0, Long arg1, Long arg2, Set<Long> arg3) {
        // TODO behaviour
        return null;
    }

    public static void unAuditBatch(ArrayList<Long> arg0, String arg1, String arg2, CheckParam arg3) {
        // TODO behaviour
    }

    public static void unAuditBatch(List<Long> arg0, String arg1, String arg2, CheckParam arg3) {
        // TODO behaviour
    }
}
