package kd.fi.bcm.business.invest.sheet.formula;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.invest.InvFetchType;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.AreaExpr;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.NameExpr;
import kd.fi.bcm.spread.formula.expr.ReferenceExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

/**
 * Evaluates one investment formula of an elimination sheet for the relation of its slot (shareholder, investee) in the
 * context's model and period: numbers, cells of the sheet (A1), + - * /, SUM and the investment functions that the
 * formula pages write: Getinvper (a scale of the shareholdings) and Inv (the sum of the investee's equity changes).
 */
final class InvestFormulaCalculator {

    private final InvestFormulaContext context;
    private final Sheet sheet;
    private final String shareholder;
    private final String investee;

    InvestFormulaCalculator(InvestFormulaContext context, Sheet sheet, String shareholderNumber, String investeeNumber) {
        this.context = context;
        this.sheet = sheet;
        this.shareholder = shareholderNumber;
        this.investee = investeeNumber;
    }

    BigDecimal calculate(String formula) {
        return evaluate(ExcelFormulaPaserHelper.parse(formula));
    }

    private BigDecimal evaluate(Expression expression) {
        if (expression instanceof NameExpr) {
            String text = ((NameExpr) expression).getName();
            return text.endsWith("%") ? new BigDecimal(text.substring(0, text.length() - 1)).movePointLeft(2) : new BigDecimal(text);
        }
        if (expression instanceof ReferenceExpr) {
            return cellValue(((ReferenceExpr) expression).getRow(), ((ReferenceExpr) expression).getCol());
        }
        if (expression instanceof BinaryOperationExpr) {
            BinaryOperationExpr operation = (BinaryOperationExpr) expression;
            BigDecimal left = operation.getLeft() == null ? BigDecimal.ZERO : evaluate(operation.getLeft());
            BigDecimal right = evaluate(operation.getRight());
            switch (operation.getOperator()) {
                case "+":
                    return left.add(right);
                case "-":
                    return left.subtract(right);
                case "*":
                    return left.multiply(right);
                case "/":
                    return right.signum() == 0 ? BigDecimal.ZERO : left.divide(right, 10, RoundingMode.HALF_UP).stripTrailingZeros();
                default:
                    break;
            }
        }
        if (expression instanceof FunctionExpr) {
            FunctionExpr function = (FunctionExpr) expression;
            List<String> args = new ArrayList<>(function.getParameters().size());
            for (Object parameter : function.getParameters()) {
                args.add(parameter instanceof StringExpr ? ((StringExpr) parameter).getValue() : String.valueOf(parameter));
            }
            if ("sum".equalsIgnoreCase(function.getFuncionName())) {
                BigDecimal sum = BigDecimal.ZERO;
                for (Object parameter : function.getParameters()) {
                    sum = sum.add(parameter instanceof AreaExpr ? areaSum((AreaExpr) parameter) : evaluate((Expression) parameter));
                }
                return sum;
            }
            if ("getinvper".equalsIgnoreCase(function.getFuncionName()) && args.size() == 7) {
                return shareScale(args.get(0), args.get(1), args.get(2), orDefault(args.get(3), shareholder), orDefault(args.get(4), investee),
                        args.get(5), args.get(6));
            }
            if ("inv".equalsIgnoreCase(function.getFuncionName()) && args.size() == 7) {
                return changeAmount(args.get(1), args.get(2), args.get(3), args.get(5), args.get(6));
            }
        }
        throw new KDBizException(String.format(ResManager.loadKDString("投资公式“%s”无法计算。", "InvestFormulaCalculator_0",
                "fi-bcm-business", new Object[0]), expression));
    }

