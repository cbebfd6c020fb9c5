package kd.fi.bcm.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Which application (app number) a form runs in.
 */
public class AppUtil {

    /** The budget apps (ApplicationTypeEnum EB, BGMD, BGBD, BGM, BGC), which the callers set apart from cm and rpt. */
    private static final Set<String> EPM_APPS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
        "eb", "bgmd", "bgbd", "bgm", "bgc")));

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
