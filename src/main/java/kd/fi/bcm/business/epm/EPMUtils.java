package kd.fi.bcm.business.epm;

import com.alibaba.fastjson.JSONObject;

public class EPMUtils {
    public static String getEPMUrl(String text, long modelId, JSONObject reportObject) {
        // PENDING formplugin/report/ReportListPlugin.java:4503
        return null;
    }

}
