/*
 * Reports false only for the app id "far" and true for every other id.
 */
package kd.fi.bcm.formplugin.disclosure.util;

import kd.bos.dataentity.utils.StringUtils;

public class AppUtils {
    private static final String APPID_FAR = "far";

    /**
     * 是否为披露报表
     */
    public static boolean isFidmReport(String bizAppId) {
        if (StringUtils.equals(APPID_FAR, bizAppId)) {
            return false;
        }

        return true;
    }
}
