package kd.fi.bcm.business.mergecontrol;

import java.util.Map;
import java.util.Set;
import kd.fi.bcm.business.allinone.model.MergeData;

public class MergeStatusService {

    public Map<Long,MergeData> batchGetMcData(long modelId, long scenarioId, long yearId, long periodId, Set<Long> memberIds) {
        // Organisation id -> its merge data (status) for model, scenario, year and period.
        Map<Long, MergeData> result = new java.util.HashMap<>(16);
        kd.fi.bcm.business.allinone.model.McStatus.batchGetMcStatus(modelId, memberIds, scenarioId, yearId, periodId)
                .forEach((org, status) -> result.put(org, MergeData.of(status)));
        return result;
    }

    public static kd.fi.bcm.business.mergecontrol.MergeStatusService getInstance() {
        return INSTANCE;
    }

    private static final MergeStatusService INSTANCE = new MergeStatusService();

    public void updateCheckStatus(long modelId) {
        // Not done: no entity of the first commit holds the submitted/confirmed reconciliation statuses this would refresh.
    }
}
