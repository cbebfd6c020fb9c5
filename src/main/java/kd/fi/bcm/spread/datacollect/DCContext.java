package kd.fi.bcm.spread.datacollect;

// AUTO-SKELETON
import java.io.Serializable;

public class DCContext implements Serializable {

    private static final long serialVersionUID = 1L;
    private Object group;
    private boolean sort;
    private boolean reCollect;
    private com.google.common.collect.Multimap realSelectRow;

    public DCContext(kd.fi.bcm.business.model.SimpleItem p0, kd.fi.bcm.business.model.SimpleItem p1, kd.fi.bcm.business.model.SimpleItem p2, kd.fi.bcm.business.model.SimpleItem p3, com.google.common.collect.Multimap p4) {
    }

    public DCContext() {
    }

    public void setGroup(long p0) {
        this.group = p0;
    }

    public void setGroup(Long p0) {
        this.group = p0;
    }

    public void setSort(boolean p0) {
        this.sort = p0;
    }

    public void setReCollect(boolean p0) {
        this.reCollect = p0;
    }

    public void setRealSelectRow(com.google.common.collect.Multimap p0) {
        this.realSelectRow = p0;
    }
}
