package kd.fi.bcm.business.chkcheck.serviceHelper;

import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.formula.model.FormulaPoolManager;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.script.CommonFormulaModel;
import kd.fi.bcm.common.Pair;

public class ChkFormulaServiceHelper {

    public static String changeNum2Symbol(String compareType) {
        // Comparison type index (as stored in comparetype) to its symbol; "=" for an unknown index.
        if (compareType == null || compareType.trim().isEmpty()) {
            return kd.fi.bcm.common.enums.chkcheck.CHKTypeEnum.EQUAL.getSymbol();
        }
        kd.fi.bcm.common.enums.chkcheck.CHKTypeEnum type;
        try {
            type = kd.fi.bcm.common.enums.chkcheck.CHKTypeEnum.getCHKTypeEnumByIndex(Integer.parseInt(compareType.trim()));
        } catch (NumberFormatException e) {
            type = null;
        }
        return type == null ? kd.fi.bcm.common.enums.chkcheck.CHKTypeEnum.EQUAL.getSymbol() : type.getSymbol();
    }

    public static void checkSpecialFunctionIsNumber(FormulaPoolManager poolMng, long modelId) {
        // The accounts that V(...) calls read must hold numbers (not text or enumeration data).
        if (poolMng == null || poolMng.pull("V") == null) {
            return;
        }
        String modelNumber = kd.fi.bcm.common.cache.MemberReader.findModelNumberById(modelId);
        java.util.Map<String, String> short2Number = kd.fi.bcm.common.cache.MemberReader.getDimensionShortNumber2NumberMap(modelNumber);
        String account = kd.fi.bcm.common.enums.DimTypesEnum.ACCOUNT.getNumber();
        for (IFormula v : poolMng.pull("V")) {
            for (kd.fi.bcm.business.formula.param.ParamItem param : v.getParamList()) {
                String text = param.toString().trim();
                int sep = firstSeparator(text);
                if (sep <= 0 || !account.equals(short2Number.getOrDefault(text.substring(0, sep), text.substring(0, sep)))) {
                    continue;
                }
                kd.fi.bcm.common.cache.IDNumberTreeNode node = kd.fi.bcm.common.cache.MemberReader.findMemberByNumber(
                        modelNumber, account, text.substring(sep + 1).trim());
                Object dataType = node == null ? null : node.getProperty("datatype");
                if (dataType != null && (kd.fi.bcm.common.enums.DataTypeEnum.TXT.index.equals(dataType.toString())
                        || kd.fi.bcm.common.enums.DataTypeEnum.DATETP.index.equals(dataType.toString())
                        || kd.fi.bcm.common.enums.DataTypeEnum.ENUMTP.index.equals(dataType.toString()))) {
                    throw new kd.bos.exception.KDBizException(String.format(kd.bos.dataentity.resource.ResManager.loadKDString(
                            "科目%s不是数值类型，不能用于勾稽公式。", "ChkFormulaServiceHelper_1", "fi-bcm-business"), node.getNumber()));
                }
            }
        }
    }

    public static String formatXdmExpression(String xFormula) {
        // The extended-data expression an X("...") formula holds (XDM('model').method(...)); other text as it is.
        if (xFormula == null) {
            return null;
        }
        String f = xFormula.trim();
        if (isXdmFormula(f) && f.length() > 4 && f.charAt(2) == '"' && f.endsWith("\")")) {
            return f.substring(3, f.length() - 2).replace("\\\"", "\"");
        }
        return f;
    }

    public static List<IFormula> getIFormulaList(String formula, String functionName) {
        // The calls of function functionName (any case) in the formula, in formula order.
        List<IFormula> list = new java.util.ArrayList<>(8);
        if (formula == null || formula.isEmpty()) {
            return list;
        }
        for (IFormula f : new kd.fi.bcm.business.formula.express.ExpressParser().parse(formula, null).p2) {
            if (functionName == null || functionName.equalsIgnoreCase(f.getName())) {
                list.add(f);
            }
        }
        return list;
    }

    public static List<String> getVList(Object formula) {
        // Every V(...) cell reference of the formula, in order.
        return listCalls(formula == null ? null : formula.toString(), 'V');
    }

