package kd.fi.bcm.business.adjust.model;

public class AdjustEntryConfig {

    public static Object get() {
        // TODO behaviour
        return null;
    }
}
