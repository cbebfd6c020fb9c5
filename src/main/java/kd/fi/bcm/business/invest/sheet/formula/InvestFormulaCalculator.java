package kd.fi.bcm.business.invest.sheet.formula;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.invest.HolderTypeEnum;
import kd.fi.bcm.common.enums.invest.InvCurrencyType;
import kd.fi.bcm.common.enums.invest.InvFetchType;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.AreaExpr;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.NameExpr;
import kd.fi.bcm.spread.formula.expr.ReferenceExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;
import kd.fi.bcm.common.enums.invest.InvFsfetchType;

/**
 * Evaluates one investment formula of an elimination sheet for the relation of its slot (shareholder, investee) in the
 * context's model and period: numbers, cells of the sheet (A1), + - * /, SUM and the investment functions that the
 * formula pages write: Getinvper (a scale of the shareholdings), Getinvact (an investment amount), Esp (an equity scale),
 * Desp (a period's change of a scale), Inv (the sum of the investee's equity changes), V (a cube cell, at the parent_child
 * member of its fetch position FS when it names one) and P (a formula of them).
 */
public final class InvestFormulaCalculator {

    private final InvestFormulaContext context;
    private final Sheet sheet;
    private final String shareholder;
    private final String investee;

    public InvestFormulaCalculator(InvestFormulaContext context, Sheet sheet, String shareholderNumber, String investeeNumber) {
        this.context = context;
        this.sheet = sheet;
        this.shareholder = shareholderNumber;
        this.investee = investeeNumber;
    }

