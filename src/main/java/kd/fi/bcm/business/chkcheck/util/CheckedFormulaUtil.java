package kd.fi.bcm.business.chkcheck.util;

import kd.bos.form.IPageCache;
import kd.fi.bcm.business.chkcheck.model.ChkFormulaModel;

public class CheckedFormulaUtil {

    public static Object buildJudgeFormula(ChkFormulaModel model, IPageCache pageCache) {
        // TODO behaviour
        return null;
    }

    public static Object[] changeVFuntionToNumber(String text2, IPageCache pageCache) {
        // TODO behaviour
        return null;
    }

    public static void checkCanExcecute(Object[] resultList) {
        // TODO behaviour
    }

    public static void checkCanExcecuteDiff(String formula, String compsb, boolean strict) {
        // TODO behaviour
    }

    public static void checkFormula(String text, IPageCache pageCache, ChkFormulaModel checkmodel, String formula) {
        // TODO behaviour
    }

    public static void checkFormulaJudge(Object[] resultList, ChkFormulaModel checkmodel) {
        // TODO behaviour
    }

    public static void existsFormula(String field, String value, String label, int settingId, long modelId) {
        // Field field must be unique among the model's check formula settings: another setting
        // (id other than settingId) with value value stops the save with "<label label> already exists".
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("model", "=", modelId);
        filter.and(new kd.bos.orm.query.QFilter(field, "=", value));
        filter.and(new kd.bos.orm.query.QFilter("id", "!=", (long) settingId));
        if (kd.bos.servicehelper.QueryServiceHelper.exists("bcm_chkformulasetting",
                new kd.bos.orm.query.QFilter[]{filter})) {
            throw new kd.bos.exception.KDBizException(String.format(kd.bos.dataentity.resource.ResManager.loadKDString(
                    "%s已存在。", "CheckedFormulaUtil_0", "fi-bcm-business"), label));
        }
    }

    public static String getComboSign(String type) {
        // A fresh cache key for one formula item: the type plus five random lowercase letters/digits.
        return type + org.apache.commons.lang3.RandomStringUtils.randomAlphanumeric(5).toLowerCase(java.util.Locale.ENGLISH);
    }

    public static String[] getFormulaForDiff(String text, IPageCache pageCache) {
        // TODO behaviour
        return null;
    }

    public static String getFormulaFromObjectResult(Object[] result) {
        // The executable expression: left side, comparison and right side of the builder at
        // index 0; without a builder, the converted text at index 1.
        if (result == null || result.length == 0) {
            return "";
        }
        if (result[0] instanceof FormulaBuilder) {
            FormulaBuilder fb = (FormulaBuilder) result[0];
            StringBuilder sb = new StringBuilder();
            if (fb.getLeftsb() != null) {
                sb.append(fb.getLeftsb());
            }
            if (fb.getCompsb() != null) {
                sb.append(fb.getCompsb());
            }
            if (fb.getRigntsb() != null) {
                sb.append(fb.getRigntsb());
            }
            return sb.toString();
        }
        return result.length > 1 && result[1] != null ? String.valueOf(result[1]) : "";
    }

    public static Object packAddText(String item, String text) {
        // The formula editor message that adds item item shown as text text.
        com.alibaba.fastjson.JSONObject data = new com.alibaba.fastjson.JSONObject();
        data.put("operate", "addText");
        data.put("data", "{\"" + item + "\",\"" + text + "\"}");
        return data;
    }

    public static Object packAddTextNoEdit(String item, String text) {
        // Like packAddText, but the editor shows the item read-only.
        com.alibaba.fastjson.JSONObject data = new com.alibaba.fastjson.JSONObject();
        data.put("operate", "addTextNoEdit");
        data.put("data", "{\"" + item + "\",\"" + text + "\"}");
        return data;
    }

    public static Object packFormula(ChkFormulaModel pkid, IPageCache pageCache) {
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

    public static String rebuildDatabyFormula(String text, IPageCache pageCache, long modelId) {
        // TODO behaviour
        return null;
    }

    public static String removeTextFormulaItem(String formula) {
        // TODO behaviour
        return null;
    }

    public static FormulaBuilder transToFormulaOld(String text, IPageCache pageCache) {
        // TODO behaviour
        return null;
    }

    public static boolean validFormulaTextItem(String formula) {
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