    /**
     * The scale (fetch type: share, invest or control scale, or the investment amount) of the holder's shareholding in
     * the investee of the share case (the model's default case when none is named) and change type, as of its latest
     * investment date from start to end (the period's end when none); a scale as a fraction of 1, 0 without shareholding.
     */
    private BigDecimal shareScale(String shareCase, String changeType, String fetchType, String holderNumber, String investeeNumber,
            String start, String end) {
        QFilter filter = new QFilter("model", "=", context.getModelId());
        filter.and(new QFilter("shareholder.number", "=", holderNumber)).and(new QFilter("investeecompany.number", "=", investeeNumber));
        filter.and(new QFilter("sharecase.number", "=", orDefault(shareCase, "defaultInvest")));
        filter.and(new QFilter("investdate", "<=", java.sql.Date.valueOf(orDefault(end, periodEnd().toString()))));
        if (!start.isEmpty()) {
            filter.and(new QFilter("investdate", ">=", java.sql.Date.valueOf(start)));
        }
        if (!changeType.isEmpty()) {
            filter.and(new QFilter("invchangetype.number", "=", changeType));
        }
        // chosen: each fetch type is kept under the field named after it in lower case (sharescale, investscale, ...)
        String field = orDefault(fetchType, InvFetchType.ShareScale.getNumber()).toLowerCase(java.util.Locale.ENGLISH);
        DynamicObject latest = null;
        for (DynamicObject row : QueryServiceHelper.query("bcm_invsharerela", "investdate," + field, filter.toArray())) {
            if (latest == null || !row.getDate("investdate").before(latest.getDate("investdate"))) {
                latest = row;
            }
        }
        BigDecimal value = latest == null || latest.getBigDecimal(field) == null ? BigDecimal.ZERO : latest.getBigDecimal(field);
        return InvFetchType.InvestAmount.getNumber().equals(fetchType) ? value : value.movePointLeft(2);
    }

    /**
     * The sum of the investee's equity changes (bcm_invchangeentry) on the account, of the change type when named, dated
     * from start to end (the period's end when none): in the named conversion currency its converted amount, else the
     * change amount.
     */
    private BigDecimal changeAmount(String account, String changeType, String currency, String start, String end) {
        QFilter filter = new QFilter("model", "=", context.getModelId());
        filter.and(new QFilter("investeecompany.number", "=", investee)).and(new QFilter("account.number", "=", account));
        filter.and(new QFilter("changedate", "<=", java.sql.Date.valueOf(orDefault(end, periodEnd().toString()))));
        if (!start.isEmpty()) {
            filter.and(new QFilter("changedate", ">=", java.sql.Date.valueOf(start)));
        }
        if (!changeType.isEmpty()) {
            filter.and(new QFilter("changetype.number", "=", changeType));
        }
        StringBuilder fields = new StringBuilder("changeamount");
        for (int slot = 1; slot <= 5; slot++) {
            fields.append(",cvt").append(slot).append("currenyid.number,change").append(slot).append("amount");
        }
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject row : QueryServiceHelper.query("bcm_invchangeentry", fields.toString(), filter.toArray())) {
            BigDecimal amount = currency.isEmpty() ? row.getBigDecimal("changeamount") : null;
            for (int slot = 1; slot <= 5 && amount == null; slot++) {
                if (currency.equals(row.getString("cvt" + slot + "currenyid.number"))) {
                    amount = row.getBigDecimal("change" + slot + "amount");
                }
            }
            sum = amount == null ? sum : sum.add(amount);
        }
        return sum;
    }

    private BigDecimal cellValue(int row, int col) {
        Object value = sheet.getCell(row, col).getValue();
        return value == null || value.toString().trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(value.toString().trim());
    }

    private BigDecimal areaSum(AreaExpr area) {
        BigDecimal sum = BigDecimal.ZERO;
        for (int row = area.getStart_row(); row <= area.getEnd_row(); row++) {
            for (int col = area.getStart_col(); col <= area.getEnd_col(); col++) {
                sum = sum.add(cellValue(row, col));
            }
        }
        return sum;
    }

    /** The last day of the context's period: of its month (M_Mnn) in its fiscal year (FYyyyy), else of the year. */
    private LocalDate periodEnd() {
        String year = QueryServiceHelper.queryOne("bcm_fymembertree", "number", new QFilter("id", "=", context.getFyId()).toArray()).getString("number");
        DynamicObject period = QueryServiceHelper.queryOne("bcm_periodmembertree", "number", new QFilter("id", "=", context.getPeriodId()).toArray());
        String month = period != null && period.getString("number").startsWith("M_M") ? period.getString("number").substring(3) : "12";
        LocalDate first = LocalDate.of(Integer.parseInt(year.substring(2)), Math.min(Integer.parseInt(month), 12), 1);
        return first.withDayOfMonth(first.lengthOfMonth());
    }

    private static String orDefault(String value, String otherwise) {
        return value == null || value.isEmpty() ? otherwise : value;
    }
}
