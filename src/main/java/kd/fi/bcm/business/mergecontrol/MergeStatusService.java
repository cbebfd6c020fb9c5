package kd.fi.bcm.business.mergecontrol;

public class MergeStatusService {

    public static Object getInstance() {
        // TODO behaviour
        return null;
    }
}
