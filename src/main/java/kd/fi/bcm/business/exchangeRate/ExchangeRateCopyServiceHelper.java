package kd.fi.bcm.business.exchangeRate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.common.model.ResultBox;

public class ExchangeRateCopyServiceHelper {
    public static void resetBeginRateCols(Long modelId, DynamicObject sourceRate) {
        // PENDING formplugin/exchangeRate/ExchangeRateMaintainPlugin.java:2595
    }

    public static ResultBox copyData(FixedItem fixedItem, FixedItem tgttext) {
        // PENDING formplugin/exchangeRate/ExchangeRateCopy.java:154
        return null;
    }

}
