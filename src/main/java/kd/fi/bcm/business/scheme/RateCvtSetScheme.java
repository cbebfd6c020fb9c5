package kd.fi.bcm.business.scheme;

import java.util.LinkedHashMap;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * One row of a model's rate setting (type 0) or rate translation difference (type 1): the scope
 * of each dimension, kept as a bcm_ratecvtset row whose ratesetddetail entry holds one row a
 * scope member (dimension, dimensionmember and its scope).
 */
public class RateCvtSetScheme implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private final long model;
    private final int type;
    private Map<Dimension,DimensionScope> schemeDetails;

    public RateCvtSetScheme(long model, int type) {
        this.model = model;
        this.type = type;
        this.schemeDetails = new LinkedHashMap<>(8);
    }

    public Map<Dimension,DimensionScope> getSchemeDetails() {
        return schemeDetails;
    }

    public DynamicObject toDy() {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bcm_ratecvtset");
        row.set("model", model);
        row.set("type", Integer.toString(type));
        DynamicObjectCollection details = row.getDynamicObjectCollection("ratesetddetail");
        schemeDetails.forEach((dimension, scope) -> {
            if (scope != null) {
                scope.getMemberRanges().forEach((memberId, range) -> {
                    DynamicObject detail = details.addNew();
                    detail.set("dimension", dimension.getId());
                    detail.set("dimensionmember", memberId);
                    detail.set("scope", range);
                });
            }
        });
        return row;
    }
}
