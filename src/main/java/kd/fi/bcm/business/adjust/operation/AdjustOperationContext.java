package kd.fi.bcm.business.adjust.operation;

import kd.fi.bcm.business.scheme.SchemeContext;

public class AdjustOperationContext {
    private SchemeContext sctx;
    private long scenarioId;
    private long fyId;
    private long periodId;
    private String scenariodNum;
    private String fyNum;
    private String periodNum;
    private Object userObject;
    private long cslId;
    private Object modelNum;
    private Long modelId;

    public AdjustOperationContext(long arg0, long arg1, long arg2, long arg3) {
    }

    public void addUserObject(String arg0, Object arg1) {
        // TODO behaviour
    }

    public boolean checkCanOperAutoElim(int arg0) {
        // TODO behaviour
        return false;
    }

    public long getFyId() {
        return fyId;
    }

    public String getFyNum() {
        return fyNum;
    }

    public Long getModelId() {
        return modelId;
    }

    public Object getModelNum() {
        return modelNum;
    }

    public long getPeriodId() {
        return periodId;
    }

    public String getPeriodNum() {
        return periodNum;
    }

    public Object getProperty(String arg0) {
        // TODO behaviour
        return null;
    }

    public long getScenarioId() {
        return scenarioId;
    }

    public String getScenariodNum() {
        return scenariodNum;
    }

    public SchemeContext getSctx() {
        return sctx;
    }

    public Object getUserObject() {
        return userObject;
    }

    public Object getUserObject(String arg0, Object arg1) {
        // TODO behaviour
        return null;
    }

    public void setCslId(long cslId) {
        this.cslId = cslId;
    }

    public void setFyId(long fyId) {
        this.fyId = fyId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    public void setScenarioId(long scenarioId) {
        this.scenarioId = scenarioId;
    }
}
