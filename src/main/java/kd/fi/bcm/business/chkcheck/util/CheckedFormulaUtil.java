package kd.fi.bcm.business.chkcheck.util;

import kd.bos.form.IPageCache;
import kd.fi.bcm.business.chkcheck.model.ChkFormulaModel;

public class CheckedFormulaUtil {

    /** The comparison signs a check formula may use, the two-character ones first. */
    private static final String[] COMPARE_SIGNS = {">=", "<=", "<>", "!=", "=", ">", "<"};

    public static Object buildJudgeFormula(ChkFormulaModel model, IPageCache pageCache) {
        // The editor message showing a stored judge (IF) formula: its calls become editor items.
        com.alibaba.fastjson.JSONObject data = new com.alibaba.fastjson.JSONObject();
        data.put("operate", "updateText");
        data.put("data", itemsOf(String.valueOf(model.getLformulatemp()), pageCache, model.getModelId()));
        return data;
    }

    public static Object[] changeVFuntionToNumber(String editorText, IPageCache pageCache) {
        // The editor text with its items replaced by the formulas they stand for: [0] the formula
        // split at its comparison (FormulaBuilder), [1] the formula, [2] the formula whose calls name
        // their template (@TMP.number), as it is stored.
        String formula = expandItems(editorText, pageCache, false);
        String withTemplates = expandItems(editorText, pageCache, true);
        return new Object[]{split(formula), formula, withTemplates};
    }

    public static void checkCanExcecute(Object[] resultList) {
        // A formula judged as a whole (IF, AND, ...) must parse into its calls.
        String formula = resultList == null || resultList.length < 2 ? null : String.valueOf(resultList[1]);
        if (formula == null || formula.trim().isEmpty() || !parses(formula)) {
            throw new kd.bos.exception.KDBizException(kd.bos.dataentity.resource.ResManager.loadKDString(
                    "公式无法执行，请检查公式。", "CheckedFormulaUtil_1", "fi-bcm-business"));
        }
    }

    public static void checkCanExcecuteDiff(String formula, String compareSign, boolean checkFactors) {
        // The formula must parse, and with a comparison each side must calculate (calls, numbers,
        // + - * / and brackets). With checkFactors (a check template's difference formula) every
        // CVT(...) factor must be one the template page offers.
        if (formula == null || formula.trim().isEmpty() || !parses(formula)) {
            throw new kd.bos.exception.KDBizException(kd.bos.dataentity.resource.ResManager.loadKDString(
                    "公式无法计算，请检查公式。", "CheckedFormulaUtil_3", "fi-bcm-business"));
        }
        FormulaBuilder sides = split(formula);
        if (compareSign != null && !compareSign.isEmpty() && !sides.compsb.toString().isEmpty()
                && (!calculates(sides.leftsb.toString()) || !calculates(sides.rigntsb.toString()))) {
            throw new kd.bos.exception.KDBizException(kd.bos.dataentity.resource.ResManager.loadKDString(
                    "公式无法计算，请检查公式。", "CheckedFormulaUtil_3", "fi-bcm-business"));
        }
        java.util.regex.Matcher factor = java.util.regex.Pattern.compile("(?i)CVT\\(\"([^\"]*)\"\\)").matcher(formula);
        while (checkFactors && factor.find()) {
            if (!factor.group(1).matches("check@(diff|myoc|opoc|diffitem1|diffitem2|absum|basum)|diffmodetype@\\d+|dc0@dc0|dc1@dc1")) {
                throw new kd.bos.exception.KDBizException(String.format(kd.bos.dataentity.resource.ResManager.loadKDString(
                        "公式因子%s不存在。", "CheckedFormulaUtil_5", "fi-bcm-business"), factor.group(1)));
            }
        }
    }

    public static void checkFormula(String text, IPageCache pageCache, ChkFormulaModel checkmodel, String formula) {
        // A plain check formula compares a left and a right side: both are kept on the model with
        // their comparison (CHKTypeEnum index), and the sides as stored, naming their templates.
        FormulaBuilder sides = split(formula);
        if (sides.compsb.toString().isEmpty()) {
            throw new kd.bos.exception.KDBizException(kd.bos.dataentity.resource.ResManager.loadKDString(
                    "公式中必须有比较符。", "CheckedFormulaUtil_2", "fi-bcm-business"));
        }
        if (sides.leftsb.toString().trim().isEmpty() || sides.rigntsb.toString().trim().isEmpty()
                || !calculates(sides.leftsb.toString()) || !calculates(sides.rigntsb.toString())) {
            throw new kd.bos.exception.KDBizException(kd.bos.dataentity.resource.ResManager.loadKDString(
                    "公式无法计算，请检查公式。", "CheckedFormulaUtil_3", "fi-bcm-business"));
        }
        FormulaBuilder stored = split(expandItems(text, pageCache, true));
        checkmodel.setLeftformula(sides.leftsb.toString());
        checkmodel.setRightformula(sides.rigntsb.toString());
        checkmodel.setLformulatemp(stored.leftsb.toString());
        checkmodel.setRformulatemp(stored.rigntsb.toString());
        checkmodel.setComparetype(String.valueOf(compareIndex(sides.compsb.toString())));
    }

