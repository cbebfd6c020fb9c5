package kd.fi.bcm.business.invest.invstructuretable.model;

import kd.fi.bcm.common.cache.IDNumberTreeNode;

public class InvStructureContext {
    private long cslschemeId;
    private boolean modelId;
    private boolean scenarioId;
    private boolean fyId;
    private boolean periodId;
    private Object shareCaseId;
    private Object mergeOrgId;
    private Object modelNum;

    public InvStructureContext(long modelId, long scene, long year, long period) {
        // modelId
        // scene
        // year
        // period
    }

    public void setCslschemeId(long cslScheme) {
        this.cslschemeId = cslScheme;
    }

    public IDNumberTreeNode queryMergeOrg() {
        // PENDING formplugin/invest/InvRelationReportPlugin.java:670
        return null;
    }

    public long getCslschemeId() {
        return cslschemeId;
    }

    public boolean getModelId() {
        return modelId;
    }

    public boolean getScenarioId() {
        return scenarioId;
    }

    public boolean getFyId() {
        return fyId;
    }

    public boolean getPeriodId() {
        return periodId;
    }

    public Object getShareCaseId() {
        return shareCaseId;
    }

    public Object getMergeOrgId() {
        return mergeOrgId;
    }

    public Object getModelNum() {
        return modelNum;
    }

    public void setShareCaseId(long shareCaseId) {
        // PENDING formplugin/invest/InvRelationReportPlugin.java:165
    }

    public void setMergeOrgId(Long value) {
        // PENDING formplugin/invest/InvRelationReportPlugin.java:164
    }

}
