package kd.fi.bcm.business.convert.util;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;

public class ConvertServiceHelper {

    /**
     * Whether a converted cell shows its conversion formula: its account has a type and a rate type (exchange), and
     * the model has a standard conversion setting whose formula for that kind of account is set.
     */
    public static boolean checkCanDisplayFormula(long modelId, String accountType, String changeWay, String changeTypeMember, String exchange) {
        if (accountType == null || accountType.isEmpty() || exchange == null || exchange.isEmpty()) {
            return false;
        }
        kd.fi.bcm.business.convert.query.BaseConvertFormula base = ConvertSchemeServiceHelper.getBaseConvertFormula(modelId, 0L);
        return base.getBalance() != null || base.getProfitloss() != null || base.getRights() != null;
    }

    /**
     * The opening balance of the organisation's period: each balance-sheet cell (asset, liability and equity
     * accounts) of the scenario and currency at the end of the period before (ChangeType EndingBalance; the last
     * period of the year before for the first period) is written as the period's opening (ChangeType BOP); whether
     * any was written.
     */
    public static boolean generateBeginPeriodCarry(TemplateModel templateModel, Pair<Long,String> model, Pair<Long,String> entity, Pair<Long,String> year, Pair<Long,String> period, Pair<Long,String> scene, Pair<Long,String> currency) {
        kd.fi.bcm.business.convert.ctx.ReportCvtContext ctx = reportContext(model, entity, year, period, scene, currency);
        List<String> accounts = new java.util.ArrayList<>();
        kd.bos.orm.query.QFilter accountFilter = new kd.bos.orm.query.QFilter("model", "=", model.p1);
        accountFilter.and(new kd.bos.orm.query.QFilter("accounttype", "in", new String[]{kd.fi.bcm.common.enums.AccountTypeEnum.ASSET.index,
                kd.fi.bcm.common.enums.AccountTypeEnum.DEBT.index, kd.fi.bcm.common.enums.AccountTypeEnum.RIGHTS.index}));
        for (DynamicObject account : kd.bos.servicehelper.QueryServiceHelper.query("bcm_accountmembertree", "number", accountFilter.toArray())) {
            accounts.add(account.getString("number"));
        }
        if (accounts.isEmpty()) {
            return false;
        }
        String[] last = kd.fi.bcm.common.util.PeriodUtils.getLastPeriodIncludeYear(model.p2, year.p2, period.p2, false);
        Map<String, String> members = kd.fi.bcm.business.convert.convertor.LossOrCashFlowYDTGenCurrPeriod.fixedMembers(ctx);
        members.put("Year", last[0]);
        members.put("Period", last[1]);
        Map<String, java.math.BigDecimal> values = kd.fi.bcm.business.convert.convertor.LossOrCashFlowYDTGenCurrPeriod.cells(ctx, members,
                "EndingBalance", accounts, java.math.BigDecimal.ONE);
        if (values.isEmpty()) {
            return false;
        }
        Map<String, String> target = kd.fi.bcm.business.convert.convertor.LossOrCashFlowYDTGenCurrPeriod.fixedMembers(ctx);
        target.put("ChangeType", "BOP");
        kd.fi.bcm.business.convert.convertor.LossOrCashFlowYDTGenCurrPeriod.write(model.p2,
                kd.fi.bcm.business.convert.convertor.LossOrCashFlowYDTGenCurrPeriod.dimensions(ctx), values, target);
        return true;
    }

