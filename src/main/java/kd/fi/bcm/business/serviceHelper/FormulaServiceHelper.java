package kd.fi.bcm.business.serviceHelper;

import com.alibaba.fastjson.JSONObject;
import java.util.Map;
import java.util.function.Function;
import kd.bos.form.IPageCache;

public class FormulaServiceHelper {

    public static String analyCvtFullFormula(String arg0, IPageCache arg1, long arg2) {
        // TODO behaviour
        return null;
    }

    public static String analyFullFormula(String arg0, IPageCache arg1, long arg2) {
        // TODO behaviour
        return null;
    }

    public static boolean analyFullFormula(String arg0, IPageCache arg1, long arg2, Function<Object,String> arg3) {
        // TODO behaviour
        return false;
    }

    public static void cacheFormula(Map<String,String> arg0) {
        // TODO behaviour
    }

    public static String getComboSign(String arg0) {
        // A fresh cache key for one formula item: the type plus five random lowercase letters/digits.
        return arg0 + org.apache.commons.lang3.RandomStringUtils.randomAlphanumeric(5).toLowerCase(java.util.Locale.ENGLISH);
    }

    public static String getEnglishName(String arg0) {
        // TODO behaviour
        return null;
    }

    public static Object getExchangeInfoMap(Long arg0) {
        // TODO behaviour
        return null;
    }

    public static Object packAddText(String arg0, String arg1) {
        // The editor message that adds item arg0 shown as arg1.
        JSONObject data = new JSONObject();
        data.put("operate", "addText");
        data.put("data", "{\"" + arg0 + "\",\"" + arg1 + "\"}");
        return data;
    }

    public static Object packGetText() {
        JSONObject data = new JSONObject();
        data.put("operate", "getText");
        data.put("data", System.currentTimeMillis());
        return data;
    }

    public static Object packUpdateText(String arg0) {
        JSONObject data = new JSONObject();
        data.put("operate", "updateText");
        data.put("data", arg0);
        data.put("time", new java.util.Date().getTime());
        return data;
    }

    public static Object packUpdateTextWithHide(String arg0, String arg1) {
        // As packUpdateText, and the editor hides the functions listed in arg1.
        JSONObject data = (JSONObject) packUpdateText(arg0);
        data.put("hidefunctions", arg1);
        return data;
    }

    public static Object packUpdateTextWithHide(JSONObject arg0, String arg1) {
        // An empty (or given) message that only tells the editor which functions to hide.
        JSONObject data = arg0 == null ? new JSONObject() : arg0;
        data.put("operate", "updateText");
        if (!data.containsKey("data")) {
            data.put("data", "");
        }
        data.put("hidefunctions", arg1);
        return data;
    }

    public static String rebuildFormula(String arg0, IPageCache arg1) {
        // TODO behaviour
        return null;
    }

    public static String transFormula(String arg0, IPageCache arg1) {
        // TODO behaviour
        return null;
    }
}
