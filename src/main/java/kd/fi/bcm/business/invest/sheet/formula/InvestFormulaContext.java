/*
 * Carries the settings that investment sheet formulas are evaluated against. Model, scenario, year
 * and period are fixed when the object is built. The merge org, consolidation scheme, row-floating
 * flag and spread are set afterwards, before the handler that shares this object uses them.
 */
package kd.fi.bcm.business.invest.sheet.formula;

import kd.fi.bcm.spread.domain.view.SpreadManager;

/** Where investment sheet formulas are evaluated: model, scenario, year, period, merge org and sheet. */
public class InvestFormulaContext {

    private final long modelId;
    private final Long scenarioId;
    private final Long fyId;
    private final Long periodId;
    /**
     * Stays null until it is set. calculateSpreadManagerFormulas fills it with its own org id only
     * while it is still null, and updateInvestRelaHead writes the unit-org head only when it is
     * non-null.
     */
    private Long mergeOrgId;
    private Long cslschemeId;
    /**
     * When true, the relation slot index offsets the row and the head offset moves along the
     * column; when false the two are swapped.
     */
    private boolean flowRow;
    private SpreadManager sheet;

    public InvestFormulaContext(long modelId, Long sceneId, Long yearId, Long periodId) {
        this.modelId = modelId;
        this.scenarioId = sceneId;
        this.fyId = yearId;
        this.periodId = periodId;
    }

    public long getModelId() {
        return modelId;
    }

    public Long getScenarioId() {
        return scenarioId;
    }

    public Long getFyId() {
        return fyId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public Long getMergeOrgId() {
        return mergeOrgId;
    }

    public void setMergeOrgId(Long orgId) {
        this.mergeOrgId = orgId;
    }

    public Long getCslschemeId() {
        return cslschemeId;
    }

    public void setCslschemeId(Long value) {
        this.cslschemeId = value;
    }

    public boolean isFlowRow() {
        return flowRow;
    }

    public void setFlowRow(boolean flowRow) {
        this.flowRow = flowRow;
    }

    public SpreadManager getSheet() {
        return sheet;
    }

    public void setSheet(SpreadManager spreadModel) {
        this.sheet = spreadModel;
    }
}
