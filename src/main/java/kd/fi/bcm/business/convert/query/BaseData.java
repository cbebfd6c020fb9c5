package kd.fi.bcm.business.convert.query;

import kd.fi.bcm.business.model.FixedItem;

public class BaseData {

    public BaseData(FixedItem arg0) {
    }

    public BaseData(Long arg0, Long arg1, Long arg2, Long arg3) {
    }
}
