package kd.fi.bcm.business.formula.express;

import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;

public class FormulaAnalyze {

    /** The function calls of the formula, outer calls before the calls in their arguments; none when it does not parse. */
    public static List<FunctionExpr> analyticFun(String formula) {
        List<FunctionExpr> list = new java.util.ArrayList<>();
        if (formula == null || formula.trim().isEmpty()) {
            return list;
        }
        try {
            kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper.walk(kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper.parse(formula), e -> {
                if (e instanceof FunctionExpr) {
                    list.add((FunctionExpr) e);
                }
            });
        } catch (RuntimeException e) {
            list.clear();
        }
        return list;
    }

    public static String[] getAccountOrAsstactTypeNumbers(String text) {
        // PENDING formplugin/intergration/formula/FormulaList.java:435; formplugin/intergration/formula/LinkQueryShowForm.java:89
        return null;
    }

    public static DynamicObject getBookObject(Long orgId, Long accountbookstype) {
        // PENDING formplugin/intergration/formula/LinkQueryShowForm.java:83; formplugin/intergration/formula/LinkQueryShowForm.java:164
        return null;
    }

    public static DynamicObject getCorrentPeriod(Map<String,Object> params) {
        // PENDING formplugin/intergration/formula/LinkQueryShowForm.java:107; formplugin/intergration/formula/LinkQueryShowForm.java:210
        return null;
    }

    public static DynamicObject getBookObject(long id, Long accountbookstype) {
        // PENDING formplugin/intergration/formula/LinkQueryShowForm.java:255
        return null;
    }

    public static Object setOrgDefaultValue(Long orgId) {
        // PENDING formplugin/report/AbstractMultiReportPlugin.java:11717
        return null;
    }

    public static Object setBookTypeDefaultValue() {
        // PENDING formplugin/report/AbstractMultiReportPlugin.java:11720
        return null;
    }

    public static Object setFYOrPeriodDefaultValue(DynamicObject yearDy) {
        // PENDING formplugin/report/AbstractMultiReportPlugin.java:11726; formplugin/report/AbstractMultiReportPlugin.java:11730
        return null;
    }

    public static void fillAcctTypeParam(FunctionExpr expr, String orgNum, Object value, Object value2) {
        // PENDING formplugin/intergration/formula/FormulaList.java:170
    }

    public static Map<String, Object> generalledgerQueryParams(List<Map<String,Object>> param, List<Object> list) {
        // PENDING formplugin/intergration/formula/FormulaList.java:431
        return null;
    }

}
