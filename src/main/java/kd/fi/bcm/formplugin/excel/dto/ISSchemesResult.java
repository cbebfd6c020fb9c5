/*
 * Carries seven long ids (model, scenario, fyId, period, scheme, org and currency) plus a collect
 * status code, a status name and a result text, all stored as independent fields.
 */
package kd.fi.bcm.formplugin.excel.dto;

public class ISSchemesResult {
    /**
     * All ids are primitive long and read 0 until set, so an unset id looks the same as an id of
     * 0.
     */
    private long modelId;

    private long scenarioId;

    private long fyId;

    private long periodId;

    private long schemeId;

    private long orgId;

    private long currencyId;

    /**
     * The status code and its name are stored separately, and setCollectStatus does not update
     * collectStatusName, so callers must set both or readers will see a stale or null name.
     */
    private int collectStatus;

    private String collectStatusName;

    private String collectResult;

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public long getScenarioId() {
        return scenarioId;
    }

    public void setScenarioId(long scenarioId) {
        this.scenarioId = scenarioId;
    }

    public long getFyId() {
        return fyId;
    }

    public void setFyId(long fyId) {
        this.fyId = fyId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    public long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(long schemeId) {
        this.schemeId = schemeId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }

    public int getCollectStatus() {
        return collectStatus;
    }

    public void setCollectStatus(int collectStatus) {
        this.collectStatus = collectStatus;
    }

    /**
     * collectResult is free text, and no code here ties it to collectStatus.
     */
    public String getCollectResult() {
        return collectResult;
    }

    public void setCollectResult(String collectResult) {
        this.collectResult = collectResult;
    }

    public String getCollectStatusName() {
        return collectStatusName;
    }

    public void setCollectStatusName(String collectStatusName) {
        this.collectStatusName = collectStatusName;
    }
}
