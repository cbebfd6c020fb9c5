package kd.fi.bcm.business.mergecontrol;

public class MergeEntityService {

    public static kd.fi.bcm.business.mergecontrol.MergeEntityService getInstance() {
        // TODO behaviour
        return null;
    }
}
