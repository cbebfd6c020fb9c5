package kd.fi.bcm.formplugin.report;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MyTaskStatusHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.serviceHelper.ReportServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.rule.ExecBizRuleActionEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.spread.datacollect.OrgDCContext;
import kd.fi.bcm.spread.domain.Domain;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.ReportDataRefleshService;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * description: 多页签的基类
 *
 */
public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab, IActiveReportTab, BeforeF7SelectListener {

    private Map<String, Map<String, Map<String, String>>> result = new HashMap<>(8);


    /**
     * Year, period and scenario come from the form's own fields when the form has them, otherwise
     * from the shared filter. The filter value is cast straight to Long, so a missing filter key
     * throws here before any check runs.
     */
    protected void actionCommitReport(String itemkey, Map<String, String> data) {
        DynamicObject yearDy;
        DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
        if (properties.containsKey("bcm_fymembertree")) {
            yearDy = (DynamicObject) getModel().getValue("bcm_fymembertree");
        } else {
            //从公共过滤条件取值
            Long yearId = (Long) ((QFilter) getCommondQFilter().get("bcm_fymembertree")).getValue();
            yearDy = BusinessDataServiceHelper.loadSingleFromCache(yearId, "bcm_fymembertree");
        }
        DynamicObject periodDy;
        if (properties.containsKey("bcm_periodmembertree")) {
            periodDy = (DynamicObject) getModel().getValue("bcm_periodmembertree");
        } else {
            //从公共过滤条件取值
            Long periodId = (Long) ((QFilter) getCommondQFilter().get("bcm_periodmembertree")).getValue();
            periodDy = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bcm_periodmembertree");
        }
        DynamicObject scenarioDy;
        if (properties.containsKey("bcm_scenemembertree")) {
            scenarioDy = (DynamicObject) getModel().getValue("bcm_scenemembertree");
        } else {
            //从公共过滤条件取值
            Long scenarioId = (Long) ((QFilter) getCommondQFilter().get("bcm_scenemembertree")).getValue();
            scenarioDy = BusinessDataServiceHelper.loadSingleFromCache(scenarioId, "bcm_scenemembertree");
        }
        Map<DimTypesEnum, Object> idMap = getCurrentReportCommonParam("id");
        Map<DimTypesEnum, Object> numberMap = getCurrentReportCommonParam("number");
        String entityNumber = numberMap.get(DimTypesEnum.ENTITY).toString();
        Long templateId = getTemplateModel().getId();
        String templateNumber = getTemplateModel().getNumber();
        Map<String, Object> temp = this.getMap(idMap, entityNumber, templateId, templateNumber);
        // This is the gate for the commit. A null record means nothing has been saved yet. Any
        // non-empty warning is shown, logged as FAIL and stops the status change, because
        // executeUpdateStatus writes only when this returns true.
        Predicate<DynamicObject> p = record -> {
            String warning = null;
            if (record == null) {
                warning = ResManager.loadKDString("报表未保存，请先进行保存。", "AbstractMultiReportPlugin_107", "fi-bcm-formplugin");
            } else {
                DynamicObject currencyDy = BusinessDataServiceHelper.loadSingleFromCache("bcm_currencymembertree", "id, name, number", new QFilter[]{new QFilter("id", "=", record.getLong("currency.id"))});
                warning = ReportServiceHelper.verifySubmitStatus(temp, record.getString("reportstatus"), getModelId(), getModelNumber(), scenarioDy, yearDy, periodDy, currencyDy, null, true, null);
            }
            if (StringUtils.isNotEmpty(warning)) {
                this.getView().showTipNotification(warning);
                String opName = getPageCache().get("opName");
                writeReportListOpLog(opName, ResultStatusEnum.FAIL.getName());
                return false;
            }
            return true;
        };
        this.executeUpdateStatus(p, ReportStatusEnum.COMMIT, itemkey, data);
    }

    /**
     * Builds the context that verifySubmitStatus checks against. The keys are the dotted field
     * paths it reads. "entity.isleaf" comes from a fresh org member lookup, so a missing member
     * makes getBoolean fail on null.
     */
    private Map<String, Object> getMap(Map<DimTypesEnum, Object> idMap, String entityNumber, Long templateId, String templateNumber) {
        Map<String, Object> temp = new HashMap<>(4);
        temp.put("entity.id", idMap.get(DimTypesEnum.ENTITY));
        temp.put("entity.number", entityNumber);
        temp.put("template.id", templateId);
        temp.put("template.number", templateNumber);
        temp.put("template.name", getTemplateModel().getName());
        DynamicObject dynamicObject = QueryMemberDetailsHelper.queryOrgMemberDateById(idMap.get(DimTypesEnum.ENTITY));
        temp.put("entity.isleaf", dynamicObject.getBoolean("isleaf"));
        return temp;
    }

    /**
     * The rejection path is logged by the predicate itself, so this method logs only the success
     * path.
     */
    private void executeUpdateStatus(Predicate<DynamicObject> p, ReportStatusEnum status, String itemkey, Map<String, String> data) {
        String tasktype = getPageCache().get("tasktype");
        DynamicObject record = getReportRecord(tasktype);
        if (p.test(record)) {
            // The status change, the description update and the task sync share one transaction.
            // Any failure rolls all of them back and is rethrown with only its message kept.
            try (TXHandle tx = TX.required()) {
                try {
                    if (record != null) {
                        // 2.进行修改操作
                        ReportServiceHelper.updateReportStatus(status, new Object[]{record.get("id")});
                        // 2.1填写描述框后，上报或驳回时，需要修改描述框内容
                        if ((itemkey.equals("btn_commit") || itemkey.equals("btn_back")) && data != null) {
                            ReportServiceHelper.updateDescription(new Object[]{record.get("id")}, data);
                            ReportServiceHelper.saveDescriptionData(getModelId(), new Object[]{record.get("id")}, data, itemkey);
                        }
                    }
                    // 3.同步任务状态
                    MyTaskStatusHelper.synchronizeTaskStatus(new DynamicObject[]{record}, false);

                } catch (Throwable e) {
                    tx.markRollback();
                    throw new KDBizException(e.getMessage());
                }
            }
            // 4. 修改缓存中当前报表状态
            if (record != null) {
                record.set("reportstatus", status.status());
            }
            getCurrentReportTabInfo().setReportListStatus(status.status());
            cacherReportTabManager();
            execBtnDisplayStrategy(record);
            String opName = getPageCache().get("opName");
            String result = getPageCache().get("chkresult");
            // "REMIND" means a soft check failed but did not block the action. That branch writes
            // a check log instead of the SUCCESS op log and clears the flag so the next action
            // does not repeat the notice.
            if (result != null && result.equals("REMIND")) {
                getView().showTipNotification(ResManager.loadKDString("存在弱校验不通过，不影响上报。", "AbstractMultiReportPlugin_190", "fi-bcm-formplugin"));
                OperationLogUtil.writeOperationLog(this.getView(), ResManager.loadKDString("勾稽检查", "AbstractMultiReportPlugin_176", "fi-bcm-formplugin"), String.format(ResManager.loadKDString("%1$s %2$s 勾稽检查完成", "AbstractMultiReportPlugin_181", "fi-bcm-formplugin"), getCommonMemberMap().get("Year"), getCommonMemberMap().get("Period")), getModelId());
                removeCache("chkresult");
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "AbstractMultiReportPlugin_90", "fi-bcm-formplugin"));
                writeReportListOpLog(opName, ResultStatusEnum.SUCCESS.getName());
            }

        }
    }

    protected void refreshCell() {
        new ReportDataRefleshService().reflesh(getSpreadModel(), getModelNumber(), getOrgRelaMembSupplier(), getPeriodRelaMembSupplier());
    }

    /**
     * Unsaved edits are handled first. If the period is locked, only the cells are recalculated
     * and the edits stay in place. If the report can be saved, the user is asked first and the
     * refresh continues from the "change_confirm_refresh" callback. In every other case the reload
     * below drops the edits.
     */
    protected void refresh() {
        if (isModified()) {
            //有没保存的数据，需要提醒用户先保存
            if (ConfigServiceHelper.getBoolParam(getModelId(), "CM012") && checkPeriodCanNotSave()) {
                refreshCell();
                getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "AbstractMultiReportPlugin_52", "fi-bcm-formplugin"));
                return;
            }
            //判断是否可保存,不可保存的直接刷新
            if (!isReadOnlyByOrgVersioning() && isCanSave()) {
                showConfirm(ResManager.loadKDString("数据已经发生变化,是否进行保存？", "AbstractMultiReportPlugin_16", "fi-bcm-formplugin"), "change_confirm_refresh");
                return;
            }
        }

        // The OPEN business rule runs only when the report is not in view mode.
        if (!isView()) {
            execBizRule(ExecBizRuleActionEnum.OPEN.getValue(), false);
        }

        refreshReport();

        changeDataUnitDisplay();

        updateClientSpreadValues();

    }

    /**
     * Every value is read from the view on this thread before the work is handed to the pool,
     * because the background thread cannot use the form. The progress form gets the page id so it
     * can find this page. The modal is shown before the thread starts.
     */
    private void actionDataCollect() {
        Long templateId = getTemplateId();
        Long orgId = (Long) getCurrentOrgInfo().p1;
        String modelnumber = getModelNumber();
        Long modelId = getModelId();
        Map<String, String> mapViewPoint = getMapViewPoint();
        boolean hasdim = getTemplateModel().isSaveByDim();
        SpreadManager sm = getSpreadModel();
        String pageId = getView().getPageId();
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_datacollect_progress");
        param.setCustomParam("ppageId", pageId);
        param.getOpenStyle().setShowType(ShowType.Modal);
        //设置回调
        CloseCallBack closeCallBack = new CloseCallBack(this, "datacollect_callback");
        param.setCloseCallBack(closeCallBack);
        getView().showForm(param);
        this.creatOrgDCContext(templateId, orgId, modelnumber, modelId, mapViewPoint, hasdim, sm);
        DataCollectThread dt = new DataCollectThread(templateId, orgId, modelnumber, modelId, mapViewPoint, hasdim, sm, pageId);
        ThreadPoolService.runFormularCollectThread(() -> dt.run());
    }

    /**
     * Page members are written after view-point members, so a page member wins for the same
     * dimension. Dimensions still missing fall back to the dropdown values. Year and period are
     * then resolved to specific members, and an empty Optional makes get() throw
     * NoSuchElementException.
     */
    private Map<String, String> getMapViewPoint() {
        Map<String, String> mapViewPoint = new HashMap(16);
        genTuples(getSpreadModel().getFilter().getViewPointDomain(), mapViewPoint);
        genTuples(getSpreadModel().getFilter().getPageDomain(), mapViewPoint);
        Map<String, Object> numbers = getCurrentReportCommonParam4StringKey("number");
        /** 没有则按照下拉的*/
        if (!mapViewPoint.containsKey(DimTypesEnum.YEAR.getNumber())) {
            mapViewPoint.put(DimTypesEnum.YEAR.getNumber(), numbers.get(DimTypesEnum.YEAR.getNumber()).toString());
        }
        if (!mapViewPoint.containsKey(DimTypesEnum.PERIOD.getNumber())) {
            mapViewPoint.put(DimTypesEnum.PERIOD.getNumber(), numbers.get(DimTypesEnum.PERIOD.getNumber()).toString());
        }
        if (!mapViewPoint.containsKey(DimTypesEnum.ENTITY.getNumber())) {
            mapViewPoint.put(DimTypesEnum.ENTITY.getNumber(), numbers.get(DimTypesEnum.ENTITY.getNumber()).toString());
        }
        if (!mapViewPoint.containsKey(DimTypesEnum.CURRENCY.getNumber())) {
            mapViewPoint.put(DimTypesEnum.CURRENCY.getNumber(), numbers.get(DimTypesEnum.CURRENCY.getNumber()).toString());
        }
        if (!mapViewPoint.containsKey(DimTypesEnum.SCENARIO.getNumber())) {
            mapViewPoint.put(DimTypesEnum.SCENARIO.getNumber(), numbers.get(DimTypesEnum.SCENARIO.getNumber()).toString());
        }
        Optional<String> specificFy = PeriodUtils.trans2SpecificFy(
                this.getModelNumber(),
                numbers.get(DimTypesEnum.YEAR.getNumber()).toString(),
                mapViewPoint.get(DimTypesEnum.YEAR.getNumber()));

        Optional<String> trans2SpecificPeriod = PeriodUtils.trans2SpecificPeriod(
                this.getModelNumber(),
                numbers.get(DimTypesEnum.PERIOD.getNumber()).toString(),
                mapViewPoint.get(DimTypesEnum.PERIOD.getNumber()), true);
        mapViewPoint.put(DimTypesEnum.YEAR.getNumber(), specificFy.get());
        mapViewPoint.put(DimTypesEnum.PERIOD.getNumber(), trans2SpecificPeriod.get());

        return mapViewPoint;
    }

    /**
     * This follows the same steps as getMapViewPoint but has no scenario fallback. It then runs
     * the collection synchronously on this thread.
     */
    private OrgDCContext doDataCollect() {
        Map<String, String> mapViewPoint = new HashMap(16);
        genTuples(getSpreadModel().getFilter().getViewPointDomain(), mapViewPoint);
        genTuples(getSpreadModel().getFilter().getPageDomain(), mapViewPoint);
        Map<String, Object> numbers = getCurrentReportCommonParam4StringKey("number");
        /** 没有则按照下拉的*/
        if (!mapViewPoint.containsKey(DimTypesEnum.YEAR.getNumber())) {
            mapViewPoint.put(DimTypesEnum.YEAR.getNumber(), numbers.get(DimTypesEnum.YEAR.getNumber()).toString());
        }
        if (!mapViewPoint.containsKey(DimTypesEnum.PERIOD.getNumber())) {
            mapViewPoint.put(DimTypesEnum.PERIOD.getNumber(), numbers.get(DimTypesEnum.PERIOD.getNumber()).toString());
        }
        if (!mapViewPoint.containsKey(DimTypesEnum.ENTITY.getNumber())) {
            mapViewPoint.put(DimTypesEnum.ENTITY.getNumber(), numbers.get(DimTypesEnum.ENTITY.getNumber()).toString());
        }
        if (!mapViewPoint.containsKey(DimTypesEnum.CURRENCY.getNumber())) {
            mapViewPoint.put(DimTypesEnum.CURRENCY.getNumber(), numbers.get(DimTypesEnum.CURRENCY.getNumber()).toString());
        }
        Optional<String> specificFy = PeriodUtils.trans2SpecificFy(
                this.getModelNumber(),
                numbers.get(DimTypesEnum.YEAR.getNumber()).toString(),
                mapViewPoint.get(DimTypesEnum.YEAR.getNumber()));

        Optional<String> trans2SpecificPeriod = PeriodUtils.trans2SpecificPeriod(
                this.getModelNumber(),
                numbers.get(DimTypesEnum.PERIOD.getNumber()).toString(),
                mapViewPoint.get(DimTypesEnum.PERIOD.getNumber()), true);
        mapViewPoint.put(DimTypesEnum.YEAR.getNumber(), specificFy.get());
        mapViewPoint.put(DimTypesEnum.PERIOD.getNumber(), trans2SpecificPeriod.get());

        OrgDCContext con = kd.fi.bcm.formplugin.report.util.DataCollectUtil.doCollect(getTemplateId(),
                (Long) getCurrentOrgInfo().p1,
                this.getModelNumber(),
                this.getModelId(),
                mapViewPoint,
                getTemplateModel().isSaveByDim(),
                getSpreadModel());

        return con;

    }

    /**
     * A null domain or a null member is skipped. The domain's cached member list is reset after it
     * has been read.
     */
    private static void genTuples(Domain domain, Map<String, String> mapViewPoint) {
        if (domain == null) {
            return;
        }
        for (IDimMember m : domain.getAllMembers()) {
            if (m != null) {
                mapViewPoint.put(m.getDimension().getNumber(), m.getNumber());
            }
        }
        domain.resetCachedMemberList();
    }

    /**
     * This returns true only when config CM012 is on and the period's data status is not open.
     * Adjust periods are never blocked. A missing year, period or scenario id throws on unboxing.
     */
    protected boolean checkPeriodCanNotSave() {
        // 期间设置为调整时
        if (isAdjust()) {
            return false;
        }
        Map<String, Pair<Long, String>> currentReportCommonParam4Pair = getCurrentReportCommonParam4Pair();
        String orgNumber = (String) currentReportCommonParam4Pair.get(SysDimensionEnum.Entity.getNumber()).p2;
        Map<DimTypesEnum, Object> idMap = getCurrentReportCommonParam("id");
        long yearid = (Long) idMap.get(DimTypesEnum.YEAR);
        long periodid = (Long) idMap.get(DimTypesEnum.PERIOD);
        long scenarioid = (Long) idMap.get(DimTypesEnum.SCENARIO);
        boolean isEnable = ConfigServiceHelper.getBoolParam(getModelId(), "CM012");
        boolean isOpen = PeriodSettingHelper.checkPeriodStatus(getModelId(), orgNumber, scenarioid, yearid, periodid, "datastatus");
        return isEnable && !isOpen;
    }

    /**
     * The period check runs again when the user confirms, because the state may have changed while
     * the dialog was open.
     */
    protected void callBackChangeConfrim(boolean periodCanNotSave)
    {
        //确认保存时进行期间校验
        if (periodCanNotSave){
            getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "AbstractMultiReportPlugin_52", "fi-bcm-formplugin"));
            return;
        }
        invokeSaveEvent();
    }

}
