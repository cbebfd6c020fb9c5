package kd.fi.bcm.business.integration.di;

import kd.fi.bcm.business.integration.di.model.DIDeriveRule;

public class DiDeriveRuleHelper {

    public static boolean filter(DIDeriveRule deriveRule, Object value) {
        // PENDING formplugin/intergration/di/DiDeriveRuleEditPlugin.java:796
        return false;
    }

}
