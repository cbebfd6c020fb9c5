package kd.fi.bcm.business.util;


public class BCMNumberRule {

    public static boolean checkNumber(String text) {
        // PENDING formplugin/impexport/AdjustImportValidator.java:109; formplugin/convertdifference/ConvertDiffInfoEditPlugin.java:390
        return false;
    }

}
