package kd.fi.bcm.business.integrationnew.servicehelper;

import java.util.List;
import java.util.Set;

public class IntegrateServiceHelper {

    public static void doCollect(boolean flag, Long logId, Long modelId, List<Long> entityIds, Long scenarioId, Long yearId, Long periodId, List<Long> schemeIds, Set<String> tarCollectStatus) {
        // Missing: the integration collect engine (source extraction and mapping run) is not in this repo.
    }

}
