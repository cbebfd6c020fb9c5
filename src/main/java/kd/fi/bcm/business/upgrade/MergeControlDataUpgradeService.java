package kd.fi.bcm.business.upgrade;

public class MergeControlDataUpgradeService {
    public void updateMcData(long modelId, long scenarioId, long yearId, long periodId) {
        // PENDING formplugin/report/AbstractMultiReportPlugin.java:4209
    }

}
