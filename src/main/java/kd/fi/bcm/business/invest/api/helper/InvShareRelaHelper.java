package kd.fi.bcm.business.invest.api.helper;

import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;

public class InvShareRelaHelper {
    public static DynamicObject[] doSave(long modelId, Set<DynamicObject> data) {
        // PENDING formplugin/invest/InvShareRelaImportNewPlugin.java:158
        return null;
    }

}
