package kd.fi.bcm.business.mergecontrol;

import com.google.common.collect.Table;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.common.model.ResultBox;

public class MergeControlHelper {

    public static ResultBox execCalculate(FixedItem arg0, MergeCondition arg1) {
        // TODO behaviour
        return null;
    }

    public static ResultBox execMerge(FixedItem arg0, MergeCondition arg1) {
        // TODO behaviour
        return null;
    }

    public static Table<String,String,Boolean> getAllStructInfoForTable(long arg0, Long arg1, Long arg2, Long arg3) {
        // TODO behaviour
        return null;
    }

    public static Set<String> getAllVersionedOrgs(long arg0, Long arg1, Long arg2, Long arg3) {
        // TODO behaviour
        return null;
    }

    public static Set<String> getNoMergeByNumber(long arg0, long arg1, Long arg2, Long arg3) {
        // TODO behaviour
        return null;
    }

    public static Set<Long> getNoMergeOrgIdWithChildrenByNumber(long arg0, long arg1, long arg2, long arg3, String arg4) {
        // TODO behaviour
        return null;
    }

    public static Set<String> getNoMergeOrgWithChildrenByNumber(Long arg0, Long arg1, Long arg2, Long arg3, String arg4) {
        // TODO behaviour
        return null;
    }

    public static DynamicObjectCollection getOrgParents(long arg0, String arg1, boolean arg2) {
        // TODO behaviour
        return null;
    }

    public static List<List<String>> getUnitElimProcesses(long arg0) {
        // TODO behaviour
        return null;
    }

    public static Set<String> getallNoMergeOrgWithChildrenByNumber(long arg0, String arg1, Long arg2, Long arg3, Long arg4, String arg5, String arg6) {
        // TODO behaviour
        return null;
    }

    public static boolean isQuoteLocked(long arg0, long arg1, long arg2, long arg3, long arg4) {
        // TODO behaviour
        return false;
    }

    public static boolean isQuoteLocked(long arg0, long arg1, long arg2, long arg3, String arg4) {
        // TODO behaviour
        return false;
    }

    public static boolean isQuoteScene(long arg0, long arg1) {
        // TODO behaviour
        return false;
    }

    public static boolean isVersionedOrg(long arg0, long arg1, long arg2, long arg3, long arg4) {
        // TODO behaviour
        return false;
    }

    public static void resetMergeDataSetCache(Long arg0, Long arg1, Long arg2, Long arg3) {
        // TODO behaviour
    }

    public static Object[] saveMergeDataSet(Long arg0, Long arg1, Long arg2, Long arg3, Map<Long,String> arg4) {
        // TODO behaviour
        return null;
    }
}
