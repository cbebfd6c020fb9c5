package kd.fi.bcm.business.period;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;

public class PeriodSettingHelper {

    public static Map<String,Boolean> batchCheckPeriodStatus(Long arg0, HashSet<String> arg1, Set<Long> arg2, Set<Long> arg3, HashSet<Long> arg4, String arg5) {
        // TODO behaviour
        return null;
    }

    public static Map<String,Boolean> batchCheckPeriodStatus(Long arg0, Set<String> arg1, Set<Long> arg2, Set<Long> arg3, Set<Long> arg4, String arg5) {
        // TODO behaviour
        return null;
    }

    public static Map<String,Boolean> batchCheckPeriodStatus2(long arg0, Set<String> arg1, Set<Long> arg2, Set<Long> arg3, Set<Long> arg4, String arg5) {
        // TODO behaviour
        return null;
    }

    public static Set<String> batchCheckPeriodStatusForHBL(long arg0, HashSet<String> arg1, HashSet<Long> arg2, HashSet<Long> arg3, HashSet<Long> arg4) {
        // TODO behaviour
        return null;
    }

    public static Map<String,Boolean> batchCheckPeriodStatusOnVersion(long arg0, Set<Long> arg1, Set<Long> arg2, Set<Long> arg3, Set<Long> arg4, String arg5) {
        // TODO behaviour
        return null;
    }

    public static Pair<Boolean,Boolean> batchSelectPeriodStatusOpenbyUntreated(long arg0, String arg1, long arg2, long arg3, long arg4) {
        // TODO behaviour
        return null;
    }

    public static DynamicObjectCollection getHasPermOrgListByIds(long arg0, Set<Long> arg1) {
        // TODO behaviour
        return null;
    }

    public static DynamicObjectCollection getOrgChildren(boolean arg0, Long arg1, long arg2, Object arg3, boolean arg4) {
        // TODO behaviour
        return null;
    }

    public static void intelDispatchPeriodManage(Long arg0, Set<String> arg1, Long arg2, Long arg3, Long arg4, String arg5) {
        // TODO behaviour
    }

    /*
     * Period management (bcm_periodmanageentity rows per model, scenario, year, period and
     * organisation, with datastatus/entrystatus "A" open, "B" closed, "C" not opened yet). An
     * organisation without a row is open when the model's CM012 initial period status is on.
     */
    private static final String PERIOD_MANAGE = "bcm_periodmanageentity";
    private static final String OPEN = "A";

    private static Map<String, String> statuses(long modelId, Set<String> orgNumbers, long scenarioId, long yearId, long periodId, String statusField) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("scenario", "=", scenarioId));
        filter.and(new QFilter("year", "=", yearId));
        filter.and(new QFilter("period", "=", periodId));
        filter.and(new QFilter("orgnumber", "in", orgNumbers));
        Map<String, String> result = new HashMap<>(orgNumbers.size() * 2);
        for (DynamicObject row : QueryServiceHelper.query(PERIOD_MANAGE, "orgnumber," + statusField, new QFilter[]{filter})) {
            result.put(row.getString("orgnumber"), row.getString(statusField));
        }
        return result;
    }

    /** Whether the status (datastatus or entrystatus) of the organisation's period is open. */
    public static boolean checkPeriodStatus(long modelId, String orgNumber, long scenarioId, long yearId, long periodId, String statusField) {
        Set<String> orgs = new HashSet<>(2);
        orgs.add(orgNumber);
        return !batchSelectPeriodStatusOpen(modelId, orgs, scenarioId, yearId, periodId, statusField).isEmpty();
    }

    /** The organisations among the given ones whose period status is open. */
    public static Set<String> batchSelectPeriodStatusOpen(long modelId, Set<String> orgNumbers, long scenarioId, long yearId, long periodId, String statusField) {
        Map<String, String> statuses = statuses(modelId, orgNumbers, scenarioId, yearId, periodId, statusField);
        boolean openWithoutRow = ConfigServiceHelper.getCM012InitPeriodStatus(modelId);
        Set<String> open = new HashSet<>(orgNumbers.size() * 2);
        for (String org : orgNumbers) {
            String status = statuses.get(org);
            if (status == null ? openWithoutRow : OPEN.equals(status)) {
                open.add(org);
            }
        }
        return open;
    }
}