    /**
     * The organisation's period data in the change type its scenario does not take as input: current-period values
     * from year-to-date input, year-to-date values from current-period input (profit-and-loss and cash-flow accounts);
     * written when saveToOlap, else only whether there is data to generate.
     */
    public static boolean generateDataOfCurrPeriodOrYDT(TemplateModel templateModel, Pair<Long,String> model, Pair<Long,String> entity, Pair<Long,String> year, Pair<Long,String> period, Pair<Long,String> scene, Pair<Long,String> currency, boolean saveToOlap) {
        kd.fi.bcm.business.convert.ctx.ReportCvtContext ctx = reportContext(model, entity, year, period, scene, currency);
        kd.fi.bcm.common.enums.DChangeTypeEnum input = ctx.getScenarioInputChangType();
        if (kd.fi.bcm.common.enums.DChangeTypeEnum.YTD == input) {
            return kd.fi.bcm.business.convert.convertor.LossOrCashFlowYDTGenCurrPeriod.generate(ctx, "YTD", "CurrentPeriod",
                    java.math.BigDecimal.ONE.negate(), saveToOlap);
        } else if (kd.fi.bcm.common.enums.DChangeTypeEnum.CurrentPeriods == input) {
            return kd.fi.bcm.business.convert.convertor.LossOrCashFlowYDTGenCurrPeriod.generate(ctx, "CurrentPeriod", "YTD",
                    java.math.BigDecimal.ONE, saveToOlap);
        }
        return false;
    }

    private static kd.fi.bcm.business.convert.ctx.ReportCvtContext reportContext(Pair<Long,String> model, Pair<Long,String> entity, Pair<Long,String> year,
            Pair<Long,String> period, Pair<Long,String> scene, Pair<Long,String> currency) {
        kd.fi.bcm.business.convert.ctx.FixScopeParameter scope = new kd.fi.bcm.business.convert.ctx.FixScopeParameter();
        scope.addFixScope(kd.fi.bcm.common.enums.DimTypesEnum.ENTITY, kd.fi.bcm.business.convert.ctx.SimpleVo.newOne(entity.p2, entity.p1));
        scope.addFixScope(kd.fi.bcm.common.enums.DimTypesEnum.YEAR, kd.fi.bcm.business.convert.ctx.SimpleVo.newOne(year.p2, year.p1));
        scope.addFixScope(kd.fi.bcm.common.enums.DimTypesEnum.PERIOD, kd.fi.bcm.business.convert.ctx.SimpleVo.newOne(period.p2, period.p1));
        scope.addFixScope(kd.fi.bcm.common.enums.DimTypesEnum.SCENARIO, kd.fi.bcm.business.convert.ctx.SimpleVo.newOne(scene.p2, scene.p1));
        scope.addFixScope(kd.fi.bcm.common.enums.DimTypesEnum.CURRENCY, kd.fi.bcm.business.convert.ctx.SimpleVo.newOne(currency.p2, currency.p1));
        return new kd.fi.bcm.business.convert.ctx.ReportCvtContext(kd.fi.bcm.business.convert.ctx.SimpleVo.newOne(model.p2, model.p1),
                kd.fi.bcm.business.convert.ctx.SimpleVo.newOne(currency.p2, currency.p1), scope);
    }

