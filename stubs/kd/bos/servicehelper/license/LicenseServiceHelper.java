// Stand-in for the host platform: the licence service. It reports a current product version and refuses
// every licence check: the stand-in holds no licence.
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {
    private static final String NO_LICENCE = "No licence is installed on the stand-in platform.";

    public static String getProductVersion() {
        return "5.0";
    }

    public static LicenseCheckResult checkLicenseModules(String appId) {
        return new LicenseCheckResult(false, NO_LICENCE);
    }

    public static LicenseCheckResult checkPerformGroup(String groupNumber) {
        return new LicenseCheckResult(false, NO_LICENCE);
    }

    public static LicenseCheckResult checkUserInGroup(Long userId, Long groupId) {
        return new LicenseCheckResult(false, NO_LICENCE);
    }

    public static LicenseCheckResult checkByAppAndBizObj(String appId, String bizObj, Long userId) {
        return new LicenseCheckResult(false, NO_LICENCE);
    }
}
