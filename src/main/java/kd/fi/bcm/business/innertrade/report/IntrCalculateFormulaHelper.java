package kd.fi.bcm.business.innertrade.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.model.FormulaEnum;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.innertrade.model.IntrMergeContext;
import kd.fi.bcm.business.innertrade.model.IntrMergeParam;
import kd.fi.bcm.business.innertrade.model.IntrRow;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.spread.formula.EncoderService;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.Expression;

/** Walks inner-trade formula expressions and calculates the template's field formulas on the trade rows. */
public class IntrCalculateFormulaHelper {

    /**
     * Hands every node of the expression to the visitor, each node before the nodes inside it
     * (what the visitor returns is not used).
     */
    public static void walkExpress(Expression expression, Function<Object, Object> visitor) {
        if (expression != null) {
            ExcelFormulaPaserHelper.walk(expression, visitor::apply);
        }
    }

    /**
     * Fills each formula field of each row from its formula, the fields in their execute order: the functions GEV, DVB,
     * LYV and PN (see callValue) combined by + - * / and brackets as CalculateService reckons them; a formula of one
     * function gives that function's value as it is (a text field's text). A formula with a function of another kind
     * (MF, ESP) leaves its field as it stands.
     */
    public static void calculateFieldFormulas(IntrMergeParam intrMergeParam, IntrMergeContext context, List<String> keys, List<IntrRow> rows) {
        List<String> months = null;
        List<IntrRow> lastYearRows = null;
        for (Map.Entry<String, String> fieldFormula : context.getFieldFormulas().entrySet()) {
            if (!context.getMergeFieldMap().containsKey(fieldFormula.getKey())) {
                continue;
            }
            Pair<String, List<IFormula>> parsed = new ExpressParser().parse(fieldFormula.getValue(), new EncoderService());
            if (!parsed.p2.stream().allMatch(call -> EVALUATED.contains(FormulaEnum.getEnumByCode(call.getName())))) {
                continue;
            }
            // read once for all the rows: the model's months (PN) and last year's year-end rows (LYV)
            for (IFormula call : parsed.p2) {
                if (months == null && FormulaEnum.getEnumByCode(call.getName()) == FormulaEnum.Pn) {
                    months = months(intrMergeParam.getModel().p1);
                }
                if (lastYearRows == null && FormulaEnum.getEnumByCode(call.getName()) == FormulaEnum.Lyv) {
                    IntrMergeParam lastYearEnd = lastYearEnd(intrMergeParam);
                    lastYearRows = lastYearEnd == null ? new ArrayList<>(0) : QueryIntrDataHelper.queryIntrDataConvertName(lastYearEnd).getRows();
                }
            }
            for (IntrRow row : rows) {
                Map<String, Object> values = new HashMap<>(parsed.p2.size());
                for (IFormula call : parsed.p2) {
                    values.put(call.toString(), callValue(intrMergeParam, context, keys, row, call, months, lastYearRows));
                }
                Object value;
                if ("A".equals(parsed.p1)) {
                    value = values.get(parsed.p2.get(0).toString());
                } else {
                    CalContext calContext = new CalContext();
                    calContext.setProperty(CalculateService.FUNCTION_VALUES, values);
                    value = new CalculateService(calContext).singleCalculate(fieldFormula.getValue());
                }
                row.getData().put(fieldFormula.getKey(), value);
            }
        }
    }

    private static final List<FormulaEnum> EVALUATED = java.util.Arrays.asList(FormulaEnum.Gev, FormulaEnum.Dvb, FormulaEnum.Lyv, FormulaEnum.Pn);

    /**
     * The value of one function in a row. GEV("model@field"), the extended data: the field of that model kept for the
     * report's scenario, year, period and currency at the row's seller and buyer. DVB("model@field"), the value by the
     * row's dimensions: the same at every member of the row (seller, buyer and its other member fields). LYV
     * ("model@field"), last year's: the field in the template's trade rows of the report's organisation kept at the
     * end of the year before, in the rows of the same keys as the row. PN(start year, start period, end year, end
     * period), the number of periods from the start to the end, both counted: each a row's field ("model@field") or
     * startYear / currentYear (the report's year), startPeriod (the year's first period), currentPeriod (the report's).
     * Several values add up; a text value stands alone.
     */
    private static Object callValue(IntrMergeParam intrMergeParam, IntrMergeContext context, List<String> keys, IntrRow row, IFormula call,
            List<String> months, List<IntrRow> lastYearRows) {
        FormulaEnum function = FormulaEnum.getEnumByCode(call.getName());
        if (function == FormulaEnum.Pn) {
            int startYear = yearOf(row, param(call, 0), intrMergeParam);
            int startPeriod = periodOf(row, param(call, 1), intrMergeParam, months);
            int endYear = yearOf(row, param(call, 2), intrMergeParam);
            int endPeriod = periodOf(row, param(call, 3), intrMergeParam, months);
            return BigDecimal.valueOf((long) (endYear - startYear) * months.size() + endPeriod - startPeriod + 1);
        }
        String[] modelField = param(call, 0).split("@");
        String field = modelField.length > 1 ? modelField[1] : modelField[0];
        List<Object> values = new ArrayList<>(4);
        if (function == FormulaEnum.Lyv) {
            for (IntrRow stored : lastYearRows) {
                boolean same = true;
                for (String key : keys) {
                    same &= String.valueOf(plain(row.getData().get(key))).equals(String.valueOf(plain(stored.getData().get(key))));
                }
                if (same) {
                    values.add(stored.getData().get(field));
                }
            }
        } else {
            Map<String, String> members = new LinkedHashMap<>(8);
            for (IntrField rowField : context.getMergeFieldMap().values()) {
                boolean pair = kd.fi.bcm.common.IntrConstant.FIELD_ORG_NUMBER.equals(rowField.getNumber())
                        || kd.fi.bcm.common.IntrConstant.FIELD_IC_NUMBER.equals(rowField.getNumber());
                Object member = plain(row.getData().get(rowField.getNumber()));
                if ((pair || function == FormulaEnum.Dvb && "F7".equals(rowField.getShowType())) && member != null && !member.toString().isEmpty()) {
                    members.put(IntrReportHelper.getDimNumber(rowField.getNumber()), member.toString());
                }
            }
            values.addAll(QueryIntrDataHelper.queryExtFieldValues(intrMergeParam, modelField[0], field, members));
        }
        return total(values);
    }

