package kd.fi.bcm.business.permission.strategy;

import kd.fi.bcm.common.enums.RangeEnum;

public class PermControlStrategy {

    public static kd.fi.bcm.business.permission.strategy.PermControlStrategy getStrategy(RangeEnum arg0) {
        // TODO behaviour
        return null;
    }
}