    public static void checkFormulaJudge(Object[] resultList, ChkFormulaModel checkmodel) {
        // A judge formula is kept whole on the left; it has no right side and no comparison.
        checkmodel.setLeftformula(String.valueOf(resultList[1]));
        checkmodel.setLformulatemp(String.valueOf(resultList.length > 2 ? resultList[2] : resultList[1]));
        checkmodel.setRightformula("");
        checkmodel.setRformulatemp("");
    }

    public static void existsFormula(String field, String value, String label, long settingId, long modelId) {
        // Field field must be unique among the model's check formula settings: another setting
        // (id other than settingId) with value value stops the save with "<label label> already exists".
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("model", "=", modelId);
        filter.and(new kd.bos.orm.query.QFilter(field, "=", value));
        filter.and(new kd.bos.orm.query.QFilter("id", "!=", settingId));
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
        // The editor text of a difference formula: [0] the formula, [1] the formula naming its
        // templates, [2] the formula as it is checked for calculation.
        String formula = expandItems(text, pageCache, false);
        return new String[]{formula, expandItems(text, pageCache, true), formula};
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

    public static Object packFormula(ChkFormulaModel formulaModel, IPageCache pageCache) {
        // The editor message showing a stored formula: left side, comparison, right side, with the
        // calls of both sides as editor items.
        String symbol = kd.fi.bcm.business.chkcheck.serviceHelper.ChkFormulaServiceHelper.changeNum2Symbol(
                formulaModel.getComparetype() == null ? null : String.valueOf(formulaModel.getComparetype()));
        com.alibaba.fastjson.JSONObject data = new com.alibaba.fastjson.JSONObject();
        data.put("operate", "updateText");
        data.put("data", itemsOf(String.valueOf(formulaModel.getLformulatemp()), pageCache, formulaModel.getModelId())
                + symbol + itemsOf(String.valueOf(formulaModel.getRformulatemp()), pageCache, formulaModel.getModelId()));
        return data;
    }

    public static Object packGetText() {
        // The formula editor message asking for its current text (answered by a "getText" custom event).
        com.alibaba.fastjson.JSONObject data = new com.alibaba.fastjson.JSONObject();
        data.put("operate", "getText");
        data.put("data", System.currentTimeMillis());
        return data;
    }

    public static String rebuildDatabyFormula(String text, IPageCache pageCache, long modelId) {
        // The editor text again, each item shown by the names of the members its formula names.
        return replaceItems(text, (sign, rest) -> {
            String formula = pageCache.get(sign);
            String shown = formula == null ? itemName(rest)
                    : kd.fi.bcm.business.chkcheck.serviceHelper.ChkFormulaServiceHelper.translateChkformla(
                            pageCache.get(sign + "formula_withtemp") != null ? pageCache.get(sign + "formula_withtemp") : formula, modelId, 1);
            return "{\"" + sign + "\",\"" + shown + "\"}";
        });
    }

    public static String removeTextFormulaItem(String formula) {
        // The formula without its text items (quoted text), which may hold any character.
        return formula == null ? "" : formula.replaceAll("\"[^\"]*\"", "");
    }

    public static FormulaBuilder transToFormulaOld(String text, IPageCache pageCache) {
        // The editor text with its items replaced by their formulas, split at its comparison.
        return split(expandItems(text, pageCache, false));
    }

    public static boolean validFormulaTextItem(String formula) {
        // Every text item is closed (the quotes pair up) and stands inside a call's brackets.
        if (formula == null || formula.chars().filter(c -> c == '"').count() % 2 != 0) {
            return false;
        }
        int depth = 0;
        boolean quoted = false;
        for (char c : formula.toCharArray()) {
            if (c == '"') {
                if (!quoted && depth == 0) {
                    return false;
                }
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            }
        }
        return true;
    }

    /** The text with each editor item {"sign","name"} replaced by the formula cached under its sign. */
    private static String expandItems(String text, IPageCache pageCache, boolean withTemplates) {
        if (text == null) {
            return "";
        }
        return replaceItems(text, (sign, rest) -> {
            String formula = withTemplates && pageCache.get(sign + "formula_withtemp") != null
                    ? pageCache.get(sign + "formula_withtemp") : pageCache.get(sign);
            if (formula == null) {
                throw new kd.bos.exception.KDBizException(String.format(kd.bos.dataentity.resource.ResManager.loadKDString(
                        "公式项“%s”已失效，请重新添加。", "CheckedFormulaUtil_4", "fi-bcm-business"), itemName(rest)));
            }
            return formula;
        }).trim();
    }

    /** The text with each editor item {"sign"...} replaced by what the replacement gives for its sign and what follows the sign. */
    private static String replaceItems(String text, java.util.function.BiFunction<String, String, String> replacement) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            int[] item = nextItem(text, i);
            if (item == null) {
                sb.append(text.substring(i));
                break;
            }
            sb.append(text, i, item[0]);
            sb.append(replacement.apply(text.substring(item[0] + 2, item[1]), text.substring(item[1] + 1, item[2])));
            i = item[2] + 1;
        }
        return sb.toString();
    }

    /** Start, end of the sign and closing brace of the next item {"sign"...} from the position; null when none. */
    private static int[] nextItem(String text, int from) {
        int open = text.indexOf("{\"", from);
        int signEnd = open < 0 ? -1 : text.indexOf('"', open + 2);
        int close = signEnd < 0 ? -1 : text.indexOf('}', signEnd);
        return close < 0 ? null : new int[]{open, signEnd, close};
    }

    /** The shown name of an item from what follows its sign: ,"name". */
    private static String itemName(String rest) {
        String r = rest.trim();
        if (r.startsWith(",")) {
            r = r.substring(1).trim();
        }
        return r.length() > 1 && r.startsWith("\"") && r.endsWith("\"") ? r.substring(1, r.length() - 1).trim() : r;
    }

    /** The formula split at its first comparison outside quotes and brackets; all on the left when it has none. */
    private static FormulaBuilder split(String formula) {
        FormulaBuilder builder = new FormulaBuilder();
        int depth = 0;
        boolean quoted = false;
        for (int i = 0; i < formula.length(); i++) {
            char c = formula.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0) {
                for (String sign : COMPARE_SIGNS) {
                    if (formula.startsWith(sign, i)) {
                        builder.leftsb = formula.substring(0, i).trim();
                        builder.compsb = "!=".equals(sign) ? "<>" : sign;
                        builder.rigntsb = formula.substring(i + sign.length()).trim();
                        return builder;
                    }
                }
            }
        }
        builder.leftsb = formula.trim();
        builder.compsb = "";
        builder.rigntsb = "";
        return builder;
    }

    /** The CHKTypeEnum index of a comparison sign. */
    private static int compareIndex(String sign) {
        for (kd.fi.bcm.common.enums.chkcheck.CHKTypeEnum type : kd.fi.bcm.common.enums.chkcheck.CHKTypeEnum.values()) {
            if (type.getSymbol().equals(sign)) {
                return type.getIndex();
            }
        }
        return kd.fi.bcm.common.enums.chkcheck.CHKTypeEnum.EQUAL.getIndex();
    }

    private static boolean parses(String formula) {
        try {
            new kd.fi.bcm.business.formula.express.ExpressParser().parse(formula, null);
            return true;
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            return false;
        }
    }

    /** Whether one side calculates: it parses, its brackets pair up and its arithmetic reads to the end. */
    private static boolean calculates(String side) {
        if (side == null || side.trim().isEmpty() || !parses(side)) {
            return false;
        }
        String skeleton = new kd.fi.bcm.business.formula.express.ExpressParser().parse(side, null).p1;
        int depth = 0;
        char last = '(';
        for (char c : skeleton.toCharArray()) {
            boolean operand = Character.isLetterOrDigit(c) || c == '.';
            boolean operator = c == '+' || c == '-' || c == '*' || c == '/';
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (!operand && !operator) {
                return false;
            }
            if (depth < 0 || ((c == '*' || c == '/' || c == ')') && (last == '(' || isOperator(last)))
                    || (c == '(' && (Character.isLetterOrDigit(last) || last == ')'))) {
                return false;
            }
            last = c;
        }
        return depth == 0 && !isOperator(last) && last != '(';
    }

    private static boolean isOperator(char c) {
        return c == '+' || c == '-' || c == '*' || c == '/';
    }

    /** The formula's calls as editor items (cached under new signs), its other text as it is. */
    private static String itemsOf(String formula, IPageCache pageCache, long modelId) {
        if (formula == null || "null".equals(formula) || formula.trim().isEmpty()) {
            return "";
        }
        kd.fi.bcm.common.Pair<String, java.util.List<kd.fi.bcm.business.formula.model.IFormula>> parsed =
                new kd.fi.bcm.business.formula.express.ExpressParser().parse(formula, null);
        StringBuilder sb = new StringBuilder();
        int call = 0;
        String skeleton = parsed.p1;
        for (int i = 0; i < skeleton.length(); i++) {
            char c = skeleton.charAt(i);
            if (c >= 'A' && c <= 'Z') {
                while (i + 1 < skeleton.length() && skeleton.charAt(i + 1) >= 'A' && skeleton.charAt(i + 1) <= 'Z') {
                    i++;
                }
                String written = parsed.p2.get(call++).toString();
                String template = templateOf(written);
                String sign = getComboSign(template == null ? "formula_fx_" : "formula_temp_");
                pageCache.put(sign, template == null ? written : written.replace("\"@TMP." + template + "\",", ""));
                if (template != null) {
                    pageCache.put(sign + "formula_withtemp", written);
                    pageCache.put(sign + "formula_temp", template);
                }
                sb.append("{\"").append(sign).append("\",\"").append(kd.fi.bcm.business.chkcheck.serviceHelper
                        .ChkFormulaServiceHelper.translateChkformla(written, modelId, 1)).append("\"}");
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** The template number a call names first (V("@TMP.number",...)); null when it names none. */
    private static String templateOf(String written) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("^\\w+\\(\"@TMP\\.([^\"]+)\"").matcher(written);
        return m.find() ? m.group(1) : null;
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
