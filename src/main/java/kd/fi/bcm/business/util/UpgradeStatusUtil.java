package kd.fi.bcm.business.util;

import kd.bos.form.FormShowParameter;


public class UpgradeStatusUtil {

    public static boolean isModelUpgraded(Long modelId) {
        // PENDING formplugin/BCMBaseFunction.java:158
        return false;
    }

    public static Object getUpgradesModelIds() {
        // PENDING formplugin/perm/BcmUnionPermRptPlugin.java:458; formplugin/perm/SystemPermRptPlugin.java:378
        return null;
    }

    public static boolean isInWhiteList(FormShowParameter fs) {
        // PENDING formplugin/BCMBaseFunction.java:153
        return false;
    }

}
