package kd.fi.bcm.spread.datacollect;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.fi.bcm.business.formula.register.FormulaConfig;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

/**
 * Checks on cell formulas: whether they parse, whether they use only spreadsheet functions, and
 * which column fields (EDC("column"), as the calculation formulas of extended data areas refer to
 * columns) they use.
 */
public class FormulaCheckModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Whether the formula parses. */
    public boolean isPass(String formula) {
        return parse(formula) != null;
    }

    /**
     * Whether the formula parses and calls none of the product's registered report functions (only
     * spreadsheet functions, which the spreadsheet itself evaluates).
     */
    public boolean isOnlyExcel(String formula) {
        Expression expression = parse(formula);
        if (expression == null) {
            return false;
        }
        Set<String> productFunctions = new LinkedHashSet<>();
        for (Map<String, String> f : FormulaConfig.getInstance().getFormulaList()) {
            if (!"excel".equalsIgnoreCase(f.get("catalog")) && f.get("number") != null) {
                productFunctions.add(f.get("number").toLowerCase(Locale.ENGLISH));
            }
        }
        List<String> called = new ArrayList<>();
        ExcelFormulaPaserHelper.walk(expression, e -> {
            if (e instanceof FunctionExpr && ((FunctionExpr) e).getFuncionName() != null) {
                called.add(((FunctionExpr) e).getFuncionName().toLowerCase(Locale.ENGLISH));
            }
        });
        for (String name : called) {
            if (productFunctions.contains(name)) {
                return false;
            }
        }
        return true;
    }

    /** The column fields the formula uses that are not among the columns given, in the order they appear. */
    public List<String> getNoDataCols(String formula, List<String> cols) {
        List<String> missing = new ArrayList<>();
        for (String name : usedNames(formula)) {
            if (cols == null || !containsIgnoreCase(cols, name)) {
                missing.add(name);
            }
        }
        return missing;
    }

    /** Whether the formula uses any of the column fields. */
    public boolean isHaveColsField(Object formula, List<String> cols) {
        if (cols == null || cols.isEmpty()) {
            return false;
        }
        for (String name : usedNames(formula == null ? null : formula.toString())) {
            if (containsIgnoreCase(cols, name)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the formula uses the column field. */
    public boolean isHaveColField(Object formula, String col) {
        if (StringUtils.isEmpty(col)) {
            return false;
        }
        for (String name : usedNames(formula == null ? null : formula.toString())) {
            if (name.equalsIgnoreCase(col)) {
                return true;
            }
        }
        return false;
    }

    /** The columns the formula refers to, each as EDC("column") (numbers are no columns); none when it does not parse. */
    private static Set<String> usedNames(String formula) {
        Set<String> names = new LinkedHashSet<>();
        Expression expression = parse(formula);
        if (expression == null) {
            return names;
        }
        ExcelFormulaPaserHelper.walk(expression, e -> {
            if (e instanceof FunctionExpr && EDFormulaUtil.EDC.equalsIgnoreCase(((FunctionExpr) e).getFuncionName())) {
                for (Object parameter : ((FunctionExpr) e).getParameters()) {
                    if (parameter instanceof StringExpr) {
                        names.add(((StringExpr) parameter).getValue());
                    }
                }
            }
        });
        return names;
    }

    private static boolean containsIgnoreCase(List<String> values, String value) {
        for (String v : values) {
            if (v != null && v.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    private static Expression parse(String formula) {
        if (formula == null || formula.trim().isEmpty()) {
            return null;
        }
        try {
            return ExcelFormulaPaserHelper.parse(formula);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
