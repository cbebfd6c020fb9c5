/*
 * Serializable holder for one activity tab, keeping its key, name, activity id, selection and
 * cycle-table flags, the report template ids and numbers, and the exception template records.
 * TaskActivityTabManager stores these and is cached with it in the page cache, and the task-record
 * plugins read them back to decide which templates or cycle tables to show.
 */
package kd.fi.bcm.formplugin.taskmanage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.taskmanage.model.TaskRecordTplModel;

public class TaskActivityTabInfo implements Serializable {
    private static final long serialVersionUID = -1L;
    private String tabKey;
    private String tabName;
    private Long activityId;
    private boolean isSelected;
    /**
     * The plugins copy this flag into their own page cache and use it to choose between the
     * template lists and grids and the cycle-table ones.
     */
    private boolean isCycleTable = false;
    /**
     * Every list starts empty, so a tab built with the no-arg constructor returns empty lists
     * rather than null. The full constructor replaces the id and number lists with whatever the
     * caller passes.
     */
    private List<Long> reportTplId = new ArrayList<>();
    private List<String> reportTplNumber = new ArrayList<>();

    /**
     * Each record ties a template to a range. TaskRecordCreateTplCheckPlugin uses them to drop
     * templates for the current organization, and TaskRecordCreateTplDistribDetailPlugin lists
     * them; the detail plugin prunes the returned list in place.
     */
    private List<TaskRecordTplModel> exceptiontpl = new ArrayList<>();

    /**
     * TaskRecordCreateBase returns a tab built this way when there is no current activity or no
     * matching tab. Its empty lists make callers show nothing rather than fail.
     */
    public TaskActivityTabInfo(){

    }

    /**
     * The lists are kept by reference, not copied. isSelected and isCycleTable start false and the
     * exception list starts empty.
     */
    public TaskActivityTabInfo(String tabKey, String tabName, Long activityId, List<Long> reportTplId,List<String> reportTplNumber) {
        this.tabKey = tabKey;
        this.tabName = tabName;
        this.activityId = activityId;
        this.reportTplId = reportTplId;
        this.reportTplNumber = reportTplNumber;
    }

    public String getTabKey() {
        return tabKey;
    }

    public void setTabKey(String tabKey) {
        this.tabKey = tabKey;
    }

    public String getTabName() {
        return tabName;
    }

    public void setTabName(String tabName) {
        this.tabName = tabName;
    }

    public Long getActivityId() {
        return activityId;
    }

    public void setActivityId(Long activityId) {
        this.activityId = activityId;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public boolean isCycleTable() {
        return isCycleTable;
    }

    public void setCycleTable(boolean cycleTable) {
        isCycleTable = cycleTable;
    }


    /**
     * Returns the live list, which filterExceptiontpl shrinks in place.
     */
    public List<Long> getReportTplId() {
        return reportTplId;
    }

    public void setReportTplId(List<Long> reportTplId) {
        this.reportTplId = reportTplId;
    }


    public List<String> getReportTplNumber() {
        return reportTplNumber;
    }

    public void setReportTplNumber(List<String> reportTplNumber) {
        this.reportTplNumber = reportTplNumber;
    }


    public List<TaskRecordTplModel> getExceptiontpl() {
        return exceptiontpl;
    }

    public void setExceptiontpl(List<TaskRecordTplModel> exceptiontpl) {
        this.exceptiontpl = exceptiontpl;
    }
}
