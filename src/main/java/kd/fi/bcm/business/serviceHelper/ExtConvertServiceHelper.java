package kd.fi.bcm.business.serviceHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.extdata.ExtFieldMappedService;
import kd.fi.bcm.business.innertrade.model.IntrMergeParam;
import kd.fi.bcm.common.IntrConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.model.ResultBox;

public class ExtConvertServiceHelper {

    public static void clearExtGroupCache(Long modelId, long groupId) {
        // Extension groups are read from storage on every use here: no cache is kept to clear.
    }

    public static void clearExtModelCache(long extmodelid) {
        // Extension models are read from storage on every use here: no cache is kept to clear.
    }

    public static void clearStandardCvtPlanAuditTrail(long modelId) {
        // Standard conversion plans are read from storage on every use here: no cache is kept to clear.
    }

    /**
     * Converts the extension data of the context's organisation, scenario, year and period from the first currency
     * of its path into the last, for each extension model of the context's model marked for conversion (isconvert):
     * the model's rows of the last currency are replaced by copies of the first currency's rows whose numeric fields
     * are multiplied by the period-end rate of the model's rate table (of the organisation's rate plan, the scenario's
     * own rate or the shared one). A model with rows to convert but no rate for the path gets an error in the box. Nothing in the callers tells
     * a run with data (withData) from one without: both convert the stored rows.
     */
    public static ResultBox convertExtModels(ExecuteContext ctx, boolean withData) {
        ResultBox box = ResultBox.of();
        if (ctx == null || ctx.getModel() == null || ctx.getNowPaths() == null || ctx.getNowPaths().size() < 2) {
            return box;
        }
        Long modelId = ctx.getModel().id;
        Pair<Long,String> fromCurrency = ctx.getNowPaths().get(0);
        Pair<Long,String> toCurrency = ctx.getNowPaths().get(ctx.getNowPaths().size() - 1);
        for (DynamicObject ext : QueryServiceHelper.query("bcm_extendsmodel", "id,number,extendsgroup.number,extendsgroup.grouptype",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("isconvert", "=", Boolean.TRUE)})) {
            ExtRows extRows = new ExtRows(ext, modelId, ctx.getModel().number, ctx.getOrg().number, ctx.getScenario().number,
                    ctx.getFy().number, ctx.getPeriod().number);
            DynamicObject[] rows = extRows.load(fromCurrency.p2);
            if (rows.length == 0) {
                continue;
            }
            BigDecimal rate = periodEndRate(modelId, ctx.getOrg().id, ctx.getScenario().id, ctx.getFy().id, ctx.getPeriod().id, fromCurrency, toCurrency);
            if (rate == null) {
                box.addError(String.format(ResManager.loadKDString("没有维护%1$s到%2$s的汇率。", "ExtConvertServiceHelper_0",
                        "fi-bcm-business"), fromCurrency.p2, toCurrency.p2) + " (" + ext.getString("number") + ")");
                continue;
            }
            extRows.replaceConverted(rows, amountFields(ext.getLong("id")), toCurrency.p2, rate, "bcm_ext_convert");
        }
        return box;
    }

    /**
     * Converts the inner-trade rows kept for the parameters' template, org, scenario, year and period in the
     * first currency of the path into its last: the rows of the last currency are replaced by copies of the
     * first currency's rows whose numeric fields are multiplied by the period-end rate of the model's rate
     * table (bcm_exchagerate, of the organisation's rate plan, the scenario's own rate or the shared one). A path without a rate is refused.
     */
    public static void convertIntrMergeData(Pair<Long,String> fromCurrency, Pair<Long,String> toCurrency, IntrMergeParam intrMergeParam) {
        DynamicObject tmpl = QueryServiceHelper.queryOne("bcm_papertemplate", "mergenode.id",
                new QFilter[]{new QFilter("id", "=", intrMergeParam.getTemplateId())});
        long extModelId = tmpl == null ? 0L : tmpl.getLong("mergenode.id");
        DynamicObject ext = QueryServiceHelper.queryOne("bcm_extendsmodel", "number,extendsgroup.number,extendsgroup.grouptype",
                new QFilter[]{new QFilter("id", "=", extModelId)});
        if (ext == null) {
            return;
        }
        Long modelId = intrMergeParam.getModel().p1;
        BigDecimal rate = periodEndRate(modelId, intrMergeParam.getEntity().p1, intrMergeParam.getScenario().p1, intrMergeParam.getYear().p1, intrMergeParam.getPeriod().p1,
                fromCurrency, toCurrency);
        if (rate == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("没有维护%1$s到%2$s的汇率。", "ExtConvertServiceHelper_0",
                    "fi-bcm-business"), fromCurrency.p2, toCurrency.p2));
        }
        ExtRows extRows = new ExtRows(ext, modelId, intrMergeParam.getModel().p2, intrMergeParam.getEntity().p2,
                intrMergeParam.getScenario().p2, intrMergeParam.getYear().p2, intrMergeParam.getPeriod().p2);
        extRows.replaceConverted(extRows.load(fromCurrency.p2), amountFields(extModelId), toCurrency.p2, rate, "bcm_intr_convert");
    }

    /**
     * The period-end rate from one currency to another in the model's rate table, of the organisation's rate plan
     * (ExchangeQueryHelper.orgPlanRateFilter), the scenario's own before the shared one; null when none is kept.
     */
    private static BigDecimal periodEndRate(Long modelId, Long orgId, Long scenarioId, Long yearId, Long periodId, Pair<Long,String> fromCurrency,
            Pair<Long,String> toCurrency) {
        List<DynamicObject> rates = QueryServiceHelper.query("bcm_exchagerate", "periodend", new QFilter[]{
                kd.fi.bcm.business.convert.query.ExchangeQueryHelper.orgPlanRateFilter(modelId, scenarioId, orgId, yearId, periodId), new QFilter("scene", "in", new Long[]{scenarioId, 0L}),
                new QFilter("fy", "=", yearId), new QFilter("period", "=", periodId),
                new QFilter("source", "=", fromCurrency.p1), new QFilter("target", "=", toCurrency.p1)}, "scene desc");
        return rates.isEmpty() ? null : rates.get(0).getBigDecimal("periodend");
    }

    /** The storage columns of the data model's numeric fields. */
    private static List<String> amountFields(long extModelId) {
        List<String> amounts = new ArrayList<>(8);
        for (DynamicObject field : QueryServiceHelper.query("bcm_extmodelfield", "extfield.datatype,extfield.fieldmapped",
                new QFilter[]{new QFilter("extmodelid", "=", extModelId)})) {
            if (IntrConstant.DB_DIGITAL_DATA_TYPE.contains(field.getString("extfield.datatype"))) {
                amounts.add(field.getString("extfield.fieldmapped"));
            }
        }
        return amounts;
    }

    /** A data model's (bcm_extendsmodel row) stored rows of an organisation, scenario, year and period. */
    private static final class ExtRows {
        private final String entity;
        private final Map<String, String> dimFields;
        private final List<QFilter> scope;

        ExtRows(DynamicObject ext, Long modelId, String modelNumber, String org, String scenario, String year, String period) {
            entity = ExtDataServiceHelper.dataEntity(ext.getString("extendsgroup.grouptype"));
            dimFields = new ExtFieldMappedService(modelId, ext.getString("extendsgroup.number"))
                    .getDimsFieldMapped(new String[]{"Entity", "Scenario", "Year", "Period", "Currency"});
            dimFields.put("Entity", ExtDataServiceHelper.storageDimField(entity, dimFields.get("Entity")));
            scope = Arrays.asList(new QFilter("modelnumber", "=", modelNumber), new QFilter("datamodel", "=", ext.getString("number")),
                    new QFilter(dimFields.get("Entity"), "=", org), new QFilter(dimFields.get("Scenario"), "=", scenario),
                    new QFilter(dimFields.get("Year"), "=", year), new QFilter(dimFields.get("Period"), "=", period));
        }

        /** The rows kept in the currency. */
        DynamicObject[] load(String currency) {
            return BusinessDataServiceHelper.load(entity, "*", inCurrency(currency));
        }

        /**
         * Replaces the rows kept in the target currency by copies of the given rows in that currency, their numeric
         * fields multiplied by the rate, in one transaction.
         */
        void replaceConverted(DynamicObject[] rows, List<String> amounts, String toCurrency, BigDecimal rate, String txName) {
            List<DynamicObject> converted = new ArrayList<>(rows.length);
            for (DynamicObject row : rows) {
                DynamicObject copy = (DynamicObject) OrmUtils.clone(row, false, true);
                copy.set("id", GlobalIdUtil.genGlobalLongId());
                copy.set(dimFields.get("Currency"), toCurrency);
                for (String amount : amounts) {
                    BigDecimal value = row.getBigDecimal(amount);
                    copy.set(amount, value == null ? null : value.multiply(rate));
                }
                converted.add(copy);
            }
            try (TXHandle tx = TX.required(txName)) {
                try {
                    DeleteServiceHelper.delete(entity, inCurrency(toCurrency));
                    SaveServiceHelper.save(converted.toArray(new DynamicObject[0]));
                } catch (RuntimeException e) {
                    tx.markRollback();
                    throw e;
                }
            }
        }

        private QFilter[] inCurrency(String currency) {
            List<QFilter> filters = new ArrayList<>(scope);
            filters.add(new QFilter(dimFields.get("Currency"), "=", currency));
            return filters.toArray(new QFilter[0]);
        }
    }
}
