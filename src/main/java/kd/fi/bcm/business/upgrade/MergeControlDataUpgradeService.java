package kd.fi.bcm.business.upgrade;

public class MergeControlDataUpgradeService {
    public void updateMcData(long modelId, long scenarioId, long yearId, long periodId) {
        // Missing: old-version data to convert does not exist in this application, so this upgrade step has nothing to do.
    }

}
