package kd.fi.bcm.business.invest.sheet.formula;

import kd.fi.bcm.spread.domain.view.SpreadManager;


public class InvestFormulaContext {
    private Long mergeOrgId;
    private boolean flowRow;
    private Object cslschemeId;
    private Object periodId;
    private Object fyId;
    private Object scenarioId;
    private Object modelId;

    public InvestFormulaContext(long modelId, Long sceneId, Long yearId, Long periodId) {
        // modelId
        // sceneId
        // yearId
        // periodId
    }

    public void setMergeOrgId(Long orgId) {
        this.mergeOrgId = orgId;
    }

    public void setFlowRow(boolean flag) {
        this.flowRow = flag;
    }

    public void setCslschemeId(Object value) {
        this.cslschemeId = value;
    }

    public Long getMergeOrgId() {
        return mergeOrgId;
    }

    public Object getPeriodId() {
        return periodId;
    }

    public Object getFyId() {
        return fyId;
    }

    public Object getScenarioId() {
        return scenarioId;
    }

    public Object getModelId() {
        return modelId;
    }

    public void setSheet(SpreadManager spreadModel) {
        // PENDING formplugin/invest/sheet/InvLimSheetPlugin.java:993
    }

}
