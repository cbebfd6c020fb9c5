package kd.fi.bcm.business.adjust.task.batchOperationTask;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

public class AdjustOperTaskSchedulePlan {

    public static void dispatchContinueTaskUnSync(AdjustOperationContext arg0, AdjustOperTypeEnum arg1, HashSet<Long> arg2, HashMap<Object,Object> arg3) {
        // TODO behaviour
    }

    public static void dispatchOperTaskUnSync(AdjustOperationContext arg0, AdjustOperTypeEnum arg1, List<Long> arg2, Map<?,?> arg3) {
        // TODO behaviour
    }
}
