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
        return statusMap(arg0, arg1, arg2, arg3, arg4, arg5, "_");
    }

    public static Map<String,Boolean> batchCheckPeriodStatus(Long arg0, Set<String> arg1, Set<Long> arg2, Set<Long> arg3, Set<Long> arg4, String arg5) {
        // Keys "orgNumber_scenarioId_yearId_periodId", every combination of the given members.
        return statusMap(arg0, arg1, arg2, arg3, arg4, arg5, "_");
    }

    /** Open (true) or not for every combination, keyed by org number, scenario, year and period ids joined by sep. */
    private static Map<String, Boolean> statusMap(long modelId, Set<String> orgNumbers, Set<Long> sceneIds, Set<Long> yearIds, Set<Long> periodIds, String statusField, String sep) {
        Map<String, Boolean> result = new HashMap<>(16);
        if (orgNumbers == null || sceneIds == null || yearIds == null || periodIds == null || orgNumbers.isEmpty()
                || sceneIds.isEmpty() || yearIds.isEmpty() || periodIds.isEmpty()) {
            return result;
        }
        String field = statusField == null || statusField.isEmpty() ? "datastatus" : statusField;
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("scenario", "in", sceneIds));
        filter.and(new QFilter("year", "in", yearIds));
        filter.and(new QFilter("period", "in", periodIds));
        filter.and(new QFilter("orgnumber", "in", orgNumbers));
        Map<String, String> stored = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query(PERIOD_MANAGE, "orgnumber,scenario,year,period," + field, new QFilter[]{filter})) {
            stored.put(String.join(sep, row.getString("orgnumber"), String.valueOf(row.getLong("scenario")),
                    String.valueOf(row.getLong("year")), String.valueOf(row.getLong("period"))), row.getString(field));
        }
        boolean openWithoutRow = ConfigServiceHelper.getCM012InitPeriodStatus(modelId);
        for (String org : orgNumbers) {
            for (Long scene : sceneIds) {
                for (Long year : yearIds) {
                    for (Long period : periodIds) {
                        String key = String.join(sep, org, String.valueOf(scene), String.valueOf(year), String.valueOf(period));
                        String status = stored.get(key);
                        result.put(key, status == null ? openWithoutRow : OPEN.equals(status));
                    }
                }
            }
        }
        return result;
    }

    public static Map<String,Boolean> batchCheckPeriodStatus2(long arg0, Set<String> arg1, Set<Long> arg2, Set<Long> arg3, Set<Long> arg4, String arg5) {
        // Keys "orgNumber;scenarioId;yearId;periodId", as the extension data dump builds them.
        return statusMap(arg0, arg1, arg2, arg3, arg4, arg5, ";");
    }

    public static Set<String> batchCheckPeriodStatusForHBL(long arg0, HashSet<String> arg1, HashSet<Long> arg2, HashSet<Long> arg3, HashSet<Long> arg4) {
        // The open data periods as "entityNumber,scenarioNumber,yearNumber,periodNumber".
        Map<Long, String> scenes = memberNumbers("bcm_scenemembertree", arg2);
        Map<Long, String> years = memberNumbers("bcm_fymembertree", arg3);
        Map<Long, String> periods = memberNumbers("bcm_periodmembertree", arg4);
        Set<String> open = new HashSet<>(16);
        for (Map.Entry<String, Boolean> entry : statusMap(arg0, arg1, arg2, arg3, arg4, "datastatus", "_").entrySet()) {
            if (!Boolean.TRUE.equals(entry.getValue())) {
                continue;
            }
            String[] parts = entry.getKey().split("_");
            int n = parts.length;
            String org = String.join("_", java.util.Arrays.copyOfRange(parts, 0, n - 3));
            open.add(String.join(",", org, scenes.get(Long.valueOf(parts[n - 3])), years.get(Long.valueOf(parts[n - 2])),
                    periods.get(Long.valueOf(parts[n - 1]))));
        }
        return open;
    }

    private static Map<Long, String> memberNumbers(String entity, Set<Long> ids) {
        Map<Long, String> numbers = new HashMap<>(16);
        if (ids == null || ids.isEmpty()) {
            return numbers;
        }
        for (DynamicObject row : QueryServiceHelper.query(entity, "id,number", new QFilter[]{new QFilter("id", "in", ids)})) {
            numbers.put(row.getLong("id"), row.getString("number"));
        }
        return numbers;
    }

    public static Map<String,Boolean> batchCheckPeriodStatusOnVersion(long arg0, Set<Long> arg1, Set<Long> arg2, Set<Long> arg3, Set<Long> arg4, String arg5) {
        // Organisations given by id; keys "orgNumber_scenarioId_yearId_periodId".
        Set<String> orgNumbers = new HashSet<>(memberNumbers("bcm_entitymembertree", arg1).values());
        return statusMap(arg0, orgNumbers, arg2, arg3, arg4, arg5, "_");
    }

    public static Pair<Boolean,Boolean> batchSelectPeriodStatusOpenbyUntreated(long arg0, String arg1, long arg2, long arg3, long arg4) {
        // (data period open, adjustment entry period open) of one organisation; both open when CM012 is off.
        if (!ConfigServiceHelper.getBoolParam(arg0, "CM012")) {
            return Pair.onePair(Boolean.TRUE, Boolean.TRUE);
        }
        return Pair.onePair(checkPeriodStatus(arg0, arg1, arg2, arg3, arg4, "datastatus"),
                checkPeriodStatus(arg0, arg1, arg2, arg3, arg4, "entrystatus"));
    }

    public static DynamicObjectCollection getHasPermOrgListByIds(long arg0, Set<Long> arg1) {
        // The organisations of the model with the given ids that the current user has permission on, in tree order.
        DynamicObjectCollection result = new DynamicObjectCollection();
        if (arg1 == null || arg1.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("model", "=", arg0);
        filter.and(new QFilter("id", "in", arg1));
        return withPermission(arg0, QueryServiceHelper.query("bcm_entitymembertree", ORG_SELECT, new QFilter[]{filter}, "level,dseq"));
    }

    private static final String ORG_SELECT = "id,number,name,parent,level,isleaf,longnumber,dseq,isexchangerate";

    private static DynamicObjectCollection withPermission(long modelId, DynamicObjectCollection orgs) {
        if (orgs.isEmpty()) {
            return orgs;
        }
        Set<Long> ids = new HashSet<>(orgs.size());
        for (DynamicObject org : orgs) {
            ids.add(org.getLong("id"));
        }
        Long dimensionId = kd.fi.bcm.common.cache.MemberReader.getDimensionIdByNum(modelId, "Entity");
        Set<Long> noPerm = kd.fi.bcm.business.permission.perm.PermissionServiceImpl.getInstance(modelId)
                .matchNoPermMembers(dimensionId == null ? 0L : dimensionId, "bcm_entitymembertree", ids);
        if (noPerm != null && !noPerm.isEmpty()) {
            orgs.removeIf(org -> noPerm.contains(org.getLong("id")));
        }
        return orgs;
    }

    public static DynamicObjectCollection getOrgChildren(boolean arg0, Long arg1, long arg2, Object arg3, boolean arg4) {
        // The organisations below org arg2 in model arg1: all of them when arg0, else its direct children; narrowed by
        // arg3 when it is a filter; only those the current user has permission on when arg4. Tree order.
        QFilter filter = new QFilter("model", "=", arg1 == null ? 0L : arg1);
        if (arg0) {
            DynamicObject parent = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,longnumber",
                    new QFilter[]{new QFilter("id", "=", arg2)});
            if (parent == null) {
                return new DynamicObjectCollection();
            }
            filter.and(new QFilter("longnumber", "like", parent.getString("longnumber") + "!%"));
        } else {
            filter.and(new QFilter("parent", "=", arg2));
        }
        if (arg3 instanceof QFilter) {
            filter.and((QFilter) arg3);
        }
        DynamicObjectCollection orgs = QueryServiceHelper.query("bcm_entitymembertree", ORG_SELECT, new QFilter[]{filter}, "level,dseq");
        return arg4 && arg1 != null ? withPermission(arg1, orgs) : orgs;
    }

    public static void intelDispatchPeriodManage(Long arg0, Set<String> arg1, Long arg2, Long arg3, Long arg4, String arg5) {
        // A scheduled period operation on the organisations numbered arg1: opens (optype "1") or closes (any other)
        // their data period for scenario arg2, year arg3 and period arg4, moving the adjustment entry period along
        // (exchange-rate organisations keep entry status "D"), as the period setting page does.
        if (arg0 == null || arg1 == null || arg1.isEmpty()) {
            return;
        }
        boolean open = "1".equals(arg5);
        String status = open ? OPEN : "B";
        Set<String> numbers = new HashSet<>(arg1);
        numbers.remove("Entity");
        QFilter orgFilter = new QFilter("model", "=", arg0);
        orgFilter.and(new QFilter("number", "in", numbers));
        Map<String, Boolean> exchangeRateOrg = new HashMap<>(16);
        for (DynamicObject org : QueryServiceHelper.query("bcm_entitymembertree", "number,isexchangerate", new QFilter[]{orgFilter})) {
            exchangeRateOrg.put(org.getString("number"), "true".equals(org.getString("isexchangerate")));
        }
        QFilter filter = new QFilter("model", "=", arg0);
        filter.and(new QFilter("scenario", "=", arg2));
        filter.and(new QFilter("year", "=", arg3));
        filter.and(new QFilter("period", "=", arg4));
        filter.and(new QFilter("orgnumber", "in", numbers));
        Map<String, DynamicObject> stored = new HashMap<>(16);
        for (DynamicObject row : kd.bos.servicehelper.BusinessDataServiceHelper.load(PERIOD_MANAGE,
                "id,model,scenario,year,period,orgnumber,datastatus,entrystatus,executeaction,operator,optime", new QFilter[]{filter})) {
            stored.put(row.getString("orgnumber"), row);
        }
        java.util.Date now = new java.util.Date();
        long user = kd.bos.context.RequestContext.get().getCurrUserId();
        java.util.List<DynamicObject> toSave = new java.util.ArrayList<>(numbers.size());
        for (String number : numbers) {
            DynamicObject row = stored.get(number);
            if (row == null) {
                row = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject(PERIOD_MANAGE);
                row.set("model", arg0);
                row.set("scenario", arg2);
                row.set("year", arg3);
                row.set("period", arg4);
                row.set("orgnumber", number);
            }
            row.set("datastatus", status);
            row.set("entrystatus", Boolean.TRUE.equals(exchangeRateOrg.get(number)) ? "D" : status);
            row.set("executeaction", status);
            row.set("operator", user);
            row.set("optime", now);
            toSave.add(row);
        }
        kd.bos.servicehelper.operation.SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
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