    /** The values added up when they are numbers; otherwise the first one; null when there is none. */
    private static Object total(List<Object> values) {
        BigDecimal sum = null;
        for (Object value : values) {
            BigDecimal number = decimal(value);
            if (number == null && value != null && !value.toString().trim().isEmpty()) {
                return value;
            }
            sum = number == null ? sum : sum == null ? number : sum.add(number);
        }
        return sum;
    }

    private static BigDecimal decimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        try {
            return value == null || value.toString().trim().isEmpty() ? null : new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String param(IFormula call, int index) {
        return index < call.getParamList().size() ? String.valueOf(call.getParamList().get(index)).trim() : "";
    }

    /** The value a cell or a stored row holds, without its member name. */
    private static Object plain(Object value) {
        return value instanceof Pair ? ((Pair<?, ?>) value).p1 : value;
    }

    /** A PN year: the report's year (startYear, currentYear) or the year a row's field holds (FY2025, 2025, a date). */
    private static int yearOf(IntrRow row, String param, IntrMergeParam intrMergeParam) {
        Object value = "startYear".equals(param) || "currentYear".equals(param) ? intrMergeParam.getYear().p2 : fieldValue(row, param);
        if (value instanceof Date) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime((Date) value);
            return calendar.get(Calendar.YEAR);
        }
        return trailingNumber(value);
    }

    /**
     * A PN period, its place in the year: the first (startPeriod), the report's (currentPeriod) or the one a row's
     * field holds (M_M03, 3, a date).
     */
    private static int periodOf(IntrRow row, String param, IntrMergeParam intrMergeParam, List<String> months) {
        if ("startPeriod".equals(param)) {
            return 1;
        }
        Object value = "currentPeriod".equals(param) ? intrMergeParam.getPeriod().p2 : fieldValue(row, param);
        if (value instanceof Date) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime((Date) value);
            return calendar.get(Calendar.MONTH) + 1;
        }
        int index = months.indexOf(String.valueOf(value));
        return index >= 0 ? index + 1 : trailingNumber(value);
    }

    private static Object fieldValue(IntrRow row, String modelField) {
        String[] parts = modelField.split("@");
        return plain(row.getData().get(parts.length > 1 ? parts[1] : parts[0]));
    }

    private static int trailingNumber(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        java.util.regex.Matcher digits = java.util.regex.Pattern.compile("(\\d+)\\D*$").matcher(value == null ? "" : value.toString());
        return digits.find() ? Integer.parseInt(digits.group(1)) : 0;
    }

    /** The month members of the model's Period dimension (M_M01, M_M02, ...) in order. */
    private static List<String> months(long modelId) {
        List<String> months = new ArrayList<>(12);
        for (DynamicObject period : QueryServiceHelper.query("bcm_periodmembertree", "number", new QFilter[]{new QFilter("model", "=", modelId)}, "number")) {
            if (period.getString("number").startsWith("M_M")) {
                months.add(period.getString("number"));
            }
        }
        months.sort(null);
        return months;
    }

    /** The parameters moved to the last period of the year before; null when the model has no such year. */
    private static IntrMergeParam lastYearEnd(IntrMergeParam intrMergeParam) {
        String modelNumber = MemberReader.findModelNumberById(intrMergeParam.getModel().p1);
        String year = intrMergeParam.getYear().p2;
        String lastYearNumber = year.replaceAll("\\d+$", "") + (trailingNumber(year) - 1);
        IDNumberTreeNode lastYear = MemberReader.findFyMemberByNum(modelNumber, lastYearNumber);
        List<String> months = months(intrMergeParam.getModel().p1);
        IDNumberTreeNode lastPeriod = months.isEmpty() ? null : MemberReader.findPeriodMemberByNum(modelNumber, months.get(months.size() - 1));
        if (lastYear == null || lastYear == IDNumberTreeNode.NotFoundTreeNode || lastPeriod == null || lastPeriod == IDNumberTreeNode.NotFoundTreeNode) {
            return null;
        }
        IntrMergeParam lastYearEnd = new IntrMergeParam(intrMergeParam.getModel(), intrMergeParam.getTemplateId(), intrMergeParam.getEntity(),
                intrMergeParam.getScenario(), Pair.onePair(lastYear.getId(), lastYear.getNumber()),
                Pair.onePair(lastPeriod.getId(), lastPeriod.getNumber()), intrMergeParam.getCurrency());
        lastYearEnd.setModelNumber(intrMergeParam.getModelNumber());
        return lastYearEnd;
    }
}
