package kd.fi.bcm.business.upgrade;


public class TemplateScenarioUpgradeService {

    public void updateByModelId(long newModelId) {
        // PENDING formplugin/model/transfer/TmplImportUpgradeHelper.java:19
    }

}
