package kd.fi.bcm.business.mergecontrol;

public class MergeStatusService {

    public static kd.fi.bcm.business.mergecontrol.MergeStatusService getInstance() {
        // TODO behaviour
        return null;
    }
}
