package kd.fi.bcm.business.adjust.task.batchOperationTask;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

public class AdjustOperTaskSchedulePlan {

    public static void dispatchContinueTaskUnSync(AdjustOperationContext arg0, AdjustOperTypeEnum arg1, HashSet<Long> arg2, HashMap<Object,Object> arg3) {
        // Not done: needs the host background-task scheduler and the batch operation task classes, not in this repo.
    }

    public static void dispatchOperTaskUnSync(AdjustOperationContext arg0, AdjustOperTypeEnum arg1, List<Long> arg2, Map<?,?> arg3) {
        // Not done: needs the host background-task scheduler and the batch operation task classes, not in this repo.
    }
}
