package kd.fi.bcm.business.mergecontrol;

public class MergeEntityService {

    public static kd.fi.bcm.business.mergecontrol.MergeEntityService getInstance() {
        return INSTANCE;
    }

    private static final MergeEntityService INSTANCE = new MergeEntityService();


    public boolean isVersionedOrg(Long arg0, Long arg1, Long arg2, Long arg3, long arg4) {
        // Not done: no entity of the first commit records which organisations hold a version of a quoted scenario.
        return false;
    }
}
