package kd.fi.bcm.business.util;

public class OlapUtils {
    public static Object createAggFactorMetadataItem(String number, int index) {
        // PENDING formplugin/dimension/imp/OrgImportPlugin.java:848
        return null;
    }

}
