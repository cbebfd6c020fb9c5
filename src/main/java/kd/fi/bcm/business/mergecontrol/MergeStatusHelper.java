package kd.fi.bcm.business.mergecontrol;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.fi.bcm.business.allinone.model.McStatus;

public class MergeStatusHelper {

    public static Map<Long,McStatus> batchGetMcStatus(long arg0, long arg1, long arg2, long arg3, List<Long> arg4) {
        // TODO behaviour
        return null;
    }

    public static void batchUpdateCalcStatus(long arg0, long arg1, long arg2, long arg3, Set<Long> arg4) {
        // TODO behaviour
    }

    public static McStatus getMcStatus(long arg0, Long arg1, Long arg2, Long arg3, Long arg4) {
        // TODO behaviour
        return null;
    }
}
