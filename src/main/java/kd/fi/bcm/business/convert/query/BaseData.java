package kd.fi.bcm.business.convert.query;

import kd.fi.bcm.business.model.FixedItem;

public class BaseData {

    public BaseData(FixedItem ctx) {
    }

    public BaseData(Long modelId, Long sceneid, Long fyid, Long periodid) {
    }
}
