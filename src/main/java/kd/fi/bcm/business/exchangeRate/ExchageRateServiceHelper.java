package kd.fi.bcm.business.exchangeRate;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.OlapSourceEnum;

import com.google.common.collect.Table;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.regex.Pattern;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.common.model.ResultBox;

import java.util.Map;
import java.util.Set;

/**
 * Exchange rates (bcm_exchagerate rows per model, scene, year, period, rate plan, source and
 * target). User-defined rate accounts are the account members UserdefinedRateN and
 * BOYUserdefinedRateN under ExchangeRate; their lower-cased numbers are rate columns.
 */
public class ExchageRateServiceHelper {

    private static final Pattern USER_DEFINED = Pattern.compile("(boy)?userdefinedrate\\d+");

    /** number -> name of the model's user-defined rate accounts. */
    public static Map<String,Object> getUserdefinedrateAccount(Long modelId) {
        Map<String, Object> result = new LinkedHashMap<>(16);
        for (DynamicObject row : ExchangeRateShareSceneHelper.getUserDefinedRateAccount(modelId)) {
            result.put(row.getString("number"), row.getString("name"));
        }
        return result;
    }

    /** The lower-cased numbers (= rate columns) of the model's user-defined rate accounts. */
    public static Set<String> getUserdefinedrateAccountIgnoreCase(long modelId) {
        Set<String> result = new LinkedHashSet<>(16);
        for (String number : getUserdefinedrateAccount(modelId).keySet()) {
            result.add(number.toLowerCase(Locale.ENGLISH));
        }
        return result;
    }

    /** Keeps rate plan members out of entity member lists. */
    public static void delExchangeRatePlanFilter(QFilter modelFilter, String entityName) {
        if (modelFilter != null && "bcm_entitymembertree".equals(entityName)) {
            modelFilter.and(new QFilter("isexchangerate", "!=", Boolean.TRUE));
        }
    }

    /** lower-cased number -> name of the model's user-defined rate accounts. */
    public static Map<String, String> getUserdefinedrateNum2NameIgnoreCase(long id) {
        Map<String, String> result = new LinkedHashMap<>(16);
        getUserdefinedrateAccount(id).forEach((number, name) ->
                result.put(number.toLowerCase(Locale.ENGLISH), name == null ? "" : name.toString()));
        return result;
    }

