/*
 * Holds one organization's id, number, name, level code and merge flag alongside model, scenario,
 * period and year ids. The fields are independent, and the class only stores what it is given.
 */
package kd.fi.bcm.formplugin.excel.dto;

public class MergeStructModel {

    //组织ID
    private long id;
    //组织编码
    private String orgNumber;

    //组织名称
    private String orgName;

    //合并层次
    private String orglNumber;

    //是否参与合并
    private boolean isMerge;

    /**
     * These four ids are primitive long and read 0 until set, the same as id.
     */
    private long modelId;

    private long scenarioId;

    private long periodId;

    private long yearId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    /**
     * orglNumber is a String, so ordering by it compares text; for example, "10" sorts before "9".
     */
    public String getOrglNumber() {
        return orglNumber;
    }

    public void setOrglNumber(String orglNumber) {
        this.orglNumber = orglNumber;
    }

    /**
     * JavaBeans introspection reads isMerge and setMerge as a property named merge, not isMerge,
     * which matters to serializers that follow bean naming.
     */
    public boolean isMerge() {
        return isMerge;
    }

    public void setMerge(boolean merge) {
        isMerge = merge;
    }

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

    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    public long getYearId() {
        return yearId;
    }

    public void setYearId(long yearId) {
        this.yearId = yearId;
    }
}
