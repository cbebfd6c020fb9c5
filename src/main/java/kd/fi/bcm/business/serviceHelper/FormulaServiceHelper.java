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
        // TODO behaviour
        return null;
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
        // TODO behaviour
        return null;
    }

    public static Object packGetText() {
        // TODO behaviour
        return null;
    }

    public static Object packUpdateText(String arg0) {
        // TODO behaviour
        return null;
    }

    public static Object packUpdateTextWithHide(String arg0, String arg1) {
        // TODO behaviour
        return null;
    }

    public static Object packUpdateTextWithHide(JSONObject arg0, String arg1) {
        // TODO behaviour
        return null;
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
