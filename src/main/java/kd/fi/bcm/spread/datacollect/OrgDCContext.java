package kd.fi.bcm.spread.datacollect;

// AUTO-SKELETON
import java.io.Serializable;

public class OrgDCContext implements Serializable {

    private static final long serialVersionUID = 1L;
    private long baseOrgId;
    private boolean hasDim;
    private kd.fi.bcm.spread.domain.view.SpreadManager spreadManager;
    private java.util.Map<Long,java.util.Map<String,String>> comMemMaps;
    private java.util.List<Long> allExcuteTempIds;

    public OrgDCContext(kd.fi.bcm.business.model.SimpleItem p0, kd.fi.bcm.business.model.SimpleItem p1, kd.fi.bcm.business.model.SimpleItem p2, kd.fi.bcm.business.model.SimpleItem p3, kd.fi.bcm.business.model.SimpleItem p4) {
    }

    public OrgDCContext() {
    }

    public Object getModelId() {
        return null;
    }

    public Object getScenarioId() {
        return null;
    }

    public Object getFyId() {
        return null;
    }

    public Object getPeriodId() {
        return null;
    }

    public long getBaseOrgId() {
        return baseOrgId;
    }

    public void setBaseOrgId(long p0) {
        this.baseOrgId = p0;
    }

    public void setHasDim(boolean p0) {
        this.hasDim = p0;
    }

    public void setSpreadManager(kd.fi.bcm.spread.domain.view.SpreadManager p0) {
        this.spreadManager = p0;
    }

    public void setComMemMaps(java.util.Map<Long,java.util.Map<String,String>> p0) {
        this.comMemMaps = p0;
    }

    public void setAllExcuteTempIds(java.util.List<Long> p0) {
        this.allExcuteTempIds = p0;
    }

    public int getSuccessacctSum() {
        return 0;
    }

    public int getFailacctSum() {
        return 0;
    }

    public String getTipLogSum() {
        return null;
    }

    public kd.fi.bcm.spread.domain.view.SpreadManager getSpreadManager() {
        return spreadManager;
    }
}
