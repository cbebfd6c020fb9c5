package kd.fi.bcm.business.invest;


public class InvUpgradeHelper {

    public static void upgradeAfterImportModel(long newModelId) {
        // Missing: old-version data to convert does not exist in this application, so this upgrade step has nothing to do.
    }

}
