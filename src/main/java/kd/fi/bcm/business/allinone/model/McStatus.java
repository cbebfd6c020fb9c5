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

    public static Map<Long,kd.fi.bcm.business.allinone.model.McStatus> batchGetMcStatus(Object arg0, Object arg1, Object arg2, Object arg3, Object arg4) {
        // Organisation id -> status, for one model, scenario, year and period (ids, or members holding them);
        // organisations without a stored row get an empty status (nothing submitted, calculation needed).
        java.util.Set<Long> orgIds = new java.util.LinkedHashSet<>();
        if (arg1 instanceof java.util.Collection) {
            for (Object org : (java.util.Collection<?>) arg1) {
                orgIds.add(idOf(org));
            }
        } else if (arg1 != null) {
            orgIds.add(idOf(arg1));
        }
        Map<Long, McStatus> result = new java.util.HashMap<>(orgIds.size() * 2 + 1);
        for (Long org : orgIds) {
            result.put(org, new McStatus(null));
        }
        if (orgIds.isEmpty()) {
            return result;
        }
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("model", "=", idOf(arg0));
        filter.and(new kd.bos.orm.query.QFilter("entity", "in", orgIds));
        filter.and(new kd.bos.orm.query.QFilter("scenario", "=", idOf(arg2)));
        filter.and(new kd.bos.orm.query.QFilter("year", "=", idOf(arg3)));
        filter.and(new kd.bos.orm.query.QFilter("period", "=", idOf(arg4)));
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query(MC_STATUS, SELECT,
                new kd.bos.orm.query.QFilter[]{filter})) {
            result.put(row.getLong("entity"), new McStatus(row));
        }
        return result;
    }

    /** Merge-control status rows: model, entity, scenario, year, period (and currency), one code column per step. */
    private static final String MC_STATUS = "bcm_mergecontrolstatus";
    private static final String SELECT = "id,model,entity,scenario,year,period,currency,flowstatus,pcflowstatus,"
            + "calculatestatus,pccalculatestatus,archivestatus,convertflowstatus";

    private McStatus(kd.bos.dataentity.entity.DynamicObject row) {
        this.flow = flowStatus(row, "flowstatus");
        this.pcFlow = flowStatus(row, "pcflowstatus");
        this.convertFlow = flowStatus(row, "convertflowstatus");
        this.calculate = calcStatus(row, "calculatestatus");
        this.convert = calcStatus(row, "pccalculatestatus");
        Status archived = new Status();
        // archive codes: A not archived, B archived
        archived.setStatus(row != null && "B".equals(code(row, "archivestatus")) ? "archive" : null);
        this.archive = archived;
    }

    private static String code(kd.bos.dataentity.entity.DynamicObject row, String field) {
        return row.getDynamicObjectType().getProperties().containsKey(field) ? row.getString(field) : null;
    }

    /** Flow codes: A not submitted, B submitted, C audited (counts as submitted and closed). */
    private static Status flowStatus(kd.bos.dataentity.entity.DynamicObject row, String field) {
        Status status = new Status();
        String code = row == null ? null : code(row, field);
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
        status.setStatus("B".equals(code) ? "success" : "needed");
        return status;
    }

    private static long idOf(Object value) {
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

    public static Map<String,kd.fi.bcm.business.allinone.model.McStatus> batchGetMcStatus4Periods(Long arg0, List<Long> arg1, List<Long> arg2, List<Long> arg3, List<Long> arg4) {
        // Key "orgId_scenarioId_yearId_periodId" for every combination given.
        Map<String, McStatus> result = new java.util.LinkedHashMap<>(16);
        if (arg1 == null || arg2 == null || arg3 == null || arg4 == null) {
            return result;
        }
        for (Long scenario : arg2) {
            for (Long year : arg3) {
                for (Long period : arg4) {
                    Map<Long, McStatus> statuses = batchGetMcStatus(arg0, arg1, scenario, year, period);
                    for (Map.Entry<Long, McStatus> e : statuses.entrySet()) {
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

    public static kd.fi.bcm.business.allinone.model.McStatus getMcStatus(long arg0, long arg1, Object arg2, Object arg3, Object arg4) {
        return batchGetMcStatus(arg0, arg1, arg2, arg3, arg4).get(arg1);
    }

    public static kd.fi.bcm.business.allinone.model.McStatus getMcStatus(String arg0, String arg1, Object arg2, Object arg3, Object arg4) {
        // Model and organisation given by number.
        long modelId = kd.fi.bcm.common.cache.MemberReader.findModelIdByNum(arg0);
        return getMcStatus(modelId, arg1, arg2, arg3, arg4);
    }

    public static kd.fi.bcm.business.allinone.model.McStatus getMcStatus(long arg0, String arg1, Object arg2, Object arg3, Object arg4) {
        // Organisation given by number.
        kd.bos.dataentity.entity.DynamicObject org = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_entitymembertree", "id",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", arg0), new kd.bos.orm.query.QFilter("number", "=", arg1)});
        return getMcStatus(arg0, org == null ? 0L : org.getLong("id"), arg2, arg3, arg4);
    }

    public static kd.fi.bcm.business.allinone.model.McStatus getMcStatusByCurrencyNumber(long arg0, long arg1, long arg2, long arg3, long arg4, String arg5) {
        // The status row of the organisation kept for the given currency; null when there is none.
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("model", "=", arg0);
        filter.and(new kd.bos.orm.query.QFilter("entity", "=", arg1));
        filter.and(new kd.bos.orm.query.QFilter("scenario", "=", arg2));
        filter.and(new kd.bos.orm.query.QFilter("year", "=", arg3));
        filter.and(new kd.bos.orm.query.QFilter("period", "=", arg4));
        filter.and(new kd.bos.orm.query.QFilter("currency.number", "=", arg5));
        kd.bos.dataentity.entity.DynamicObject row = kd.bos.servicehelper.QueryServiceHelper.queryOne(MC_STATUS, SELECT, new kd.bos.orm.query.QFilter[]{filter});
        return row == null ? null : new McStatus(row);
    }

    public Status getPcFlow() {
        return pcFlow;
    }

    public static class Status {

        /** Whether this step is submitted. */
        public boolean isSubmit() {
            return "submit".equals(status) || "archive".equals(status);
        }
        
        public boolean isArchive() {
            return "archive".equals(status);
        }
        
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
