package kd.fi.bcm.business.serviceHelper;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;
import kd.fi.bcm.spread.domain.view.SpreadManager;

public class ReportServiceHelper {

    private static final String REPORT_FIELDS = "id,model,template,entity,scene,fyear,period,currency,reportstatus";

    public static List<Object> TestReportIsSave(List<Object> arg0, long arg1, long arg2, Long arg3, long arg4, long arg5, List<Long> arg6) {
        // The templates without a report of the organisation in the year, period and currency; those with one go into arg6.
        List<Object> notSaved = new java.util.ArrayList<>();
        if (arg0 == null || arg0.isEmpty()) {
            return notSaved;
        }
        Set<Long> saved = new HashSet<>();
        QFilter filter = new QFilter("model", "=", arg1).and(new QFilter("template", "in", arg0)).and(new QFilter("entity", "=", arg3))
                .and(new QFilter("currency", "=", arg2)).and(new QFilter("fyear", "=", arg4)).and(new QFilter("period", "=", arg5));
        for (DynamicObject r : QueryServiceHelper.query("bcm_reportentity", "template", filter.toArray())) {
            saved.add(r.getLong("template"));
        }
        for (Object t : arg0) {
            Long template = Long.valueOf(String.valueOf(t));
            if (saved.contains(template)) {
                if (arg6 != null) {
                    arg6.add(template);
                }
            } else {
                notSaved.add(t);
            }
        }
        return notSaved;
    }

    public static Map<Pair<Long,Long>,CheckResultenum> checkUpChkForCt(Map<String,String> filterNumbers, DynamicObject[] reports, boolean clickCheck, boolean fromCompiling, long modelId, String modelNumber, boolean isCsl, boolean isCWPReport, boolean fromReportQuery, boolean isCycleTablesView, boolean isShowCTStatus, Object[] selectedPks, long cslschemeId) {
        // Each report (the given rows, else the selected report ids) is checked with its template's check
        // formulas for its organisation and the filter's scenario, year, period and currency numbers.
        Map<Pair<Long, Long>, CheckResultenum> results = new java.util.HashMap<>(16);
        DynamicObject[] rows = reports;
        if (rows == null) {
            rows = QueryServiceHelper.query("bcm_reportentity", "template.id,entity.id", new QFilter[]{new QFilter("id", "in", selectedPks)})
                    .toArray(new DynamicObject[0]);
        }
        for (DynamicObject report : rows) {
            long templateId = report.getLong("template.id");
            long entityId = report.getLong("entity.id");
            DynamicObject template = QueryServiceHelper.queryOne("bcm_templateentity", "number", new QFilter[]{new QFilter("id", "=", templateId)});
            DynamicObject entity = QueryServiceHelper.queryOne("bcm_entitymembertree", "number", new QFilter[]{new QFilter("id", "=", entityId)});
            if (template == null || entity == null) {
                continue;
            }
            Map<DimTypesEnum, Object> numbers = new java.util.EnumMap<>(DimTypesEnum.class);
            numbers.put(DimTypesEnum.ENTITY, entity.getString("number"));
            numbers.put(DimTypesEnum.SCENARIO, filterNumbers.get("scenario"));
            numbers.put(DimTypesEnum.YEAR, filterNumbers.get("year"));
            numbers.put(DimTypesEnum.PERIOD, filterNumbers.get("period"));
            numbers.put(DimTypesEnum.CURRENCY, filterNumbers.get("currency"));
            Map<DimTypesEnum, Object> ids = new java.util.EnumMap<>(DimTypesEnum.class);
            ids.put(DimTypesEnum.ENTITY, entityId);
            results.put(Pair.onePair(templateId, entityId), getCheckResultEnum(numbers, ids, modelNumber, template.getString("number"), null));
        }
        return results;
    }

    public static CheckResultenum getCheckResultEnum(Map<DimTypesEnum,Object> arg0, Map<DimTypesEnum,Object> arg1, String arg2, String arg3, SpreadManager arg4) {
        // Runs the check formulas of template arg3 for the report's organisation, year, period,
        // scenario and currency (numbers arg0, organisation id from arg1) in model arg2; no result
        // from the check service means no formula applied.
        kd.fi.bcm.business.formula.calculate.ctx.ICalContext ctx = new kd.fi.bcm.business.formula.calculate.ctx.CalContext(arg2,
                text(arg0.get(DimTypesEnum.ENTITY)), text(arg0.get(DimTypesEnum.YEAR)), text(arg0.get(DimTypesEnum.PERIOD)),
                text(arg0.get(DimTypesEnum.SCENARIO)), text(arg0.get(DimTypesEnum.CURRENCY)));
        if (arg1 != null && arg1.get(DimTypesEnum.ENTITY) != null) {
            ctx.setProperty("originalOrgId", arg1.get(DimTypesEnum.ENTITY));
        }
        ctx.setProperty("reporttype", kd.fi.bcm.common.enums.chkcheck.CHKReportType.NORMALREPORT.getSign());
        ctx.setProperty("temp", arg3);
        CheckResultenum result = kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper.check(ctx);
        return result == null ? CheckResultenum.NOFORMULA : result;
    }

