package kd.fi.bcm.business.upgrade;


public class TemplateScenarioUpgradeService {

    public void updateByModelId(long newModelId) {
        // Missing: old-version data to convert does not exist in this application, so this upgrade step has nothing to do.
    }

}
