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
        // TODO behaviour
    }

    public static String formatXdmExpression(String xFormula) {
        // TODO behaviour
        return null;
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

    public static String parseXdmFormula(String vformula) {
        // TODO behaviour
        return null;
    }

    public static CommonFormulaModel parseXdmFormulaModel(String formula) {
        // TODO behaviour
        return null;
    }

    public static String tranFormulas(String lformulatemp, long modelId, int translateType) {
        // TODO behaviour
        return null;
    }

    public static String tranFormulasQuick(String lformulatemp, long modelid, int translateType, DynamicObject chineseSettring, DynamicObjectCollection templates) {
        // TODO behaviour
        return null;
    }

    public static String tranFormulasQuick(String lformulatemp, long modelid, int translateType, DynamicObject chineseSettring, DynamicObjectCollection templates, String numberMode) {
        // TODO behaviour
        return null;
    }

    public static String translateChkformla(String formula, long modelId, int translateType) {
        // TODO behaviour
        return null;
    }

    public static String translateChkformla(String formula, long modelId, int translateType, String dimFilter) {
        // TODO behaviour
        return null;
    }

    public static Object translateChkformla(String formula, long modelId, int translateType, Consumer<String> dimFilter, boolean memberCheck) {
        // TODO behaviour
        return null;
    }

    public static void translateChkformla(String formula, Long modelId, int translateType, Consumer<String> dimFilter, BiFunction<String,String,Boolean> memberCheck, boolean byName) {
        // TODO behaviour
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
