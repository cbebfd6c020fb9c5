/*
 * Decides whether accounting periods are open for organisations of a model and writes period open
 * or close results. The batch checks build every organisation, scenario, year and period
 * combination, read the stored period-management rows once, and resolve each key through the CM012
 * parameter and its initial-status setting. The single-period checks follow the same rule through
 * statuses and batchSelectPeriodStatusOpen. Organisation-tree queries optionally drop members the
 * current user has no permission on. intelDispatchPeriodManage loads or creates the rows for one
 * period and saves them in a single call.
 */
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

    /**
     * Calls with HashSet arguments resolve to this overload. Like the Set overload, it delegates
     * to statusMap with "_" as the separator, so both return the same map.
     */
    public static Map<String,Boolean> batchCheckPeriodStatus(Long model, HashSet<String> orgNumbers, Set<Long> scenarioIdSet, Set<Long> yearIdSet, HashSet<Long> curPeriodIds, String statusField) {
        return statusMap(model, orgNumbers, scenarioIdSet, yearIdSet, curPeriodIds, statusField, "_");
    }

    public static Map<String,Boolean> batchCheckPeriodStatus(Long model, Set<String> orgNumbers, Set<Long> scenarioIdSet, Set<Long> yearIdSet, Set<Long> curPeriodIds, String statusField) {
        // Keys "orgNumber_scenarioId_yearId_periodId", every combination of the given members.
        return statusMap(model, orgNumbers, scenarioIdSet, yearIdSet, curPeriodIds, statusField, "_");
    }

    /** Open (true) or not for every combination, keyed by org number, scenario, year and period ids joined by sep. */
    private static Map<String, Boolean> statusMap(long modelId, Set<String> orgNumbers, Set<Long> sceneIds, Set<Long> yearIds, Set<Long> periodIds, String statusField, String sep) {
        Map<String, Boolean> result = new HashMap<>(16);
        // A null or empty dimension makes the cross product empty, so an empty map is returned
        // without querying.
        if (orgNumbers == null || sceneIds == null || yearIds == null || periodIds == null || orgNumbers.isEmpty()
                || sceneIds.isEmpty() || yearIds.isEmpty() || periodIds.isEmpty()) {
            return result;
        }
        // A null or empty statusField falls back to datastatus, the data period status.
        String field = statusField == null || statusField.isEmpty() ? "datastatus" : statusField;
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("scenario", "in", sceneIds));
        filter.and(new QFilter("year", "in", yearIds));
        filter.and(new QFilter("period", "in", periodIds));
        filter.and(new QFilter("orgnumber", "in", orgNumbers));
        Map<String, String> stored = new HashMap<>(16);
        // Only stored rows come back, so combinations that have no row are absent from stored and
        // are resolved below.
        for (DynamicObject row : QueryServiceHelper.query(PERIOD_MANAGE, "orgnumber,scenario,year,period," + field, new QFilter[]{filter})) {
            stored.put(String.join(sep, row.getString("orgnumber"), String.valueOf(row.getLong("scenario")),
                    String.valueOf(row.getLong("year")), String.valueOf(row.getLong("period"))), row.getString(field));
        }
        // Both settings are read once per call rather than once per combination.
        boolean managed = ConfigServiceHelper.getBoolParam(modelId, "CM012");
        boolean openWithoutRow = ConfigServiceHelper.getCM012InitPeriodStatus(modelId);
        for (String org : orgNumbers) {
            for (Long scene : sceneIds) {
                for (Long year : yearIds) {
                    for (Long period : periodIds) {
                        String key = String.join(sep, org, String.valueOf(scene), String.valueOf(year), String.valueOf(period));
                        String status = stored.get(key);
                        // With CM012 off, every key is true. With it on, a missing row yields
                        // openWithoutRow, "A" yields true, and any other status yields false. For
                        // example, 2 orgs × 1 scenario × 1 year × 3 periods gives 6 keys.
                        result.put(key, !managed || (status == null ? openWithoutRow : OPEN.equals(status)));
                    }
                }
            }
        }
        return result;
    }

    public static Map<String,Boolean> batchCheckPeriodStatus2(long modelId, Set<String> entNums, Set<Long> sceneIds, Set<Long> yearIds, Set<Long> periodIds, String statusField) {
        // Keys "orgNumber;scenarioId;yearId;periodId", as the extension data dump builds them.
        return statusMap(modelId, entNums, sceneIds, yearIds, periodIds, statusField, ";");
    }

    public static Set<String> batchCheckPeriodStatusForHBL(long modelId, HashSet<String> entityNumSet, HashSet<Long> scenarioIdSet, HashSet<Long> yearIdSet, HashSet<Long> periodIdSet) {
        // The open data periods as "entityNumber,scenarioNumber,yearNumber,periodNumber".
        Map<Long, String> scenes = memberNumbers("bcm_scenemembertree", scenarioIdSet);
        Map<Long, String> years = memberNumbers("bcm_fymembertree", yearIdSet);
        Map<Long, String> periods = memberNumbers("bcm_periodmembertree", periodIdSet);
        Set<String> open = new HashSet<>(16);
        // The status field is fixed to datastatus, and keys use "_" so they can be split back
        // below.
        for (Map.Entry<String, Boolean> entry : statusMap(modelId, entityNumSet, scenarioIdSet, yearIdSet, periodIdSet, "datastatus", "_").entrySet()) {
            if (!Boolean.TRUE.equals(entry.getValue())) {
                continue;
            }
            // Org numbers may themselves contain "_", so the last three parts are taken as the
            // ids. For example, "A_B_1_2_3" gives org "A_B", scenario 1, year 2 and period 3.
            String[] parts = entry.getKey().split("_");
            int n = parts.length;
            String org = String.join("_", java.util.Arrays.copyOfRange(parts, 0, n - 3));
            // Ids are replaced by member numbers from the three tree entities, joined with commas.
            open.add(String.join(",", org, scenes.get(Long.valueOf(parts[n - 3])), years.get(Long.valueOf(parts[n - 2])),
                    periods.get(Long.valueOf(parts[n - 1]))));
        }
        return open;
    }

    /**
     * Maps member id to number for the ids found in the given entity; ids with no row simply have
     * no entry.
     */
    private static Map<Long, String> memberNumbers(String entity, Set<Long> ids) {
        Map<Long, String> numbers = new HashMap<>(16);
        // A null or empty id set returns an empty map without a query.
        if (ids == null || ids.isEmpty()) {
            return numbers;
        }
        for (DynamicObject row : QueryServiceHelper.query(entity, "id,number", new QFilter[]{new QFilter("id", "in", ids)})) {
            numbers.put(row.getLong("id"), row.getString("number"));
        }
        return numbers;
    }

    public static Map<String,Boolean> batchCheckPeriodStatusOnVersion(long modelId, Set<Long> orgIds, Set<Long> sceneIds, Set<Long> yearIds, Set<Long> periodIds, String statusField) {
        // Organisations given by id; keys "orgNumber_scenarioId_yearId_periodId".
        Set<String> orgNumbers = new HashSet<>(memberNumbers("bcm_entitymembertree", orgIds).values());
        return statusMap(modelId, orgNumbers, sceneIds, yearIds, periodIds, statusField, "_");
    }

    public static Pair<Boolean,Boolean> batchSelectPeriodStatusOpenbyUntreated(long model, String number, long scenario, long year, long period) {
        // (data period open, adjustment entry period open) of one organisation; both open when CM012 is off.
        if (!ConfigServiceHelper.getBoolParam(model, "CM012")) {
            // Returns without reading any period row when the model does not manage periods.
            return Pair.onePair(Boolean.TRUE, Boolean.TRUE);
        }
        // The two statuses are looked up separately, each through checkPeriodStatus.
        return Pair.onePair(checkPeriodStatus(model, number, scenario, year, period, "datastatus"),
                checkPeriodStatus(model, number, scenario, year, period, "entrystatus"));
    }

    public static DynamicObjectCollection getHasPermOrgListByIds(long modelId, Set<Long> orgIdSet) {
        // The organisations of the model with the given ids that the current user has permission on, in tree order.
        DynamicObjectCollection result = new DynamicObjectCollection();
        // An empty id set returns an empty collection without a query.
        if (orgIdSet == null || orgIdSet.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("id", "in", orgIdSet));
        // Results are ordered by level, then dseq, so parents come before deeper members.
        return withPermission(modelId, QueryServiceHelper.query("bcm_entitymembertree", ORG_SELECT, new QFilter[]{filter}, "level,dseq"));
    }

    private static final String ORG_SELECT = "id,number,name,parent,level,isleaf,longnumber,dseq,isexchangerate";

    /**
     * Removes, in place, the organisations on which the user lacks Entity-dimension permission,
     * and returns the same collection it was given.
     */
    private static DynamicObjectCollection withPermission(long modelId, DynamicObjectCollection orgs) {
        if (orgs.isEmpty()) {
            return orgs;
        }
        Set<Long> ids = new HashSet<>(orgs.size());
        for (DynamicObject org : orgs) {
            ids.add(org.getLong("id"));
        }
        // A model without an Entity dimension id is checked with dimension 0.
        Long dimensionId = kd.fi.bcm.common.cache.MemberReader.getDimensionIdByNum(modelId, "Entity");
        Set<Long> noPerm = kd.fi.bcm.business.permission.perm.PermissionServiceImpl.getInstance(modelId)
                .matchNoPermMembers(dimensionId == null ? 0L : dimensionId, "bcm_entitymembertree", ids);
        if (noPerm != null && !noPerm.isEmpty()) {
            // removeIf edits the collection passed in, so callers see the narrowed result.
            orgs.removeIf(org -> noPerm.contains(org.getLong("id")));
        }
        return orgs;
    }

    public static DynamicObjectCollection getOrgChildren(boolean allLevels, Long modelId, long pid, Object orgFilter, boolean withPerm) {
        // The organisations below org pid in model modelId: all of them when allLevels, else its direct children; narrowed by
        // orgFilter when it is a filter; only those the current user has permission on when withPerm. Tree order.
        QFilter filter = new QFilter("model", "=", modelId == null ? 0L : modelId);
        if (allLevels) {
            // For all levels, the parent's longnumber is read first to match descendants by
            // prefix.
            DynamicObject parent = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,longnumber",
                    new QFilter[]{new QFilter("id", "=", pid)});
            // An unknown pid yields an empty collection.
            if (parent == null) {
                return new DynamicObjectCollection();
            }
            // The "!" after the parent's longnumber matches descendants such as "100!200" and
            // "100!200!300". It excludes the parent "100" itself and a sibling such as "1000".
            filter.and(new QFilter("longnumber", "like", parent.getString("longnumber") + "!%"));
        } else {
            filter.and(new QFilter("parent", "=", pid));
        }
        // An orgFilter that is not a QFilter, including null, is ignored.
        if (orgFilter instanceof QFilter) {
            filter.and((QFilter) orgFilter);
        }
        DynamicObjectCollection orgs = QueryServiceHelper.query("bcm_entitymembertree", ORG_SELECT, new QFilter[]{filter}, "level,dseq");
        // Permission filtering is skipped when modelId is null, even if withPerm is set.
        return withPerm && modelId != null ? withPermission(modelId, orgs) : orgs;
    }

    public static void intelDispatchPeriodManage(Long modelId, Set<String> orgNumbers, Long scenarioId, Long yearId, Long periodId, String opType) {
        // A scheduled period operation on the organisations numbered orgNumbers: opens (optype "1") or closes (any other)
        // their data period for scenario scenarioId, year yearId and period periodId, moving the adjustment entry period along
        // (exchange-rate organisations keep entry status "D"), as the period setting page does.
        if (modelId == null || orgNumbers == null || orgNumbers.isEmpty()) {
            return;
        }
        // Any opType other than "1" closes the period with status "B".
        boolean open = "1".equals(opType);
        String status = open ? OPEN : "B";
        // Works on a copy, so removing "Entity" leaves the caller's set untouched.
        Set<String> numbers = new HashSet<>(orgNumbers);
        numbers.remove("Entity");
        QFilter orgFilter = new QFilter("model", "=", modelId);
        orgFilter.and(new QFilter("number", "in", numbers));
        Map<String, Boolean> exchangeRateOrg = new HashMap<>(16);
        // isexchangerate is read as text and counts only when it equals "true".
        for (DynamicObject org : QueryServiceHelper.query("bcm_entitymembertree", "number,isexchangerate", new QFilter[]{orgFilter})) {
            exchangeRateOrg.put(org.getString("number"), "true".equals(org.getString("isexchangerate")));
        }
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("scenario", "=", scenarioId));
        filter.and(new QFilter("year", "=", yearId));
        filter.and(new QFilter("period", "=", periodId));
        filter.and(new QFilter("orgnumber", "in", numbers));
        Map<String, DynamicObject> stored = new HashMap<>(16);
        // Rows are loaded rather than queried so they can be modified and saved. Scenario, year
        // and period are fixed by the filter, so org number alone keys them.
        for (DynamicObject row : kd.bos.servicehelper.BusinessDataServiceHelper.load(PERIOD_MANAGE,
                "id,model,scenario,year,period,orgnumber,datastatus,entrystatus,executeaction,operator,optime", new QFilter[]{filter})) {
            stored.put(row.getString("orgnumber"), row);
        }
        java.util.Date now = new java.util.Date();
        long user = kd.bos.context.RequestContext.get().getCurrUserId();
        java.util.List<DynamicObject> toSave = new java.util.ArrayList<>(numbers.size());
        for (String number : numbers) {
            DynamicObject row = stored.get(number);
            // An organisation without a row gets a new one carrying the five key fields; existing
            // rows keep theirs.
            if (row == null) {
                row = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject(PERIOD_MANAGE);
                row.set("model", modelId);
                row.set("scenario", scenarioId);
                row.set("year", yearId);
                row.set("period", periodId);
                row.set("orgnumber", number);
            }
            row.set("datastatus", status);
            // For example, closing a period sets an exchange-rate org to datastatus "B" and
            // entrystatus "D", while other orgs get "B" for both.
            row.set("entrystatus", Boolean.TRUE.equals(exchangeRateOrg.get(number)) ? "D" : status);
            row.set("executeaction", status);
            row.set("operator", user);
            row.set("optime", now);
            toSave.add(row);
        }
        // All rows, new and existing, are saved in one call.
        kd.bos.servicehelper.operation.SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
    }

    /*
     * Period management (bcm_periodmanageentity rows per model, scenario, year, period and
     * organisation, with datastatus/entrystatus "A" open, "B" closed, "C" not opened yet). Without
     * CM012 the model does not manage periods and every period is open; with it, an organisation
     * without a row is open when the model's CM012 initial period status is on.
     */
    private static final String PERIOD_MANAGE = "bcm_periodmanageentity";
    private static final String OPEN = "A";

    /**
     * Returns org number -> status for one period; orgs without a stored row are left out for the
     * caller to resolve.
     */
    private static Map<String, String> statuses(long modelId, Set<String> orgNumbers, long scenarioId, long yearId, long periodId, String statusField) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("scenario", "=", scenarioId));
        filter.and(new QFilter("year", "=", yearId));
        filter.and(new QFilter("period", "=", periodId));
        filter.and(new QFilter("orgnumber", "in", orgNumbers));
        // The capacity is sized from the number of organisations asked about.
        Map<String, String> result = new HashMap<>(orgNumbers.size() * 2);
        for (DynamicObject row : QueryServiceHelper.query(PERIOD_MANAGE, "orgnumber," + statusField, new QFilter[]{filter})) {
            result.put(row.getString("orgnumber"), row.getString(statusField));
        }
        return result;
    }

    /** Whether the status (datastatus or entrystatus) of the organisation's period is open. */
    public static boolean checkPeriodStatus(long modelId, String orgNumber, long scenarioId, long yearId, long periodId, String statusField) {
        // Wraps the one organisation in a set; the result is empty exactly when its status is not
        // open.
        Set<String> orgs = new HashSet<>(2);
        orgs.add(orgNumber);
        return !batchSelectPeriodStatusOpen(modelId, orgs, scenarioId, yearId, periodId, statusField).isEmpty();
    }

    /** The organisations among the given ones whose period status is open. */
    public static Set<String> batchSelectPeriodStatusOpen(long modelId, Set<String> orgNumbers, long scenarioId, long yearId, long periodId, String statusField) {
        if (!ConfigServiceHelper.getBoolParam(modelId, "CM012")) {
            // With CM012 off, every given org counts as open, and a new set is returned without a
            // query.
            return new HashSet<>(orgNumbers);
        }
        Map<String, String> statuses = statuses(modelId, orgNumbers, scenarioId, yearId, periodId, statusField);
        boolean openWithoutRow = ConfigServiceHelper.getCM012InitPeriodStatus(modelId);
        Set<String> open = new HashSet<>(orgNumbers.size() * 2);
        for (String org : orgNumbers) {
            String status = statuses.get(org);
            // This is the same rule as in statusMap: a missing row follows the initial setting,
            // and a stored row is open only when its status is "A".
            if (status == null ? openWithoutRow : OPEN.equals(status)) {
                open.add(org);
            }
        }
        return open;
    }
}
