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
    public static void delExchangeRatePlanFilter(QFilter modelFilter, String text) {
        if (modelFilter != null && "bcm_entitymembertree".equals(text)) {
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
        Map<String, Long> sources = idsByNumber("bcm_processmembertree", modelId, table.rowKeySet());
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

    public static ResultBox calcaluateRateFormula(FixedItem ctx) {
        // Missing: the rate formula engine (evaluating bcm_rateformula expressions) is not in this repo.
        ResultBox box = ResultBox.of();
        box.addError("rate formula engine not available");
        return box;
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
