package kd.fi.bcm.business.scheme;

import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;

public class RateCvtSetScheme {
    private Map<Dimension,DimensionScope> schemeDetails;

    public RateCvtSetScheme(long arg0, int arg1) {
    }

    public Map<Dimension,DimensionScope> getSchemeDetails() {
        return schemeDetails;
    }

    public DynamicObject toDy() {
        // Not done: the rate-conversion scheme entity and its fields are not shown by any caller (the constructor keeps nothing).
        return null;
    }
}
