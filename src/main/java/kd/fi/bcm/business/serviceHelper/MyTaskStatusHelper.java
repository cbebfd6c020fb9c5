/*
 * Keeps task status rows (bcm_taskstatus) in step with report task configurations and with
 * reports. The refresh methods gather task configuration ids and hand them to refreshTasks, which
 * rebuilds each configuration's rows: it adds missing rows, deletes stale ones and copies the
 * report status onto the rest. completeOrUndo and completeOrUndo4Report stamp rows complete or
 * undone with the current user and time. The synchronize methods copy each report's current status
 * onto its matching rows. Reports and rows are matched by a six-field key plus a currency id,
 * built by reportKey and taskKey; idOf turns references, numbers and numeric strings into a long.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.Date;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MyTaskStatusHelper {

    /* A report and its task status rows meet on model, template, organisation, scenario, year, period and currency. */
    private static final String REPORT_KEY_FIELDS = "model,template,entity,scene,fyear,period";
    /**
     * The same key under the task status field names (scene becomes scenario, fyear becomes fy);
     * loads include these fields so that taskKey can read every part of the key.
     */
    private static final String TASK_KEY_FIELDS = "model,template,entity,scenario,fy,period";

    /**
     * Returns the timestamp written as modifytime; on null or empty ids nothing is loaded or
     * saved, but a fresh Date is still returned.
     */
    public static Date completeOrUndo(String operationKey, Long[] taskStatusIds) {
        // "itemmark" completes the task status rows, anything else ("itemunmark") sets them back to undone.
        Date now = new Date();
        if (taskStatusIds == null || taskStatusIds.length == 0) {
            return now;
        }
        // Rows are loaded as full business objects rather than queried because they are saved
        // back; ids with no row are simply absent from the result.
        DynamicObject[] rows = BusinessDataServiceHelper.load("bcm_taskstatus", "id,taskstatus,modifier,modifytime",
                new QFilter("id", "in", java.util.Arrays.asList(taskStatusIds)).toArray());
        // Only the exact key "itemmark" completes; a null or any other key sets rows back to
        // undone.
        setTaskStatus(rows, "itemmark".equals(operationKey), now);
        return now;
    }

    public static void completeOrUndo4Report(String operationKey, Long[] reportIds, boolean saved) {
        // The same for the task status rows of the reports (same model, template, organisation, scenario, year, period, currency).
        if (reportIds == null || reportIds.length == 0) {
            return;
        }
        // The cast makes asList yield a List<Object>; the given fields lack "template", so
        // taskStatusRowsOfReports adds the key fields and currency to the load.
        List<DynamicObject> rows = taskStatusRowsOfReports(java.util.Arrays.asList((Object[]) reportIds), "id,taskstatus,modifier,modifytime");
        setTaskStatus(rows.toArray(new DynamicObject[0]), "itemmark".equals(operationKey), new Date());
    }

    public static void deleteTaskStatusRecord(QFilter[] pks) {
        DeleteServiceHelper.delete("bcm_taskstatus", pks);
    }

    /**
     * A null collection leaves the id list empty, and refreshTasks then returns without touching
     * anything.
     */
    public static void refreshTaskStatusRecord(DynamicObjectCollection reportTasks) {
        // Rebuilds the task status rows of the given report task configurations (rows with id).
        List<Long> ids = new java.util.ArrayList<>();
        if (reportTasks != null) {
            for (DynamicObject row : reportTasks) {
                ids.add(row.getLong("id"));
            }
        }
        refreshTasks(ids);
    }

    public static void refreshTaskStatusRecord(DynamicObject[] reportTasks) {
        List<Long> ids = new java.util.ArrayList<>();
        if (reportTasks != null) {
            for (DynamicObject row : reportTasks) {
                // Prefers the primary key value and falls back to the "id" field; the key is
                // parsed from its text, so a non-numeric key throws NumberFormatException.
                ids.add(row.getPkValue() != null ? Long.valueOf(row.getPkValue().toString()) : row.getLong("id"));
            }
        }
        refreshTasks(ids);
    }

    public static void refreshTaskStatusRecord4Model(String model) {
        // Rebuilds the task status rows of every task configuration of the model.
        if (model == null || model.isEmpty()) {
            return;
        }
        List<Long> ids = new java.util.ArrayList<>();
        // A model string that is not a number after trimming throws NumberFormatException here.
        for (DynamicObject row : QueryServiceHelper.query("bcm_taskconfig", "id",
                new QFilter("taskcatalog.model", "=", Long.valueOf(model.trim())).toArray())) {
            ids.add(row.getLong("id"));
        }
        refreshTasks(ids);
    }

    public static void refreshTaskStatusRecord4TempleteID(Long[] templateids) {
        // Rebuilds the task status rows of the task configurations that contain one of the templates.
        if (templateids == null || templateids.length == 0) {
            return;
        }
        // A configuration holding several of the templates is returned once per matching template,
        // so the linked set drops the duplicates and keeps query order.
        java.util.Set<Long> ids = new java.util.LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("bcm_taskconfig", "id",
                new QFilter("templates.template", "in", java.util.Arrays.asList((Object[]) templateids)).toArray())) {
            ids.add(row.getLong("id"));
        }
        refreshTasks(new java.util.ArrayList<>(ids));
    }

    /*
     * The task status rows of a task configuration: one per organisation each of its templates is
     * distributed to (bcm_distributionentity), on the scenario, year, period and currency of its
     * catalog's parameters (bcm_taskparam), with the status of the report made there (bcm_reportentity;
     * not made yet: unweaved). Missing rows are added (undone), rows no longer distributed are deleted,
     * existing rows keep their task status and take the report status.
     */
    private static void refreshTasks(List<Long> taskIds) {
        if (taskIds == null || taskIds.isEmpty()) {
            return;
        }
        // The current user and one shared timestamp are stamped on every row created in this call.
        long userId = kd.bos.context.RequestContext.get().getCurrUserId();
        Date now = new Date();
        List<DynamicObject> toSave = new java.util.ArrayList<>();
        List<Object> toDelete = new java.util.ArrayList<>();
        // Each configuration is reconciled on its own; deletes and saves are collected across all
        // of them and run once at the end.
        for (DynamicObject task : BusinessDataServiceHelper.load("bcm_taskconfig", "id,taskcatalog,templates",
                new QFilter("id", "in", taskIds).toArray())) {
            long taskId = task.getLong("id");
            java.util.Set<Long> templates = new java.util.HashSet<>();
            DynamicObjectCollection entries = task.containsProperty("templates") ? task.getDynamicObjectCollection("templates") : null;
            if (entries != null) {
                for (DynamicObject entry : entries) {
                    long t = idOf(entry, "template");
                    // idOf gives 0 for an empty template reference, so entries without a template
                    // are skipped.
                    if (t != 0L) {
                        templates.add(t);
                    }
                }
            }
            // key -> {model, template, organisation, scenario, year, period, currency, report status}
            Map<String, Object[]> expected = new java.util.LinkedHashMap<>(64);
            long catalogId = idOf(task, "taskcatalog");
            DynamicObject catalog = QueryServiceHelper.queryOne("bcm_taskcatalog", "model", new QFilter("id", "=", catalogId).toArray());
            DynamicObject param = QueryServiceHelper.queryOne("bcm_taskparam", "scenario,year,period,currency",
                    new QFilter("taskcatalog", "=", catalogId).toArray());
            // the rows' root is the catalog's root task (number "root"), by which the task lists find their statuses
            DynamicObject root = QueryServiceHelper.queryOne("bcm_taskconfig", "id",
                    new QFilter("taskcatalog", "=", catalogId).and(new QFilter("number", "=", "root")).toArray());
            // When there are no templates, or the catalog or its parameters are missing, expected
            // stays empty, and every existing status row of the task is then deleted below.
            if (!templates.isEmpty() && catalog != null && param != null) {
                long model = idOf(catalog, "model");
                for (Map.Entry<Long, java.util.Set<Long>> dispensed : kd.fi.bcm.business.util.TemplateDistributionOrgUtil
                        .getTemplate2OrgMapOfDispense(model, templates).entrySet()) {
                    for (Long org : dispensed.getValue()) {
                        // Index 7 holds the report status; it starts as unweaved and is
                        // overwritten only if a matching report exists.
                        Object[] row = { model, dispensed.getKey(), org, idOf(param, "scenario"), idOf(param, "year"),
                                idOf(param, "period"), idOf(param, "currency"), kd.fi.bcm.common.enums.ReportStatusEnum.UNWEAVE.getStatus() };
                        // Example: model 1, template 2, organisation 3, scenario 4, year 5, period
                        // 6, currency 7 give "1|2|3|4|5|6|7", the same shape as reportKey plus "|"
                        // plus currency below.
                        expected.put(row[0] + "|" + row[1] + "|" + row[2] + "|" + row[3] + "|" + row[4] + "|" + row[5] + "|" + row[6], row);
                    }
                }
                // Reports are fetched by template alone; those of another model, scenario, period
                // or currency produce a key that is not in expected and are ignored.
                for (DynamicObject report : QueryServiceHelper.query("bcm_reportentity", REPORT_KEY_FIELDS + ",currency,reportstatus",
                        new QFilter("template", "in", new java.util.ArrayList<>(templates)).toArray())) {
                    Object[] row = expected.get(reportKey(report) + "|" + idOf(report, "currency"));
                    if (row != null) {
                        row[7] = report.getString("reportstatus");
                    }
                }
            }
            for (DynamicObject row : BusinessDataServiceHelper.load("bcm_taskstatus", "id,reportstatus,currency," + TASK_KEY_FIELDS,
                    new QFilter("reporttask", "=", taskId).toArray())) {
                // Removing the entry marks it as already present, so whatever is left in expected
                // after this loop is exactly the rows to create.
                Object[] report = expected.remove(taskKey(row) + "|" + idOf(row, "currency"));
                if (report == null) {
                    toDelete.add(row.getPkValue());
                } else if (!java.util.Objects.equals(report[7], row.getString("reportstatus"))) {
                    row.set("reportstatus", report[7]);
                    toSave.add(row);
                }
            }
            for (Object[] report : expected.values()) {
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bcm_taskstatus");
                row.set("reporttask", taskId);
                // When the catalog has no root task, the row's root is 0.
                row.set("root", root == null ? 0L : root.getLong("id"));
                row.set("model", report[0]);
                row.set("template", report[1]);
                row.set("entity", report[2]);
                row.set("scenario", report[3]);
                row.set("fy", report[4]);
                row.set("period", report[5]);
                row.set("currency", report[6]);
                row.set("reportstatus", report[7]);
                row.set("taskstatus", kd.fi.bcm.common.enums.TaskStatusEnum.UNDO.getOIndex());
                row.set("creator", userId);
                row.set("createtime", now);
                row.set("modifier", userId);
                row.set("modifytime", now);
                toSave.add(row);
            }
        }
        // Stale rows are deleted before the new and changed rows are saved.
        if (!toDelete.isEmpty()) {
            DeleteServiceHelper.delete("bcm_taskstatus", new QFilter("id", "in", toDelete).toArray());
        }
        if (!toSave.isEmpty()) {
            SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
        }
    }

    public static void synchronizeTaskStatus(DynamicObject[] successRec, boolean fromReport) {
        // The task status rows of the reports take the reports' current status.
        if (successRec == null || successRec.length == 0) {
            return;
        }
        List<Object> ids = new java.util.ArrayList<>(successRec.length);
        for (DynamicObject report : successRec) {
            // Uses the primary key when set, otherwise the "id" field.
            ids.add(report.getPkValue() != null ? report.getPkValue() : report.get("id"));
        }
        synchronizeTaskStatusForPK(ids.toArray(), fromReport);
    }

    public static void synchronizeTaskStatusForPK(Object[] reportIds, boolean fromReport) {
        if (reportIds == null || reportIds.length == 0) {
            return;
        }
        Map<String, String> statusByKey = new java.util.HashMap<>(16);
        for (DynamicObject report : QueryServiceHelper.query("bcm_reportentity", REPORT_KEY_FIELDS + ",currency,reportstatus",
                new QFilter("id", "in", java.util.Arrays.asList(reportIds)).toArray())) {
            // Each report is stored under its own currency and also under 0, so a row whose
            // resolved currency is 0 still finds it; when two reports share a key, the later one
            // in the query result wins.
            statusByKey.put(reportKey(report) + "|" + idOf(report, "currency"), report.getString("reportstatus"));
            statusByKey.put(reportKey(report) + "|0", report.getString("reportstatus"));
        }
        List<DynamicObject> rows = taskStatusRowsOfReports(java.util.Arrays.asList(reportIds), "id,reportstatus,currency," + TASK_KEY_FIELDS);
        List<DynamicObject> changed = new java.util.ArrayList<>();
        for (DynamicObject row : rows) {
            // No entry means no report of that key and currency, and the row is left unchanged.
            String status = statusByKey.get(taskKey(row) + "|" + reportCurrency(row));
            if (status != null && !status.equals(row.getString("reportstatus"))) {
                row.set("reportstatus", status);
                changed.add(row);
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }

    private static String reportKey(DynamicObject report) {
        return idOf(report, "model") + "|" + idOf(report, "template") + "|" + idOf(report, "entity") + "|" + idOf(report, "scene")
                + "|" + idOf(report, "fyear") + "|" + idOf(report, "period");
    }

    /**
     * Must build the key in the same order and format as reportKey, or reports and rows would
     * never match.
     */
    private static String taskKey(DynamicObject row) {
        return idOf(row, "model") + "|" + idOf(row, "template") + "|" + idOf(row, "entity") + "|" + idOf(row, "scenario")
                + "|" + idOf(row, "fy") + "|" + idOf(row, "period");
    }

    /**
     * Resolves a field to an id: a referenced object gives its "id", a number gives its long
     * value, null gives 0, and any other value is parsed from its text, so "42" gives 42 and
     * non-numeric text throws NumberFormatException.
     */
    private static long idOf(DynamicObject dy, String field) {
        Object value = dy.get(field);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return value instanceof Number ? ((Number) value).longValue() : value == null ? 0L : Long.parseLong(value.toString());
    }

    /**
     * The task status rows (loaded with the given fields) that belong to the reports: of their currency (a row of EC or DC
     * that of the organisation, in which its reports are kept); a row without a currency belongs to the reports of any.
     */
    private static List<DynamicObject> taskStatusRowsOfReports(List<Object> reportIds, String fields) {
        List<DynamicObject> result = new java.util.ArrayList<>();
        java.util.Set<String> keys = new java.util.HashSet<>();
        java.util.Set<Long> templates = new java.util.HashSet<>();
        // Each report adds its key under its currency and under 0, and its template narrows the
        // rows loaded below.
        for (DynamicObject report : QueryServiceHelper.query("bcm_reportentity", REPORT_KEY_FIELDS + ",currency", new QFilter("id", "in", reportIds).toArray())) {
            keys.add(reportKey(report) + "|" + idOf(report, "currency"));
            keys.add(reportKey(report) + "|0");
            templates.add(idOf(report, "template"));
        }
        // When none of the ids names an existing report, no task status rows are loaded.
        if (keys.isEmpty()) {
            return result;
        }
        // Example: "id,taskstatus,modifier,modifytime" has neither "template" nor "currency", so
        // ",model,template,entity,scenario,fy,period" and ",currency" are appended; a field list
        // that contains "template" is taken to hold all the key fields already.
        String loadFields = (fields.contains("template") ? fields : fields + "," + TASK_KEY_FIELDS) + (fields.contains("currency") ? "" : ",currency");
        for (DynamicObject row : BusinessDataServiceHelper.load("bcm_taskstatus", loadFields,
                new QFilter("template", "in", new java.util.ArrayList<>(templates)).toArray())) {
            // The "|0" test requires some report with the same six-field key; the second test then
            // requires the row's resolved currency to match, and it repeats the first when that
            // currency resolves to 0.
            if (keys.contains(taskKey(row) + "|0") && keys.contains(taskKey(row) + "|" + reportCurrency(row))) {
                result.add(row);
            }
        }
        return result;
    }

    /** The currency the reports of a task status row are kept in: for EC and DC the organisation's own; 0 for a row without one. */
    private static long reportCurrency(DynamicObject row) {
        return kd.fi.bcm.business.innertrade.report.IntrReportHelper.getRealCurrencyId(idOf(row, "model"), idOf(row, "entity"),
                idOf(row, "fy"), idOf(row, "period"), idOf(row, "currency")).p1;
    }

    /**
     * An empty array skips the save; every row gets the same user and the given time.
     */
    private static void setTaskStatus(DynamicObject[] rows, boolean complete, Date now) {
        if (rows.length == 0) {
            return;
        }
        long userId = kd.bos.context.RequestContext.get().getCurrUserId();
        for (DynamicObject row : rows) {
            row.set("taskstatus", complete ? kd.fi.bcm.common.enums.TaskStatusEnum.COMPLETE.getOIndex() : kd.fi.bcm.common.enums.TaskStatusEnum.UNDO.getOIndex());
            row.set("modifier", userId);
            row.set("modifytime", now);
        }
        // All rows are written in a single save call.
        SaveServiceHelper.save(rows);
    }
}
