package kd.fi.bcm.business.adjust.model;

public class AdjustEntryConfig {

    public static kd.fi.bcm.business.adjust.model.AdjustEntryConfig get() {
        // TODO behaviour
        return null;
    }
}
