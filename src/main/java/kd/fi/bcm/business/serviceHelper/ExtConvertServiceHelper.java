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
import kd.fi.bcm.business.extdata.ExtFieldMappedService;
import kd.fi.bcm.business.innertrade.model.IntrMergeParam;
import kd.fi.bcm.common.IntrConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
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
     * are multiplied by the period-end rate of the model's rate table (the scenario's own rate or the shared one).
     * A model with rows to convert but no rate for the path gets an error in the box. Nothing in the callers tells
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
            String grouptype = ext.getString("extendsgroup.grouptype");
            String entity = ExtendDimGroupType.COMMON.getIndex().equals(grouptype) ? "bcm_extenddata"
                    : ExtendDimGroupType.EQUITY.getIndex().equals(grouptype) ? "bcm_extenddata_inv" : "bcm_extenddata_bus";
            ExtFieldMappedService mapped = new ExtFieldMappedService(modelId, ext.getString("extendsgroup.number"));
            Map<String, String> dimFields = mapped.getDimsFieldMapped(new String[]{"Entity", "Scenario", "Year", "Period", "Currency"});
            if ("bcm_extenddata_inv".equals(entity) && "entity".equals(dimFields.get("Entity"))) {
                dimFields.put("Entity", "org");
            }
            List<QFilter> scope = new ArrayList<>(Arrays.asList(new QFilter("modelnumber", "=", ctx.getModel().number),
                    new QFilter("datamodel", "=", ext.getString("number")), new QFilter(dimFields.get("Entity"), "=", ctx.getOrg().number),
                    new QFilter(dimFields.get("Scenario"), "=", ctx.getScenario().number),
                    new QFilter(dimFields.get("Year"), "=", ctx.getFy().number), new QFilter(dimFields.get("Period"), "=", ctx.getPeriod().number)));
            DynamicObject[] rows = BusinessDataServiceHelper.load(entity, "*", withCurrency(scope, dimFields.get("Currency"), fromCurrency.p2));
            if (rows.length == 0) {
                continue;
            }
            List<DynamicObject> rates = QueryServiceHelper.query("bcm_exchagerate", "periodend", new QFilter[]{
                    new QFilter("model", "=", modelId), new QFilter("scene", "in", new Long[]{ctx.getScenario().id, 0L}),
                    new QFilter("fy", "=", ctx.getFy().id), new QFilter("period", "=", ctx.getPeriod().id),
                    new QFilter("source", "=", fromCurrency.p1), new QFilter("target", "=", toCurrency.p1)}, "scene desc");
            BigDecimal rate = rates.isEmpty() ? null : rates.get(0).getBigDecimal("periodend");
            if (rate == null) {
                box.addError(String.format(ResManager.loadKDString("没有维护%1$s到%2$s的汇率。", "ExtConvertServiceHelper_0",
                        "fi-bcm-business"), fromCurrency.p2, toCurrency.p2) + " (" + ext.getString("number") + ")");
                continue;
            }
            List<String> amounts = new ArrayList<>(8);
            for (DynamicObject field : QueryServiceHelper.query("bcm_extmodelfield", "extfield.datatype,extfield.fieldmapped",
                    new QFilter[]{new QFilter("extmodelid", "=", ext.getLong("id"))})) {
                if (IntrConstant.DB_DIGITAL_DATA_TYPE.contains(field.getString("extfield.datatype"))) {
                    amounts.add(field.getString("extfield.fieldmapped"));
                }
            }
            List<DynamicObject> converted = new ArrayList<>(rows.length);
            for (DynamicObject row : rows) {
                DynamicObject copy = (DynamicObject) OrmUtils.clone(row, false, true);
                copy.set("id", GlobalIdUtil.genGlobalLongId());
                copy.set(dimFields.get("Currency"), toCurrency.p2);
                for (String amount : amounts) {
                    BigDecimal value = row.getBigDecimal(amount);
                    copy.set(amount, value == null ? null : value.multiply(rate));
                }
                converted.add(copy);
            }
            try (TXHandle tx = TX.required("bcm_ext_convert")) {
                try {
                    DeleteServiceHelper.delete(entity, withCurrency(scope, dimFields.get("Currency"), toCurrency.p2));
                    SaveServiceHelper.save(converted.toArray(new DynamicObject[0]));
                } catch (RuntimeException e) {
                    tx.markRollback();
                    throw e;
                }
            }
        }
        return box;
    }

    /**
     * Converts the inner-trade rows kept for the parameters' template, org, scenario, year and period in the
     * first currency of the path into its last: the rows of the last currency are replaced by copies of the
     * first currency's rows whose numeric fields are multiplied by the period-end rate of the model's rate
     * table (bcm_exchagerate, the scenario's own rate or the shared one). A path without a rate is refused.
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
        List<DynamicObject> rates = QueryServiceHelper.query("bcm_exchagerate", "periodend", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("scene", "in", new Long[]{intrMergeParam.getScenario().p1, 0L}),
                new QFilter("fy", "=", intrMergeParam.getYear().p1), new QFilter("period", "=", intrMergeParam.getPeriod().p1),
                new QFilter("source", "=", fromCurrency.p1), new QFilter("target", "=", toCurrency.p1)}, "scene desc");
        DynamicObject rate = rates.isEmpty() ? null : rates.get(0);
        if (rate == null || rate.getBigDecimal("periodend") == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("没有维护%1$s到%2$s的汇率。", "ExtConvertServiceHelper_0",
                    "fi-bcm-business"), fromCurrency.p2, toCurrency.p2));
        }
        String grouptype = ext.getString("extendsgroup.grouptype");
        String entity = ExtendDimGroupType.COMMON.getIndex().equals(grouptype) ? "bcm_extenddata"
                : ExtendDimGroupType.EQUITY.getIndex().equals(grouptype) ? "bcm_extenddata_inv" : "bcm_extenddata_bus";
        ExtFieldMappedService mapped = new ExtFieldMappedService(modelId, ext.getString("extendsgroup.number"));
        Map<String, String> dimFields = mapped.getDimsFieldMapped(new String[]{"Entity", "Scenario", "Year", "Period", "Currency"});
        if ("bcm_extenddata_inv".equals(entity) && "entity".equals(dimFields.get("Entity"))) {
            dimFields.put("Entity", "org");
        }
        List<QFilter> scope = new ArrayList<>(Arrays.asList(new QFilter("modelnumber", "=", intrMergeParam.getModel().p2),
                new QFilter("datamodel", "=", ext.getString("number")), new QFilter(dimFields.get("Entity"), "=", intrMergeParam.getEntity().p2),
                new QFilter(dimFields.get("Scenario"), "=", intrMergeParam.getScenario().p2),
                new QFilter(dimFields.get("Year"), "=", intrMergeParam.getYear().p2), new QFilter(dimFields.get("Period"), "=", intrMergeParam.getPeriod().p2)));
        List<String> amounts = new ArrayList<>(8);
        for (DynamicObject field : QueryServiceHelper.query("bcm_extmodelfield", "extfield.datatype,extfield.fieldmapped",
                new QFilter[]{new QFilter("extmodelid", "=", extModelId)})) {
            if (IntrConstant.DB_DIGITAL_DATA_TYPE.contains(field.getString("extfield.datatype"))) {
                amounts.add(field.getString("extfield.fieldmapped"));
            }
        }
        QFilter[] from = withCurrency(scope, dimFields.get("Currency"), fromCurrency.p2);
        QFilter[] to = withCurrency(scope, dimFields.get("Currency"), toCurrency.p2);
        List<DynamicObject> converted = new ArrayList<>(16);
        for (DynamicObject row : BusinessDataServiceHelper.load(entity, "*", from)) {
            DynamicObject copy = (DynamicObject) OrmUtils.clone(row, false, true);
            copy.set("id", GlobalIdUtil.genGlobalLongId());
            copy.set(dimFields.get("Currency"), toCurrency.p2);
            for (String amount : amounts) {
                BigDecimal value = row.getBigDecimal(amount);
                copy.set(amount, value == null ? null : value.multiply(rate.getBigDecimal("periodend")));
            }
            converted.add(copy);
        }
        try (TXHandle tx = TX.required("bcm_intr_convert")) {
            try {
                DeleteServiceHelper.delete(entity, to);
                SaveServiceHelper.save(converted.toArray(new DynamicObject[0]));
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    private static QFilter[] withCurrency(List<QFilter> scope, String currencyField, String currency) {
        List<QFilter> filters = new ArrayList<>(scope);
        filters.add(new QFilter(currencyField, "=", currency));
        return filters.toArray(new QFilter[0]);
    }
}
