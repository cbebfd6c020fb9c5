/*
 * Static helpers over the merge control status rows (bcm_mergecontrolstatus): two pass their
 * arguments on to McStatus lookups in the order it takes, and one loads the rows of a model,
 * scenario, year, period and set of organisations and sets their calculation status to "C". None
 * keeps state between calls.
 */
package kd.fi.bcm.business.mergecontrol;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.fi.bcm.business.allinone.model.McStatus;

public class MergeStatusHelper {

    public static Map<Long,McStatus> batchGetMcStatus(long modelId, long scenarioId, long scenario, long year, List<Long> period) {
        // Arguments: model, scenario, year, period, organisations.
        return McStatus.batchGetMcStatus(modelId, period, scenarioId, scenario, year);
    }

    public static void batchUpdateCalcStatus(long modelId, long scenarioId, long yearId, long periodId, Set<Long> parentIdsTotal) {
        // Marks the organisations' calculation as to be redone ("C") after their structure changed.
        if (parentIdsTotal == null || parentIdsTotal.isEmpty()) {
            // A null or empty set returns before any filter or query is built.
            return;
        }
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("model", "=", modelId);
        filter.and(new kd.bos.orm.query.QFilter("scenario", "=", scenarioId));
        filter.and(new kd.bos.orm.query.QFilter("year", "=", yearId));
        filter.and(new kd.bos.orm.query.QFilter("period", "=", periodId));
        filter.and(new kd.bos.orm.query.QFilter("entity", "in", parentIdsTotal));
        // Only rows matching all five conditions are loaded; an organisation without a status row
        // gets no new row.
        kd.bos.dataentity.entity.DynamicObject[] rows = kd.bos.servicehelper.BusinessDataServiceHelper.load("bcm_mergecontrolstatus",
                "id,calculatestatus", new kd.bos.orm.query.QFilter[]{filter});
        for (kd.bos.dataentity.entity.DynamicObject row : rows) {
            row.set("calculatestatus", "C");
        }
        // With no matching rows the update call is skipped.
        if (rows.length > 0) {
            kd.bos.servicehelper.operation.SaveServiceHelper.update(rows);
        }
    }

    /**
     * A null organisation id is passed on as 0.
     */
    public static McStatus getMcStatus(long modelId, Long sceneId, Long yearId, Long periodId, Long orgId) {
        // Arguments: model, scenario, year, period, organisation.
        return McStatus.getMcStatus(modelId, orgId == null ? 0L : orgId, sceneId, yearId, periodId);
    }
}
