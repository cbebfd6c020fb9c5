package kd.fi.bcm.formplugin.report;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.serviceHelper.ReportServiceHelper;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.chkcheck.CHKReportType;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.formplugin.report.multi.ReportCacheService;
import kd.fi.bcm.formplugin.report.multi.ReportTabModel;

public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab, IActiveReportTab, BeforeF7SelectListener {


    private final static String OPNAME = "opName";
    private static final String BCM_CURRENCYMEMBERTREE = "bcm_currencymembertree";
    private static final String STATUS = "reportstatus";
    private static final String TEMPLATE = "template";
    private static final String MODEL = "model";
    private static final String BCM_EXECUTETASK = "bcm_executetask";
    private static final String CSL = "bcm_cslreportprocess";
    private static final String FILTER = "filter";
    private static final String REPORTTYPE = "reporttype";
    protected ReportCacheService cacheService;
    private Map<String, Map<String, Map<String, String>>> result = new HashMap<>(8);



    /**
     * 可保存、不可保存根据选排序
     */
    private void differSaveOrUnSave(List<Long> reportIds, List<String> notSaveTabName, ReportStatusEnum[] from) {
        Map<String, QFilter> qfilters = new HashMap<>(8);
        Map<String, QFilter> filterMap = getCommondQFilter();
        DynamicObject dy = null;
        getReportTabInfoManager().iterator().forEachRemaining(e -> {
            // The seed filter 1 = 1 is always true, so every common filter can be and-ed onto it
            // the same way. With an empty common filter map, a tab is matched only by template,
            // model and status.
            QFilter filter = new QFilter("1", "=", 1);
            for (Iterator<Map.Entry<String, QFilter>> it = filterMap.entrySet().iterator(); it.hasNext();) {
                Map.Entry<String, QFilter> entry1 = it.next();
                filter.and(entry1.getValue());
            }
            filter.and(TEMPLATE, "=", e.getTemplateId());
            filter.and(MODEL, "=", getModelId());
            if (from != null) {
                // A non-null from must hold at least one status, or from[0] throws. The statuses
                // are or-ed together and then and-ed to the rest; for example, {COMMIT, COMPLETE}
                // gives status = COMMIT or status = COMPLETE. A null from puts no limit on status.
                QFilter qf1 = new QFilter(STATUS, "=", from[0].status());
                if (from.length > 1) {
                    for (int i = 1; i < from.length; i++) {
                        qf1.or(STATUS, "=", from[i].status());
                    }
                }
                filter.and(qf1);

            }
            // Filters are keyed by tab name, so a later tab with the same name replaces an earlier
            // one. The map is a HashMap, so reportIds and notSaveTabName do not follow tab order.
            qfilters.put(e.getTabName(), filter);
        });
        if (!qfilters.isEmpty()) {
            for (Map.Entry<String, QFilter> entry : qfilters.entrySet()) {
                QFilter qf = entry.getValue();
                // Only one report id is taken per tab. A tab with no matching bcm_reportentity row
                // is listed as not saved.
                dy = QueryServiceHelper.queryOne("bcm_reportentity", "id", new QFilter[] {qf});
                if (dy != null) {
                    reportIds.add(dy.getLong("id"));
                } else {
                    notSaveTabName.add(entry.getKey());
                }
            }

        }
    }

    /**
     * 校验成功与失败根据选排序
     */
    private void differSuccessOrFail(List<Long> reportIds, List<String> notSaveTabName, List<String> checkFailTabName, ReportStatusEnum[] from) {
        Map<String, QFilter> qfilters = new HashMap<>(8);
        Map<String, CheckResultenum> checkresult = new HashMap<>(16);
        Map<String, QFilter> filterMap = getCommondQFilter();
        Map<DimTypesEnum, Object> map = this.getCurrentReportCommonParam("number");
        QFilter qFilter = new QFilter(MODEL, "=", getModelId());
        DynamicObjectCollection templates = QueryServiceHelper
                .query("bcm_templateentity", "id,number", new QFilter[] {qFilter});
        Map<Long, String> tempmap = new HashMap<>(16);
        for (DynamicObject dot : templates) {
            tempmap.put(dot.getLong("id"), dot.getString("number"));
        }
        DynamicObject dy = null;
        getReportTabInfoManager().iterator().forEachRemaining(e -> {
            QFilter filter = new QFilter("1", "=", 1);
            for (Iterator<Map.Entry<String, QFilter>> it = filterMap.entrySet().iterator(); it.hasNext();) {
                Map.Entry<String, QFilter> entry1 = it.next();
                // For a tab that has its own currency filter key, the common currency filter is
                // replaced by the value read from commonFilterMap. Every other common filter is
                // and-ed unchanged.
                if (e.containsFilterKey(BCM_CURRENCYMEMBERTREE)
                        && entry1.getKey().equals(BCM_CURRENCYMEMBERTREE)) {
                    filter.and(new QFilter(getPropertyName(entry1.getKey()), "=",
                            getFilterVal(BCM_CURRENCYMEMBERTREE, commonFilterMap())));
                } else {
                    filter.and(entry1.getValue());
                }
            }
            filter.and(TEMPLATE, "=", e.getTemplateId());
            filter.and(MODEL, "=", getModelId());
            if (from != null) {
                QFilter qf1 = new QFilter(STATUS, "=", from[0].status());
                if (from.length > 1) {
                    for (int i = 1; i < from.length; i++) {
                        qf1.or(STATUS, "=", from[i].status());
                    }
                }
                filter.and(qf1);

            }
            qfilters.put(e.getTabName(), filter);
            // The context comes from the current report's common parameters and is the same for
            // every tab; only the template number and the filter differ. Entity, year, period,
            // scenario and currency must all be present, or toString throws.
            ICalContext ctx = new CalContext(getModelNumber(), map.get(DimTypesEnum.ENTITY).toString(),
                    map.get(DimTypesEnum.YEAR).toString(), map.get(DimTypesEnum.PERIOD).toString(),
                    map.get(DimTypesEnum.SCENARIO).toString(), map.get(DimTypesEnum.CURRENCY).toString());
            ctx.setProperty("temp", tempmap.get(e.getTemplateId()));

            // Only the execute-task and consolidation-process forms pass the tab's page and
            // viewpoint members to the check. In other forms neither the report type nor the
            // filter property is set.
            if (BCM_EXECUTETASK.equals(this.getView().getFormShowParameter().getFormId()) || CSL.equals(this.getView().getFormShowParameter().getFormId())) {
                Map<String, String> memmap = new HashMap<>(16);
                ReportTabModel reportTabModel = cacheService.getReportTabModel(e);
                reportTabModel.setPageCache(getPageCache());
                if (reportTabModel == null || reportTabModel.getSpreadModel() == null || reportTabModel.getSpreadModel().getFilter() == null) {
                    ctx.setProperty(REPORTTYPE, CHKReportType.NORMALREPORT.getSign());
                } else {
                    // Members are keyed by dimension number, and viewpoint members are put after
                    // page members. A dimension present in both keeps its viewpoint member.
                    reportTabModel.getSpreadModel().getFilter().getPageDomain().getAllMembers().forEach(m -> memmap.put(m.getDimension().getNumber(), m.getNumber()));
                    reportTabModel.getSpreadModel().getFilter().getViewPointDomain().getAllMembers().forEach(m -> memmap.put(m.getDimension().getNumber(), m.getNumber()));
                    ctx.setProperty(FILTER, memmap);
                }
            }

            // The check runs for every tab while the filters are built, before any report lookup.
            // Tabs later found unsaved are checked as well.
            CheckResultenum result1 = ChkCheckServiceHelper.check(ctx);
            checkresult.put(e.getTabName(), result1);
        });
        if (!qfilters.isEmpty()) {
            for (Map.Entry<String, QFilter> entry : qfilters.entrySet()) {
                String tabname = entry.getKey();
                QFilter qf = entry.getValue();
                CheckResultenum result = checkresult.get(tabname);
                dy = QueryServiceHelper.queryOne("bcm_reportentity", "id", new QFilter[] {qf});
                if (dy != null) {
                    // Any result other than FAIL counts as passed, including a missing entry in
                    // checkresult.
                    if (CheckResultenum.FAIL != result) {
                        reportIds.add(dy.getLong("id"));
                    } else {
                        checkFailTabName.add(tabname);
                    }
                } else {
                    notSaveTabName.add(tabname);
                }
            }

        }
    }

    /**
     * 多报表是否做校验
     *
     * @param key 执行的按钮标识
     */
    protected boolean doTaskCheck(String key) {
        return true;
    }

    /**
     * Stored as the string "true" or "false"; a null argument throws.
     */
    protected void cacheIsRptTabVisible(Boolean isVisible) {
        this.getPageCache().put("ISVISIBLE_RPT_TAB", isVisible.toString());
    }

    protected void showConfirm(String msg, String callBackId) {
        this.getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener(callBackId, this));
    }


    /**
     * Sets the selected reports back to BACK. Year, period and scenario are read from the form
     * field when the form has one. Otherwise they are loaded by the id held in the common filter,
     * which must be a Long or the cast fails.
     */
    private void actionBackReport(String itemkey, Map<String, String> data) {
        DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
        DynamicObject yearDy = null, periodDy = null, scenarioDy = null;
        if (properties.containsKey("bcm_fymembertree")) {
            yearDy = (DynamicObject) this.getModel().getValue("bcm_fymembertree");
        } else {
            Long yearId = (Long) this.getCommondQFilter().get("bcm_fymembertree").getValue();
            yearDy = BusinessDataServiceHelper.loadSingleFromCache(yearId, "bcm_fymembertree");
        }
        if (properties.containsKey("bcm_periodmembertree")) {
            periodDy = (DynamicObject) this.getModel().getValue("bcm_periodmembertree");
        } else {
            Long periodId = (Long) this.getCommondQFilter().get("bcm_periodmembertree").getValue();
            periodDy = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bcm_periodmembertree");
        }

        if (properties.containsKey("bcm_scenemembertree")) {
            scenarioDy = (DynamicObject) this.getModel().getValue("bcm_scenemembertree");
        } else {
            Long scenarioId = (Long) this.getCommondQFilter().get("bcm_scenemembertree").getValue();
            scenarioDy = BusinessDataServiceHelper.loadSingleFromCache(scenarioId, "bcm_scenemembertree");
        }

        Map<DimTypesEnum, Object> idMap = this.getCurrentReportCommonParam("id");
        Map<DimTypesEnum, Object> numberMap = this.getCurrentReportCommonParam("number");
        String entityNumber = numberMap.get(DimTypesEnum.ENTITY).toString();
        Long templateId = this.getTemplateModel().getId();
        String templateNumber = this.getTemplateModel().getNumber();
        Map<String, Object> temp = getMap(idMap, entityNumber, templateId, templateNumber);
        DynamicObject finalScenarioDy = scenarioDy;
        DynamicObject finalYearDy = yearDy;
        DynamicObject finalPeriodDy = periodDy;
        // Runs for each report record; null means the report has not been saved. On any warning it
        // shows the message, logs a failure under the op name cached in the page, and returns
        // false so the record is not updated.
        Predicate<DynamicObject> p = (record)-> {
            String warning = null;
            if (record == null) {
                warning =
                        ResManager.loadKDString("报表未保存，请先进行保存。", "AbstractMultiReportPlugin_107","fi-bcm-formplugin",new Object[0]);
            } else {
                DynamicObject currencyDy = BusinessDataServiceHelper.loadSingleFromCache(BCM_CURRENCYMEMBERTREE, "id, name, number",
                        new QFilter[]{new QFilter("id", "=",record.getLong("currency.id"))});
                warning = ReportServiceHelper.verifyBackStatus(temp, record.getString(STATUS),
                        getModelId(), getModelNumber(), finalScenarioDy, finalYearDy, finalPeriodDy,
                        currencyDy, true, null);
            }

            if (StringUtils.isNotEmpty(warning)) {
                this.getView().showTipNotification(warning);
                String opName = this.getPageCache().get(OPNAME);
                writeReportListOpLog(opName, ResultStatusEnum.FAIL.getName());
                return false;
            }

            // Passing the status check is not enough. A cycle table report in COMMIT or COMPLETE
            // state for the same entity, scene, year, period, currency and template still blocks
            // the step back. The warning is built again with that cycle table's name.
            DynamicObject dynamicObject = checkCycleTableStatus(record, Arrays.asList(ReportStatusEnum.COMMIT.status(),ReportStatusEnum.COMPLETE.status()));
            if (dynamicObject!= null){
                DynamicObject currencyDy = BusinessDataServiceHelper.loadSingleFromCache(BCM_CURRENCYMEMBERTREE, "id, name, number",
                        new QFilter[]{new QFilter("id", "=",record.getLong("currency.id"))});
                warning = ReportServiceHelper.verifyBackStatus(temp, record.getString(STATUS),
                        getModelId(), getModelNumber(), finalScenarioDy, finalYearDy, finalPeriodDy,
                        currencyDy, false, dynamicObject.getString("cycletable.name"));
                this.getView().showTipNotification(warning);
                String opName = this.getPageCache().get(OPNAME);
                writeReportListOpLog(opName, ResultStatusEnum.FAIL.getName());
                return false;
            }
            return true;
        };
        executeUpdateStatus(p,ReportStatusEnum.BACK, itemkey, data);
    }

    /**
     * Sets the selected reports back to WEAVING. Year, period and scenario are resolved the same
     * way as for the back action.
     */
    private void actionWeavingReport(String itemkey, Map<String, String> data) {
        DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
        DynamicObject yearDy = null, periodDy = null, scenarioDy = null;
        if (properties.containsKey("bcm_fymembertree")) {
            yearDy = (DynamicObject) this.getModel().getValue("bcm_fymembertree");
        } else {
            Long yearId = (Long) this.getCommondQFilter().get("bcm_fymembertree").getValue();
            yearDy = BusinessDataServiceHelper.loadSingleFromCache(yearId, "bcm_fymembertree");
        }
        if (properties.containsKey("bcm_periodmembertree")) {
            periodDy = (DynamicObject) this.getModel().getValue("bcm_periodmembertree");
        } else {
            Long periodId = (Long) this.getCommondQFilter().get("bcm_periodmembertree").getValue();
            periodDy = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bcm_periodmembertree");
        }

        if (properties.containsKey("bcm_scenemembertree")) {
            scenarioDy = (DynamicObject) this.getModel().getValue("bcm_scenemembertree");
        } else {
            Long scenarioId = (Long) this.getCommondQFilter().get("bcm_scenemembertree").getValue();
            scenarioDy = BusinessDataServiceHelper.loadSingleFromCache(scenarioId, "bcm_scenemembertree");
        }

        Map<DimTypesEnum, Object> idMap = this.getCurrentReportCommonParam("id");
        // The currency comes from the entity, year and period ids of the current report, not from
        // each record, so every record is checked against the same currency.
        DynamicObject currencyDy = getCurrencyDynaObjByOrgId((Long) idMap.get(DimTypesEnum.ENTITY), Long.parseLong((idMap.get(DimTypesEnum.YEAR)).toString()),
                Long.parseLong(idMap.get(DimTypesEnum.PERIOD).toString()));
        Map<DimTypesEnum, Object> numberMap = this.getCurrentReportCommonParam("number");
        String entityNumber = numberMap.get(DimTypesEnum.ENTITY).toString();
        Long templateId = this.getTemplateModel().getId();
        String templateNumber = this.getTemplateModel().getNumber();
        Map<String, Object> temp = getMap(idMap, entityNumber, templateId, templateNumber);
        DynamicObject finalScenarioDy = scenarioDy;
        DynamicObject finalYearDy = yearDy;
        DynamicObject finalPeriodDy = periodDy;
        DynamicObject finalCurrencyDy = currencyDy;

        Predicate<DynamicObject> p = (record)-> {
            String warning = null;
            if (record == null) {
                warning = ResManager.loadKDString("报表未保存，请先进行保存。", "AbstractMultiReportPlugin_107", "fi-bcm-formplugin", new Object[0]);

            } else if (!ReportStatusEnum.COMPLETE.status().equals(record.getString(STATUS))) {
                warning = ReportServiceHelper.verifyCancelStatus(temp, record.getString(STATUS), getModelId(),
                        getModelNumber(), finalScenarioDy, finalYearDy, finalPeriodDy, finalCurrencyDy, true, null);
            }
            if (StringUtils.isNotEmpty(warning)) {
                this.getView().showTipNotification(warning);
                String opName = this.getPageCache().get(OPNAME);
                writeReportListOpLog(opName, ResultStatusEnum.FAIL.getName());
                return false;
            }
            // Here only a cycle table report in COMPLETE state blocks the step back to weaving.
            DynamicObject dynamicObject = checkCycleTableStatus(record,Collections.singletonList(ReportStatusEnum.COMPLETE.status()));
            if (dynamicObject!= null){
                warning = ReportServiceHelper.verifyCancelStatus(temp, record.getString(STATUS), getModelId(),
                        getModelNumber(), finalScenarioDy, finalYearDy, finalPeriodDy, finalCurrencyDy, false,
                        dynamicObject.getString("cycletable.name"));
                this.getView().showTipNotification(warning);
                String opName = this.getPageCache().get(OPNAME);
                writeReportListOpLog(opName, ResultStatusEnum.FAIL.getName());
                return false;
            }
            return true;
        };
        executeUpdateStatus(p,ReportStatusEnum.WEAVING, itemkey, data);
    }

    /**
     * Finds a cycle table report for the same model and the same report keys whose cycletabstatus
     * is in values. Returns null when the report id no longer exists or nothing matches.
     */
    private DynamicObject checkCycleTableStatus(DynamicObject record, List<String> values) {
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_reportentity",
                "entity,scene,fyear,period,template,currency",new QFilter("id", "=", record.getLong("id")).toArray());
        if (dynamicObject ==null){
            return null;
        }
        QFilter qFilter = new QFilter("model","=",getModelId());
        qFilter.and("entity","=",dynamicObject.getLong("entity"));
        qFilter.and("scene","=",dynamicObject.getLong("scene"));
        qFilter.and("fyear","=",dynamicObject.getLong("fyear"));
        qFilter.and("period","=",dynamicObject.getLong("period"));
        qFilter.and("currency","=",dynamicObject.getLong("currency"));
        qFilter.and("report_entry.template.id","in",Collections.singletonList(dynamicObject.getLong("template")));
        qFilter.and("cycletabstatus","in",values);
        return QueryServiceHelper.queryOne("bcm_cycletablereport","id,cycletable,cycletable.name",qFilter.toArray());
    }

    /**
     * Sets the selected reports to COMPLETE after the status, check-up and
     * intelligent-consolidation checks all pass.
     */
    protected void actionCompleteReport(String itemkey, Map<String, String> data) {
        DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
        DynamicObject yearDy = null, periodDy = null, scenarioDy = null;
        if (properties.containsKey("bcm_fymembertree")) {
            yearDy = (DynamicObject) this.getModel().getValue("bcm_fymembertree");
        } else {
            Long yearId = (Long) this.getCommondQFilter().get("bcm_fymembertree").getValue();
            yearDy = BusinessDataServiceHelper.loadSingleFromCache(yearId, "bcm_fymembertree");
        }
        if (properties.containsKey("bcm_periodmembertree")) {
            periodDy = (DynamicObject) this.getModel().getValue("bcm_periodmembertree");
        } else {
            Long periodId = (Long) this.getCommondQFilter().get("bcm_periodmembertree").getValue();
            periodDy = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bcm_periodmembertree");
        }

        if (properties.containsKey("bcm_scenemembertree")) {
            scenarioDy = (DynamicObject) this.getModel().getValue("bcm_scenemembertree");
        } else {
            Long scenarioId = (Long) this.getCommondQFilter().get("bcm_scenemembertree").getValue();
            scenarioDy = BusinessDataServiceHelper.loadSingleFromCache(scenarioId, "bcm_scenemembertree");
        }

        Map<DimTypesEnum, Object> idMap = this.getCurrentReportCommonParam("id");
        Map<DimTypesEnum, Object> numberMap = this.getCurrentReportCommonParam("number");
        String entityNumber = numberMap.get(DimTypesEnum.ENTITY).toString();
        Long templateId = this.getTemplateModel().getId();
        String templateNumber = this.getTemplateModel().getNumber();
        Map<String, Object> temp = getMap(idMap, entityNumber, templateId, templateNumber);
        DynamicObject finalScenarioDy = scenarioDy;
        DynamicObject finalYearDy = yearDy;
        DynamicObject finalPeriodDy = periodDy;
        Predicate<DynamicObject> p = (record)-> {
            String warning = null;
            if (record == null) {
                warning = ResManager.loadKDString("报表未保存，请先进行保存。", "AbstractMultiReportPlugin_107", "fi-bcm-formplugin", new Object[0]);
            } else {
                warning = ReportServiceHelper.verifyCompeteStatus(temp, record.getString(STATUS),
                        getModelId(), getModelNumber(), finalScenarioDy, finalYearDy, finalPeriodDy,
                        true, null);
                // Both later checks overwrite the warning from verifyCompeteStatus. A failed
                // check-up wins, then the intelligent-consolidation status check, and only when
                // neither fires does the status warning stand.
                if (CheckResultenum.FAIL == this.actionCheckUpChk(false)) {
                    warning =
                            ResManager.loadKDString("由于校验检查不通过，不能执行编制完成操作。", "AbstractMultiReportPlugin_111", "fi-bcm-formplugin", new Object[0]);
                } else if (this.checkECSubmitStatus()) {
                    warning = ResManager.loadKDString("当前记录在智能合并中的流程状态不是处理中，不能执行编制完成操作。", "AbstractMultiReportPlugin_112", "fi-bcm-formplugin", new Object[0]);
                }
            }
            if (StringUtils.isNotEmpty(warning)) {
                String opName = this.getPageCache().get(OPNAME);
                writeReportListOpLog(opName, ResultStatusEnum.FAIL.getName());
                this.getView().showTipNotification(warning);
                return false;
            }
            return true;
        };
        executeUpdateStatus(p,ReportStatusEnum.COMPLETE, itemkey, data);
    }
}
