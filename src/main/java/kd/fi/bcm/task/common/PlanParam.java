/*
 * Mutable holder for one scheduled-plan run. It carries the model, scenario, year and period
 * offsets, period type, executing user, a serialized parameter string and a log id to operators
 * such as DataIntegrationOperator.
 */
package kd.fi.bcm.task.common;

import kd.fi.bcm.common.enums.ScenarioMemberEnum;

public class PlanParam {

    private long modelId;

    private long scenarioId;

    private int yearOffset;

    private int periodOffset;

    private String periodType;

    private ScenarioMemberEnum scenarioMemberEnum;

    private long executor;

    /**
     * DataIntegrationOperator parses this as a JSON map of string values. When it is null or
     * empty, that operator skips all work and reports success.
     */
    private String paramSetting;

    /**
     * DataIntegrationOperator hands this id to the collect call, and waitComplete later looks up
     * status rows by it.
     */
    private long logId;

    public long getModelId() {
        return modelId;
    }

    public void setModelId(final long modelId) {
        this.modelId = modelId;
    }

    public long getScenarioId() {
        return scenarioId;
    }

    public void setScenarioId(final long scenarioId) {
        this.scenarioId = scenarioId;
    }

    public int getYearOffset() {
        return yearOffset;
    }

    public void setYearOffset(final int yearOffset) {
        this.yearOffset = yearOffset;
    }

    public int getPeriodOffset() {
        return periodOffset;
    }

    public void setPeriodOffset(final int periodOffset) {
        this.periodOffset = periodOffset;
    }

    public String getPeriodType() {
        return periodType;
    }

    public void setPeriodType(final String periodType) {
        this.periodType = periodType;
    }

    public ScenarioMemberEnum getScenarioMemberEnum() {
        return scenarioMemberEnum;
    }

    public void setScenarioMemberEnum(final ScenarioMemberEnum scenarioMemberEnum) {
        this.scenarioMemberEnum = scenarioMemberEnum;
    }

    public long getExecutor() {
        return executor;
    }

    public void setExecutor(final long executor) {
        this.executor = executor;
    }

    public String getParamSetting() {
        return paramSetting;
    }

    public void setParamSetting(final String paramSetting) {
        this.paramSetting = paramSetting;
    }

    public long getLogId() {
        return logId;
    }

    public void setLogId(final long logId) {
        this.logId = logId;
    }
}
