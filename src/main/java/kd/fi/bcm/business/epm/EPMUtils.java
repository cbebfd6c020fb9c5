package kd.fi.bcm.business.epm;

import com.alibaba.fastjson.JSONObject;

public class EPMUtils {
    public static String getEPMUrl(String text, long modelId, JSONObject reportObject) {
        // Missing: the EPM client link format (its launch URL) is not in this repo.
        return null;
    }

}
