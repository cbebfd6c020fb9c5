package kd.fi.bcm.business.invest;


public class InvUpgradeHelper {

    public static void upgradeAfterImportModel(long newModelId) {
        // PENDING formplugin/model/transfer/ImportAfterUpgradeHelper.java:15
    }

}
