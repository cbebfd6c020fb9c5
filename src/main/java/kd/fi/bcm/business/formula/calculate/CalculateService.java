package kd.fi.bcm.business.formula.calculate;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.rptformula.RptFormulaContext;
import kd.fi.bcm.common.Pair;

/**
 * Stand-in for the formula calculation engine: it evaluates the arithmetic of a formula (numbers,
 * + - * /, brackets) over the values of its function calls. The values of the calls are not read
 * from the data store here; they are taken from the context property "functionValues" (a map from
 * a call's text, e.g. v("Account.A01"), to its value), and a call without a value counts as zero.
 * A report-information call not in that map (rptinfo / newrptinfo, e.g. newrptinfo("entity.name"))
 * takes its value from the context's members ({@link RptFormulaContext}); a formula that is such a
 * call alone gives that value as it is (text, or null when the context cannot give one).
 */
public class CalculateService {

    public static final String FUNCTION_VALUES = "functionValues";

    private final CalContext context;

    private final List<ExpressStatus> batch = new ArrayList<>();

    public CalculateService(CalContext context) {
        this.context = context;
    }

    /** The value of one formula; null for an empty formula. */
    public Object singleCalculate(String formula) {
        if (formula == null || formula.trim().isEmpty()) {
            return null;
        }
        return evaluate(formula);
    }

    /** Registers an expression for the next batchCalculate. */
    public ExpressStatus addCalculateExpress(String express) {
        ExpressStatus status = new ExpressStatus(express);
        batch.add(status);
        return status;
    }

    /** Calculates every registered expression. */
    public void batchCalculate() {
        for (ExpressStatus status : batch) {
            if (!status.isCalculated()) {
                status.setResult(singleCalculate(status.getExpress()));
            }
        }
        batch.clear();
    }

    /** The result of a registered expression (calculated now if the batch has not run yet). */
    public Object evalExpress(ExpressStatus status) {
        if (!status.isCalculated()) {
            status.setResult(singleCalculate(status.getExpress()));
        }
        return status.getResult();
    }

    private Object evaluate(String formula) {
        Pair<String, List<IFormula>> parsed = new ExpressParser().parse(formula, null);
        if ("A".equals(parsed.p1) && functionValue(parsed.p2.get(0)) == null && isReportInfo(parsed.p2.get(0))) {
            return new RptFormulaContext(parsed.p2.get(0).toString(), context).getResult();
        }
        List<BigDecimal> values = new ArrayList<>(parsed.p2.size());
        for (IFormula call : parsed.p2) {
            values.add(callValue(call));
        }
        return new Arith(parsed.p1, values).expr();
    }

    private BigDecimal callValue(IFormula call) {
        Object v = functionValue(call);
        if (v == null && isReportInfo(call)) {
            v = new RptFormulaContext(call.toString(), context).getResult();
        }
        if (v == null) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    @SuppressWarnings("unchecked")
    private Object functionValue(IFormula call) {
        Object map = context == null ? null : context.getProperty(FUNCTION_VALUES);
        return map instanceof Map ? ((Map<String, Object>) map).get(call.toString()) : null;
    }

    private boolean isReportInfo(IFormula call) {
        return context != null && ("rptinfo".equalsIgnoreCase(call.getName()) || "newrptinfo".equalsIgnoreCase(call.getName()));
    }

    /** Recursive-descent evaluation of the skeleton; factors (capital letters) stand for call values. */
    private static final class Arith {
        private final String s;
        private final List<BigDecimal> values;
        private int pos;
        private int factor;

        Arith(String s, List<BigDecimal> values) {
            this.s = s;
            this.values = values;
        }

        BigDecimal expr() {
            BigDecimal v = term();
            while (pos < s.length() && (s.charAt(pos) == '+' || s.charAt(pos) == '-')) {
                char op = s.charAt(pos++);
                BigDecimal r = term();
                v = op == '+' ? v.add(r) : v.subtract(r);
            }
            return v;
        }

        BigDecimal term() {
            BigDecimal v = unary();
            while (pos < s.length() && (s.charAt(pos) == '*' || s.charAt(pos) == '/')) {
                char op = s.charAt(pos++);
                BigDecimal r = unary();
                if (op == '*') {
                    v = v.multiply(r);
                } else {
                    v = r.signum() == 0 ? BigDecimal.ZERO : v.divide(r, MathContext.DECIMAL64);
                }
            }
            return v;
        }

        BigDecimal unary() {
            if (pos < s.length() && (s.charAt(pos) == '-' || s.charAt(pos) == '+')) {
                char op = s.charAt(pos++);
                BigDecimal v = unary();
                return op == '-' ? v.negate() : v;
            }
            return primary();
        }

        BigDecimal primary() {
            if (pos >= s.length()) {
                return BigDecimal.ZERO;
            }
            char c = s.charAt(pos);
            if (c == '(') {
                pos++;
                BigDecimal v = expr();
                if (pos < s.length() && s.charAt(pos) == ')') {
                    pos++;
                }
                return v;
            }
            if (c >= 'A' && c <= 'Z') {
                while (pos < s.length() && s.charAt(pos) >= 'A' && s.charAt(pos) <= 'Z') {
                    pos++;
                }
                return factor < values.size() ? values.get(factor++) : BigDecimal.ZERO;
            }
            int start = pos;
            while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.')) {
                pos++;
            }
            if (start == pos) {
                throw new IllegalArgumentException("unexpected '" + c + "' in " + s);
            }
            return new BigDecimal(s.substring(start, pos));
        }
    }
}
