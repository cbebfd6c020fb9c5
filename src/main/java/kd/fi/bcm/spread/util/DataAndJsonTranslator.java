package kd.fi.bcm.spread.util;

// AUTO-SKELETON
import java.io.Serializable;

public class DataAndJsonTranslator implements Serializable {

    private static final long serialVersionUID = 1L;

    public static com.alibaba.fastjson.JSONObject getDataTable(com.alibaba.fastjson.JSONObject p0, String p1) {
        return null;
    }

    public static String dealBase64Str(String p0) {
        return null;
    }

    public static com.alibaba.fastjson.JSONObject getSheetInfo(com.alibaba.fastjson.JSONObject p0) {
        return null;
    }
}
