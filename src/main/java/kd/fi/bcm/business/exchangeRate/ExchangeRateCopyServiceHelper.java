/*
 * Copies the exchange-rate rows of one rate-plan context (model, scene, year, period, entity) onto
 * another. copyData loads both sides through contextFilter and matches rows by currency pair with
 * key. It updates the rows that match, creates the rest, and saves them all in one call.
 * Beginning-of-year rate columns follow the model's CM009 switch: when it is off, they are left
 * untouched on matched rows and cleared on new rows by resetBeginRateCols.
 */
package kd.fi.bcm.business.exchangeRate;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.model.ResultBox;

/** Copies exchange rates (bcm_exchagerate) between scene/year/period contexts of a rate plan. */
public class ExchangeRateCopyServiceHelper {

    /**
     * Lower-case prefixes of the beginning-of-year columns; user-defined variants
     * (boyuserdefinedrate plus a suffix) are matched by prefix in isBeginColumn.
     */
    private static final String[] BEGIN_PREFIXES = {"beginyear", "boyaveragerate", "boyuserdefinedrate"};

    /**
     * A copied new row keeps its beginning-of-year rates only when the model lets them be changed
     * (CM009); otherwise they are cleared, as they are not copied onto existing rows either.
     */
    public static void resetBeginRateCols(Long modelId, DynamicObject sourceRate) {
        // When CM009 is on, or on null input, the row is left as it is.
        if (sourceRate == null || modelId == null || ConfigServiceHelper.getBoolParam(modelId, "CM009")) {
            return;
        }
        // getAllrateColumns also appends the model's user-defined rate columns, so the prefix test
        // narrows the list back to beginning-of-year columns. The property check skips columns
        // that the row's type does not carry.
        for (String column : ExchangeRateShareSceneHelper.getAllrateColumns(modelId, BEGIN_PREFIXES)) {
            if (isBeginColumn(column) && sourceRate.getDataEntityType().getProperties().containsKey(column)) {
                sourceRate.set(column, null);
            }
        }
    }

    private static boolean isBeginColumn(String column) {
        // The English locale keeps lower-casing independent of the default locale, so a column
        // such as BOYAverageRate matches the prefix boyaveragerate.
        String lower = column.toLowerCase(Locale.ENGLISH);
        for (String prefix : BEGIN_PREFIXES) {
            if (lower.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    private static QFilter contextFilter(FixedItem ctx) {
        long sceneId = ctx.getScenarioId();
        Long entityId = ctx.getEntityId();
        // A plan whose scene is shared stores its rates under scene 0, so lookups for such a
        // context use scene 0 instead of the real scene.
        if (entityId != null && ExchangeRateShareSceneHelper.isInRateShare(entityId.toString(), String.valueOf(sceneId))) {
            sceneId = 0L;
        }
        QFilter filter = new QFilter("model", "=", ctx.getModelId());
        filter.and(new QFilter("scene", "=", sceneId));
        filter.and(new QFilter("fy", "=", ctx.getFyId()));
        filter.and(new QFilter("period", "=", ctx.getPeriodId()));
        filter.and(new QFilter("entity", "=", entityId));
        return filter;
    }

    private static String key(DynamicObject rate) {
        DynamicObject source = rate.getDynamicObject("source");
        DynamicObject target = rate.getDynamicObject("target");
        // Pair key of source and target currency ids, e.g. 12|34; a missing currency leaves its
        // side empty, as in 12|.
        return (source == null ? "" : source.getString("id")) + "|" + (target == null ? "" : target.getString("id"));
    }

    /** Copies the rates of the source context onto the target context (existing pairs are overwritten). */
    public static ResultBox copyData(FixedItem fixedItem, FixedItem tgttext) {
        ResultBox box = ResultBox.of();
        if (fixedItem == null || tgttext == null) {
            box.addError(kd.bos.dataentity.resource.ResManager.loadKDString("请选择复制的来源和目标。", "ExchangeRateCopyServiceHelper_0", "fi-bcm-business"));
            return box;
        }
        long modelId = tgttext.getModelId();
        // The fixed rate columns plus the model's user-defined ones are both loaded and copied.
        List<String> columns = ExchangeRateShareSceneHelper.getAllrateColumns(modelId, new String[]{
                "beginyear", "boyaveragerate", "boyuserdefinedrate", "periodend", "average", "userdefine", "precision", "mutual"});
        boolean beginEditable = ConfigServiceHelper.getBoolParam(modelId, "CM009");
        DynamicObject[] sources = BusinessDataServiceHelper.load("bcm_exchagerate",
                "id,model,scene,fy,period,entity,source,target,eseq," + String.join(",", columns), contextFilter(fixedItem).toArray());
        if (sources.length == 0) {
            box.addError(kd.bos.dataentity.resource.ResManager.loadKDString("来源期间没有汇率。", "ExchangeRateCopyServiceHelper_1", "fi-bcm-business"));
            return box;
        }
        QFilter targetFilter = contextFilter(tgttext);
        // Target rows by currency pair; if two rows share a pair, the later one loaded wins.
        Map<String, DynamicObject> targets = new HashMap<>(16);
        for (DynamicObject rate : BusinessDataServiceHelper.load("bcm_exchagerate",
                "id,model,scene,fy,period,entity,source,target,eseq,modifytime," + String.join(",", columns), targetFilter.toArray())) {
            targets.put(key(rate), rate);
        }
        List<DynamicObject> toSave = new ArrayList<>();
        Date now = new Date();
        // New rows are numbered after the existing target rows: with 5 existing rows, the first
        // new row gets eseq 5 and the next gets 6.
        int seq = targets.size();
        for (DynamicObject src : sources) {
            DynamicObject tgt = targets.get(key(src));
            boolean isNew = tgt == null;
            if (isNew) {
                tgt = BusinessDataServiceHelper.newDynamicObject("bcm_exchagerate");
                tgt.set("model", modelId);
                Long entityId = tgttext.getEntityId();
                boolean shared = entityId != null && ExchangeRateShareSceneHelper.isInRateShare(entityId.toString(),
                        String.valueOf(tgttext.getScenarioId()));
                // New rows follow the same scene-0 rule as contextFilter, so a later copy or
                // lookup finds them.
                tgt.set("scene", shared ? 0L : tgttext.getScenarioId());
                tgt.set("fy", tgttext.getFyId());
                tgt.set("period", tgttext.getPeriodId());
                tgt.set("entity", entityId);
                tgt.set("source", src.get("source"));
                tgt.set("target", src.get("target"));
                tgt.set("eseq", seq++);
            }
            for (String column : columns) {
                // On an existing row, the beginning-of-year rates are kept unless CM009 allows
                // them to be edited.
                if (!isNew && !beginEditable && isBeginColumn(column)) {
                    continue;
                }
                tgt.set(column, src.get(column));
            }
            if (isNew) {
                // A new row has just taken every column, including the begin columns, so they are
                // cleared here when CM009 is off.
                resetBeginRateCols(modelId, tgt);
            }
            // Matched and new rows alike get the same modification time for this run.
            tgt.set("modifytime", now);
            toSave.add(tgt);
        }
        SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
        // The success entry is the number of rows saved, as text.
        box.addSuccess(String.valueOf(toSave.size()));
        return box;
    }

}