    public BigDecimal calculate(String formula) {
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
            if ("p".equalsIgnoreCase(function.getFuncionName()) && args.size() == 1) {
                return evaluate((Expression) function.getParameters().get(0));
            }
            if ("getinvact".equalsIgnoreCase(function.getFuncionName()) && args.size() == 8) {
                return investAmount(args.get(0), args.get(1), args.get(2), orDefault(args.get(3), shareholder), orDefault(args.get(4), investee),
                        args.get(5), args.get(6), args.get(7));
            }
            if ("esp".equalsIgnoreCase(function.getFuncionName()) && args.size() == 7 && !HolderTypeEnum.DefindScale.getNumber().equals(args.get(1))) {
                return equityScale(args.get(1), periodEnd(args.get(3), args.get(4)), orDefault(args.get(5), shareholder));
            }
            if ("desp".equalsIgnoreCase(function.getFuncionName()) && args.size() == 7) {
                return scaleChange(args.get(0), args.get(1), args.get(3), args.get(4), orDefault(args.get(5), shareholder), orDefault(args.get(6), investee));
            }
            if ("v".equalsIgnoreCase(function.getFuncionName())) {
                return cubeValue(args);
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

    /**
     * The investment amount (Getinvact): the sum of the fetch type's figure (the investment amount) of the holder's
     * shareholding rows in the investee of the share case (the default case when none is named) and change type, dated from
     * start to end (the period's end when none); with a currency member named, of the rows kept in that currency (the
     * currency types keep the amounts as the shareholding page keeps them, in the holder's currency).
     */
    private BigDecimal investAmount(String shareCase, String changeType, String fetchType, String holderNumber, String investeeNumber,
            String currency, String start, String end) {
        String field = orDefault(fetchType, InvFetchType.InvestAmount.getNumber()).toLowerCase(java.util.Locale.ENGLISH);
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject row : holdings(shareCase, holderNumber, investeeNumber, end.isEmpty() ? periodEnd() : LocalDate.parse(end),
                field + ",holderec.number")) {
            boolean inCurrency = currency.isEmpty() || isCurrencyType(currency) || currency.equals(row.getString("holderec.number"));
            boolean inDates = start.isEmpty() || !row.getDate("investdate").before(java.sql.Date.valueOf(start));
            if (inCurrency && inDates && (changeType.isEmpty() || changeType.equals(row.getString("invchangetype.number")))
                    && row.getBigDecimal(field) != null) {
                sum = sum.add(row.getBigDecimal(field));
            }
        }
        return sum;
    }

    /**
     * The equity scale (Esp) of the holder in the slot's investee as of the end date, by its number type: direct, the holder's
     * own scale; equivalent adding, the scales of the merge organisation's group (itself and those below it) in the investee
     * added; equivalent multiplying, the holder's scale through each chain of holdings to the investee, multiplied along a
     * chain and added over the chains; the minority types (little, little adding, little multiplying and the united scale),
     * 1 less the direct, added and multiplied scale. A scale is a fraction of 1.
     */
    private BigDecimal equityScale(String numberType, LocalDate end, String holderNumber) {
        Map<String, Map<String, BigDecimal>> scales = latestScales(end);
        BigDecimal direct = scales.getOrDefault(holderNumber, new HashMap<>(0)).getOrDefault(investee, BigDecimal.ZERO);
        BigDecimal added = BigDecimal.ZERO;
        IDNumberTreeNode merge = context.getMergeOrgId() == null ? null : MemberReader.findEntityMemberById(context.getModelId(), context.getMergeOrgId());
        for (Map.Entry<String, Map<String, BigDecimal>> holder : scales.entrySet()) {
            if (merge != null && isInGroup(merge, holder.getKey())) {
                added = added.add(holder.getValue().getOrDefault(investee, BigDecimal.ZERO));
            }
        }
        BigDecimal multiplied = chainScale(scales, holderNumber, new HashSet<>(8));
        switch (HolderTypeEnum.valueOf(holderTypeName(numberType))) {
            case direct:
                return direct;
            case equivalentAdd:
                return added;
            case equivalentMulti:
                return multiplied;
            case littleAdd:
                return BigDecimal.ONE.subtract(added);
            case littleMulti:
                return BigDecimal.ONE.subtract(multiplied);
            default:
                return BigDecimal.ONE.subtract(direct);
        }
    }

    /**
     * The change of the holder's figure (Desp: the fetch type's scale, as a fraction of 1, or amount) in the investee that the
     * rows of the change type dated in the period (of the year and period named, else the context's) made: each such row's
     * figure less the holder's figure before it, added.
     */
    private BigDecimal scaleChange(String changeType, String fetchType, String yearNumber, String periodNumber, String holderNumber,
            String investeeNumber) {
        String field = orDefault(fetchType, InvFetchType.ShareScale.getNumber()).toLowerCase(java.util.Locale.ENGLISH);
        LocalDate end = periodEnd(yearNumber, periodNumber);
        LocalDate start = isMonth(periodNumber(periodNumber)) ? end.withDayOfMonth(1)
                : new java.sql.Date(PeriodUtils.calcStartAndEndDate(context.getModelId(), "FY" + end.getYear(), periodNumber(periodNumber))[0].getTime()).toLocalDate();
        BigDecimal before = BigDecimal.ZERO;
        BigDecimal change = BigDecimal.ZERO;
        for (DynamicObject row : holdings("", holderNumber, investeeNumber, end, field)) {
            BigDecimal figure = row.getBigDecimal(field) == null ? BigDecimal.ZERO : row.getBigDecimal(field);
            if (!row.getDate("investdate").before(java.sql.Date.valueOf(start)) && changeType.equals(row.getString("invchangetype.number"))) {
                change = change.add(figure.subtract(before));
            }
            before = figure;
        }
        return InvFetchType.InvestAmount.getNumber().equals(fetchType) ? change : change.movePointLeft(2);
    }

    /**
     * The cell of the cube (V) that the arguments name ("short number.member"), in the context's scenario, year and period
     * where they name none: the organisation placeholders HolderOrg and InvestOrg ($ in a draft) as the relation's shareholder
     * and investee, the currency placeholders as the currency of the holder, the investee (EC) or their parent (PC), or the
     * merge organisation (COMMONORGEC).
     */
    private BigDecimal cubeValue(List<String> args) {
        String modelNumber = MemberReader.findModelNumberById(context.getModelId());
        Map<String, String> dimensions = new HashMap<>(16);
        for (DynamicObject dimension : QueryServiceHelper.query("bcm_dimension", "number,shortnumber", new QFilter("model", "=", context.getModelId()).toArray())) {
            dimensions.put(dimension.getString("shortnumber"), dimension.getString("number"));
        }
        kd.bos.olap.dataSources.SelectCommandInfo select = new kd.bos.olap.dataSources.SelectCommandInfo();
        Map<String, String> cell = new java.util.LinkedHashMap<>(16);
        cell.put("Scenario", MemberReader.findScenaMemberById(modelNumber, context.getScenarioId()).getNumber());
        cell.put("Year", MemberReader.findFyMemberById(modelNumber, context.getFyId()).getNumber());
        cell.put("Period", MemberReader.findPeriodMemberById(modelNumber, context.getPeriodId()).getNumber());
        String position = null;
        for (String arg : args) {
            int dot = arg.indexOf('.');
            String dimension = dot < 0 ? null : dimensions.getOrDefault(arg.substring(0, dot), arg.substring(0, dot));
            if (arg.startsWith("FS.")) {
                position = arg.substring(dot + 1).replace("$", "");
            } else if (dimension != null) {
                cell.put(dimension, placeholder(modelNumber, arg.substring(dot + 1).replace("$", "")));
            }
        }
        if (position != null && cell.containsKey("Entity")) {
            // the fetch position (FS): the organisation's parent_child cube member under its direct parent or under the
            // common parent (the sheet's merge organisation)
            String org = cell.get("Entity");
            String parent = InvFsfetchType.COMMON_PARENT.getCode().equals(position)
                    ? MemberReader.findEntityMemberById(context.getModelId(), context.getMergeOrgId()).getNumber() : directParent(modelNumber, org);
            cell.put("Entity", parent + "_" + org);
        }
        for (Map.Entry<String, String> member : cell.entrySet()) {
            select.addFilter(member.getKey(), new String[] { member.getValue() });
        }
        select.addMeasures("FMONEY");
        Object value = kd.fi.bcm.business.serviceHelper.OlapServiceHelper.queryData(select, modelNumber).get("");
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    private String placeholder(String modelNumber, String member) {
        switch (member) {
            case "HolderOrg":
                return shareholder;
            case "InvestOrg":
                return investee;
            case "HOLDERORGEC":
                return MemberReader.findEntityMemberByNum(modelNumber, shareholder).getCurrency();
            case "INVESTORGEC":
                return MemberReader.findEntityMemberByNum(modelNumber, investee).getCurrency();
            case "HOLDERORGPC":
                return parentCurrency(modelNumber, shareholder);
            case "INVESTORGPC":
                return parentCurrency(modelNumber, investee);
            case "COMMONORGEC":
                return MemberReader.findEntityMemberById(context.getModelId(), context.getMergeOrgId()).getCurrency();
            default:
                return member;
        }
    }

    private static String parentCurrency(String modelNumber, String orgNumber) {
        String parent = directParent(modelNumber, orgNumber);
        return parent == null ? null : MemberReader.findEntityMemberByNum(modelNumber, parent).getCurrency();
    }

    private static String directParent(String modelNumber, String orgNumber) {
        String[] path = MemberReader.findEntityMemberByNum(modelNumber, orgNumber).getLongNumber().split("!");
        return path.length < 2 ? null : path[path.length - 2];
    }

    /** The shareholding rows (of the share case, the default one when none is named) up to the end, oldest first, with the fields. */
    private List<DynamicObject> holdings(String shareCase, String holderNumber, String investeeNumber, LocalDate end, String fields) {
        QFilter filter = new QFilter("model", "=", context.getModelId());
        filter.and(new QFilter("sharecase.number", "=", orDefault(shareCase, "defaultInvest")));
        filter.and(new QFilter("investdate", "<=", java.sql.Date.valueOf(end)));
        if (holderNumber != null) {
            filter.and(new QFilter("shareholder.number", "=", holderNumber)).and(new QFilter("investeecompany.number", "=", investeeNumber));
        }
        return QueryServiceHelper.query("bcm_invsharerela", "shareholder.number,investeecompany.number,investdate,invchangetype.number," + fields,
                filter.toArray(), "investdate");
    }

    /** Holder number -> investee number -> the latest share scale (a fraction of 1) of the default case up to the end. */
    private Map<String, Map<String, BigDecimal>> latestScales(LocalDate end) {
        Map<String, Map<String, BigDecimal>> scales = new HashMap<>(16);
        for (DynamicObject row : holdings("", null, null, end, "sharescale")) {
            BigDecimal scale = row.getBigDecimal("sharescale") == null ? BigDecimal.ZERO : row.getBigDecimal("sharescale").movePointLeft(2);
            scales.computeIfAbsent(row.getString("shareholder.number"), holder -> new HashMap<>(8)).put(row.getString("investeecompany.number"), scale);
        }
        return scales;
    }

    private BigDecimal chainScale(Map<String, Map<String, BigDecimal>> scales, String holderNumber, Set<String> passed) {
        BigDecimal sum = BigDecimal.ZERO;
        if (!passed.add(holderNumber)) {
            return sum;
        }
        for (Map.Entry<String, BigDecimal> held : scales.getOrDefault(holderNumber, new HashMap<>(0)).entrySet()) {
            sum = sum.add(held.getKey().equals(investee) ? held.getValue() : held.getValue().multiply(chainScale(scales, held.getKey(), passed)));
        }
        passed.remove(holderNumber);
        return sum;
    }

    private boolean isInGroup(IDNumberTreeNode merge, String orgNumber) {
        IDNumberTreeNode org = MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(context.getModelId()), orgNumber);
        return org != IDNumberTreeNode.NotFoundTreeNode && org.getLongNumber() != null
                && (org.getId() == merge.getId() || ("!" + org.getLongNumber() + "!").contains("!" + merge.getNumber() + "!"));
    }

    private static String holderTypeName(String number) {
        for (HolderTypeEnum type : HolderTypeEnum.values()) {
            if (type.getNumber().equals(number)) {
                return type.name();
            }
        }
        return HolderTypeEnum.direct.name();
    }

    private static boolean isCurrencyType(String currency) {
        for (InvCurrencyType type : InvCurrencyType.values()) {
            if (type.name().equals(currency) || type.getType().equals(currency)) {
                return true;
            }
        }
        return false;
    }

    /** The period named, else the context's period (its number). */
    private String periodNumber(String periodNumber) {
        DynamicObject period = !periodNumber.isEmpty() ? null
                : QueryServiceHelper.queryOne("bcm_periodmembertree", "number", new QFilter("id", "=", context.getPeriodId()).toArray());
        return !periodNumber.isEmpty() ? periodNumber : period == null ? "" : period.getString("number");
    }

    private static boolean isMonth(String periodNumber) {
        return periodNumber.startsWith("M_M");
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

    /** The last day of the context's period in its fiscal year (FYyyyy): of its month (M_Mnn), quarter (Q_Qn) or half year (HF_HFn), else of the year. */
    private LocalDate periodEnd() {
        return periodEnd("", "");
    }

    /** As periodEnd(), of the year and period named by their numbers where they are named. */
    private LocalDate periodEnd(String yearNumber, String periodNumber) {
        String year = !yearNumber.isEmpty() ? yearNumber
                : QueryServiceHelper.queryOne("bcm_fymembertree", "number", new QFilter("id", "=", context.getFyId()).toArray()).getString("number");
        String number = periodNumber(periodNumber);
        return new java.sql.Date(PeriodUtils.getPeriodLastDate(context.getModelId(), year, number).getTime()).toLocalDate();
    }

    private static String orDefault(String value, String otherwise) {
        return value == null || value.isEmpty() ? otherwise : value;
    }
}