    /**
     * The conversion path of an organisation in a year and period: the currencies in order, "EC" (its own currency)
     * read as the organisation's currency, a currency repeated next to itself dropped.
     */
    public static List<Pair<Long,String>> getCurrectCvtPath(List<Pair<Long,String>> cvtPaths, Long entityId, Long yearId, Long periodId) {
        DynamicObject org = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_entitymembertree", "currency.id,currency.number",
                new kd.bos.orm.query.QFilter("id", "=", entityId).toArray());
        List<Pair<Long,String>> path = new java.util.ArrayList<>(cvtPaths.size());
        for (Pair<Long,String> currency : cvtPaths) {
            Pair<Long,String> step = "EC".equals(currency.p2) && org != null && org.getString("currency.number") != null
                    ? Pair.onePair(org.getLong("currency.id"), org.getString("currency.number")) : currency;
            if (path.isEmpty() || !path.get(path.size() - 1).p2.equals(step.p2)) {
                path.add(step);
            }
        }
        return path;
    }

    /**
     * Converts the organisation's cube cells of the scenario, year and period along the currency path, one step after
     * the other: each cell held in the step's source currency is written in its target currency the way the report's
     * conversion formula shows it (CvtFormulaUtil): its amount times the rate its account's rate type names (cellRate),
     * read from the rate table (bcm_exchagerate, of the organisation's rate plan, of the scenario or of every scenario);
     * a cell whose account is not converted is not written. A step whose currencies have no rate row, or a cell whose
     * rate is not kept, is told and stops the conversion, nothing of the step written. By the standard setting's audit
     * trail choice (convertmodel "1") every cell is written under its conversion audit trail member, else ("2") under its
     * own. Then the conversion differences effective in the period are applied (applyDifferences). What the organisation's
     * conversion before wrote into the step's target currency is emptied first (clearConverted). The messages.
     */
    public static Set<String> convertByPath(List<Pair<Long,String>> cvtPaths, Pair<Long,String> model, Pair<Long,String> entity,
            Pair<Long,String> year, Pair<Long,String> period, Pair<Long,String> scenario) {
        Set<String> errors = new java.util.LinkedHashSet<>();
        List<String> dims = new java.util.ArrayList<>();
        for (DynamicObject dim : kd.bos.servicehelper.QueryServiceHelper.query("bcm_dimension", "number",
                new kd.bos.orm.query.QFilter("model", "=", model.p1).toArray())) {
            dims.add(dim.getString("number"));
        }
        kd.fi.bcm.business.convert.query.BaseConvertFormula base = ConvertSchemeServiceHelper.getBaseConvertFormula(model.p1, scenario.p1);
        DynamicObject setting = ConvertSchemeServiceHelper.baseSetting(model.p1, scenario.p1, "convertmodel");
        boolean byAuditTrail = setting != null && "1".equals(setting.getString("convertmodel")) && dims.contains("AuditTrail");
        String auditTrail = byAuditTrail ? base.getConvertAudittrial() : null;
        if (byAuditTrail && auditTrail == null) {
            errors.add(kd.bos.dataentity.resource.ResManager.loadKDString("请选择按指定审计线索执行折算的成员。", "ConvertSettingPlugin_11", "fi-bcm-formplugin"));
            return errors;
        }
        Map<String, String[]> accounts = new java.util.HashMap<>();
        for (int step = 1; step < cvtPaths.size() && errors.isEmpty(); step++) {
            Pair<Long,String> from = cvtPaths.get(step - 1);
            Pair<Long,String> to = cvtPaths.get(step);
            if (rate(model.p1, entity.p1, scenario.p1, year.p1, period.p1, from.p1, to.p1, "id") == null) {
                errors.add(String.format(kd.bos.dataentity.resource.ResManager.loadKDString("没有维护%1$s到%2$s的汇率。",
                        "ConvertServiceHelper_0", "fi-bcm-business"), from.p2, to.p2));
                break;
            }
            Map<String, java.math.BigDecimal> rates = new java.util.HashMap<>();
            Map<Map<String, String>, java.math.BigDecimal> converted = new java.util.LinkedHashMap<>();
            kd.bos.olap.dataSources.SelectCommandInfo select = new kd.bos.olap.dataSources.SelectCommandInfo();
            select.addDims(dims.toArray(new String[0]));
            select.addMeasures("FMONEY");
            select.addFilter("Entity", new String[]{entity.p2});
            select.addFilter("Scenario", new String[]{scenario.p2});
            select.addFilter("Year", new String[]{year.p2});
            select.addFilter("Period", new String[]{period.p2});
            select.addFilter("Currency", new String[]{from.p2});
            for (Map.Entry<String, Object> cell : kd.fi.bcm.business.serviceHelper.OlapServiceHelper.queryData(select, model.p2).entrySet()) {
                String[] members = cell.getKey().split("\\|", -1);
                Map<String, String> target = new java.util.LinkedHashMap<>();
                for (int i = 0; i < dims.size(); i++) {
                    if (!"null".equals(members[i])) {
                        target.put(dims.get(i), members[i]);
                    }
                }
                String[] kind = accounts.computeIfAbsent(target.get("Account") + "|" + target.get("ChangeType"),
                        key -> cellRate(model.p1, target.get("Account"), target.get("ChangeType"), base));
                if (kind.length == 0) {
                    continue;
                }
                java.math.BigDecimal rate = rates.containsKey(kind[0]) ? rates.get(kind[0]) : rate(model.p1, entity.p1, scenario.p1, year.p1, period.p1, from.p1, to.p1, kind[0]);
                rates.put(kind[0], rate);
                if (rate == null) {
                    errors.add(String.format(kd.bos.dataentity.resource.ResManager.loadKDString("没有维护%1$s到%2$s的%3$s。", "ConvertServiceHelper_2",
                            "fi-bcm-business"), from.p2, to.p2, kind[1]));
                    continue;
                }
                target.put("Currency", to.p2);
                if (auditTrail != null) {
                    target.put("AuditTrail", auditTrail);
                }
                java.math.BigDecimal value = cell.getValue() == null ? null : new java.math.BigDecimal(cell.getValue().toString()).multiply(rate);
                converted.put(target, value == null || converted.get(target) == null ? value : value.add(converted.get(target)));
            }
            if (errors.isEmpty()) {
                List<Map<String, String>> written = new java.util.ArrayList<>(converted.keySet());
                com.alibaba.fastjson.JSONObject record = clearConverted(model, entity, year, period, scenario, to.p2);
                converted.forEach((cell, value) -> save(model.p2, cell, value));
                if (step == cvtPaths.size() - 1) {
                    written.addAll(applyDifferences(model, year, period, scenario, cvtPaths.get(0).p2, to.p2, dims, converted.keySet(), base, errors));
                }
                record.put(to.p2, written);
                kd.fi.bcm.business.mergecontrol.MergeControlHelper.setStatus(FixedItem.newOne(kd.fi.bcm.business.model.SimpleItem.newOne(model.p1, model.p2),
                        kd.fi.bcm.business.model.SimpleItem.newOne(scenario.p1, scenario.p2), kd.fi.bcm.business.model.SimpleItem.newOne(year.p1, year.p2),
                        kd.fi.bcm.business.model.SimpleItem.newOne(period.p1, period.p2)), entity.p1, "cvtcells", record.toJSONString());
            }
        }
        return errors;
    }

    /**
     * The cells that the organisation's last conversion into the currency wrote in the scenario, year and period, emptied. Each
     * conversion keeps them beside its conversion status (bcm_mergecontrolstatus.cvtcells: target currency -> the cells'
     * members); the record, the currency's cells left out.
     */
    private static com.alibaba.fastjson.JSONObject clearConverted(Pair<Long,String> model, Pair<Long,String> entity, Pair<Long,String> year,
            Pair<Long,String> period, Pair<Long,String> scenario, String currency) {
        DynamicObject status = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_mergecontrolstatus", "cvtcells", new kd.fi.bcm.common.util.QFBuilder("model", "=", model.p1)
                .add("scenario", "=", scenario.p1).add("year", "=", year.p1).add("period", "=", period.p1).add("entity", "=", entity.p1).toArray());
        com.alibaba.fastjson.JSONObject record = status == null || status.getString("cvtcells") == null ? new com.alibaba.fastjson.JSONObject()
                : com.alibaba.fastjson.JSON.parseObject(status.getString("cvtcells"));
        for (Object cell : record.containsKey(currency) ? (List<?>) record.remove(currency) : java.util.Collections.emptyList()) {
            Map<String, String> members = new java.util.LinkedHashMap<>();
            ((Map<?, ?>) cell).forEach((dimension, member) -> members.put(String.valueOf(dimension), String.valueOf(member)));
            save(model.p2, members, null);
        }
        return record;
    }

    /**
     * The conversion differences of the model (bcm_convertdiffentity, enabled, by priority) that apply to the scenario (its
     * scenario rows, else its scenario) and are effective in the year and period (ConvertDifferenceHandle.isApply), applied
     * after the conversion: each one's right side, its V(...) cells of the organisation read in the currency before the
     * conversion (C.CvtBefore) or after it (C.CvtAfter, and where it names none), is written into the cell of its left side
     * in the currency after the conversion, under the standard setting's conversion difference audit trail, with the other
     * members of the converted cells (process, change type and the rest besides account and audit trail), once for each
     * combination of them, as the right side is read. Its range, templates and source check formula are not read. The cells
     * written.
     */
    private static List<Map<String, String>> applyDifferences(Pair<Long,String> model, Pair<Long,String> year, Pair<Long,String> period,
            Pair<Long,String> scenario, String before, String after, List<String> dims, java.util.Collection<Map<String, String>> converted,
            kd.fi.bcm.business.convert.query.BaseConvertFormula base, Set<String> errors) {
        List<Map<String, String>> written = new java.util.ArrayList<>();
        Set<Map<String, String>> slices = new java.util.LinkedHashSet<>();
        for (Map<String, String> cell : converted) {
            Map<String, String> slice = new java.util.LinkedHashMap<>(cell);
            slice.remove("Account");
            slice.remove("AuditTrail");
            slices.add(slice);
        }
        List<Long> years = kd.fi.bcm.business.dimension.helper.DimensionServiceHelper.getYearIdsByModel(model.p1);
        Map<String, String> short2Number = kd.fi.bcm.common.cache.MemberReader.getDimensionShortNumber2NumberMap(model.p2);
        for (DynamicObject difference : kd.bos.servicehelper.BusinessDataServiceHelper.load("bcm_convertdiffentity", "id,scenario,leftformula,rightformula,"
                + "scenarios.scenariomeb,scenarios.isexcept,effective.effectiveyear,effective.effectiveperiod,effective.applytype,effective.yearscope",
                new kd.fi.bcm.common.util.QFBuilder("model", "=", model.p1).add("status", "=", "1").toArray(), "priority")) {
            boolean scene = difference.getDynamicObjectCollection("scenarios").isEmpty() ? scenario.p1.equals(idOf(difference.get("scenario")))
                    : difference.getDynamicObjectCollection("scenarios").stream().anyMatch(row -> scenario.p1.equals(idOf(row.get("scenariomeb"))) && !"1".equals(row.getString("isexcept")));
            if (!scene || !kd.fi.bcm.business.convert.convertor.ConvertDifferenceHandle.isApply(year.p1, period.p1, difference.getDynamicObjectCollection("effective"), years)) {
                continue;
            }
            if (dims.contains("AuditTrail") && base.getCvtDiffAudittrial() == null) {
                errors.add(kd.bos.dataentity.resource.ResManager.loadKDString("请选择折算差成员。", "ConvertSettingPlugin_12", "fi-bcm-formplugin"));
                return written;
            }
            for (Map<String, String> slice : slices) {
                Map<String, String> cell = new java.util.LinkedHashMap<>(slice);
                java.math.BigDecimal value = kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper.calculate(model.p2, cell,
                        difference.getString("rightformula").replace("\"C.CvtBefore\"", "\"C." + before + "\"").replace("\"C.CvtAfter\"", "\"C." + after + "\""));
                for (kd.fi.bcm.business.formula.model.IFormula left : new kd.fi.bcm.business.formula.express.ExpressParser().parse(difference.getString("leftformula"), null).p2) {
                    for (kd.fi.bcm.business.formula.param.ParamItem param : left.getParamList()) {
                        String[] member = param.toString().trim().split("\\.", 2);
                        if (member.length == 2 && !member[0].startsWith("@")) {
                            cell.put(short2Number.getOrDefault(member[0], member[0]), member[1]);
                        }
                    }
                }
                cell.put("Currency", after);
                if (dims.contains("AuditTrail")) {
                    cell.put("AuditTrail", base.getCvtDiffAudittrial());
                }
                save(model.p2, cell, value);
                written.add(cell);
            }
        }
        return written;
    }

    private static Long idOf(Object value) {
        Object id = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        return id == null || String.valueOf(id).isEmpty() ? 0L : Long.valueOf(String.valueOf(id));
    }

    private static void save(String modelNumber, Map<String, String> cell, java.math.BigDecimal value) {
        kd.fi.bcm.business.olap.OlapSaveBuilder save = new kd.fi.bcm.business.olap.OlapSaveBuilder(modelNumber);
        save.setCrossDimensions(cell.keySet().toArray(new String[0]));
        save.setMeasures(new String[]{"FMONEY"});
        save.setSourceEnum(kd.fi.bcm.common.enums.OlapSourceEnum.A1);
        save.setCellSet(java.util.Collections.singletonList(Pair.onePair(cell.values().toArray(new String[0]), (Object) value)));
        save.doSave();
    }

    /**
     * The rate column (of bcm_exchagerate) and the rate's name of a cell's conversion, as CvtFormulaUtil shows its formula:
     * none (empty) when no formula shows, that is when the account is not converted (rate type 不折算 or none) or the
     * standard setting has no formula for the account's type; else by the account's rate type (exchange) and, for early-year
     * adjustments (the change type's change way 4), its BOY rate: period-end (periodend; BOY beginyear), average (average;
     * boyaveragerate), custom (userdefine; boyuserdefinedrate), user-defined rate N (userdefinedrateN), a rate account's
     * number (its column, as the rate formulas read it; BOY the BOY account's), historical (no column: no rate is kept).
     * A cell of an account the model does not hold has no rate type: the period-end rate.
     */
    static String[] cellRate(long modelId, String accountNumber, String changeTypeNumber, kd.fi.bcm.business.convert.query.BaseConvertFormula base) {
        DynamicObject account = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_accountmembertree", "accounttype,exchange",
                new kd.fi.bcm.common.util.QFBuilder("model", "=", modelId).add("number", "=", accountNumber).toArray());
        if (account == null) {
            return new String[]{"periodend", kd.fi.bcm.common.enums.ExchangeEnum.TERMINAL.getName()};
        }
        String accountType = account.getString("accounttype");
        String exchange = account.getString("exchange");
        if (!checkCanDisplayFormula(modelId, accountType, null, changeTypeNumber, exchange) || formulaOf(accountType, changeTypeNumber, base) == null) {
            return new String[0];
        }
        DynamicObject changeType = changeTypeNumber == null ? null : kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_changetypemembertree", "changeway",
                new kd.fi.bcm.common.util.QFBuilder("model", "=", modelId).add("number", "=", changeTypeNumber).toArray());
        boolean boy = changeType != null && kd.fi.bcm.common.enums.ChangewayEnum.EARLYYEARADJUST.index.equals(changeType.getString("changeway"));
        kd.fi.bcm.common.enums.ExchangeEnum kind = kd.fi.bcm.common.enums.ExchangeEnum.getExchangeEnumByIndex(exchange);
        if (kind == null) {
            String number = boy ? "BOY" + exchange : exchange;
            DynamicObject rateAccount = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_accountmembertree", "name",
                    new kd.fi.bcm.common.util.QFBuilder("model", "=", modelId).add("number", "=", number).toArray());
            return new String[]{kd.fi.bcm.business.exchangeRate.ExchageRateServiceHelper.rateColumn(number), rateAccount == null ? number : rateAccount.getString("name")};
        }
        switch (kind) {
            case NONE:
                return new String[0];
            case TERMINAL:
                return boy ? new String[]{"beginyear", "年初汇率"} : new String[]{"periodend", kind.getName()};
            case AVERAGE:
                return boy ? new String[]{"boyaveragerate", "年初" + kind.getName()} : new String[]{"average", kind.getName()};
            case CUSTOM:
                return boy ? new String[]{"boyuserdefinedrate", "年初" + kind.getName()} : new String[]{"userdefine", kind.getName()};
            case ONE:
                return new String[]{"", kind.getName()};
            default:
                return new String[]{kind.getCvtFactor().toLowerCase(java.util.Locale.ENGLISH), kind.getName()};
        }
    }

    /** The standard setting's formula of an account type (CvtFormulaUtil.getFormulaByAccType): profit and loss on CurrentPeriod PROFITLOSS3. */
    private static kd.fi.bcm.common.enums.ConvertFormulaEnum formulaOf(String accountType, String changeTypeNumber, kd.fi.bcm.business.convert.query.BaseConvertFormula base) {
        kd.fi.bcm.common.enums.AccountTypeEnum type = kd.fi.bcm.common.enums.AccountTypeEnum.getEnum(accountType);
        if (type == kd.fi.bcm.common.enums.AccountTypeEnum.LOSS || type == kd.fi.bcm.common.enums.AccountTypeEnum.CASHFLOW) {
            return "CurrentPeriod".equals(changeTypeNumber) ? kd.fi.bcm.common.enums.ConvertFormulaEnum.PROFITLOSS3
                    : kd.fi.bcm.common.enums.ConvertFormulaEnum.getConvertFormulaByIndex(base.getProfitloss());
        }
        return type == null ? null : kd.fi.bcm.common.enums.ConvertFormulaEnum.getConvertFormulaByIndex(
                type == kd.fi.bcm.common.enums.AccountTypeEnum.RIGHTS ? base.getRights() : base.getBalance());
    }

    /**
     * A rate of a currency pair in the organisation's rate plan (ExchangeQueryHelper.orgPlanRateFilter), the scenario's own
     * before the one of every scenario (0): the column's value (id: the row's), null when none is kept (or 0), or when the
     * column is none of the rate table's.
     */
    private static java.math.BigDecimal rate(long modelId, Long orgId, Long scenarioId, Long yearId, Long periodId, Long sourceId, Long targetId, String column) {
        if (!"id".equals(column) && !kd.fi.bcm.business.exchangeRate.ExchangeRateShareSceneHelper.getAllrateColumns(modelId, new String[]{"periodend",
                "average", "userdefine", "beginyear", "boyaveragerate", "boyuserdefinedrate"}).contains(column)) {
            return null;
        }
        for (DynamicObject rate : kd.bos.servicehelper.QueryServiceHelper.query("bcm_exchagerate", column, new kd.bos.orm.query.QFilter[]{
                kd.fi.bcm.business.convert.query.ExchangeQueryHelper.orgPlanRateFilter(modelId, scenarioId, orgId, yearId, periodId), new kd.bos.orm.query.QFilter("scene", "in", new Long[]{scenarioId, 0L}),
                new kd.bos.orm.query.QFilter("fy", "=", yearId), new kd.bos.orm.query.QFilter("period", "=", periodId),
                new kd.bos.orm.query.QFilter("source", "=", sourceId), new kd.bos.orm.query.QFilter("target", "=", targetId)}, "scene desc")) {
            if (rate.getBigDecimal(column) != null && rate.getBigDecimal(column).signum() != 0) {
                return rate.getBigDecimal(column);
            }
        }
        return null;
    }

    /** The conversion path of the item's organisation (the one a task set, else its entity): orgConvertPath. */
    public static PairList<Long,String> getOrgConvertPath(FixedItem fixedItem) {
        Long orgId = fixedItem.getOrg() instanceof kd.fi.bcm.business.model.SimpleItem
                ? ((kd.fi.bcm.business.model.SimpleItem) fixedItem.getOrg()).getId() : fixedItem.getEntityId();
        return orgConvertPath(orgId, fixedItem.getFyId(), fixedItem.getPeriodId());
    }

    /**
     * An organisation's conversion path in a year and period: its own currency, then its parent's, as (id, number);
     * an organisation or parent without a currency is refused (OrgCurrencyServiceHelper).
     */
    static PairList<Long,String> orgConvertPath(Long orgId, Long yearId, Long periodId) {
        DynamicObject own = kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(orgId, yearId, periodId);
        DynamicObject parent = kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper.getParentCurrencyDynByIdThrow(orgId, yearId, periodId);
        PairList<Long,String> path = new PairList<>();
        path.addPair(own.getLong("id"), own.getString("number"));
        path.addPair(parent.getLong("id"), parent.getString("number"));
        return path;
    }

    /**
     * The conversion service of the merge control: converts the organisation of a context given as JSON
     * (ExecuteContext.toString) along its currency path (convertByPath), sets its conversion status to converted
     * (pccalculatestatus B) and ends the run's progress record; the errors as text, or null.
     */
    public static String convertByContext(String contextJson) {
        com.alibaba.fastjson.JSONObject ctx = com.alibaba.fastjson.JSON.parseObject(contextJson);
        FixedItem item = kd.fi.bcm.business.mergecontrol.MergeControlHelper.fixedItemOf(ctx);
        List<Pair<Long,String>> path = new java.util.ArrayList<>(4);
        com.alibaba.fastjson.JSONArray steps = ctx.getJSONArray("nowPaths");
        for (int i = 0; steps != null && i < steps.size(); i++) {
            path.add(Pair.onePair(steps.getJSONObject(i).getLong("p1"), steps.getJSONObject(i).getString("p2")));
        }
        kd.fi.bcm.common.model.ResultBox result = kd.fi.bcm.common.model.ResultBox.of();
        if (path.size() < 2) {
            result.addError(String.format(kd.bos.dataentity.resource.ResManager.loadKDString("组织 %s 没有可折算的币种路径。", "ConvertServiceHelper_1", "fi-bcm-business"), item.getEntityNum()));
        } else {
            convertByPath(path, Pair.onePair(item.getModelId(), item.getModelNum()), Pair.onePair(item.getEntityId(), item.getEntityNum()),
                    Pair.onePair(item.getFyId(), item.getFyNum()), Pair.onePair(item.getPeriodId(), item.getPeriodNum()),
                    Pair.onePair(item.getScenarioId(), item.getScenarioNum())).forEach(result::addError);
        }
        if (result.isSuccess()) {
            kd.fi.bcm.business.mergecontrol.MergeControlHelper.setStatus(item, item.getEntityId(), "pccalculatestatus", "B");
        }
        kd.fi.bcm.business.mergecontrol.MergeControlService.finishProgress(ctx.getLong("progressId"), result);
        return result.isSuccess() ? null : result.getMessageText();
    }

    /**
     * The user-defined rate of the first user-defined conversion formula (bcm_userdefcvtformula rows grouped by
     * priority, lowest first) that applies to the organisation and the scope: each of its member rows (dimensionnum,
     * membernum) names the organisation for Entity, or a member of the scope for another dimension. The rate is the
     * user-defined rate account its formula text names (e.g. UserdefinedRate1); null when no formula applies.
     */
    public static String getUserDefindedRateNumber(List<Pair<Long,String>> cvtPaths, Pair<Long,String> model, Pair<Long,String> entity, Pair<Long,String> year, Pair<Long,String> period, Pair<Long,String> scenario, Map<String,String[]> scopeMap, Map<Integer,List<DynamicObject>> seqUserDefGroupNotFilter) {
        java.util.regex.Pattern rate = java.util.regex.Pattern.compile("(?i)(BOY)?UserdefinedRate\\d*");
        for (List<DynamicObject> formulas : new java.util.TreeMap<>(seqUserDefGroupNotFilter).values()) {
            for (DynamicObject formula : formulas) {
                boolean applies = true;
                for (DynamicObject member : formula.getDynamicObjectCollection("entryentity")) {
                    String dimension = member.getString("dimensionnum");
                    String[] scope = "Entity".equals(dimension) ? new String[]{entity.p2} : scopeMap.get(dimension);
                    applies &= scope == null || java.util.Arrays.asList(scope).contains(member.getString("membernum"));
                }
                java.util.regex.Matcher matcher = rate.matcher(String.valueOf(formula.get("cvtformulaechoed")));
                if (applies && matcher.find()) {
                    return matcher.group();
                }
            }
        }
        return null;
    }

    public static boolean isSingleOrgConvert(String cvtScope) {
        // Conversion scope codes (chosen, as no caller shows them): "1" the current organisation only, "2" it with the organisations below it.
        return cvtScope == null || cvtScope.isEmpty() || "1".equals(cvtScope);
    }
}
