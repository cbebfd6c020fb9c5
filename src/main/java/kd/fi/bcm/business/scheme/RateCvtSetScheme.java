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
        // TODO behaviour
        return null;
    }
}
