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
        // Missing: the general ledger (account books, periods, balance queries) this reads is another application, not in this repo.
        return null;
    }

    public static DynamicObject getBookObject(Long orgId, Long accountbookstype) {
        // Missing: the general ledger (account books, periods, balance queries) this reads is another application, not in this repo.
        return null;
    }

    public static DynamicObject getCorrentPeriod(Map<String,Object> params) {
        // Missing: the general ledger (account books, periods, balance queries) this reads is another application, not in this repo.
        return null;
    }

    public static DynamicObject getBookObject(long id, Long accountbookstype) {
        // Missing: the general ledger (account books, periods, balance queries) this reads is another application, not in this repo.
        return null;
    }

    public static Object setOrgDefaultValue(Long orgId) {
        // Missing: the general ledger (account books, periods, balance queries) this reads is another application, not in this repo.
        return null;
    }

    public static Object setBookTypeDefaultValue() {
        // Missing: the general ledger (account books, periods, balance queries) this reads is another application, not in this repo.
        return null;
    }

    public static Object setFYOrPeriodDefaultValue(DynamicObject yearDy) {
        // Missing: the general ledger (account books, periods, balance queries) this reads is another application, not in this repo.
        return null;
    }

    public static void fillAcctTypeParam(FunctionExpr expr, String orgNum, Object value, Object value2) {
        // Missing: the general ledger (account books, periods, balance queries) this reads is another application, not in this repo.
    }

    public static Map<String, Object> generalledgerQueryParams(List<Map<String,Object>> param, List<Object> list) {
        // Missing: the general ledger (account books, periods, balance queries) this reads is another application, not in this repo.
        return null;
    }

}
