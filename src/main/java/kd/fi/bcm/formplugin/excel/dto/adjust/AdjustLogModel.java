/*
 * Carries one adjustment log row: the model's name and number, the operating user, int codes for
 * operation type and status, the scenario, year and period as DimMember objects, start and end
 * times, an error text and three counters. The counters are independent ints set by the caller.
 * Nothing here derives count from successCount and errorCount or checks that they agree.
 */
package kd.fi.bcm.formplugin.excel.dto.adjust;

import java.io.Serializable;
import java.util.Date;
import kd.fi.bcm.formplugin.excel.dto.DimMember;

/** One adjustment operation log row for the Excel add-in: who ran which operation on which scenario/year/period, when, with how many rows succeeding or failing. */
public class AdjustLogModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private String modelName;
    private String modelNumber;
    private String operateUser;
    /**
     * Status and operation type are bare int codes with no values defined here. Both read 0 when
     * never set.
     */
    private int adjustOperationStatus;
    private int operationType;
    /**
     * Scenario, year and period are whole DimMember objects, null until set. Serializing a log row
     * also serializes those members.
     */
    private DimMember scenario;
    private DimMember year;
    private DimMember period;
    /**
     * startTime and endTime keep the Date objects passed in. Nothing checks that the end follows
     * the start, and endTime stays null until set.
     */
    private Date startTime;
    private Date endTime;
    /**
     * Null when no error text was set.
     */
    private String errorLog;
    /**
     * None of the counters is derived. For example, a run of 10 rows with 2 failures reads count
     * 10, successCount 8 and errorCount 2 only if the caller sets all three; otherwise each stays
     * 0.
     */
    private int count;
    private int successCount;
    private int errorCount;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getOperateUser() {
        return operateUser;
    }

    public void setOperateUser(String operateUser) {
        this.operateUser = operateUser;
    }

    public int getAdjustOperationStatus() {
        return adjustOperationStatus;
    }

    public void setAdjustOperationStatus(int adjustOperationStatus) {
        this.adjustOperationStatus = adjustOperationStatus;
    }

    public int getOperationType() {
        return operationType;
    }

    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }

    public DimMember getScenario() {
        return scenario;
    }

    public void setScenario(DimMember scenario) {
        this.scenario = scenario;
    }

    public DimMember getYear() {
        return year;
    }

    public void setYear(DimMember year) {
        this.year = year;
    }

    public DimMember getPeriod() {
        return period;
    }

    public void setPeriod(DimMember period) {
        this.period = period;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public String getErrorLog() {
        return errorLog;
    }

    public void setErrorLog(String errorLog) {
        this.errorLog = errorLog;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }
}
