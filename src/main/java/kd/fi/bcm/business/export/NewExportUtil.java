package kd.fi.bcm.business.export;

import kd.bos.dataentity.entity.DynamicObject;

public class NewExportUtil {
    public static String export(String text, DynamicObject[] dynamicObjects, String text2, String text3, String text4) {
        // PENDING formplugin/template/DistributionPlugin.java:389
        return null;
    }

}
