package kd.fi.bcm.business.adjust.query;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.fi.bcm.business.scheme.SchemeContext;

public class AdjustQueryService {
    private SchemeContext cxt;

    public AdjustQueryService(long arg0) {
    }

    public SchemeContext getCxt() {
        return cxt;
    }

    public void packData(PackageDataEvent arg0) {
        // TODO behaviour
    }
}
