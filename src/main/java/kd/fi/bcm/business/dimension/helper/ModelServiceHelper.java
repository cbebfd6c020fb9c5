package kd.fi.bcm.business.dimension.helper;

import kd.fi.bcm.common.enums.ApplicationTypeEnum;

public class ModelServiceHelper {

    public static ApplicationTypeEnum getModelApp(long arg0) {
        // TODO behaviour
        return null;
    }

    public static boolean isDynamicComputing(long arg0) {
        // TODO behaviour
        return false;
    }
}
