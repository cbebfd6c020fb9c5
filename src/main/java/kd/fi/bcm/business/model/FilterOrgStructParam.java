package kd.fi.bcm.business.model;

import java.io.Serializable;

/**
 * Which merge structure to filter organisations by: model, scenario, fiscal year (by id or by
 * number) and period, and where the request comes from.
 */
public class FilterOrgStructParam implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String FROM_CHECKELIM = "checkelim";
    public static final String FROM_REPORT_SAME = "report_same";
    public static final String FROM_TASK = "task";

    private final Long modelId;
    private final Long scenarioId;
    private Long yearId;
    private String yearNumber;
    private final Long periodId;
    private boolean checkStructInfo;
    private boolean filterNoMerge;
    private String from;

    public FilterOrgStructParam(Long modelId, Long scenarioId, String yearNumber, Long periodId) {
        this.modelId = modelId;
        this.scenarioId = scenarioId;
        this.yearNumber = yearNumber;
        this.periodId = periodId;
    }

    public FilterOrgStructParam(Long modelId, Long scenarioId, Long yearId, Long periodId) {
        this.modelId = modelId;
        this.scenarioId = scenarioId;
        this.yearId = yearId;
        this.periodId = periodId;
    }

    public FilterOrgStructParam(long modelId, long scenarioId, long yearId, long periodId, boolean checkStructInfo, boolean filterNoMerge) {
        this(Long.valueOf(modelId), Long.valueOf(scenarioId), Long.valueOf(yearId), Long.valueOf(periodId));
        this.checkStructInfo = checkStructInfo;
        this.filterNoMerge = filterNoMerge;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getScenarioId() {
        return scenarioId;
    }

    /** The fiscal year id, or null when the year was given by number. */
    public Long getYearId() {
        return yearId;
    }

    /** The fiscal year number, or null when the year was given by id. */
    public String getYearNumber() {
        return yearNumber;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public boolean isCheckStructInfo() {
        return checkStructInfo;
    }

    public void setCheckStructInfo(boolean checkStructInfo) {
        this.checkStructInfo = checkStructInfo;
    }

    public boolean isFilterNoMerge() {
        return filterNoMerge;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }
}
