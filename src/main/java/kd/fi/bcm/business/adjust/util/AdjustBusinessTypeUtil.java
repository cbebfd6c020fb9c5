package kd.fi.bcm.business.adjust.util;

import java.util.Map;

public class AdjustBusinessTypeUtil {

    public static Map<String,String> getBizType(long arg0) {
        // TODO behaviour
        return null;
    }

    public static String getBusinessTypeByProcess(Object arg0) {
        // TODO behaviour
        return null;
    }
}