    public static List<String> getXList(String formula) {
        // Every X(...) (extended-dimension property) expression of the formula, in order.
        return listCalls(formula, 'X');
    }

    public static boolean hasXdmFormula(String formula) {
        return !listCalls(formula, 'X').isEmpty();
    }

    public static boolean includeExcelFormula(FormulaPoolManager poolManager) {
        // True when the expression calls any function besides the V(...) cell reference (IF, AND,
        // OR, X, ...), i.e. it must be judged as a whole.
        if (poolManager == null) {
            return false;
        }
        java.util.Iterator<IFormula> it = poolManager.iterator();
        while (it.hasNext()) {
            IFormula f = it.next();
            if (f.getName() != null && !"V".equalsIgnoreCase(f.getName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isJudgeFormula(Object formula) {
        // A judge formula is an IF(...) expression.
        if (formula == null) {
            return false;
        }
        return java.util.regex.Pattern.compile("(?i)(^|[^A-Za-z0-9_])IF\\s*\\(").matcher(formula.toString()).find();
    }

    public static boolean isXdmFormula(String formula) {
        // The formula as a whole is one X(...) expression.
        if (formula == null) {
            return false;
        }
        String f = formula.trim();
        List<String> xs = listCalls(f, 'X');
        return xs.size() == 1 && xs.get(0).equals(f);
    }

    public static Pair<String,List<IFormula>> parseFormula(String formula) {
        // The formula with its calls replaced by their keys, and the calls themselves.
        return new kd.fi.bcm.business.formula.express.ExpressParser().parse(formula, null);
    }

    public static String parseXdmFormula(String xFormula) {
        // The parts of an X("...") formula (parseXdmFormulaModel), serialized as the pages cache them.
        return kd.fi.bcm.common.util.ObjectSerialUtil.toByteSerialized(parseXdmFormulaModel(xFormula));
    }

    public static CommonFormulaModel parseXdmFormulaModel(String formula) {
        // The parts of an extended-data formula X("XDM('model').getColSum('field',XDM('model').XDMScope(Dim['member'],...))"):
        // the extended model and field, the scope's dimension members, the expression itself.
        CommonFormulaModel model = new CommonFormulaModel();
        String expression = formatXdmExpression(formula);
        if (expression == null) {
            return model;
        }
        model.addCondition("extendsFormula", expression);
        model.addCondition("stringBuilder", new StringBuilder(expression));
        java.util.regex.Matcher xdm = java.util.regex.Pattern.compile("XDM\\('([^']*)'\\)").matcher(expression);
        if (xdm.find()) {
            model.addCondition("extendsmodel", xdm.group(1));
        }
        java.util.regex.Matcher field = java.util.regex.Pattern.compile("\\.\\w+\\('([^']*)'").matcher(expression);
        if (field.find()) {
            model.addCondition("extendsfield", field.group(1));
        }
        int scope = expression.indexOf("XDMScope(");
        if (scope >= 0) {
            java.util.regex.Matcher member = java.util.regex.Pattern.compile("(\\w+)\\['([^']*)'\\]").matcher(expression.substring(scope));
            while (member.find()) {
                if (model.getDim(member.group(1)) == null) {
                    model.addDim(member.group(1), member.group(2));
                }
            }
        }
        model.addCondition("chinesename", model.getCondition("extendsmodel") + "!" + model.getCondition("extendsfield"));
        return model;
    }

    public static String tranFormulas(String formulaWithTemplates, long modelId, int translateType) {
        // A stored formula side as it is shown: its calls translated (1 names, 2 numbers, 3 both).
        return tranFormulasQuick(formulaWithTemplates, modelId, translateType, null, null);
    }

    public static String tranFormulasQuick(String formulaWithTemplates, long modelId, int translateType, DynamicObject displaySetting, DynamicObjectCollection templates) {
        return tranFormulasQuick(formulaWithTemplates, modelId, translateType, displaySetting, templates, null);
    }

    public static String tranFormulasQuick(String formulaWithTemplates, long modelId, int translateType, DynamicObject displaySetting, DynamicObjectCollection templates, String numberMode) {
        // Like translateChkformla over every call of the formula, showing only the dimensions the
        // display setting selects (its ";"-separated dimension numbers; all without a setting) and
        // each template (@TMP.number) by its name among the given templates (number, name).
        if (formulaWithTemplates == null || formulaWithTemplates.trim().isEmpty()) {
            return "";
        }
        String dims = displaySetting == null ? null : displaySetting.getString("selectdims");
        java.util.Map<String, String> templateNames = new java.util.HashMap<>(16);
        if (templates != null) {
            for (DynamicObject template : templates) {
                templateNames.put(template.getString("number"), template.getString("name"));
            }
        }
        return translate(formulaWithTemplates, modelId, translateType, dims, null, null, templateNames);
    }

    public static String translateChkformla(String formula, long modelId, int translateType) {
        return translateChkformla(formula, modelId, translateType, (String) null);
    }

    public static String translateChkformla(String formula, long modelId, int translateType, String dimFilter) {
        // The formula with its V(...) members shown by name (1), by number (2) or both (3), limited
        // to the ";"-separated dimension numbers of dimFilter when it is given.
        return translate(formula, modelId, translateType, dimFilter, null, null, null);
    }

    public static Object translateChkformla(String formula, long modelId, int translateType, Consumer<String> dimFilter, boolean memberCheck) {
        // As translateChkformla, handing each dimension short number the calls name to dimFilter;
        // with memberCheck a member the model does not hold stops the translation.
        return translate(formula, modelId, translateType, null, dimFilter, memberCheck ? (dim, member) -> null : null, null);
    }

    public static void translateChkformla(String formula, Long modelId, int translateType, Consumer<String> dimFilter, BiFunction<String,String,Boolean> memberCheck, boolean checkMembers) {
        // Hands each dimension short number to dimFilter and each (short number, member) to
        // memberCheck, which answers whether it has judged the member itself; with checkMembers the
        // members it leaves must exist in the model (by number, as the formula names them).
        translate(formula, modelId == null ? 0L : modelId, translateType, null, dimFilter,
                (dim, member) -> (memberCheck != null && Boolean.TRUE.equals(memberCheck.apply(dim, member))) || !checkMembers, null);
    }

    /**
     * Translates the calls of a check formula. A call's parameters are "short.member" (or "short@member")
     * pairs, or "@TMP.number" for the template it reads; other parameters stay as written.
     */
    private static String translate(String formula, long modelId, int translateType, String shownDims, Consumer<String> dimFilter,
            BiFunction<String, String, Boolean> memberCheck, java.util.Map<String, String> templateNames) {
        if (formula == null || formula.isEmpty()) {
            return "";
        }
        String modelNumber = kd.fi.bcm.common.cache.MemberReader.findModelNumberById(modelId);
        java.util.Map<String, String> short2Number = kd.fi.bcm.common.cache.MemberReader.getDimensionShortNumber2NumberMap(modelNumber);
        java.util.Set<String> shown = shownDims == null || shownDims.trim().isEmpty() ? null : new java.util.HashSet<>();
        if (shown != null) {
            for (String dim : shownDims.split(";")) {
                shown.add(dim.trim().toLowerCase(java.util.Locale.ENGLISH));
            }
        }
        return rewriteCalls(formula, f -> {
            List<String> shownParams = new java.util.ArrayList<>(8);
            for (kd.fi.bcm.business.formula.param.ParamItem param : f.getParamList()) {
                String text = param.toString().trim();
                if (text.startsWith("@TMP.")) {
                    String number = text.substring(5);
                    String name = templateNames == null ? null : templateNames.get(number);
                    if (name == null && translateType != 2 && modelId != 0L) {
                        DynamicObject template = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_templateentity", "name",
                                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", modelId),
                                        new kd.bos.orm.query.QFilter("number", "=", number)});
                        name = template == null ? null : template.getString("name");
                    }
                    shownParams.add(translateType == 2 || name == null ? number : translateType == 3 ? number + " " + name : name);
                    continue;
                }
                int sep = firstSeparator(text);
                if (sep <= 0) {
                    shownParams.add(text);
                    continue;
                }
                String dimShort = text.substring(0, sep).trim();
                String member = text.substring(sep + 1).trim();
                if (dimFilter != null) {
                    dimFilter.accept(dimShort);
                }
                String dimNumber = short2Number.containsKey(dimShort) ? short2Number.get(dimShort) : dimShort;
                kd.fi.bcm.common.cache.IDNumberTreeNode node = memberOf(modelNumber, dimNumber, member);
                if (memberCheck != null && !Boolean.TRUE.equals(memberCheck.apply(dimShort, member))
                        && node == kd.fi.bcm.common.cache.IDNumberTreeNode.NotFoundTreeNode) {
                    throw new kd.bos.exception.KDBizException(String.format(kd.bos.dataentity.resource.ResManager.loadKDString(
                            "维度%1$s的成员%2$s不存在。", "ChkFormulaServiceHelper_0", "fi-bcm-business"), dimShort, member));
                }
                if (shown != null && !shown.contains(dimNumber.toLowerCase(java.util.Locale.ENGLISH))) {
                    continue;
                }
                boolean found = node != null && node != kd.fi.bcm.common.cache.IDNumberTreeNode.NotFoundTreeNode;
                String name = found ? node.getName() : member;
                String number = found ? node.getNumber() : member;
                shownParams.add(translateType == 1 ? name : translateType == 3 ? number + " " + name : number);
            }
            return f.getName() + '(' + String.join(",", shownParams) + ')';
        });
    }

    /**
     * The formula rewritten call by call: its skeleton as parsed (operators, brackets and numbers kept, each call a letter A, B, ...)
     * with each call replaced by what writeCall gives for it.
     */
    static String rewriteCalls(String formula, java.util.function.Function<IFormula, String> writeCall) {
        kd.fi.bcm.common.Pair<String, List<IFormula>> parsed = new kd.fi.bcm.business.formula.express.ExpressParser().parse(formula, null);
        StringBuilder sb = new StringBuilder();
        int call = 0;
        for (int i = 0; i < parsed.p1.length(); i++) {
            char c = parsed.p1.charAt(i);
            if (c < 'A' || c > 'Z') {
                sb.append(c);
                continue;
            }
            while (i + 1 < parsed.p1.length() && parsed.p1.charAt(i + 1) >= 'A' && parsed.p1.charAt(i + 1) <= 'Z') {
                i++;
            }
            sb.append(writeCall.apply(parsed.p2.get(call++)));
        }
        return sb.toString();
    }

    /** The place of the "." or "@" between a dimension and its member; -1 when there is none. */
    private static int firstSeparator(String param) {
        int dot = param.indexOf('.');
        int at = param.indexOf('@');
        return dot < 0 ? at : at < 0 ? dot : Math.min(dot, at);
    }

    private static kd.fi.bcm.common.cache.IDNumberTreeNode memberOf(String modelNumber, String dimNumber, String member) {
        if (modelNumber == null) {
            return kd.fi.bcm.common.cache.IDNumberTreeNode.NotFoundTreeNode;
        }
        return kd.fi.bcm.common.cache.MemberReader.findMemberByNumber(modelNumber, dimNumber, member);
    }

    /** The calls NAME(...) in the text (parentheses balanced, quoted text skipped). */
    private static List<String> listCalls(String text, char name) {
        List<String> list = new java.util.ArrayList<>(8);
        if (text == null) {
            return list;
        }
        int n = text.length();
        for (int i = 0; i < n - 1; i++) {
            char c = text.charAt(i);
            if (c == '"') {
                int end = text.indexOf('"', i + 1);
                if (end < 0) {
                    break;
                }
                i = end;
                continue;
            }
            if (Character.toUpperCase(c) != name || text.charAt(i + 1) != '('
                    || (i > 0 && (Character.isLetterOrDigit(text.charAt(i - 1)) || text.charAt(i - 1) == '_'))) {
                continue;
            }
            int depth = 0;
            boolean quoted = false;
            int j = i + 1;
            for (; j < n; j++) {
                char d = text.charAt(j);
                if (d == '"') {
                    quoted = !quoted;
                } else if (!quoted && d == '(') {
                    depth++;
                } else if (!quoted && d == ')') {
                    depth--;
                    if (depth == 0) {
                        break;
                    }
                }
            }
            if (j >= n) {
                break;
            }
            list.add(text.substring(i, j + 1));
            i = j;
        }
        return list;
    }
}
