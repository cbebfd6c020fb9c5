package kd.fi.bcm.business.integration.util;


public class DimMappingHelper {

    public static String getLoginTokenWithPass(String userUrl, String dataSource, String phoneNumber, String password) {
        // PENDING formplugin/intergration/scheme/ISBasedataPlugin.java:206; formplugin/intergration/scheme/ISSchemeEditPlugin.java:605
        return null;
    }

    public static void synchSrcdimBasedata(String text, String text2, String text3, String text4, Long value, int index, int index2) {
        // PENDING formplugin/intergration/scheme/DimMappingWelkinPlugin.java:687; formplugin/intergration/scheme/DimMappingWelkinPlugin.java:694
    }

}
