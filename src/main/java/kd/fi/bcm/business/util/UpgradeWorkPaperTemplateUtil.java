package kd.fi.bcm.business.util;


public class UpgradeWorkPaperTemplateUtil {

    public static void upgradeWpTemplate(long modelId) {
        // Missing: old-version data to convert does not exist in this application, so this upgrade step has nothing to do.
    }

}
