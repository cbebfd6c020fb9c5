package kd.fi.bcm.business.dimension.helper;

import kd.bos.dataentity.entity.DynamicObject;

public class OlapPresetHelper {

    public static String getDeriveNum(String arg0) {
        // TODO behaviour
        return null;
    }

    public static String getDeriveNum(DynamicObject arg0, String arg1) {
        // TODO behaviour
        return null;
    }
}