    /**
     * Writes the rates taken from the system (source currency -> target currency -> rate) as
     * period-end rates of the context's plan, scene, year and period; existing rows are updated.
     */
    public static ResultBox sysImportRate(FixedItem context, Table<String,String,BigDecimal> table) {
        ResultBox box = ResultBox.of();
        if (context == null || table == null || table.isEmpty()) {
            box.addSuccess("");
            return box;
        }
        long modelId = context.getModelId();
        Long entityId = context.getEntityId();
        long sceneId = context.getScenarioId();
        if (entityId != null && ExchangeRateShareSceneHelper.isInRateShare(entityId.toString(), String.valueOf(sceneId))) {
            sceneId = 0L;
        }
        Map<String, Long> sources = idsByNumber("bcm_currencymembertree", modelId, table.rowKeySet());
        Map<String, Long> targets = idsByNumber("bcm_currencymembertree", modelId, table.columnKeySet());
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("scene", "=", sceneId));
        filter.and(new QFilter("fy", "=", context.getFyId()));
        filter.and(new QFilter("period", "=", context.getPeriodId()));
        filter.and(new QFilter("entity", "=", entityId));
        Map<String, DynamicObject> existing = new HashMap<>(16);
        for (DynamicObject rate : BusinessDataServiceHelper.load("bcm_exchagerate",
                "id,model,scene,fy,period,entity,source,target,periodend,modifytime,eseq", filter.toArray())) {
            DynamicObject source = rate.getDynamicObject("source");
            DynamicObject target = rate.getDynamicObject("target");
            if (source != null && target != null) {
                existing.put(source.getLong("id") + "|" + target.getLong("id"), rate);
            }
        }
        List<DynamicObject> toSave = new java.util.ArrayList<>();
        int seq = existing.size();
        Date now = new Date();
        for (Table.Cell<String, String, BigDecimal> cell : table.cellSet()) {
            Long sourceId = sources.get(cell.getRowKey());
            Long targetId = targets.get(cell.getColumnKey());
            if (sourceId == null || targetId == null) {
                box.addError(cell.getRowKey() + " -> " + cell.getColumnKey());
                continue;
            }
            DynamicObject rate = existing.get(sourceId + "|" + targetId);
            if (rate == null) {
                rate = BusinessDataServiceHelper.newDynamicObject("bcm_exchagerate");
                rate.set("model", modelId);
                rate.set("scene", sceneId);
                rate.set("fy", context.getFyId());
                rate.set("period", context.getPeriodId());
                rate.set("entity", entityId);
                rate.set("source", sourceId);
                rate.set("target", targetId);
                rate.set("eseq", seq++);
            }
            rate.set("periodend", cell.getValue());
            rate.set("modifytime", now);
            toSave.add(rate);
        }
        if (!toSave.isEmpty()) {
            SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
        }
        if (!box.isError()) {
            box.addSuccess("");
        }
        return box;
    }

    private static Map<String, Long> idsByNumber(String entity, long modelId, Set<String> numbers) {
        Map<String, Long> ids = new HashMap<>(numbers.size() * 2);
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("number", "in", numbers));
        for (DynamicObject row : QueryServiceHelper.query(entity, "id,number", filter.toArray())) {
            ids.put(row.getString("number"), row.getLong("id"));
        }
        return ids;
    }

    /** Whether the column is a user-defined rate column (userdefinedrateN, boyuserdefinedrateN). */
    public static boolean isuserdefinedAcctWithIgnoreCase(String field) {
        return field != null && USER_DEFINED.matcher(field.toLowerCase(Locale.ENGLISH)).matches();
    }

    /**
     * Runs the model's rate formulas (bcm_rateformula, in their execution order) over the rate rows of the context's
     * plan, scene, year and period: each formula's rate column of every row takes the value of its formula, in which
     * CVT("exchange@ClosingRate") is the row's own rate of that account and CVT("preexchange@preClosingRate") the
     * same currencies' rate of the period before; the rows are stored and written to the cube. A formula of another
     * plan, or not enabled, is left out; a row whose formula reads a rate that is not kept is told and left as it was.
     * The data: the number of rows calculated.
     */
    public static ResultBox calcaluateRateFormula(FixedItem ctx) {
        ResultBox box = ResultBox.of();
        QFilter formulaFilter = new QFilter("model", "=", ctx.getModelId());
        // status "1" is the enabled formula (chosen: no caller names the codes of bcm_rateformula.status).
        formulaFilter.and(new QFilter("status", "=", "1"));
        DynamicObjectCollection formulas = QueryServiceHelper.query("bcm_rateformula", "entity,account.number,formula",
                formulaFilter.toArray(), "executionorder");
        List<DynamicObject> rows = rateRows(ctx, ctx.getFyId(), ctx.getPeriodId());
        Map<String, DynamicObject> lastRows = new HashMap<>(16);
        String[] last = kd.fi.bcm.common.util.PeriodUtils.getLastPeriodIncludeYear(ctx.getModelNum(), ctx.getFyNum(), ctx.getPeriodNum(), false);
        DynamicObject lastFy = QueryServiceHelper.queryOne("bcm_fymembertree", "id", new QFilter[] {new QFilter("model", "=", ctx.getModelId()), new QFilter("number", "=", last[0])});
        DynamicObject lastPeriod = QueryServiceHelper.queryOne("bcm_periodmembertree", "id", new QFilter[] {new QFilter("model", "=", ctx.getModelId()), new QFilter("number", "=", last[1])});
        if (lastFy != null && lastPeriod != null) {
            for (DynamicObject row : rateRows(ctx, lastFy.getLong("id"), lastPeriod.getLong("id"))) {
                lastRows.put(currencies(row), row);
            }
        }
        Set<DynamicObject> changed = new LinkedHashSet<>();
        for (DynamicObject formula : formulas) {
            long planId = formula.getLong("entity");
            if (planId != 0L && !Long.valueOf(planId).equals(ctx.getEntityId())) {
                continue;
            }
            String column = rateColumn(formula.getString("account.number"));
            kd.fi.bcm.spread.formula.expr.Expression expression = kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper.parse(formula.getString("formula"));
            for (DynamicObject row : rows) {
                try {
                    BigDecimal value = rateValue(expression, row, lastRows.get(currencies(row)));
                    int precision = row.getInt("precision");
                    row.set(column, precision > 0 ? value.setScale(precision, java.math.RoundingMode.HALF_UP) : value);
                    changed.add(row);
                } catch (KDBizException e) {
                    box.addError(row.getString("source.number") + " -> " + row.getString("target.number") + ": " + e.getMessage());
                }
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
            ExchangeRateShareSceneHelper.saveOlap4Rows(new java.util.ArrayList<>(changed), false, ctx, null, OlapSourceEnum.M1);
        }
        box.setData(changed.size());
        if (!box.isError()) {
            box.addSuccess("");
        }
        return box;
    }

    private static List<DynamicObject> rateRows(FixedItem ctx, long fyId, long periodId) {
        QFilter filter = new QFilter("model", "=", ctx.getModelId());
        filter.and(new QFilter("scene", "=", ctx.getScenarioId()));
        filter.and(new QFilter("fy", "=", fyId));
        filter.and(new QFilter("period", "=", periodId));
        filter.and(new QFilter("entity", "=", ctx.getEntityId()));
        return java.util.Arrays.asList(BusinessDataServiceHelper.load("bcm_exchagerate",
                "id,model,scene,fy,period,entity,source,target,precision,modifytime," + String.join(",",
                        ExchangeRateShareSceneHelper.getAllrateColumns(ctx.getModelId(), RATE_COLUMNS)), filter.toArray()));
    }

    private static final String[] RATE_COLUMNS = {"periodend", "average", "userdefine", "beginyear", "boyaveragerate", "boyuserdefinedrate"};

    private static String currencies(DynamicObject rate) {
        return rate.getString("source.number") + "|" + rate.getString("target.number");
    }

    /** The rate column of a rate account (ClosingRate is periodend; a user-defined rate account is its lower-cased number). */
    public static String rateColumn(String account) {
        switch (account) {
            case "ClosingRate":
                return "periodend";
            case "AverageRate":
                return "average";
            case "UserdefinedRate":
                return "userdefine";
            case "BOYRate":
                return "beginyear";
            default:
                return account.toLowerCase(Locale.ENGLISH);
        }
    }

    /** The value of a rate formula for a rate row: numbers, + - * / ^, and the CVT rates of the row or of the period before. */
    private static BigDecimal rateValue(kd.fi.bcm.spread.formula.expr.Expression expression, DynamicObject row, DynamicObject lastRow) {
        if (expression instanceof kd.fi.bcm.spread.formula.expr.NameExpr) {
            String number = ((kd.fi.bcm.spread.formula.expr.NameExpr) expression).getName();
            return number.endsWith("%") ? new BigDecimal(number.substring(0, number.length() - 1)).movePointLeft(2) : new BigDecimal(number);
        }
        if (expression instanceof kd.fi.bcm.spread.formula.expr.FunctionExpr
                && "CVT".equalsIgnoreCase(((kd.fi.bcm.spread.formula.expr.FunctionExpr) expression).getFuncionName())) {
            String[] factor = String.valueOf(((kd.fi.bcm.spread.formula.expr.FunctionExpr) expression).getParameters().get(0))
                    .replace("\"", "").split("@");
            boolean previous = "preexchange".equals(factor[0]);
            DynamicObject source = previous ? lastRow : row;
            BigDecimal rate = source == null || factor.length < 2 ? null
                    : source.getBigDecimal(rateColumn(previous ? factor[1].replaceFirst("^pre", "") : factor[1]));
            if (rate == null || rate.signum() == 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("没有%s的汇率。", "ExchageRateServiceHelper_0", "fi-bcm-business"),
                        String.join("@", factor)));
            }
            return rate;
        }
        if (expression instanceof kd.fi.bcm.spread.formula.expr.BinaryOperationExpr) {
            kd.fi.bcm.spread.formula.expr.BinaryOperationExpr operation = (kd.fi.bcm.spread.formula.expr.BinaryOperationExpr) expression;
            BigDecimal right = rateValue(operation.getRight(), row, lastRow);
            BigDecimal left = operation.getLeft() == null ? BigDecimal.ZERO : rateValue(operation.getLeft(), row, lastRow);
            switch (operation.getOperator()) {
                case "+":
                    return left.add(right);
                case "-":
                    return left.subtract(right);
                case "*":
                    return left.multiply(right);
                case "/":
                    return left.divide(right, 10, java.math.RoundingMode.HALF_UP);
                case "^":
                    return BigDecimal.valueOf(Math.pow(left.doubleValue(), right.doubleValue()));
                default:
                    break;
            }
        }
        throw new KDBizException(String.format(ResManager.loadKDString("汇率公式不支持：%s", "ExchageRateServiceHelper_1", "fi-bcm-business"), expression));
    }

    /** Writes one rate column of the imported rate rows to the model's cube under the fixed members (dimension, member) in each scene. */
    public static void saveExchangeRate4Rows(List<Pair<String,String>> fixedMembers, List<DynamicObject> rateRows, String rateColumn, String modelNumber,
            boolean isDelete, Set<String> sceneNumbers, OlapSourceEnum olapSourceEnum) {
        java.util.Map<String, String> fixed = new java.util.LinkedHashMap<>(8);
        fixedMembers.forEach(member -> fixed.put(member.p1, member.p2));
        ExchangeRateShareSceneHelper.saveRateCells(modelNumber, fixed, sceneNumbers, rateRows, java.util.Collections.singletonList(rateColumn),
                isDelete, olapSourceEnum);
    }

}
