package kd.fi.bcm.business.mergecontrol;

public class MergeEntityService {

    public static kd.fi.bcm.business.mergecontrol.MergeEntityService getInstance() {
        return INSTANCE;
    }

    private static final MergeEntityService INSTANCE = new MergeEntityService();


    public boolean isVersionedOrg(Long modelId, Long scenarioId, Long yearId, Long periodId, long orgId) {
        // Whether the organisation is versioned in the scenario, year and period (MergeControlHelper.isVersionedOrg).
        return MergeControlHelper.isVersionedOrg(modelId, scenarioId, yearId, periodId, orgId);
    }
}
