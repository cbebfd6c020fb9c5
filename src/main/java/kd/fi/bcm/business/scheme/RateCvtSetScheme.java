package kd.fi.bcm.business.scheme;

import kd.bos.dataentity.entity.DynamicObject;

public class RateCvtSetScheme {
    private Object schemeDetails;

    public RateCvtSetScheme(long arg0, int arg1) {
    }

    public Object getSchemeDetails() {
        return schemeDetails;
    }

    public DynamicObject toDy() {
        // TODO behaviour
        return null;
    }
}
