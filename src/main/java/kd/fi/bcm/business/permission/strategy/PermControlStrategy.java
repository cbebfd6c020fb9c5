package kd.fi.bcm.business.permission.strategy;

import kd.fi.bcm.business.permission.cache.MembBaseItem;
import kd.fi.bcm.common.enums.RangeEnum;

public class PermControlStrategy {

    // The range the strategy checks; members match through the item's own range expansion.
    private final RangeEnum range;

    private PermControlStrategy(RangeEnum range) {
        this.range = range;
    }

    public static kd.fi.bcm.business.permission.strategy.PermControlStrategy getStrategy(RangeEnum range) {
        return new PermControlStrategy(range == null ? RangeEnum.VALUE_10 : range);
    }

    public boolean isMatchPermission(MembBaseItem membBaseItem, Long orgId) {
        // Whether the member (id) lies in the range the item covers (the item and, by range, its members).
        if (membBaseItem == null || orgId == null) {
            return false;
        }
        boolean[] found = {false};
        membBaseItem.matchItems(item -> {
            if (orgId.equals(item.getId())) {
                found[0] = true;
            }
        });
        return found[0];
    }
}
