package kd.fi.bcm.common.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Features switched off for this installation (the blacklist), named in the system property
 * "bcm.feature.blacklist" as a comma separated list (e.g. "CMAna,CMApp").
 */
public class BlackListUtils {

    public static final String PROPERTY = "bcm.feature.blacklist";

    private BlackListUtils() {
    }

    /** Whether the feature is on the blacklist. */
    public static boolean hasFeatureInCm(String feature) {
        String list = System.getProperty(PROPERTY, "");
        Set<String> features = new HashSet<>(Arrays.asList(list.split("\\s*,\\s*")));
        return feature != null && features.contains(feature);
    }
}
