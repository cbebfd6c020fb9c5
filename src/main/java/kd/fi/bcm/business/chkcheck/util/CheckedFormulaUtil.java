package kd.fi.bcm.business.chkcheck.util;

import kd.bos.form.IPageCache;
import kd.fi.bcm.business.chkcheck.model.ChkFormulaModel;

public class CheckedFormulaUtil {

    public static Object buildJudgeFormula(ChkFormulaModel arg0, IPageCache arg1) {
        // TODO behaviour
        return null;
    }

    public static Object[] changeVFuntionToNumber(String arg0, IPageCache arg1) {
        // TODO behaviour
        return null;
    }

    public static void checkCanExcecute(Object[] arg0) {
        // TODO behaviour
    }

    public static void checkCanExcecuteDiff(String arg0, String arg1, boolean arg2) {
        // TODO behaviour
    }

    public static void checkFormula(String arg0, IPageCache arg1, ChkFormulaModel arg2, String arg3) {
        // TODO behaviour
    }

    public static void checkFormulaJudge(Object[] arg0, ChkFormulaModel arg1) {
        // TODO behaviour
    }

    public static void existsFormula(String arg0, String arg1, String arg2, int arg3, long arg4) {
        // TODO behaviour
    }

    public static String getComboSign(String arg0) {
        // A fresh cache key for one formula item: the type plus five random lowercase letters/digits.
        return arg0 + org.apache.commons.lang3.RandomStringUtils.randomAlphanumeric(5).toLowerCase(java.util.Locale.ENGLISH);
    }

    public static String[] getFormulaForDiff(String arg0, IPageCache arg1) {
        // TODO behaviour
        return null;
    }

    public static String getFormulaFromObjectResult(Object[] arg0) {
        // TODO behaviour
        return null;
    }

    public static Object packAddText(String arg0, String arg1) {
        // The formula editor message that adds item arg0 shown as text arg1.
        com.alibaba.fastjson.JSONObject data = new com.alibaba.fastjson.JSONObject();
        data.put("operate", "addText");
        data.put("data", "{\"" + arg0 + "\",\"" + arg1 + "\"}");
        return data;
    }

    public static Object packAddTextNoEdit(String arg0, String arg1) {
        // TODO behaviour
        return null;
    }

    public static Object packFormula(ChkFormulaModel arg0, IPageCache arg1) {
        // TODO behaviour
        return null;
    }

    public static Object packGetText() {
        // The formula editor message asking for its current text (answered by a "getText" custom event).
        com.alibaba.fastjson.JSONObject data = new com.alibaba.fastjson.JSONObject();
        data.put("operate", "getText");
        data.put("data", System.currentTimeMillis());
        return data;
    }

    public static String rebuildDatabyFormula(String arg0, IPageCache arg1, long arg2) {
        // TODO behaviour
        return null;
    }

    public static String removeTextFormulaItem(String arg0) {
        // TODO behaviour
        return null;
    }

    public static FormulaBuilder transToFormulaOld(String arg0, IPageCache arg1) {
        // TODO behaviour
        return null;
    }

    public static boolean validFormulaTextItem(String arg0) {
        // TODO behaviour
        return false;
    }

    public static class FormulaBuilder {
        private Object leftsb;
        private Object compsb;
        private Object rigntsb;

        public Object getCompsb() {
            return compsb;
        }

        public Object getLeftsb() {
            return leftsb;
        }

        public Object getRigntsb() {
            return rigntsb;
        }
    }
}
