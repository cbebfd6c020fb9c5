/*
 * Reads the merge control status rows of organisations and turns their one-letter step codes into
 * Status objects. These answer whether a step is submitted, archived or needs calculation.
 * batchGetMcStatus does the lookup for one model, scenario, year and period. It first gives every
 * requested organisation a status built from no row, then replaces it with the stored row where
 * one exists. The getMcStatus overloads and the multi-period method all go through it, while the
 * currency lookup queries on its own.
 */
package kd.fi.bcm.business.allinone.model;

import java.util.List;
import java.util.Map;

public class McStatus {
    private Status flow;
    private Status archive;
    private Status pcFlow;
    private Status calculate;
    private Status convertFlow;
    private Status convert;
    /** The stored status row (null for an organisation without one). */
    private kd.bos.dataentity.entity.DynamicObject row;

    public static Map<Long,kd.fi.bcm.business.allinone.model.McStatus> batchGetMcStatus(Object modelId, Object ids, Object scenarioId, Object year, Object periodId) {
        // Organisation id -> status, for one model, scenario, year and period (ids, or members holding them);
        // organisations without a stored row get an empty status (nothing submitted, calculation needed).
        java.util.Set<Long> orgIds = new java.util.LinkedHashSet<>();
        // Accepts a collection of ids (or of values idOf understands), or a single such value; the
        // LinkedHashSet drops duplicates while keeping the given order.
        if (ids instanceof java.util.Collection) {
            for (Object org : (java.util.Collection<?>) ids) {
                orgIds.add(idOf(org));
            }
        } else if (ids != null) {
            orgIds.add(idOf(ids));
        }
        Map<Long, McStatus> result = new java.util.HashMap<>(orgIds.size() * 2 + 1);
        for (Long org : orgIds) {
            // Every requested organisation gets a row-less default first, so the map has a value
            // for each id even when nothing is stored.
            result.put(org, new McStatus(null));
        }
        // No ids (null, or an empty collection) means no query at all and an empty map.
        if (orgIds.isEmpty()) {
            return result;
        }
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("model", "=", idOf(modelId));
        filter.and(new kd.bos.orm.query.QFilter("entity", "in", orgIds));
        filter.and(new kd.bos.orm.query.QFilter("scenario", "=", idOf(scenarioId)));
        filter.and(new kd.bos.orm.query.QFilter("year", "=", idOf(year)));
        filter.and(new kd.bos.orm.query.QFilter("period", "=", idOf(periodId)));
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query(MC_STATUS, SELECT,
                new kd.bos.orm.query.QFilter[]{filter})) {
            // The filter has no currency condition. An organisation with rows for several
            // currencies therefore keeps whichever of them comes last in the result.
            result.put(row.getLong("entity"), new McStatus(row));
        }
        return result;
    }

    /** Merge-control status rows: model, entity, scenario, year, period (and currency), one code column per step. */
    private static final String MC_STATUS = "bcm_mergecontrolstatus";
    private static final String SELECT = "id,model,entity,scenario,year,period,currency,flowstatus,pcflowstatus,"
            + "calculatestatus,pccalculatestatus,archivestatus,convertflowstatus";

    private McStatus(kd.bos.dataentity.entity.DynamicObject row) {
        this.row = row;
        // With no row, each step is mapped from null. Flow steps then have a null status, which is
        // not submitted but answers true to isNeeded, and calculation steps become "needed".
        this.flow = flowStatus(row, "flowstatus");
        this.pcFlow = flowStatus(row, "pcflowstatus");
        this.convertFlow = flowStatus(row, "convertflowstatus");
        this.calculate = calcStatus(row, "calculatestatus");
        // The convert step is read from the pccalculatestatus column, with the same codes as
        // calculatestatus.
        this.convert = calcStatus(row, "pccalculatestatus");
        Status archived = new Status();
        // archive codes: A not archived, B archived
        archived.setStatus(row != null && "B".equals(code(row, "archivestatus")) ? "archive" : null);
        this.archive = archived;
    }

    public kd.bos.dataentity.entity.DynamicObject getRow() {
        return row;
    }

    private static String code(kd.bos.dataentity.entity.DynamicObject row, String field) {
        // Checking the row type's properties first makes a row without the column yield null,
        // instead of reading a property the row does not have.
        return row.getDynamicObjectType().getProperties().containsKey(field) ? row.getString(field) : null;
    }

    /** Flow codes: A not submitted, B submitted, C audited (counts as submitted and closed). */
    private static Status flowStatus(kd.bos.dataentity.entity.DynamicObject row, String field) {
        Status status = new Status();
        String code = row == null ? null : code(row, field);
        // Example: B gives "submit" and C gives "archive", and both count as submitted for
        // isSubmit. A, or any other letter, gives "unsubmit". A missing row, column or value
        // leaves the status null.
        if ("B".equals(code)) {
            status.setStatus("submit");
        } else if ("C".equals(code)) {
            status.setStatus("archive");
        } else {
            status.setStatus(code == null ? null : "unsubmit");
        }
        return status;
    }

    /** Calculation codes: A not calculated, B calculated, C to be recalculated. */
    private static Status calcStatus(kd.bos.dataentity.entity.DynamicObject row, String field) {
        Status status = new Status();
        String code = row == null ? null : code(row, field);
        // Only B is "success"; A, C, a null value or a missing row all map to "needed".
        status.setStatus("B".equals(code) ? "success" : "needed");
        return status;
    }

    private static long idOf(Object value) {
        // Examples: null gives 0, 5L gives 5, and a DynamicObject gives its id field. A Pair gives
        // its first element, resolved the same way. The text " 123 " gives 123 and blank text
        // gives 0. Any other text makes Long.parseLong throw NumberFormatException.
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof kd.bos.dataentity.entity.DynamicObject) {
            return ((kd.bos.dataentity.entity.DynamicObject) value).getLong("id");
        }
        if (value instanceof kd.fi.bcm.common.Pair) {
            return idOf(((kd.fi.bcm.common.Pair<?, ?>) value).p1);
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0L : Long.parseLong(text);
    }

    public static Map<String,kd.fi.bcm.business.allinone.model.McStatus> batchGetMcStatus4Periods(Long modelId, List<Long> orgIds, List<Long> scenarioIds, List<Long> yearIds, List<Long> periodIds) {
        // Key "orgId_scenarioId_yearId_periodId" for every combination given.
        Map<String, McStatus> result = new java.util.LinkedHashMap<>(16);
        // Any null list returns an empty map; empty lists also produce nothing, since no
        // combination or organisation is visited.
        if (orgIds == null || scenarioIds == null || yearIds == null || periodIds == null) {
            return result;
        }
        for (Long scenario : scenarioIds) {
            for (Long year : yearIds) {
                for (Long period : periodIds) {
                    // One query per scenario, year and period: 2 scenarios, 1 year and 3 periods
                    // mean 6 calls, each over all the organisations.
                    Map<Long, McStatus> statuses = batchGetMcStatus(modelId, orgIds, scenario, year, period);
                    for (Map.Entry<Long, McStatus> e : statuses.entrySet()) {
                        // Example key: organisation 101, scenario 5, year 7 and period 3 give
                        // "101_5_7_3".
                        result.put(e.getKey() + "_" + scenario + "_" + year + "_" + period, e.getValue());
                    }
                }
            }
        }
        return result;
    }

    public Status getArchive() {
        return archive;
    }

    public Status getCalculate() {
        return calculate;
    }

    public Status getConvert() {
        return convert;
    }

    public Status getConvertFlow() {
        return convertFlow;
    }

    public Status getFlow() {
        return flow;
    }

    public static kd.fi.bcm.business.allinone.model.McStatus getMcStatus(long modelId, long orgId, Object scenarioId, Object yearId, Object periodId) {
        // orgId is boxed to a Long, which idOf takes through its Number branch and get matches as
        // the key. The result is never null, since every requested id has an entry.
        return batchGetMcStatus(modelId, orgId, scenarioId, yearId, periodId).get(orgId);
    }

    public static kd.fi.bcm.business.allinone.model.McStatus getMcStatus(String modelNum, String orgId, Object scenarioId, Object yearId, Object periodId) {
        // Model and organisation given by number.
        long modelId = kd.fi.bcm.common.cache.MemberReader.findModelIdByNum(modelNum);
        // The organisation number is passed on as a String, so this calls the overload that looks
        // it up by number.
        return getMcStatus(modelId, orgId, scenarioId, yearId, periodId);
    }

    public static kd.fi.bcm.business.allinone.model.McStatus getMcStatus(long modelId, String orgId, Object scenarioId, Object yearId, Object periodId) {
        // Organisation given by number.
        kd.bos.dataentity.entity.DynamicObject org = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_entitymembertree", "id",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", modelId), new kd.bos.orm.query.QFilter("number", "=", orgId)});
        // An unknown number becomes id 0, which gives the row-less status unless a row for entity
        // 0 exists.
        return getMcStatus(modelId, org == null ? 0L : org.getLong("id"), scenarioId, yearId, periodId);
    }

    public static kd.fi.bcm.business.allinone.model.McStatus getMcStatusByCurrencyNumber(long modelId, long orgId, long sceneId, long yearId, long periodId, String targetCurrencyNumber) {
        // The status row of the organisation kept for the given currency; null when there is none.
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("model", "=", modelId);
        filter.and(new kd.bos.orm.query.QFilter("entity", "=", orgId));
        filter.and(new kd.bos.orm.query.QFilter("scenario", "=", sceneId));
        filter.and(new kd.bos.orm.query.QFilter("year", "=", yearId));
        filter.and(new kd.bos.orm.query.QFilter("period", "=", periodId));
        filter.and(new kd.bos.orm.query.QFilter("currency.number", "=", targetCurrencyNumber));
        kd.bos.dataentity.entity.DynamicObject row = kd.bos.servicehelper.QueryServiceHelper.queryOne(MC_STATUS, SELECT, new kd.bos.orm.query.QFilter[]{filter});
        // Unlike getMcStatus, a missing row returns null here rather than a row-less status.
        return row == null ? null : new McStatus(row);
    }

    public Status getPcFlow() {
        return pcFlow;
    }

    /**
     * McStatus stores one of "submit", "archive", "unsubmit", "success", "needed" or null here,
     * and the predicates below read that value.
     */
    public static class Status {

        /** Whether this step is submitted. */
        public boolean isSubmit() {
            return "submit".equals(status) || "archive".equals(status);
        }
        
        public boolean isArchive() {
            return "archive".equals(status);
        }
        
        /**
         * A null status counts as needed, so a flow step with no stored code also answers true
         * here.
         */
        public boolean isNeeded() {
            return status == null || "needed".equals(status);
        }
        
        public boolean isSuccess() {
            return "success".equals(status);
        }
        
        public String getStatus() {
            return status;
        }
        
        public void setStatus(String status) {
            this.status = status;
        }
        
        private String status;
    }
}
