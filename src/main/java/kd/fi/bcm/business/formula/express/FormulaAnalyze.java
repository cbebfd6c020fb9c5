package kd.fi.bcm.business.formula.express;

import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integration.util.IntergrationUtil;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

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

    /**
     * The parts of an ACCT account or ACCTCF cash-flow parameter as the formula editor writes it: the account (or
     * cash-flow item) first, then each assist dimension's number followed by its value, split at "|"
     * ("1122|0001|C001" gives {"1122", "0001", "C001"}); a value may be a list "a,b" or a range "[a,b]".
     */
    public static String[] getAccountOrAsstactTypeNumbers(String text) {
        return (text == null ? "" : text.replace("\"", "").trim()).split("\\|", -1);
    }

    /** The general ledger's account book of the organisation (bos_org id) for the book type; null when it has none. */
    public static DynamicObject getBookObject(Long orgId, Long accountbookstype) {
        return orgId == null ? null : getBookObject(orgId.longValue(), accountbookstype);
    }

    /**
     * The ledger period of the formula's year and period ("year" 2026, "period" 1) in the book's period type
     * ("periodtype"); null when the ledger has no such period.
     */
    public static DynamicObject getCorrentPeriod(Map<String,Object> params) {
        String year = String.valueOf(params.get("year")).trim();
        String period = String.valueOf(params.get("period")).trim();
        if (!year.matches("\\d+") || !period.matches("\\d+")) {
            return null;
        }
        // bd_period: periodyear and periodnumber are chosen here, in the style of the book's periodtype.
        QFilter filter = new QFilter("periodtype", "=", params.get("periodtype"));
        filter.and(new QFilter("periodyear", "=", Integer.parseInt(year)));
        filter.and(new QFilter("periodnumber", "=", Integer.parseInt(period)));
        return QueryServiceHelper.queryOne("bd_period", "id,number,begindate,enddate", filter.toArray());
    }

    public static DynamicObject getBookObject(long id, Long accountbookstype) {
        QFilter filter = new QFilter("org", "=", id);
        filter.and(new QFilter("bookstype", "=", accountbookstype));
        return QueryServiceHelper.queryOne(IntergrationUtil.getAccountBookMetadataNumber(),
                "id,bookstype.id,periodtype.id,accountingsys.id,accounttable.id,basecurrency.id,curperiod.id", filter.toArray());
    }

    /** The organisation parameter a link query takes when the formula leaves it empty: the number of the report's organisation. */
    public static Object setOrgDefaultValue(Long orgId) {
        DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "number", new QFilter("id", "=", orgId).toArray());
        return new StringExpr(org == null ? "" : org.getString("number"));
    }

    /** The book type parameter a link query takes when the formula leaves it empty: the first enabled book type of the ledger. */
    public static Object setBookTypeDefaultValue() {
        DynamicObjectCollection types = QueryServiceHelper.query("bd_accountbookstype", "number",
                new QFilter("enable", "=", "1").toArray(), "number", 1);
        return new StringExpr(types.isEmpty() ? "" : types.get(0).getString("number"));
    }

    /** The year or period parameter of the report's year (FY2026 gives "2026") or period (M_M03 gives "3") member. */
    public static Object setFYOrPeriodDefaultValue(DynamicObject yearDy) {
        String number = yearDy == null ? "" : yearDy.getString("number");
        String digits = number.replaceAll("\\D", "");
        return new StringExpr(digits.isEmpty() ? "" : String.valueOf(Integer.parseInt(digits)));
    }

    /**
     * Fills the empty organisation (with the organisation's number), year and period (with the values given, when
     * given) of an ACCT or ACCTCF function; other functions are left as they are.
     */
    public static void fillAcctTypeParam(FunctionExpr expr, String orgNum, Object year, Object period) {
        if (!"acct".equalsIgnoreCase(expr.getFuncionName()) && !"acctcf".equalsIgnoreCase(expr.getFuncionName())) {
            return;
        }
        List<Object> parameters = expr.getParameters();
        if (!parameters.isEmpty() && isEmptyParam(parameters.get(0)) && orgNum != null && !orgNum.isEmpty()) {
            parameters.set(0, new StringExpr(orgNum));
        }
        if (parameters.size() > 4 && year != null && isEmptyParam(parameters.get(4))) {
            parameters.set(4, year);
        }
        if (parameters.size() > 5 && period != null && isEmptyParam(parameters.get(5))) {
            parameters.set(5, period);
        }
    }

    private static boolean isEmptyParam(Object param) {
        String text = param == null ? "" : param.toString().replace("\"", "").trim();
        return text.isEmpty() || "0".equals(text);
    }

    /**
     * The link query's parameters by the formula's parameter numbers, read from the function's values in order:
     * the organisation (org), book type (accountbookstype) and currency as the ledger's ids, the accounts as their
     * ids in brackets ("[11,12]", assist parts kept after "|"), the rest (cash-flow item, fetchtype, year,
     * period) as written. A value the ledger does not know is refused.
     */
    public static Map<String, Object> generalledgerQueryParams(List<Map<String,Object>> param, List<Object> list) {
        Map<String, Object> result = new java.util.HashMap<>(16);
        for (int i = 0; i < param.size(); i++) {
            Object value = i < list.size() ? list.get(i) : null;
            result.put(String.valueOf(param.get(i).get("number")), value == null ? "" : value.toString().replace("\"", "").trim());
        }
        String org = String.valueOf(result.get("org"));
        result.put("org", ledgerId("bos_org", org, ResManager.loadKDString("找不到组织：%s", "FormulaAnalyze_0", "fi-bcm-business")));
        String bookType = String.valueOf(result.get("accountbookstype"));
        result.put("accountbookstype", ledgerId("bd_accountbookstype", bookType,
                ResManager.loadKDString("找不到账簿类型：%s", "FormulaAnalyze_1", "fi-bcm-business")));
        String currency = String.valueOf(result.getOrDefault("currency", ""));
        if (!currency.isEmpty() && !"0".equals(currency)) {
            result.put("currency", ledgerId("bd_currency", currency, ResManager.loadKDString("找不到币别：%s", "FormulaAnalyze_2", "fi-bcm-business")));
        }
        if (result.containsKey("account")) {
            result.put("account", accountIds(String.valueOf(result.get("account"))));
        }
        return result;
    }

    private static String ledgerId(String entity, String number, String notFound) {
        DynamicObject row = QueryServiceHelper.queryOne(entity, "id", new QFilter("number", "=", number).toArray());
        if (row == null) {
            throw new KDBizException(String.format(notFound, number));
        }
        return String.valueOf(row.getLong("id"));
    }

    /** "1001,1002" or the range "[1001,1009]" of account numbers, with its assist parts, as "[id,id]|...". */
    private static String accountIds(String account) {
        String[] parts = getAccountOrAsstactTypeNumbers(account);
        String numbers = parts[0];
        QFilter filter;
        if (numbers.startsWith("[") && numbers.endsWith("]") && numbers.contains(",")) {
            String[] range = numbers.substring(1, numbers.length() - 1).split(",");
            filter = new QFilter("number", ">=", range[0].trim());
            filter.and(new QFilter("number", "<=", range[1].trim()));
        } else {
            filter = new QFilter("number", "in", numbers.replace("[", "").replace("]", "").split(","));
        }
        List<String> ids = new java.util.ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_accountview", "id", filter.toArray(), "number")) {
            ids.add(String.valueOf(row.getLong("id")));
        }
        if (ids.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("找不到科目：%s", "FormulaAnalyze_3", "fi-bcm-business"), numbers));
        }
        parts[0] = "[" + String.join(",", ids) + "]";
        return String.join("|", parts);
    }

}
