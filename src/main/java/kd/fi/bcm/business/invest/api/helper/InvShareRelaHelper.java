package kd.fi.bcm.business.invest.api.helper;

import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;

public class InvShareRelaHelper {
    /** Saves the shareholding relations (bcm_invsharerela) and returns them as saved. */
    public static DynamicObject[] doSave(long modelId, Set<DynamicObject> data) {
        if (data == null || data.isEmpty()) {
            return new DynamicObject[0];
        }
        return kd.bos.servicehelper.operation.SaveServiceHelper.save(data.toArray(new DynamicObject[0]));
    }

}
