package kd.fi.bcm.business.serviceHelper;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class CycleTablesServiceHelper {

    public static Collection<Long> getAllCycleTables(Long arg0) {
        // TODO behaviour
        return null;
    }

    public static Map<Long,Set<Long>> getCycleTablesDisByOrg(long arg0, Set<Long> arg1) {
        // TODO behaviour
        return null;
    }

    public static Set<Long> getCycleTablesSetDisByOrg(Long arg0, Set<Long> arg1) {
        // TODO behaviour
        return null;
    }

    public static Map<Long,String> getTmplDisCtDetail(long arg0) {
        // TODO behaviour
        return null;
    }

    public static Map<Long,Set<Long>> getTmplDisCycleTablesDetail(long arg0, Set<Long> arg1) {
        // TODO behaviour
        return null;
    }

    public static boolean isExitCycleTableRecord(long arg0, Long arg1) {
        // TODO behaviour
        return false;
    }

    public static boolean isExitTmplDisCycleTables(long arg0, Long arg1) {
        // TODO behaviour
        return false;
    }
}
