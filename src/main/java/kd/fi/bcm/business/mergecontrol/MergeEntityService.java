package kd.fi.bcm.business.mergecontrol;

public class MergeEntityService {

    public static kd.fi.bcm.business.mergecontrol.MergeEntityService getInstance() {
        return INSTANCE;
    }

    private static final MergeEntityService INSTANCE = new MergeEntityService();


    public boolean isVersionedOrg(Long modelId, Long scenarioId, Long yearId, Long periodId, long orgId) {
        // Not done: no entity of the first commit records which organisations hold a version of a quoted scenario.
        return false;
    }
}
