/*
 * Adds the missing merge-control status rows for one model, scenario, year and period. The entity
 * ids that already have a row in that slice are collected first. Each organisation of the model in
 * bcm_entitymembertree without a row then gets a new one with calculatestatus "C". All new rows
 * are saved in one call, and their count is returned.
 */
package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Completes the merge-control status (bcm_mergecontrolstatus) of one scenario, year and period: every
 * organisation of the model gets its status row, an organisation without one starting as not submitted
 * and to be calculated.
 */
public class MergeControlDataUpgradeService {

    private static final String MC_STATUS = "bcm_mergecontrolstatus";

    /** Answers how many status rows were added. */
    public int updateMcData(long modelId, long scenarioId, long yearId, long periodId) {
        // All four conditions must match, so status rows of another scenario, year or period never
        // count as existing for this slice.
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("scenario", "=", scenarioId));
        filter.and(new QFilter("year", "=", yearId));
        filter.and(new QFilter("period", "=", periodId));
        Set<Long> withStatus = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query(MC_STATUS, "entity", new QFilter[]{filter})) {
            // A set gives a quick lookup for each organisation, and duplicate status rows for one
            // entity collapse into one entry.
            withStatus.add(row.getLong("entity"));
        }
        List<DynamicObject> added = new ArrayList<>(16);
        for (DynamicObject org : QueryServiceHelper.query("bcm_entitymembertree", "id",
                new QFilter[]{new QFilter("model", "=", modelId)})) {
            long orgId = org.getLong("id");
            if (withStatus.contains(orgId)) {
                continue;
            }
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(MC_STATUS);
            row.set("model", modelId);
            row.set("entity", orgId);
            row.set("scenario", scenarioId);
            row.set("year", yearId);
            row.set("period", periodId);
            row.set("calculatestatus", "C");
            added.add(row);
        }
        // When no organisation lacks a row, nothing is saved and the method returns 0.
        if (!added.isEmpty()) {
            SaveServiceHelper.save(added.toArray(new DynamicObject[0]));
        }
        return added.size();
    }
}