    private static String text(Object value) {
        return value == null ? null : value.toString();
    }

    public static Set<Long> getCommitCycleTableByReport(DynamicObject arg0, Set<Long> arg1) {
        // Cycle tables (of arg1) already submitted for the record's organisation, scenario, year and period.
        Set<Long> tables = new HashSet<>();
        if (arg0 == null || arg1 == null || arg1.isEmpty()) {
            return tables;
        }
        QFilter filter = new QFilter("entity", "=", idOf(arg0.get("entity"))).and(new QFilter("scene", "=", idOf(arg0.get("scene"))))
                .and(new QFilter("fyear", "=", idOf(arg0.get("fyear")))).and(new QFilter("period", "=", idOf(arg0.get("period"))))
                .and(new QFilter("cycletable", "in", new java.util.ArrayList<>(arg1)))
                .and(new QFilter("cycletabstatus", "=", ReportStatusEnum.COMMIT.status()));
        for (DynamicObject r : QueryServiceHelper.query("bcm_cycletablereport", "cycletable.id", filter.toArray())) {
            tables.add(r.getLong("cycletable.id"));
        }
        return tables;
    }

    public static Set<Long> getCommitTemplateByReport(DynamicObject arg0) {
        // Template groups already submitted for the report's organisation, scenario, year and period.
        Set<Long> groups = new HashSet<>();
        if (arg0 == null) {
            return groups;
        }
        QFilter filter = new QFilter("entity", "=", idOf(arg0.get("entity"))).and(new QFilter("scene", "=", idOf(arg0.get("scene"))))
                .and(new QFilter("fyear", "=", idOf(arg0.get("fyear")))).and(new QFilter("period", "=", idOf(arg0.get("period"))))
                .and(new QFilter("reportstatus", "=", ReportStatusEnum.COMMIT.status()));
        for (DynamicObject r : QueryServiceHelper.query("bcm_reportentity", "template.group", filter.toArray())) {
            groups.add(r.getLong("template.group"));
        }
        return groups;
    }

    public static Map<String,String> getDataMap(Long arg0) {
        // The report record's dimension ids, template, model and status as text.
        Map<String, String> data = new java.util.HashMap<>(16);
        DynamicObject report = QueryServiceHelper.queryOne("bcm_reportentity", REPORT_FIELDS, new QFilter("id", "=", arg0).toArray());
        if (report == null) {
            return data;
        }
        for (String field : REPORT_FIELDS.split(",")) {
            data.put(field, report.get(field) == null ? null : report.getString(field));
        }
        return data;
    }

    public static DynamicObjectCollection getExcutingRecords(HashSet<Long> arg0, long arg1, long arg2, long arg3, long arg4, Set<Long> arg5) {
        return getExcutingRecords((Set<Long>) arg0, arg1, arg2, arg3, arg4, arg5);
    }

    public static DynamicObjectCollection getExcutingRecords(Set<Long> arg0, long arg1, long arg2, long arg3, long arg4, Set<Long> arg5) {
        // The data-collect records (org, template.id) still ready or running for the templates and (base) organisations.
        if (arg0 == null || arg0.isEmpty() || arg5 == null || arg5.isEmpty()) {
            return new DynamicObjectCollection();
        }
        QFilter filter = new QFilter("model", "=", arg1).and(new QFilter("scenario", "=", arg2)).and(new QFilter("fy", "=", arg3))
                .and(new QFilter("period", "=", arg4)).and(new QFilter("org", "in", new java.util.ArrayList<>(arg5)))
                .and(new QFilter("template.id", "in", new java.util.ArrayList<>(arg0)))
                .and(new QFilter("collectstatus", "in", java.util.Arrays.asList(kd.fi.bcm.common.enums.DataCollectRecordEnum.EXCUTING.index,
                        kd.fi.bcm.common.enums.DataCollectRecordEnum.READY.index)));
        return QueryServiceHelper.query("bcm_datacollect", "id,org,template.id,collectstatus", filter.toArray());
    }

