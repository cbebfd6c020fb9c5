/*
 * Carries a model plus two sets of year, period and scenario coordinates, one current set and one
 * set prefixed last, each given as an id, a number and a name. All fields are independent: no
 * setter derives one from another or checks that an id and its number refer to the same thing, so
 * callers must fill each triple consistently. Ids are primitive long and read 0 until set, while
 * every String reads null.
 */
package kd.fi.bcm.formplugin.excel.dto;

public class CarryConfirmModel {


    /**
     * The model is kept only as an id and a number, with no name, unlike the three triples that
     * follow.
     */
    private long modelId;
    private String modelNumber;

    /**
     * Year, period and scenario each need three setter calls, and setting only the id leaves the
     * number and name null, so readers that need text cannot rely on the id alone.
     */
    private long yearId;
    private String yearNumber;
    private String yearName;

    private long periodId;
    private String periodNumber;
    private String periodName;

    private long scenarioId;
    private String scenarioNumber;
    private String scenarioName;

    /**
     * The last triples mirror the current ones field for field, and nothing here computes them
     * from the current values; for example, lastPeriodId stays 0 even after periodId is set.
     */
    private long lastYearId;
    private String lastYearNumber;
    private String lastYearName;

    private long lastPeriodId;
    private String lastPeriodNumber;
    private String lastPeriodName;

    private long lastScenarioId;
    private String lastScenarioNumber;
    private String lastScenarioName;

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public long getYearId() {
        return yearId;
    }

    public void setYearId(long yearId) {
        this.yearId = yearId;
    }

    public String getYearNumber() {
        return yearNumber;
    }

    public void setYearNumber(String yearNumber) {
        this.yearNumber = yearNumber;
    }

    public String getYearName() {
        return yearName;
    }

    public void setYearName(String yearName) {
        this.yearName = yearName;
    }

    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    public String getPeriodNumber() {
        return periodNumber;
    }

    public void setPeriodNumber(String periodNumber) {
        this.periodNumber = periodNumber;
    }

    public String getPeriodName() {
        return periodName;
    }

    public void setPeriodName(String periodName) {
        this.periodName = periodName;
    }

    public long getScenarioId() {
        return scenarioId;
    }

    public void setScenarioId(long scenarioId) {
        this.scenarioId = scenarioId;
    }

    public String getScenarioNumber() {
        return scenarioNumber;
    }

    public void setScenarioNumber(String scenarioNumber) {
        this.scenarioNumber = scenarioNumber;
    }

    public String getScenarioName() {
        return scenarioName;
    }

    public void setScenarioName(String scenarioName) {
        this.scenarioName = scenarioName;
    }

    /**
     * Returns 0 when no last year was set, the same value as an unset current yearId, so a zero
     * here cannot be told apart from a real id of 0.
     */
    public long getLastYearId() {
        return lastYearId;
    }

    public void setLastYearId(long lastYearId) {
        this.lastYearId = lastYearId;
    }

    public String getLastYearNumber() {
        return lastYearNumber;
    }

    public void setLastYearNumber(String lastYearNumber) {
        this.lastYearNumber = lastYearNumber;
    }

    public String getLastYearName() {
        return lastYearName;
    }

    public void setLastYearName(String lastYearName) {
        this.lastYearName = lastYearName;
    }

    public long getLastPeriodId() {
        return lastPeriodId;
    }

    public void setLastPeriodId(long lastPeriodId) {
        this.lastPeriodId = lastPeriodId;
    }

    public String getLastPeriodNumber() {
        return lastPeriodNumber;
    }

    public void setLastPeriodNumber(String lastPeriodNumber) {
        this.lastPeriodNumber = lastPeriodNumber;
    }

    public String getLastPeriodName() {
        return lastPeriodName;
    }

    public void setLastPeriodName(String lastPeriodName) {
        this.lastPeriodName = lastPeriodName;
    }

    public long getLastScenarioId() {
        return lastScenarioId;
    }

    public void setLastScenarioId(long lastScenarioId) {
        this.lastScenarioId = lastScenarioId;
    }

    public String getLastScenarioNumber() {
        return lastScenarioNumber;
    }

    public void setLastScenarioNumber(String lastScenarioNumber) {
        this.lastScenarioNumber = lastScenarioNumber;
    }

    public String getLastScenarioName() {
        return lastScenarioName;
    }

    public void setLastScenarioName(String lastScenarioName) {
        this.lastScenarioName = lastScenarioName;
    }
}
