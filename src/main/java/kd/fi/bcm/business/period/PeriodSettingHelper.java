package kd.fi.bcm.business.period;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.common.Pair;

public class PeriodSettingHelper {

    public static Map<String,Boolean> batchCheckPeriodStatus(Long arg0, HashSet<String> arg1, Set<Long> arg2, Set<Long> arg3, HashSet<Long> arg4, String arg5) {
        // TODO behaviour
        return null;
    }

    public static Map<String,Boolean> batchCheckPeriodStatus(Long arg0, Set<String> arg1, Set<Long> arg2, Set<Long> arg3, Set<Long> arg4, String arg5) {
        // TODO behaviour
        return null;
    }

    public static Map<String,Boolean> batchCheckPeriodStatus2(long arg0, Set<String> arg1, Set<Long> arg2, Set<Long> arg3, Set<Long> arg4, String arg5) {
        // TODO behaviour
        return null;
    }

    public static Set<String> batchCheckPeriodStatusForHBL(long arg0, HashSet<String> arg1, HashSet<Long> arg2, HashSet<Long> arg3, HashSet<Long> arg4) {
        // TODO behaviour
        return null;
    }

    public static Map<String,Boolean> batchCheckPeriodStatusOnVersion(long arg0, Set<Long> arg1, Set<Long> arg2, Set<Long> arg3, Set<Long> arg4, String arg5) {
        // TODO behaviour
        return null;
    }

    public static Set<String> batchSelectPeriodStatusOpen(long arg0, Set<String> arg1, long arg2, long arg3, long arg4, String arg5) {
        // TODO behaviour
        return null;
    }

    public static Set<String> batchSelectPeriodStatusOpen(long arg0, HashSet<String> arg1, long arg2, long arg3, long arg4, String arg5) {
        // TODO behaviour
        return null;
    }

    public static Pair<Boolean,Boolean> batchSelectPeriodStatusOpenbyUntreated(long arg0, String arg1, long arg2, long arg3, long arg4) {
        // TODO behaviour
        return null;
    }

    public static boolean checkPeriodStatus(long arg0, String arg1, long arg2, long arg3, long arg4, String arg5) {
        // TODO behaviour
        return false;
    }

    public static DynamicObjectCollection getHasPermOrgListByIds(long arg0, Set<Long> arg1) {
        // TODO behaviour
        return null;
    }

    public static DynamicObjectCollection getOrgChildren(boolean arg0, Long arg1, long arg2, Object arg3, boolean arg4) {
        // TODO behaviour
        return null;
    }

    public static void intelDispatchPeriodManage(Long arg0, Set<String> arg1, Long arg2, Long arg3, Long arg4, String arg5) {
        // TODO behaviour
    }
}
