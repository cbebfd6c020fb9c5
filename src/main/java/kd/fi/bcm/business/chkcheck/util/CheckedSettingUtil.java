package kd.fi.bcm.business.chkcheck.util;

public class CheckedSettingUtil {

    public static boolean checkOrg(long arg0, Object arg1, long arg2) {
        // TODO behaviour
        return false;
    }

    public static String convertDim2ChkRange(String arg0, int arg1) {
        // TODO behaviour
        return null;
    }
}
