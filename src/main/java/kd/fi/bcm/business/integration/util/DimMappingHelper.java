package kd.fi.bcm.business.integration.util;


public class DimMappingHelper {

    public static String getLoginTokenWithPass(String userUrl, String dataSource, String phoneNumber, String password) {
        // Missing: this talks to the remote source system over its web API, which is not in this repo.
        return null;
    }

    public static void synchSrcdimBasedata(String text, String text2, String text3, String text4, Long value, int index, int index2) {
        // Missing: this talks to the remote source system over its web API, which is not in this repo.
    }

}
