package kd.fi.bcm.business.adjust.model;

public class AdjustEntryConfig {

    public void clearAdjustCvtCurrencySchemeCache(long arg0) {
        // The schemes are read afresh on each call here, so no cached copy of the model's schemes exists to drop.
    }

    public void clearLossCarrySchemeCache(long arg0) {
        // Loss-carry schemes are read afresh on each call here, so no cached copy exists to drop.
    }

    public static kd.fi.bcm.business.adjust.model.AdjustEntryConfig get() {
        return INSTANCE;
    }

    private static final AdjustEntryConfig INSTANCE = new AdjustEntryConfig();


    public java.util.List<kd.fi.bcm.business.scheme.AdjustCvtCurrencyScheme> getAdjustCvtCurrencySchemes(long arg0) {
        // TODO behaviour
        return null;
    }
}
