package kd.fi.bcm.business.invest.helper;

import java.util.Collection;
import kd.bos.dataentity.entity.DynamicObjectCollection;

import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;

public class InvStaticStockRatioHelper {
    private static final String ENTITY = "bcm_invrelation";

    /** Saves the new static stock ratio rows (bcm_invrelation). */
    public static void newAddSave(Set<DynamicObject> needNewSaveData) {
        if (needNewSaveData != null && !needNewSaveData.isEmpty()) {
            kd.bos.servicehelper.operation.SaveServiceHelper.save(needNewSaveData.toArray(new DynamicObject[0]));
        }
    }

    /** Writes the changed static stock ratio rows back. */
    public static void updateStockRadioInfo(Set<DynamicObject> needUpdateData) {
        if (needUpdateData != null && !needUpdateData.isEmpty()) {
            kd.bos.servicehelper.operation.SaveServiceHelper.save(needUpdateData.toArray(new DynamicObject[0]));
        }
    }

    /**
     * The live (not deleted) static stock ratios of the model's scenario, year and period under the
     * merge orgs, with the fields asked for (a select list; all of a row when not text).
     */
    public static DynamicObjectCollection loadRelationByF7(long modelId, long scenarioId, long yearId, long periodId, Collection<Long> mergeOrgIds, Object selectFields) {
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("model", "=", modelId);
        filter.and(new kd.bos.orm.query.QFilter("scenario", "=", scenarioId));
        filter.and(new kd.bos.orm.query.QFilter("year", "=", yearId));
        filter.and(new kd.bos.orm.query.QFilter("period", "=", periodId));
        filter.and(new kd.bos.orm.query.QFilter("orgunit", "in", mergeOrgIds == null ? java.util.Collections.emptySet() : mergeOrgIds));
        filter.and(new kd.bos.orm.query.QFilter("isdelete", "!=",
                kd.fi.bcm.common.constant.invest.sharerela.InvStaticStockRatioConstant.DeleteStatus.DELETE.getCode()));
        String fields = selectFields instanceof String && !((String) selectFields).isEmpty() ? (String) selectFields
                : kd.fi.bcm.common.constant.invest.sharerela.InvStaticStockRatioConstant.selectFields(null, null, null);
        return kd.bos.servicehelper.QueryServiceHelper.query(ENTITY, fields, filter.toArray(), "relaseq");
    }

}
