package kd.fi.bcm.business.mergecontrol;

import java.util.Map;
import java.util.Set;
import kd.fi.bcm.business.allinone.model.MergeData;

public class MergeStatusService {

    public Map<Long,MergeData> batchGetMcData(long arg0, long arg1, long arg2, long arg3, Set<Long> arg4) {
        // Organisation id -> its merge data (status) for model, scenario, year and period.
        Map<Long, MergeData> result = new java.util.HashMap<>(16);
        kd.fi.bcm.business.allinone.model.McStatus.batchGetMcStatus(arg0, arg4, arg1, arg2, arg3)
                .forEach((org, status) -> result.put(org, MergeData.of(status)));
        return result;
    }

    public static kd.fi.bcm.business.mergecontrol.MergeStatusService getInstance() {
        return INSTANCE;
    }

    private static final MergeStatusService INSTANCE = new MergeStatusService();

    public void updateCheckStatus(long arg0) {
        // Not done: no entity of the first commit holds the submitted/confirmed reconciliation statuses this would refresh.
    }
}
