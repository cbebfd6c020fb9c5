package kd.fi.bcm.business.util;


public class UpgradeWorkPaperTemplateUtil {

    public static void upgradeWpTemplate(long modelId) {
        // PENDING formplugin/workingpaper/WorkPaperTemplatePlugin.java:480
    }

}