    public static DynamicObjectCollection getListDataMap(List<Object> arg0) {
        return QueryServiceHelper.query("bcm_reportentity", REPORT_FIELDS, new QFilter("id", "in", arg0).toArray());
    }

    public static Map<String,Object> getMap(DynamicObject arg0) {
        // The report row's values by their (dotted) field names, as the verify methods and messages read them.
        Map<String, Object> map = new java.util.HashMap<>(16);
        if (arg0 == null) {
            return map;
        }
        for (String field : new String[]{"id", "reportstatus", "template.id", "template.number", "template.name", "entity.id",
                "entity.number", "entity.name", "currency.id", "currency.number", "scene.id", "fyear.id", "period.id"}) {
            if (arg0.containsProperty(field)) {
                map.put(field, arg0.get(field));
            }
        }
        return map;
    }

    public static DynamicObject loadCurrencyMemberByDBCurrency(Object arg0, Object arg1) {
        // The model's currency member with the number of the platform currency (bd_currency) arg0.
        Object member = loadCurrencyMemberByDBCurrency(arg0, Long.parseLong(String.valueOf(arg1)), "id,number,name");
        return (DynamicObject) member;
    }

    public static Object loadCurrencyMemberByDBCurrency(Object arg0, long arg1, String arg2) {
        if (arg0 == null) {
            return null;
        }
        DynamicObject currency = QueryServiceHelper.queryOne("bd_currency", "id,number", new QFilter("id", "=", Long.valueOf(String.valueOf(arg0))).toArray());
        if (currency == null) {
            return null;
        }
        return QueryServiceHelper.queryOne("bcm_currencymembertree", arg2,
                new QFilter("model", "=", arg1).and(new QFilter("number", "=", currency.getString("number"))).toArray());
    }

    public static DynamicObjectCollection queryCycleTableReport(List<Object> arg0) {
        return QueryServiceHelper.query("bcm_cycletablereport", "id,model,cycletable,cycletable.id,cycletable.name,cycletable.number,entity,scene,fyear,period,currency,cycletabstatus",
                new QFilter("id", "in", arg0).toArray());
    }

    public static DynamicObjectCollection queryReport(List<Object> arg0) {
        return QueryServiceHelper.query("bcm_reportentity", "id,model,template,template.group,template.number,template.name,entity,scene,fyear,period,currency,reportstatus",
                new QFilter("id", "in", arg0).toArray());
    }

    public static void saveDescriptionData(long arg0, Object[] arg1, Map<String,String> arg2, String arg3) {
        // One description row (bcm_rptdescriptionentity) per report, keyed like the report, with
        // the text, the operation (submit/return button) and who wrote it when.
        if (arg1 == null || arg1.length == 0 || arg2 == null || !arg2.containsKey("description")) {
            return;
        }
        long userId = kd.bos.context.RequestContext.get().getCurrUserId();
        java.util.Date now = new java.util.Date();
        List<DynamicObject> rows = new java.util.ArrayList<>();
        for (DynamicObject report : QueryServiceHelper.query("bcm_reportentity", "id,template,entity,scene,fyear,period,currency",
                new QFilter("id", "in", java.util.Arrays.asList(arg1)).toArray())) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bcm_rptdescriptionentity");
            row.set("model", arg0);
            row.set("report", report.getLong("id"));
            for (String field : new String[]{"template", "entity", "scene", "fyear", "period", "currency"}) {
                row.set(field, report.getLong(field));
            }
            row.set("description", arg2.get("description"));
            row.set("operation", arg3);
            row.set("creator", userId);
            row.set("createtime", now);
            rows.add(row);
        }
        if (!rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
    }

    public static void saveNewNofinancialRecords(long arg0, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Long arg6) {
        // The (empty) non-financial content record arg0 of a report: model, currency, organisation, year, period, template.
        DynamicObject dot = BusinessDataServiceHelper.newDynamicObject("bcm_nofinancialentity");
        dot.set("id", arg0);
        dot.set("model", arg1);
        dot.set("currency", arg2);
        dot.set("entity", arg3);
        dot.set("year", arg4);
        dot.set("period", arg5);
        dot.set("template", arg6);
        SaveServiceHelper.save(new DynamicObject[]{dot});
    }

