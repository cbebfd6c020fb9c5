package kd.fi.bcm.business.adjust.query;

import kd.bos.entity.datamodel.events.PackageDataEvent;

public class AdjustQueryService {
    private Object cxt;

    public AdjustQueryService(long arg0) {
    }

    public Object getCxt() {
        return cxt;
    }

    public void packData(PackageDataEvent arg0) {
        // TODO behaviour
    }
}
