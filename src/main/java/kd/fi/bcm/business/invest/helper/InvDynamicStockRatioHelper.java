package kd.fi.bcm.business.invest.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObjectCollection;

import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;

public class InvDynamicStockRatioHelper {
    /** Saves the new dynamic stock ratio rows (bcm_dynamicstockratio). */
    public static void newAddSave(Set<DynamicObject> needNewSaveData) {
        if (needNewSaveData != null && !needNewSaveData.isEmpty()) {
            kd.bos.servicehelper.operation.SaveServiceHelper.save(needNewSaveData.toArray(new DynamicObject[0]));
        }
    }

    /** Writes the changed dynamic stock ratio rows back. */
    public static void updateDynStockRadioInfo(Set<DynamicObject> needUpdateData) {
        if (needUpdateData != null && !needUpdateData.isEmpty()) {
            kd.bos.servicehelper.operation.SaveServiceHelper.save(needUpdateData.toArray(new DynamicObject[0]));
        }
    }

    /**
     * The filter of the live dynamic stock ratios (status "0") of the scenario, year and period whose
     * merge org is among the given ones.
     */
    public static kd.fi.bcm.common.util.QFBuilder qfBuilderQueryEffectiveList(long scenarioId, long yearId, long periodId, Set<Long> mergeOrgIds) {
        kd.fi.bcm.common.util.QFBuilder qf = new kd.fi.bcm.common.util.QFBuilder();
        qf.add("scenario", "=", scenarioId);
        qf.add("year", "=", yearId);
        qf.add("period", "=", periodId);
        qf.add("merge", "in", mergeOrgIds);
        qf.add("status", "=", "0");
        return qf;
    }

    /** Sets the status of the dynamic stock ratio rows ("1" marks them deleted, "0" live). */
    public static void updateDynStockRadioStatus(Set<Long> needDeleteData, String status) {
        if (needDeleteData == null || needDeleteData.isEmpty()) {
            return;
        }
        DynamicObject[] rows = kd.bos.servicehelper.BusinessDataServiceHelper.load("bcm_dynamicstockratio", "id,status",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "in", needDeleteData)});
        for (DynamicObject row : rows) {
            row.set("status", status);
        }
        if (rows.length > 0) {
            kd.bos.servicehelper.operation.SaveServiceHelper.save(rows);
        }
    }

    

    

    


    /**
     * The dynamic stock ratios (bcm_dynamicstockratio) of the merge orgs in the scenario, year and
     * period, at group change-type level; statuses narrows by status when not empty. selectFields
     * is a field list (text or a collection of names); anything else selects every field.
     */
    public static DynamicObjectCollection loadGroupChangeTypeRelation(long scenarioId, long yearId, long periodId,
            List<String> statuses, Collection<Long> mergeOrgIds, Object selectFields) {
        java.util.List<kd.bos.orm.query.QFilter> filters = new java.util.ArrayList<>(6);
        filters.add(new kd.bos.orm.query.QFilter("scenario", "=", scenarioId));
        filters.add(new kd.bos.orm.query.QFilter("year", "=", yearId));
        filters.add(new kd.bos.orm.query.QFilter("period", "=", periodId));
        filters.add(new kd.bos.orm.query.QFilter("merge", "in", mergeOrgIds == null ? java.util.Collections.emptySet() : mergeOrgIds));
        if (statuses != null && !statuses.isEmpty()) {
            filters.add(new kd.bos.orm.query.QFilter("status", "in", statuses));
        }
        return kd.bos.servicehelper.QueryServiceHelper.query("bcm_dynamicstockratio", fields(selectFields),
                filters.toArray(new kd.bos.orm.query.QFilter[0]), "seqnum");
    }

    /** As above for one merge org (none when null). */
    public static DynamicObjectCollection loadGroupChangeTypeRelation(long scenarioId, long yearId, long periodId,
            List<String> statuses, Long mergeOrgId, Object selectFields) {
        return loadGroupChangeTypeRelation(scenarioId, yearId, periodId, statuses,
                mergeOrgId == null ? java.util.Collections.<Long>emptySet() : java.util.Collections.singleton(mergeOrgId), selectFields);
    }

    private static String fields(Object selectFields) {
        if (selectFields instanceof String && !((String) selectFields).isEmpty()) {
            return (String) selectFields;
        }
        if (selectFields instanceof Collection && !((Collection<?>) selectFields).isEmpty()
                && ((Collection<?>) selectFields).iterator().next() instanceof String) {
            StringBuilder sb = new StringBuilder();
            for (Object o : (Collection<?>) selectFields) {
                sb.append(sb.length() == 0 ? "" : ",").append(o);
            }
            return sb.toString();
        }
        return String.join(",", kd.bos.entity.EntityMetadataCache.getDataEntityType("bcm_dynamicstockratio").getAllFields().keySet());
    }
}
