package kd.fi.bcm.business.convert.convertor;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.ctx.ICvtContext;
import kd.fi.bcm.business.convert.ctx.ReportCvtContext;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.olap.OlapSaveBuilder;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.AccountTypeEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.util.PeriodUtils;

/**
 * A scenario whose data is put in year-to-date: the profit-and-loss and cash-flow cells of the context's
 * organisation, year, period, scenario and currency get their current-period value (ChangeType CurrentPeriod), the
 * year-to-date value less the one of the period before in the same year (the first period's is its year-to-date).
 */
public class LossOrCashFlowYDTGenCurrPeriod {

    static final String YTD = "YTD";
    static final String CURRENT_PERIOD = "CurrentPeriod";

    private final ICvtContext ctx;
    /** The caller's direction (1: the data of a report). */
    private final int direction;

    public LossOrCashFlowYDTGenCurrPeriod(ICvtContext ctx, int direction) {
        this.ctx = ctx;
        this.direction = direction;
    }

    /** Whether cells were generated. */
    public boolean generate() {
        return direction != 0 && generate((ReportCvtContext) ctx, YTD, CURRENT_PERIOD, BigDecimal.ONE.negate(), true);
    }

    /**
     * Writes the "to" change type of each profit-and-loss and cash-flow cell of the context's period: its "from"
     * value plus the sign times the year-to-date value of the period before in the same year; only tells whether
     * there is something to write when save is false.
     */
    public static boolean generate(ReportCvtContext ctx, String from, String to, BigDecimal lastSign, boolean save) {
        if (ctx.isWillBeNotConvert()) {
            return false;
        }
        String cube = ctx.getModel().getNumber();
        List<String> accounts = new ArrayList<>();
        QFilter accountFilter = new QFilter("model", "=", ctx.getModel().getId());
        accountFilter.and(new QFilter("accounttype", "in", new String[] {AccountTypeEnum.LOSS.index, AccountTypeEnum.CASHFLOW.index}));
        for (DynamicObject account : QueryServiceHelper.query("bcm_accountmembertree", "number", accountFilter.toArray())) {
            accounts.add(account.getString("number"));
        }
        if (accounts.isEmpty()) {
            return false;
        }
        Map<String, String> fixed = fixedMembers(ctx);
        Map<String, BigDecimal> values = cells(ctx, fixed, from, accounts, BigDecimal.ONE);
        String last = PeriodUtils.getLastPeriod(cube, fixed.get("Period"), false).orElse(null);
        if (last != null) {
            Map<String, String> lastMembers = new LinkedHashMap<>(fixed);
            lastMembers.put("Period", last);
            cells(ctx, lastMembers, YTD, accounts, lastSign).forEach((cell, value) -> values.merge(cell, value, BigDecimal::add));
        }
        if (values.isEmpty() || !save) {
            return !values.isEmpty();
        }
        Map<String, String> target = new LinkedHashMap<>(fixed);
        target.put("ChangeType", to);
        write(cube, dimensions(ctx), values, target);
        return true;
    }

    /** Writes each cell under its members, those given (year, period, change type) put in. */
    public static void write(String cube, List<String> dims, Map<String, BigDecimal> values, Map<String, String> members) {
        values.forEach((cell, value) -> {
            String[] cellMembers = cell.split("\\|", -1);
            Map<String, String> target = new LinkedHashMap<>(16);
            for (int i = 0; i < dims.size(); i++) {
                if (!"null".equals(cellMembers[i])) {
                    target.put(dims.get(i), cellMembers[i]);
                }
            }
            target.putAll(members);
            OlapSaveBuilder builder = new OlapSaveBuilder(cube);
            builder.setCrossDimensions(target.keySet().toArray(new String[0]));
            builder.setMeasures(new String[] {"FMONEY"});
            builder.setSourceEnum(OlapSourceEnum.A1);
            builder.setCellSet(Collections.singletonList(Pair.onePair(target.values().toArray(new String[0]), (Object) value)));
            builder.doSave();
        });
    }

    /** Dimension number -> member of the context's fixed dimensions (organisation, year, period, scenario, currency). */
    public static Map<String, String> fixedMembers(ReportCvtContext ctx) {
        Map<String, String> fixed = new LinkedHashMap<>(8);
        for (Map.Entry<String, SimpleVo> scope : ctx.getFixScopeParameter().getFixScopes().entrySet()) {
            fixed.put(scope.getKey(), scope.getValue().getNumber());
        }
        return fixed;
    }

    /** The model's dimensions in the order of the cube's cell keys. */
    public static List<String> dimensions(ReportCvtContext ctx) {
        List<String> dims = new ArrayList<>();
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "number", new QFilter("model", "=", ctx.getModel().getId()).toArray(), "dseq")) {
            dims.add(dim.getString("number"));
        }
        if (!dims.contains("ChangeType")) {
            dims.add("ChangeType");
        }
        return dims;
    }

    /**
     * The cells of a change type under the members given (key: the members of every dimension, "|"-joined, year,
     * period and change type blanked), times the sign; of the accounts given, or of every account when none are given.
     */
    public static Map<String, BigDecimal> cells(ReportCvtContext ctx, Map<String, String> members, String changeType, List<String> accounts,
            BigDecimal sign) {
        List<String> dims = dimensions(ctx);
        SelectCommandInfo select = new SelectCommandInfo();
        select.addDims(dims.toArray(new String[0]));
        select.addMeasures("FMONEY");
        members.forEach((dim, member) -> select.addFilter(dim, new String[] {member}));
        select.addFilter("ChangeType", new String[] {changeType});
        if (accounts != null) {
            select.addFilter("Account", accounts.toArray(new String[0]));
        }
        for (Map.Entry<String, Pair<String, String[]>> scope : ctx.getScopes().entrySet()) {
            if (!"Account".equals(scope.getKey()) && !"ChangeType".equals(scope.getKey())) {
                select.addFilter(scope.getKey(), scope.getValue().p2);
            }
        }
        Map<String, BigDecimal> values = new LinkedHashMap<>(16);
        for (Map.Entry<String, Object> cell : OlapServiceHelper.queryData(select, ctx.getModel().getNumber()).entrySet()) {
            if (cell.getValue() != null) {
                String[] cellMembers = cell.getKey().split("\\|", -1);
                cellMembers[dims.indexOf("Year")] = "";
                cellMembers[dims.indexOf("Period")] = "";
                cellMembers[dims.indexOf("ChangeType")] = "";
                values.put(String.join("|", cellMembers), new BigDecimal(cell.getValue().toString()).multiply(sign));
            }
        }
        return values;
    }
}
