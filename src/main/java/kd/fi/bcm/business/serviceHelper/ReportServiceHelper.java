/*
 * Reads and writes report records (bcm_reportentity) and the rows around them: cycle table
 * reports, data-collect records, description rows and non-financial records. Status changes take
 * two steps: the verify methods return null when the current status allows the operation, or a
 * localized message built by statusMessage when it does not, while updateReportStatus writes
 * whatever status it is given, so the allowed-status rules exist only in the verify methods.
 * checkUpChkForCt builds the number and id maps for each report and passes them to
 * getCheckResultEnum, which runs the check service. Dimension fields on passed rows can be objects
 * or raw ids; idOf turns either into a long for the filters.
 */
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

    /**
     * Used by getDataMap, which splits it into the keys of its map, and by getListDataMap; adding
     * or dropping a field here changes both.
     */
    private static final String REPORT_FIELDS = "id,model,template,entity,scene,fyear,period,currency,reportstatus";

    /**
     * The scenario is not in the filter, so a record in any scenario counts as saved. The returned
     * list keeps the caller's objects in their original order.
     */
    public static List<Object> TestReportIsSave(List<Object> reportIds, long modid, long curid, Long entityId, long yearid, long periodid, List<Long> existsReports) {
        // The templates without a report of the organisation in the year, period and currency; those with one go into existsReports.
        List<Object> notSaved = new java.util.ArrayList<>();
        // Returning early also avoids building an "in" filter on an empty list.
        if (reportIds == null || reportIds.isEmpty()) {
            return notSaved;
        }
        Set<Long> saved = new HashSet<>();
        QFilter filter = new QFilter("model", "=", modid).and(new QFilter("template", "in", reportIds)).and(new QFilter("entity", "=", entityId))
                .and(new QFilter("currency", "=", curid)).and(new QFilter("fyear", "=", yearid)).and(new QFilter("period", "=", periodid));
        for (DynamicObject r : QueryServiceHelper.query("bcm_reportentity", "template", filter.toArray())) {
            saved.add(r.getLong("template"));
        }
        for (Object t : reportIds) {
            // Each element goes through text before it becomes a Long, so Long, Integer and String
            // ids all match the queried template ids. A non-numeric element throws
            // NumberFormatException.
            Long template = Long.valueOf(String.valueOf(t));
            if (saved.contains(template)) {
                // existsReports is optional; when it is null, the saved templates are just left
                // out of the result.
                if (existsReports != null) {
                    existsReports.add(template);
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
        // Rows that are passed in must carry "template.id" and "entity.id", the same fields the
        // fallback query selects.
        DynamicObject[] rows = reports;
        if (rows == null) {
            rows = QueryServiceHelper.query("bcm_reportentity", "template.id,entity.id", new QFilter[]{new QFilter("id", "in", selectedPks)})
                    .toArray(new DynamicObject[0]);
        }
        for (DynamicObject report : rows) {
            long templateId = report.getLong("template.id");
            long entityId = report.getLong("entity.id");
            // Each report costs two single-row queries, one for the template number and one for
            // the organisation number.
            DynamicObject template = QueryServiceHelper.queryOne("bcm_templateentity", "number", new QFilter[]{new QFilter("id", "=", templateId)});
            DynamicObject entity = QueryServiceHelper.queryOne("bcm_entitymembertree", "number", new QFilter[]{new QFilter("id", "=", entityId)});
            // A report whose template or organisation no longer exists gets no entry in the result
            // map at all, not even NOFORMULA.
            if (template == null || entity == null) {
                continue;
            }
            Map<DimTypesEnum, Object> numbers = new java.util.EnumMap<>(DimTypesEnum.class);
            numbers.put(DimTypesEnum.ENTITY, entity.getString("number"));
            numbers.put(DimTypesEnum.SCENARIO, filterNumbers.get("scenario"));
            numbers.put(DimTypesEnum.YEAR, filterNumbers.get("year"));
            numbers.put(DimTypesEnum.PERIOD, filterNumbers.get("period"));
            numbers.put(DimTypesEnum.CURRENCY, filterNumbers.get("currency"));
            // Only the organisation id is passed; scenario, year, period and currency go to the
            // check by number only.
            Map<DimTypesEnum, Object> ids = new java.util.EnumMap<>(DimTypesEnum.class);
            ids.put(DimTypesEnum.ENTITY, entityId);
            // Rows with the same template and organisation share a key, so a later row's result
            // replaces the earlier one. No spread model is passed, so these checks get no process
            // filter from a report page.
            results.put(Pair.onePair(templateId, entityId), getCheckResultEnum(numbers, ids, modelNumber, template.getString("number"), null));
        }
        return results;
    }

    public static CheckResultenum getCheckResultEnum(Map<DimTypesEnum,Object> numbers, Map<DimTypesEnum,Object> ids, String modelNumber, String number, SpreadManager spreadModel) {
        // Runs the check formulas of template number for the report's organisation, year, period,
        // scenario, currency (numbers numbers, organisation id from ids) and page process in model modelNumber; no result
        // from the check service means no formula applied.
        kd.fi.bcm.business.formula.calculate.ctx.ICalContext ctx = new kd.fi.bcm.business.formula.calculate.ctx.CalContext(modelNumber,
                text(numbers.get(DimTypesEnum.ENTITY)), text(numbers.get(DimTypesEnum.YEAR)), text(numbers.get(DimTypesEnum.PERIOD)),
                text(numbers.get(DimTypesEnum.SCENARIO)), text(numbers.get(DimTypesEnum.CURRENCY)));
        // originalOrgId is set only when an organisation id is given; the number in numbers is
        // used either way.
        if (ids != null && ids.get(DimTypesEnum.ENTITY) != null) {
            ctx.setProperty("originalOrgId", ids.get(DimTypesEnum.ENTITY));
        }
        ctx.setProperty("reporttype", kd.fi.bcm.common.enums.chkcheck.CHKReportType.NORMALREPORT.getSign());
        // "temp" carries the template number, which the check service uses to pick that template's
        // formulas.
        ctx.setProperty("temp", number);
        // the check runs on the Process member the report page is on
        String process = kd.fi.bcm.business.util.SpreadMemUtil.getMemFromFilter(spreadModel, DimTypesEnum.PROCESS.getNumber());
        // When no process member is found, the context gets no filter property and the check runs
        // without a process restriction.
        if (process != null) {
            ctx.setProperty("filter", java.util.Collections.singletonMap(DimTypesEnum.PROCESS.getNumber(), process));
        }
        CheckResultenum result = kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper.check(ctx);
        return result == null ? CheckResultenum.NOFORMULA : result;
    }

    private static String text(Object value) {
        // Null stays null instead of becoming the text "null", so a missing dimension number
        // reaches CalContext as null.
        return value == null ? null : value.toString();
    }

    public static Set<Long> getCommitCycleTableByReport(DynamicObject report, Set<Long> tplByUsertask) {
        // Cycle tables (of tplByUsertask) already submitted for the record's organisation, scenario, year and period.
        Set<Long> tables = new HashSet<>();
        // A null report or no tables gives an empty set without querying, which also avoids an
        // empty "in" list.
        if (report == null || tplByUsertask == null || tplByUsertask.isEmpty()) {
            return tables;
        }
        // Currency and model are not in the filter; a submitted cycle table matches on
        // organisation, scenario, year and period alone.
        QFilter filter = new QFilter("entity", "=", idOf(report.get("entity"))).and(new QFilter("scene", "=", idOf(report.get("scene"))))
                .and(new QFilter("fyear", "=", idOf(report.get("fyear")))).and(new QFilter("period", "=", idOf(report.get("period"))))
                .and(new QFilter("cycletable", "in", new java.util.ArrayList<>(tplByUsertask)))
                .and(new QFilter("cycletabstatus", "=", ReportStatusEnum.COMMIT.status()));
        for (DynamicObject r : QueryServiceHelper.query("bcm_cycletablereport", "cycletable.id", filter.toArray())) {
            tables.add(r.getLong("cycletable.id"));
        }
        return tables;
    }

    /**
     * Several submitted templates in one group produce a single group id, because the result is a
     * set.
     */
    public static Set<Long> getCommitTemplateByReport(DynamicObject report) {
        // Template groups already submitted for the report's organisation, scenario, year and period.
        Set<Long> groups = new HashSet<>();
        if (report == null) {
            return groups;
        }
        QFilter filter = new QFilter("entity", "=", idOf(report.get("entity"))).and(new QFilter("scene", "=", idOf(report.get("scene"))))
                .and(new QFilter("fyear", "=", idOf(report.get("fyear")))).and(new QFilter("period", "=", idOf(report.get("period"))))
                .and(new QFilter("reportstatus", "=", ReportStatusEnum.COMMIT.status()));
        for (DynamicObject r : QueryServiceHelper.query("bcm_reportentity", "template.group", filter.toArray())) {
            groups.add(r.getLong("template.group"));
        }
        return groups;
    }

    /**
     * A report that does not exist gives an empty map, not null. Null fields stay as keys with
     * null values.
     */
    public static Map<String,String> getDataMap(Long reportId) {
        // The report record's dimension ids, template, model and status as text.
        Map<String, String> data = new java.util.HashMap<>(16);
        DynamicObject report = QueryServiceHelper.queryOne("bcm_reportentity", REPORT_FIELDS, new QFilter("id", "=", reportId).toArray());
        if (report == null) {
            return data;
        }
        for (String field : REPORT_FIELDS.split(",")) {
            data.put(field, report.get(field) == null ? null : report.getString(field));
        }
        return data;
    }

    public static DynamicObjectCollection getExcutingRecords(HashSet<Long> tmpIds, long modelId, long scenarioId, long yearId, long periodId, Set<Long> storageOrgIds) {
        return getExcutingRecords((Set<Long>) tmpIds, modelId, scenarioId, yearId, periodId, storageOrgIds);
    }

    public static DynamicObjectCollection getExcutingRecords(Set<Long> tmpIds, long modelId, long scenarioId, long yearId, long periodId, Set<Long> storageOrgIds) {
        // The data-collect records (org, template.id) still ready or running for the templates and (base) organisations.
        if (tmpIds == null || tmpIds.isEmpty() || storageOrgIds == null || storageOrgIds.isEmpty()) {
            return new DynamicObjectCollection();
        }
        // Only records still ready or running are returned, so finished or failed collections do
        // not count as executing.
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("scenario", "=", scenarioId)).and(new QFilter("fy", "=", yearId))
                .and(new QFilter("period", "=", periodId)).and(new QFilter("org", "in", new java.util.ArrayList<>(storageOrgIds)))
                .and(new QFilter("template.id", "in", new java.util.ArrayList<>(tmpIds)))
                .and(new QFilter("collectstatus", "in", java.util.Arrays.asList(kd.fi.bcm.common.enums.DataCollectRecordEnum.EXCUTING.index,
                        kd.fi.bcm.common.enums.DataCollectRecordEnum.READY.index)));
        return QueryServiceHelper.query("bcm_datacollect", "id,org,template.id,collectstatus", filter.toArray());
    }

    public static DynamicObjectCollection getListDataMap(List<Object> pks) {
        // pks is passed to the filter as it is; unlike most methods here, there is no guard for
        // null or empty.
        return QueryServiceHelper.query("bcm_reportentity", REPORT_FIELDS, new QFilter("id", "in", pks).toArray());
    }

    public static Map<String,Object> getMap(DynamicObject template) {
        // The report row's values by their (dotted) field names, as the verify methods and messages read them.
        Map<String, Object> map = new java.util.HashMap<>(16);
        if (template == null) {
            return map;
        }
        // containsProperty skips fields the row was not queried with, so they are missing from the
        // map instead of being null. statusMessage reads "template.name" from this map.
        for (String field : new String[]{"id", "reportstatus", "template.id", "template.number", "template.name", "entity.id",
                "entity.number", "entity.name", "currency.id", "currency.number", "scene.id", "fyear.id", "period.id"}) {
            if (template.containsProperty(field)) {
                map.put(field, template.get(field));
            }
        }
        return map;
    }

    public static DynamicObject loadCurrencyMemberByDBCurrency(Object baseCurrPk, Object modelPK) {
        // The model's currency member with the number of the platform currency (bd_currency) baseCurrPk.
        Object member = loadCurrencyMemberByDBCurrency(baseCurrPk, Long.parseLong(String.valueOf(modelPK)), "id,number,name");
        return (DynamicObject) member;
    }

    public static Object loadCurrencyMemberByDBCurrency(Object currencyId, long model, String selectFields) {
        if (currencyId == null) {
            return null;
        }
        // currencyId is first read as a bd_currency id; the model's currency member is then
        // matched by that currency's number, not by id.
        DynamicObject currency = QueryServiceHelper.queryOne("bd_currency", "id,number", new QFilter("id", "=", Long.valueOf(String.valueOf(currencyId))).toArray());
        // When no bd_currency row has that id, currencyId is treated as the id of a currency
        // member of the model. So a member id works here, as long as it is not also a bd_currency
        // id.
        if (currency == null) {
            // a currency member of the model itself (My tasks' tree hands on its task's currency member)
            return QueryServiceHelper.queryOne("bcm_currencymembertree", selectFields,
                    new QFilter("model", "=", model).and(new QFilter("id", "=", Long.valueOf(String.valueOf(currencyId)))).toArray());
        }
        return QueryServiceHelper.queryOne("bcm_currencymembertree", selectFields,
                new QFilter("model", "=", model).and(new QFilter("number", "=", currency.getString("number"))).toArray());
    }

    public static DynamicObjectCollection queryCycleTableReport(List<Object> successIds) {
        return QueryServiceHelper.query("bcm_cycletablereport", "id,model,cycletable,cycletable.id,cycletable.name,cycletable.number,entity,scene,fyear,period,currency,cycletabstatus",
                new QFilter("id", "in", successIds).toArray());
    }

    public static DynamicObjectCollection queryReport(List<Object> successIds) {
        return QueryServiceHelper.query("bcm_reportentity", "id,model,template,template.group,template.number,template.name,entity,scene,fyear,period,currency,reportstatus",
                new QFilter("id", "in", successIds).toArray());
    }

    public static void saveDescriptionData(long modelId, Object[] reportIds, Map<String,String> description, String itemkey) {
        // One description row (bcm_rptdescriptionentity) per report, keyed like the report, with
        // the text, the operation (submit/return button) and who wrote it when.
        if (reportIds == null || reportIds.length == 0 || description == null || !description.containsKey("description")) {
            // The check is on the key, not the value, so a "description" key mapped to null still
            // writes rows with a null description.
            return;
        }
        // All rows in one call share the same user and the same timestamp.
        long userId = kd.bos.context.RequestContext.get().getCurrUserId();
        java.util.Date now = new java.util.Date();
        List<DynamicObject> rows = new java.util.ArrayList<>();
        // Ids that match no report record produce no description row; only the found reports are
        // saved.
        for (DynamicObject report : QueryServiceHelper.query("bcm_reportentity", "id,template,entity,scene,fyear,period,currency",
                new QFilter("id", "in", java.util.Arrays.asList(reportIds)).toArray())) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bcm_rptdescriptionentity");
            row.set("model", modelId);
            row.set("report", report.getLong("id"));
            for (String field : new String[]{"template", "entity", "scene", "fyear", "period", "currency"}) {
                row.set(field, report.getLong(field));
            }
            row.set("description", description.get("description"));
            row.set("operation", itemkey);
            row.set("creator", userId);
            row.set("createtime", now);
            rows.add(row);
        }
        if (!rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
    }

    public static void saveNewNofinancialRecords(long reportId, Object modelId, Object currencyId, Object entityId, Object yearId, Object periodId, Long tmpId) {
        // The (empty) non-financial content record reportId of a report: model, currency, organisation, year, period, template.
        DynamicObject dot = BusinessDataServiceHelper.newDynamicObject("bcm_nofinancialentity");
        // The record takes reportId as its own id, so the non-financial record and the report
        // share one id.
        dot.set("id", reportId);
        dot.set("model", modelId);
        dot.set("currency", currencyId);
        dot.set("entity", entityId);
        dot.set("year", yearId);
        dot.set("period", periodId);
        dot.set("template", tmpId);
        SaveServiceHelper.save(new DynamicObject[]{dot});
    }

    public static void updateDescription(Object[] reportIds, Map<String,String> description) {
        // The reports take the description written when submitting or returning them.
        if (reportIds == null || reportIds.length == 0 || description == null || !description.containsKey("description")) {
            return;
        }
        // Only id and description are loaded, so the save writes back just those fields.
        DynamicObject[] reports = BusinessDataServiceHelper.load("bcm_reportentity", "id,description", new QFilter("id", "in", java.util.Arrays.asList(reportIds)).toArray());
        for (DynamicObject report : reports) {
            report.set("description", description.get("description"));
        }
        SaveServiceHelper.save(reports);
    }

    public static List<String> updateReportStatus(ReportStatusEnum reportStatus, Object[] reportIds) {
        // Moves the reports to the status, with who and when (complete, submit, return) and the modify stamp.
        List<String> tips = new java.util.ArrayList<>();
        // Nothing is loaded or saved without a status and at least one id. The tips list is always
        // returned empty.
        if (reportStatus == null || reportIds == null || reportIds.length == 0) {
            return tips;
        }
        long userId = kd.bos.context.RequestContext.get().getCurrUserId();
        java.util.Date now = new java.util.Date();
        DynamicObject[] reports = BusinessDataServiceHelper.load("bcm_reportentity",
                "id,reportstatus,completer,completetime,commitor,committime,firstcommittime,committimes,sendbacker,sendbacktime,sendbacktimes,modifier,modifytime",
                new QFilter("id", "in", java.util.Arrays.asList(reportIds)).toArray());
        for (DynamicObject report : reports) {
            // Every status change updates the modifier and modify time; only COMPLETE, COMMIT and
            // BACK also stamp their own who-and-when fields.
            report.set("reportstatus", reportStatus.status());
            report.set("modifier", userId);
            report.set("modifytime", now);
            if (reportStatus == ReportStatusEnum.COMPLETE) {
                report.set("completer", userId);
                report.set("completetime", now);
            } else if (reportStatus == ReportStatusEnum.COMMIT) {
                report.set("commitor", userId);
                report.set("committime", now);
                // firstcommittime is set only on the first submit and keeps that time through
                // later returns and resubmits.
                if (report.get("firstcommittime") == null) {
                    report.set("firstcommittime", now);
                }
                // The count adds one to the stored value; for example, a report submitted twice
                // before has committimes 2, which becomes 3.
                report.set("committimes", report.getInt("committimes") + 1);
            } else if (reportStatus == ReportStatusEnum.BACK) {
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

    public static String verifyBackStatus(Map<String,Object> report, String status, long modelId, String modelNumber, DynamicObject scenarioDy, DynamicObject yearDy, DynamicObject periodDy, DynamicObject currencyDy, boolean isContinue, String cycleTableName) {
        // Only a submitted report can be returned.
        return statusMessage(report, status, kd.bos.dataentity.resource.ResManager.loadKDString("退回", "ReportServiceHelper_0", "fi-bcm-business"), ReportStatusEnum.COMMIT);
    }

    public static String verifyCancelStatus(Map<String,Object> report, String status, long modelId, String modelNumber, DynamicObject scenarioDy, DynamicObject yearDy, DynamicObject periodDy, DynamicObject currencyDy, boolean isContinue, String cycleTableName) {
        // Only a completed report can go back to being worked on.
        return statusMessage(report, status, kd.bos.dataentity.resource.ResManager.loadKDString("取消编制完成", "ReportServiceHelper_1", "fi-bcm-business"), ReportStatusEnum.COMPLETE);
    }

    public static String verifyCompeteStatus(Map<String,Object> reportInfo, String status, long modelId, String modelNum, DynamicObject scenarioDy, DynamicObject yearDy, DynamicObject periodDy, boolean isContinue, String cycleTableName) {
        // A report being worked on (or returned) can be completed.
        return statusMessage(reportInfo, status, kd.bos.dataentity.resource.ResManager.loadKDString("编制完成", "ReportServiceHelper_2", "fi-bcm-business"), ReportStatusEnum.WEAVING, ReportStatusEnum.BACK);
    }

    public static String verifySubmitStatus(Map<String,Object> report, String status, long modelId, String modelNumber, DynamicObject scenarioDy, DynamicObject yearDy, DynamicObject periodDy, DynamicObject currencyDy, Object cslscheme, boolean isContinue, String cycleTableName) {
        // Only a completed report can be submitted.
        return statusMessage(report, status, kd.bos.dataentity.resource.ResManager.loadKDString("提交", "ReportServiceHelper_3", "fi-bcm-business"), ReportStatusEnum.COMPLETE);
    }

    /** Null when the report's status is one of the allowed ones, else the message why the operation cannot run. */
    private static String statusMessage(Map<String, Object> report, String status, String operation, ReportStatusEnum... allowed) {
        // A null or empty status counts as UNWEAVE. Example: submitting with status "" checks
        // UNWEAVE against the single allowed status COMPLETE, finds no match, and returns the
        // message.
        ReportStatusEnum current = ReportStatusEnum.getStatusEnumBy(status == null || status.isEmpty() ? ReportStatusEnum.UNWEAVE.status() : status);
        for (ReportStatusEnum e : allowed) {
            if (e == current) {
                return null;
            }
        }
        // The template name comes from a getMap-style map; if it is missing, an empty name is used
        // in the message.
        Object name = report == null ? null : report.get("template.name");
        return String.format(kd.bos.dataentity.resource.ResManager.loadKDString("“%1$s”当前状态为“%2$s”，不能执行%3$s操作。", "ReportServiceHelper_4", "fi-bcm-business"), name == null ? "" : name,
                current == null ? status : current.getText(), operation);
    }

    private static long idOf(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        // Null becomes 0, so a missing dimension on the report filters on id 0. Text that is not
        // numeric throws NumberFormatException.
        return value instanceof Number ? ((Number) value).longValue() : value == null ? 0L : Long.parseLong(value.toString());
    }
}
