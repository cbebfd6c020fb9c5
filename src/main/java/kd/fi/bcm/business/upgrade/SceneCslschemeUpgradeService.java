package kd.fi.bcm.business.upgrade;


public class SceneCslschemeUpgradeService {

    public static Object upgrade() {
        // PENDING formplugin/model/transfer/DimImportUpgradeHelper.java:17
        return null;
    }

}
