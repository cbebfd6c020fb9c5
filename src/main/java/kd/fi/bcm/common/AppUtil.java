package kd.fi.bcm.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Which application (app number) a form runs in.
 */
public class AppUtil {

    /** The apps of the performance management cloud that this application serves. */
    private static final Set<String> EPM_APPS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
        "bcm", "cm", "rpt", "fidm", "eb", "bgmd", "bgbd", "bgm", "bgc", "far", "di")));

    private AppUtil() {
    }

    public static boolean isEpmAppId(String appId) {
        return appId != null && EPM_APPS.contains(appId.toLowerCase(java.util.Locale.ENGLISH));
    }

    /** Whether the app is the budgeting app ("eb"). */
    public static boolean isEb(String appId) {
        return "eb".equalsIgnoreCase(appId);
    }
}
