package kd.fi.bcm.business.mergecontrol;

public class MergeEntityService {

    public static Object getInstance() {
        // TODO behaviour
        return null;
    }
}
