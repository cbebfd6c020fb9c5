package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;

public class ReportRecordHelper {

    public static int clearRepeatRoport(Object[] primaryKeyValues) {
        // Of the templates' report records that repeat one report (same template, organisation, scenario, year,
        // period and currency), keeps the newest (largest id) and deletes the others; returns how many went.
        if (primaryKeyValues == null || primaryKeyValues.length == 0) {
            return 0;
        }
        Map<String, Long> keep = new HashMap<>(64);
        List<Long> all = new ArrayList<>();
        for (DynamicObject r : QueryServiceHelper.query("bcm_reportentity", "id,template,entity,scene,fyear,period,currency",
                new QFilter("template", "in", Arrays.asList(primaryKeyValues)).toArray())) {
            String key = r.getLong("template") + "|" + r.getLong("entity") + "|" + r.getLong("scene") + "|" + r.getLong("fyear") + "|"
                    + r.getLong("period") + "|" + r.getLong("currency");
            long id = r.getLong("id");
            all.add(id);
            Long kept = keep.get(key);
            if (kept == null || kept < id) {
                keep.put(key, id);
            }
        }
        all.removeAll(keep.values());
        if (all.isEmpty()) {
            return 0;
        }
        DeleteServiceHelper.delete("bcm_reportentity", new QFilter("id", "in", all).toArray());
        return all.size();
    }

    public static String delReportRecord(long reportId) {
        // Deletes the report record; returns what it was ("template number organisation number"), or null when none.
        DynamicObject report = QueryServiceHelper.queryOne("bcm_reportentity", "id,template.number,entity.number", new QFilter("id", "=", reportId).toArray());
        if (report == null) {
            return null;
        }
        DeleteServiceHelper.delete("bcm_reportentity", new QFilter("id", "=", reportId).toArray());
        return report.getString("template.number") + " " + report.getString("entity.number");
    }

    public static OperationResult delReportRecord(Object[] reportId, IFormView view) {
        // Deletes the selected report records; the result lists the ids deleted.
        OperationResult result = new OperationResult();
        int count = reportId == null ? 0 : reportId.length;
        result.setBillCount(count);
        for (int i = 0; i < count; i++) {
            if (delReportRecord(Long.parseLong(reportId[i].toString())) != null) {
                result.addSuccessPkId(reportId[i]);
            }
        }
        result.setSuccess(result.getSuccessPkIds().size() == count);
        return result;
    }
}
