package kd.fi.bcm.business.dimension.helper;

import com.alibaba.fastjson.JSONObject;

public class ExportJsonServiceHelper {

    public static String downloadJsonFile(String arg0, String arg1) {
        // TODO behaviour
        return null;
    }

    public static JSONObject getModel(String arg0, String arg1) {
        // TODO behaviour
        return null;
    }
}
