package kd.fi.bcm.business.upgrade;


public class LinkAdjustScenarioUpgradeService {

    public void updateByModelId(long newModelId) {
        // PENDING formplugin/model/transfer/TmplImportUpgradeHelper.java:24
    }

}
