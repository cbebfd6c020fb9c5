/*
 * Carries the five ids a relation search is narrowed by (model, scenario, year, period and
 * organisation), fixed once at construction and read back through the getters.
 */
package kd.fi.bcm.business.invest.shareholder.model;


public class InvRelationSearchConfig {

    private final Long modelId;
    private final Long scenarioId;
    private final Long yearId;
    private final Long periodId;
    private final Long orgId;

    /**
     * Stores each id as given, with no check, so a null id is kept and its getter returns null.
     */
    public InvRelationSearchConfig(Long modelId, Long scenarioId, Long yearId, Long periodId, Long orgId) {
        this.modelId = modelId;
        this.scenarioId = scenarioId;
        this.yearId = yearId;
        this.periodId = periodId;
        this.orgId = orgId;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getScenarioId() {
        return scenarioId;
    }

    public Long getYearId() {
        return yearId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    /** The merge organisation the recalculation was asked on. */
    public Long getOrgId() {
        return orgId;
    }

}
