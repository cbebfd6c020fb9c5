package kd.fi.bcm.business.bizstatus.access;

import kd.fi.bcm.business.allinone.model.McStatus;

public class DataFlowControlStatusAccess {

    public static McStatus getMcStatus(long modelId, long orgId, long scenarioId, long yearId, long periodId) {
        // Arguments: model, organisation, scenario, year, period.
        return McStatus.getMcStatus(modelId, orgId, scenarioId, yearId, periodId);
    }
}
