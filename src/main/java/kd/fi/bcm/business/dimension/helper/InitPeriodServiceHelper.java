/*
 * Decides whether a period is the opening period of the data, taking the period's first and last
 * day within fiscal year yearNumber as inclusive bounds. The model's begin date is tested first;
 * only when it misses is the organisation's earliest business change date tested.
 */
package kd.fi.bcm.business.dimension.helper;

import java.util.Date;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;

public class InitPeriodServiceHelper {

    public static boolean isInitPeriod(Long modelId, Long entity, Long scene, String yearNumber, Long periodId) {
        // Whether the period (of fiscal year yearNumber) is where the data start: the model's first day or the organisation's
        // first business change record (its start) falls in it.
        DynamicObject model = EntityVersioningUtil.getModelFilter(modelId);
        DynamicObject period = EntityVersioningUtil.getPeriodFilter(periodId);
        // An unknown model or period gives false before any date work is done.
        if (model == null || period == null) {
            return false;
        }
        Date first = EntityVersioningUtil.getFilterDay(true, model, yearNumber, period);
        Date last = EntityVersioningUtil.getFilterDay(false, model, yearNumber, period);
        Date modelBegin = EntityVersioningUtil.getModelBeginDate(modelId);
        // A date equal to the first or last day counts as inside the period, so the organisation
        // query is skipped when the model's begin date falls in the period.
        if (modelBegin != null && !modelBegin.before(first) && !modelBegin.after(last)) {
            return true;
        }
        Date orgBegin = null;
        if (entity != null) {
            // Each business change record of the organisation can come back as its own row, so the
            // loop keeps the earliest non-null effective date; records dated 1 March and 1 January
            // leave 1 January.
            for (DynamicObject r : QueryServiceHelper.query("bcm_entitymembertree", "id,bizchangerds.bizeffdate bizeffdate",
                    new QFilter("id", "=", entity).toArray())) {
                Date eff = (Date) r.get("bizeffdate");
                if (eff != null && (orgBegin == null || eff.before(orgBegin))) {
                    orgBegin = eff;
                }
            }
        }
        // A null entity, or an entity with no dated change records, gives false.
        return orgBegin != null && !orgBegin.before(first) && !orgBegin.after(last);
    }
}