    public static void updateDescription(Object[] arg0, Map<String,String> arg1) {
        // The reports take the description written when submitting or returning them.
        if (arg0 == null || arg0.length == 0 || arg1 == null || !arg1.containsKey("description")) {
            return;
        }
        DynamicObject[] reports = BusinessDataServiceHelper.load("bcm_reportentity", "id,description", new QFilter("id", "in", java.util.Arrays.asList(arg0)).toArray());
        for (DynamicObject report : reports) {
            report.set("description", arg1.get("description"));
        }
        SaveServiceHelper.save(reports);
    }

    public static List<String> updateReportStatus(ReportStatusEnum arg0, Object[] arg1) {
        // Moves the reports to the status, with who and when (complete, submit, return) and the modify stamp.
        List<String> tips = new java.util.ArrayList<>();
        if (arg0 == null || arg1 == null || arg1.length == 0) {
            return tips;
        }
        long userId = kd.bos.context.RequestContext.get().getCurrUserId();
        java.util.Date now = new java.util.Date();
        DynamicObject[] reports = BusinessDataServiceHelper.load("bcm_reportentity",
                "id,reportstatus,completer,completetime,commitor,committime,firstcommittime,committimes,sendbacker,sendbacktime,sendbacktimes,modifier,modifytime",
                new QFilter("id", "in", java.util.Arrays.asList(arg1)).toArray());
        for (DynamicObject report : reports) {
            report.set("reportstatus", arg0.status());
            report.set("modifier", userId);
            report.set("modifytime", now);
            if (arg0 == ReportStatusEnum.COMPLETE) {
                report.set("completer", userId);
                report.set("completetime", now);
            } else if (arg0 == ReportStatusEnum.COMMIT) {
                report.set("commitor", userId);
                report.set("committime", now);
                if (report.get("firstcommittime") == null) {
                    report.set("firstcommittime", now);
                }
                report.set("committimes", report.getInt("committimes") + 1);
            } else if (arg0 == ReportStatusEnum.BACK) {
                report.set("sendbacker", userId);
                report.set("sendbacktime", now);
                report.set("sendbacktimes", report.getInt("sendbacktimes") + 1);
            }
        }
        if (reports.length > 0) {
            SaveServiceHelper.save(reports);
        }
        return tips;
    }

    public static String verifyBackStatus(Map<String,Object> arg0, String arg1, long arg2, String arg3, DynamicObject arg4, DynamicObject arg5, DynamicObject arg6, DynamicObject arg7, boolean arg8, String arg9) {
        // Only a submitted report can be returned.
        return statusMessage(arg0, arg1, "退回", ReportStatusEnum.COMMIT);
    }

    public static String verifyCancelStatus(Map<String,Object> arg0, String arg1, long arg2, String arg3, DynamicObject arg4, DynamicObject arg5, DynamicObject arg6, DynamicObject arg7, boolean arg8, String arg9) {
        // Only a completed report can go back to being worked on.
        return statusMessage(arg0, arg1, "取消编制完成", ReportStatusEnum.COMPLETE);
    }

    public static String verifyCompeteStatus(Map<String,Object> arg0, String arg1, long arg2, String arg3, DynamicObject arg4, DynamicObject arg5, DynamicObject arg6, boolean arg7, String arg8) {
        // A report being worked on (or returned) can be completed.
        return statusMessage(arg0, arg1, "编制完成", ReportStatusEnum.WEAVING, ReportStatusEnum.BACK);
    }

    public static String verifySubmitStatus(Map<String,Object> arg0, String arg1, long arg2, String arg3, DynamicObject arg4, DynamicObject arg5, DynamicObject arg6, DynamicObject arg7, Object arg8, boolean arg9, String arg10) {
        // Only a completed report can be submitted.
        return statusMessage(arg0, arg1, "提交", ReportStatusEnum.COMPLETE);
    }

    /** Null when the report's status is one of the allowed ones, else the message why the operation cannot run. */
    private static String statusMessage(Map<String, Object> report, String status, String operation, ReportStatusEnum... allowed) {
        ReportStatusEnum current = ReportStatusEnum.getStatusEnumBy(status == null || status.isEmpty() ? ReportStatusEnum.UNWEAVE.status() : status);
        for (ReportStatusEnum e : allowed) {
            if (e == current) {
                return null;
            }
        }
        Object name = report == null ? null : report.get("template.name");
        return String.format("“%1$s”当前状态为“%2$s”，不能执行%3$s操作。", name == null ? "" : name,
                current == null ? status : current.getText(), operation);
    }

    private static long idOf(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return value instanceof Number ? ((Number) value).longValue() : value == null ? 0L : Long.parseLong(value.toString());
    }
}
