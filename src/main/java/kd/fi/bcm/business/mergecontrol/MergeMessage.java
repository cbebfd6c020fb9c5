package kd.fi.bcm.business.mergecontrol;

public class MergeMessage {
    public static final Object TIP_SCHEMA = null; // TODO value
}
