package kd.fi.bcm.business.adjust.servicehelper;

import java.util.List;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.common.util.QFBuilder;

public class AdjustQueryServiceHelper {

    public static DataSet queryAdjustEntryDataSet(Set<String> arg0, QFBuilder arg1, String arg2, int arg3) {
        // Adjustment entries (bcm_rptadjustdata): the fields, the filter, the order (may be null) and
        // at most arg3 rows (-1: no limit).
        String fields = arg0 == null || arg0.isEmpty() ? "id" : String.join(",", arg0);
        return kd.bos.servicehelper.QueryServiceHelper.queryDataSet(AdjustQueryServiceHelper.class.getName(), "bcm_rptadjustdata",
                fields, arg1 == null ? new kd.bos.orm.query.QFilter[0] : arg1.toArray(), arg2, arg3);
    }

    public static List<Long> queryAdjustIds(long arg0, Long arg1, Long arg2, Long arg3, Set<?> arg4, List<QFilter> arg5) {
        return queryAdjustIds(arg0, arg1 == null ? 0L : arg1, arg2 == null ? 0L : arg2, arg3 == null ? 0L : arg3, arg4, arg5, null, false);
    }

    public static List<Long> queryAdjustIds(long arg0, long arg1, long arg2, long arg3, Set<?> arg4, List<QFilter> arg5, String arg6, boolean arg7) {
        // Ids of the adjustments (bcm_rptadjust) of model, scenario, year and period whose organisation is one of
        // arg4 (any when null) and that have an entry (bcm_rptadjustdata) matching all of arg5 (any when empty).
        // arg6 and arg7 narrow nothing here.
        QFilter filter = new QFilter("model", "=", arg0);
        filter.and(new QFilter("scenario", "=", arg1));
        filter.and(new QFilter("year", "=", arg2));
        filter.and(new QFilter("period", "=", arg3));
        if (arg4 != null) {
            filter.and(new QFilter("entity", "in", arg4));
        }
        java.util.LinkedHashSet<Long> ids = new java.util.LinkedHashSet<>(16);
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_rptadjust", "id", new QFilter[]{filter})) {
            ids.add(row.getLong("id"));
        }
        if (ids.isEmpty() || arg5 == null || arg5.isEmpty()) {
            return new java.util.ArrayList<>(ids);
        }
        java.util.List<QFilter> entryFilters = new java.util.ArrayList<>(arg5);
        entryFilters.add(new QFilter("adjust", "in", ids));
        java.util.LinkedHashSet<Long> matched = new java.util.LinkedHashSet<>(16);
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_rptadjustdata", "adjust",
                entryFilters.toArray(new QFilter[0]))) {
            matched.add(row.getLong("adjust"));
        }
        return new java.util.ArrayList<>(matched);
    }
}
