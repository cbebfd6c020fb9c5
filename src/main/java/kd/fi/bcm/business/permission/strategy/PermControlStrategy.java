package kd.fi.bcm.business.permission.strategy;

import kd.fi.bcm.business.permission.cache.MembBaseItem;
import kd.fi.bcm.common.enums.RangeEnum;

public class PermControlStrategy {

    // The range the strategy checks; members match through the item's own range expansion.
    private final RangeEnum range;

    private PermControlStrategy(RangeEnum range) {
        this.range = range;
    }

    public static kd.fi.bcm.business.permission.strategy.PermControlStrategy getStrategy(RangeEnum arg0) {
        return new PermControlStrategy(arg0 == null ? RangeEnum.VALUE_10 : arg0);
    }

    public boolean isMatchPermission(MembBaseItem arg0, Long arg1) {
        // Whether the member (id) lies in the range the item covers (the item and, by range, its members).
        if (arg0 == null || arg1 == null) {
            return false;
        }
        boolean[] found = {false};
        arg0.matchItems(item -> {
            if (arg1.equals(item.getId())) {
                found[0] = true;
            }
        });
        return found[0];
    }
}
