package kd.fi.bcm.business.adjust.servicehelper;

import java.util.List;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.common.util.QFBuilder;

public class AdjustQueryServiceHelper {

    public static DataSet queryAdjustEntryDataSet(Set<String> selectFields, QFBuilder filterBuilder, String orderBy, int top) {
        // Adjustment entries (bcm_rptadjustdata): their id and the fields, the filter, the order (may be null) and
        // at most top rows (-1: no limit).
        String fields = selectFields == null || selectFields.isEmpty() ? "id" : "id," + String.join(",", selectFields);
        return kd.bos.servicehelper.QueryServiceHelper.queryDataSet(AdjustQueryServiceHelper.class.getName(), "bcm_rptadjustdata",
                fields, filterBuilder == null ? new kd.bos.orm.query.QFilter[0] : filterBuilder.toArray(), orderBy, top);
    }

    public static List<Long> queryAdjustIds(long modelId, Long scenario, Long year, Long period, Set<?> orgIds, List<QFilter> filters) {
        return queryAdjustIds(modelId, scenario == null ? 0L : scenario, year == null ? 0L : year, period == null ? 0L : period, orgIds, filters, null, false);
    }

    public static List<Long> queryAdjustIds(long modelId, long scenarioId, long fyId, long periodId, Set<?> orgIds, List<QFilter> entryQF, String orderBy, boolean shareOnly) {
        // Ids of the adjustments (bcm_rptadjust) of model, scenario, year and period whose organisation is one of
        // orgIds (any when null) and that have an entry (bcm_rptadjustdata) matching all of entryQF (any when empty).
        // orderBy and shareOnly narrow nothing here.
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("scenario", "=", scenarioId));
        filter.and(new QFilter("year", "=", fyId));
        filter.and(new QFilter("period", "=", periodId));
        if (orgIds != null) {
            filter.and(new QFilter("entity", "in", orgIds));
        }
        java.util.LinkedHashSet<Long> ids = new java.util.LinkedHashSet<>(16);
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_rptadjust", "id", new QFilter[]{filter})) {
            ids.add(row.getLong("id"));
        }
        if (ids.isEmpty() || entryQF == null || entryQF.isEmpty()) {
            return new java.util.ArrayList<>(ids);
        }
        java.util.List<QFilter> entryFilters = new java.util.ArrayList<>(entryQF);
        entryFilters.add(new QFilter("adjust", "in", ids));
        java.util.LinkedHashSet<Long> matched = new java.util.LinkedHashSet<>(16);
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_rptadjustdata", "adjust",
                entryFilters.toArray(new QFilter[0]))) {
            matched.add(row.getLong("adjust"));
        }
        return new java.util.ArrayList<>(matched);
    }
}
