package kd.fi.bcm.formplugin.report;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Table;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.model.DataCollectModel;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.DataCollectUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.convert.ReportConvertParam;
import kd.fi.bcm.common.enums.DataCollectRecordEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.rule.ExecBizRuleActionEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.report.floatreport.FloatLogicImpl;
import kd.fi.bcm.formplugin.report.merge.ReportMergeTaskHelper;
import kd.fi.bcm.formplugin.report.style.ReportStyleHandle;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.formplugin.util.CellDataTypeUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;

/**
 * Multi-tab report form plugin. It handles child-form callbacks for data collect, conversion, F7
 * back-fill, carry-over, formula view, cell sync, commit and send-back, then saves the spread JSON
 * after calculation.
 */
public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab, IActiveReportTab,
        BeforeF7SelectListener {


    private Map<String, DataTypeAcctCacheInfo> dimCacheInfo;
    private Map<String, Map<String, Map<String, String>>> result = new HashMap<>(8);
    private List<Integer> updateenumindex;

    protected long modelId = 0;

    private boolean isCacheSpreadModel = false;

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object data = evt.getReturnData();
        boolean byrowkey = false;//F7回填的数据源是否为行主键。
        String opName = "";
        switch (actionId) {
            case "bcm_confirm":
                Object rdata = evt.getReturnData();
                // Empty return data records one data collect for the current template and
                // dimensions in the to-execute state. Otherwise the data is cast to
                // DataCollectModel.
                if (rdata == null || StringUtils.isEmpty(String.valueOf(rdata))) {
                    List<DynamicObject> dataCollectList = new ArrayList<>();
                    Map<String, Object> ids = getCurrentReportCommonParam4StringKey("id");
                    dataCollectList.add(kd.fi.bcm.formplugin.report.util.DataCollectUtil.assemDataCollect(this.getTemplateId(),
                            this.getModelId(), ids, String.valueOf(DataCollectRecordEnum.TOEXCUTE.getIndex())));
                    DataCollectUtil.saveDataCollects(dataCollectList);
                    break;
                } else {
                    DataCollectModel msg = (DataCollectModel)evt.getReturnData();
                    // A result that touches dimensions needs rules rerun and a full reload.
                    // Otherwise only the formula values are patched into the model and pushed to
                    // the client.
                    if (msg.isHasDim()){
                        this.execBizRule(ExecBizRuleActionEnum.REFRESH.getValue(), false);
                        this.refreshReport();
                        this.updateClientSpreadValues();
                    } else {
                        kd.fi.bcm.formplugin.report.util.DataCollectUtil.updataFormulaValue(getSpreadModel(), msg, getClientViewProxy(), getSpreadKey(), getCurrentTabModel().getSpreadJson());
                        this.refreshClientRptValue();
                    }
                    this.showCalculateTips(msg.getMsg());
                    this.invokeSaveSpreadJsonAfterCalculate();
                }
                break;
            case "convert_confirm":
                if (data != null) {
                    Pair<Long, String> model, entity, fy, period, scene;
                    Map<DimTypesEnum, Object> idparam = this.getCurrentReportCommonParam("id"),
                            numparam = this.getCurrentReportCommonParam("number");
                    model = Pair.onePair(this.getModelId(), this.getModelNumber());
                    entity = Pair.onePair((Long) idparam.get(DimTypesEnum.ENTITY), (String) numparam.get(DimTypesEnum.ENTITY));
                    fy = Pair.onePair((Long) idparam.get(DimTypesEnum.YEAR), (String) numparam.get(DimTypesEnum.YEAR));
                    period = Pair.onePair((Long) idparam.get(DimTypesEnum.PERIOD), (String) numparam.get(DimTypesEnum.PERIOD));
                    scene = Pair.onePair((Long) idparam.get(DimTypesEnum.SCENARIO), (String) numparam.get(DimTypesEnum.SCENARIO));
                    ReportConvertParam convertParam = (ReportConvertParam) data;
                    List<Pair<Long, String>> cvtPaths = convertParam.getCvtPath();
                    cvtPaths = ConvertServiceHelper.getCurrectCvtPath(cvtPaths, entity.p1, fy.p1, period.p1);
                    // With exactly two paths that share the same target (p2), the method returns
                    // before caching the paths or starting a task. Like every early return in this
                    // method, it also skips the data-unit display refresh at the end.
                    if (cvtPaths.size() == 2 && cvtPaths.get(0).p2.equals(cvtPaths.get(1).p2)) {
                        return;
                    }
                    // Read back and removed by the "convertTaskCloseBack" branch once the convert
                    // task closes. If the paths are not cached here, that branch fails inside its
                    // try block.
                    getPageCache().put("cvtPaths", ObjectSerialUtil.toByteSerialized(cvtPaths));

                    ExecuteContext covertCtx = ReportMergeTaskHelper.getReportCovertContext(model, scene, fy, period, entity);
                    covertCtx.setNowPaths(cvtPaths);
                    covertCtx.setCvtScope(convertParam.getCvtScope());
                    if (ConvertServiceHelper.isSingleOrgConvert(convertParam.getCvtScope())) {
                        if (ConvertUtil.checkFromReportAndNoExchange(covertCtx)) {
                            getView().showConfirm(ResManager.loadKDString("没有维护折算前币别到折算币别的汇率，确认继续执行折算(业务规则)？", "ReportConvertPlugin_4", "fi-bcm-formplugin", new Object[0]),
                                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("confirm_continuebizrule", this));
                            // The context is parked in the page cache for the
                            // "confirm_continuebizrule" answer. The break skips createTask, so no
                            // task starts until the user confirms.
                            getPageCache().putBigObject("covertctx", ObjectSerialUtil.toByteSerialized(covertCtx));
                            break;
                        }
                    }
                    ReportMergeTaskHelper.createTask(this, covertCtx, "2");
                }
                break;
            case "convertTaskCloseBack":
                if (data != null) {
                    Map<DimTypesEnum, Object> numparam = this.getCurrentReportCommonParam("number");
                    try {
                        Map<DimTypesEnum, Object> idparam = this.getCurrentReportCommonParam("id");
                        List<Pair<Long, String>> cvtPaths = (List<Pair<Long, String>>) ObjectSerialUtil.deSerializedBytes(getPageCache().get("cvtPaths"));
                        getPageCache().remove("cvtPaths");
                        // Reload only when the report has no currency, or when its currency
                        // differs from the first path's source (p1) and its currency number is not
                        // "EC".
                        if (idparam.get(DimTypesEnum.CURRENCY) == null ||
                                (idparam.get(DimTypesEnum.CURRENCY) != null && !idparam.get(DimTypesEnum.CURRENCY).equals(cvtPaths.get(0).p1)
                                        && !"EC".equals(numparam.get(DimTypesEnum.CURRENCY)))) {
                            this.refreshReport();
                            this.updateClientSpreadValues();
                        }
                        this.invokeSaveConvertReportEvent(cvtPaths);
                    } catch (Exception e) {
                        log.error(e);
                        getView().showMessage(e.getMessage());
                    }

                    // The returned data must be a Map whose "taskinfo" is a JSON string with
                    // data.success and data.msg.
                    String taskInfoJson = (String) ((Map) data).get("taskinfo");
                    JSONObject taskInfo = JSONObjectUtil.parseObjectOrder(taskInfoJson);
                    String msg = taskInfo.getJSONObject("data").getString("msg");
                    //日志打印
                    StringBuilder logTitle = new StringBuilder(String.format("%1$s|%2$s|%3$s|%4$s", numparam.get(DimTypesEnum.SCENARIO), numparam.get(DimTypesEnum.YEAR),
                            numparam.get(DimTypesEnum.PERIOD), numparam.get(DimTypesEnum.ENTITY)));

                    if (taskInfo.getJSONObject("data").getBoolean("success")) {
                        getView().showSuccessNotification(ResManager.loadKDString("折算成功。", "AbstractMultiReportPlugin_157", "fi-bcm-formplugin",
                                new Object[0]));
                        this.writeLog(ResManager.loadKDString("折算", "AbstractMultiReportPlugin_155", "fi-bcm-formplugin",
                                new Object[0]), String.format(ResManager.loadKDString("%s折算成功。", "AbstractMultiReportPlugin_154", "fi-bcm-formplugin",
                                new Object[0]), logTitle));
                    } else {
                        getView().showMessage(ResManager.loadKDString("折算存在问题", "AbstractMultiReportPlugin_153", "fi-bcm-formplugin",
                                new Object[0]), msg, MessageTypes.Default);
                        this.writeLog(ResManager.loadKDString("折算", "AbstractMultiReportPlugin_155", "fi-bcm-formplugin",
                                new Object[0]), String.format(ResManager.loadKDString("%s折算失败。", "AbstractMultiReportPlugin_156", "fi-bcm-formplugin",
                                new Object[0]), logTitle));
                    }
                }
                break;
            case "pasteFloat":
                getPageCache().remove("processing");
                // No break here on purpose: "pasteFloat" clears the processing flag, sets byrowkey
                // and falls through to the "cellF7" branch, so only pasted float rows are
                // back-filled by row key.
                byrowkey = true;
            case "cellF7":
                f7CallBack(evt, byrowkey);
                break;
            case "dimmemberadd":
                if (getPageCache().get("userdefineddim") != null) {
                    List<String> userdefined = CellDataTypeUtil.getUserDefined(getModelId(), getPageCache());
                    // The map is loaded lazily from the page cache. Without a cached copy nothing
                    // is changed.
                    if (dimCacheInfo == null) {
                        String serial = getPageCache().get("DataTypeAcctCacheKey");
                        if (StringUtils.isEmpty(serial))
                            return;
                        dimCacheInfo = (Map<String, DataTypeAcctCacheInfo>) deSerializedBytes(serial);
                    }
                    for (String dim : userdefined) {
                        // A null entry marks each user-defined dimension's cached info as stale.
                        // The map is written back so later requests see it.
                        dimCacheInfo.put(dim, null);
                    }
                    getPageCache().put("DataTypeAcctCacheKey", toByteSerialized(dimCacheInfo));
                }
                break;
            case "carry_confirm":
                // Set before refreshReport so the reload applies permission checks.
                ThreadCache.put("needCheckPerm", true);
                refreshReport();
                ReportStyleHandle reportStyleHandle = new ReportStyleHandle(this);
                reportStyleHandle.statusControl(false);
                updateClientSpreadValues();
                if (evt.getReturnData() != null) {
                    this.getView().showSuccessNotification((String) ObjectSerialUtil.deSerializedBytes(evt.getReturnData().toString()));
                }
                break;
            case "bcm_tempformula_view":
                if (evt.getReturnData() == null)
                    return;
                Table<Integer, Integer, String> formulas = (Table<Integer, Integer, String>) evt.getReturnData();
                // Row and column keys of the table are used directly as sheet cell coordinates.
                // cacheSpreadModel keeps the new formulas.
                formulas.cellSet().forEach(c -> getEffectiveSheet().getCell(c.getRowKey(), c.getColumnKey()).setFormula(c.getValue()));
                cacheSpreadModel();
                break;
            case "datacollect_callback":
                boolean isCalStaging = ConfigServiceHelper.getBoolParam(getModelId(), "isCalStaging");
                // The progress is reset even when the branch returns next because no spread model
                // was cached.
                getPageCache().put("datacollect_progress", "0");
                if (StringUtil.isEmptyString(getPageCache().get("sm"))) {
                    return;
                }
                spread = JsonSerializerUtil.toSpreadManager(getPageCache().get("sm"));
                getPageCache().remove("sm");

                if(getTemplateModel().isSaveByDim()) {
                    //需要校验权限-采集保存
                    ThreadCache.put("needCheckPerm", true);
                    // Save rules run only for save-by-dimension templates and only when
                    // calculation staging is off.
                    if(!isCalStaging){
                        execBizRule(ExecBizRuleActionEnum.SAVE.getValue(), false);
                    }
                }

                this.refreshReport();
                updateClientSpreadValues();

                String succnums = getPageCache().get("succnums");
                String failnums = getPageCache().get("failnums");
                String tipnums = getPageCache().get("tipnums");
                // The tip text is "succ!fail!tip"; a missing cache entry appears as the text
                // "null".
                showCalculateTips(succnums + "!" + failnums + "!" + tipnums);

                writeDatacollectOpLog(succnums, failnums);

                this.setRefreshListFlag();

                if(isCalStaging){
                    // "cic" marks staged changes: the report becomes modified and the marker is
                    // dropped so it is applied once.
                    if(getEffectiveSheet().getUserObject().containsKey("cic")){
                        setModified(true);
                        getEffectiveSheet().getUserObject().remove("cic");
                        cacheSpreadModel();
                    }
                    if(getEffectiveSheet().getUserObject().containsKey("cri")){
                        // "cri" carries the staged report id and must hold a Long. The tab info is
                        // updated only if a report record exists, but the marker is always
                        // removed.
                        long reportid = (long) getEffectiveSheet().getUserObject().get("cri");
                        Map<String, Long> filterMap = commonFilterMap();
                        DynamicObject record = queryReportRecord(filterMap, "modifytime");
                        if (record != null) {
                            getCurrentReportTabInfo().setReportListModifier(getUserId());
                            getCurrentReportTabInfo().setReportListModifytime(record.getDate("modifytime"));
                            getCurrentReportTabInfo().setReportListStatus(ReportStatusEnum.WEAVING.status());
                            getCurrentReportTabInfo().setReportListInfo("report", reportid);
                            getCurrentReportTabInfo().setReportId(reportid);
                            cacherReportTabManager();
                        }
                        getEffectiveSheet().getUserObject().remove("cri");
                        cacheSpreadModel();
                    }
                }else{
                    // Without staging, the client is asked for its spread JSON so the calculated
                    // report is saved.
                    this.invokeSaveSpreadJsonAfterCalculate();
                }
                break;
            case "bcm_celldifference":
                if (evt.getReturnData() != null) {
                    // The return data is a serialized tuple. p1 holds cell maps with keys "r", "c"
                    // and "v", and p3 selects the sync direction. Any other p3 shows no tip.
                    Tuple<List<Map<String, Object>>, SpreadManager, String> result = (Tuple<List<Map<String, Object>>, SpreadManager, String>) ObjectSerialUtil.deSerializedBytes((String) evt.getReturnData());
                    String p3 = result.p3;
                    List<Map<String, Object>> maps = result.p1;
                    String tips = null;
                    if ("newentry".equals(p3)) {
                        for (Map<String, Object> map : maps) {
                            Cell cell = getEffectiveSheet().getCell(Integer.parseInt(map.get("r").toString()), Integer.parseInt(map.get("c").toString()));
                            cell.setValue(map.get("v"));
                            // The change flag is cleared because the value now matches the client.
                            cell.setChangeVal(false);
                        }
                        cacheSpreadModel();
                        tips = ResManager.loadKDString("单元格值前端同步后台成功。", "MultiViewTemplateProcess_120", "fi-bcm-formplugin",
                                new Object[0]);
                    }
                    if ("option".equals(p3)) {
                        SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", maps);
                        tips = ResManager.loadKDString("单元格值后台同步前端成功。", "MultiViewTemplateProcess_119", "fi-bcm-formplugin",
                                new Object[0]);
                    }
                    if (StringUtils.isNotEmpty(tips)) {
                        getView().showTipNotification(tips);
                    }
                }
                break;
            case "commit_callback":
                if (data != null) {
                    opName = ResManager.loadKDString("上报", "AbstractMultiReportPlugin_75", "fi-bcm-formplugin", new Object[0]);
                    getPageCache().put("opName", opName);
                    this.actionCommitReport("btn_commit", (Map) data);
                    this.setRefreshListFlag();
                    this.setReportStausBar(null);
                    controlSpreadStyle(null);
                }
                break;
            case "sendback_callback":
                if (data != null) {
                    opName = ResManager.loadKDString("打回", "AbstractMultiReportPlugin_77", "fi-bcm-formplugin", new Object[0]);
                    getPageCache().put("opName", opName);
                    this.actionBackReport("btn_back", (Map) data);
                    this.setRefreshListFlag();
                    this.setReportStausBar(null);
                    SpreadClientInvoker.invokeUnLockSheetMethod(this.getClientViewProxy(), "report", Collections.singletonList(this.getEffectiveSheet().getSheetName()));
                    controlSpreadStyle(null);
                    setRPTEnable(true, "btn_datacollect");
                }
                break;
        }
        // Runs after every branch that breaks, so the data-unit display is reapplied. Early
        // returns skip it.
        if (getReportUnitInfo() != 0) {
            changeDataUnitDisplay();
        }
    }

    private void writeDatacollectOpLog(String succnums, String failnums) {
        String entityNumber = getEntityNumber();

        // The datacollect operation log is written only when the page entity is the report list.
        if (StringUtils.isNotEmpty(entityNumber) && "bcm_report_list".equals(entityNumber)) {
            String bizEntityNumber = "bcm_report_list";
            String orgName = (String) this.getCurrentReportCommonParam("name").get(DimTypesEnum.ENTITY);
            Map<DimTypesEnum, Object> commonParam = this.getCurrentReportCommonParam("number");
            String yearNum = (String) commonParam.get(DimTypesEnum.YEAR);
            String periodNum = (String) commonParam.get(DimTypesEnum.PERIOD);

            TemplateModel templateModel = getTemplateModel();
            String templateNumber = templateModel.getNumber();
            String templateName = templateModel.getName();

            // Ten arguments fill the ten placeholders in order: year, period, org, template number
            // and name, operation, then success label and count, then fail label and count.
            String logs = String.format(ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s ,%6$s%7$s%8$s条,%9$s%10$s条", "AbstractMultiReportPlugin_205", "fi-bcm-formplugin", new Object[0]),
                    yearNum, periodNum, orgName, templateNumber, templateName, OpItemEnum.DATACOLLECT.getName(), ResultStatusEnum.SUCCESS.getName(),
                    succnums, ResultStatusEnum.FAIL.getName(), failnums
            );

            OperationLogUtil.writeOperationLog(OpItemEnum.DATACOLLECT.getName(), logs, this.modelId, bizEntityNumber);
        }
    }

    private void f7CallBack(ClosedCallBackEvent evt, boolean byrowkey) {
        if (evt.getReturnData() == null) {
            // A cancelled F7 clears the pending paste index so a later paste does not reuse it.
            getPageCache().remove("pasteindex");
            return;
        }
        Object result = evt.getReturnData();
        fillF7callBack(byrowkey, result);
    }

    private void fillF7callBack(boolean byrowkey, Object result) {
        if (result instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection coll = (ListSelectedRowCollection) result;
            if (coll.isEmpty()) {
                // An empty selection is treated like a cancel.
                getPageCache().remove("pasteindex");
                return;
            }
        }
        List<String> numbers = dealExtCellF7CallBack(result, byrowkey);
        // Extended-cell numbers come first and normal-cell numbers are appended, so the first list
        // must be mutable.
        numbers.addAll(dealCellF7CallBack(result, byrowkey));
        // Float areas are updated only when enum indexes are pending and the F7 cell lies in a
        // float area.
        if (updateenumindex != null) {
            PositionInfo ps = TemplateFloatUtil.getPositionInfobyMemberCell(getSpreadModel(), getF7SelectRow(), getF7SelectCol());
            if (ps != null) {
                FloatLogicImpl.UpdateEnumByindex(this, updateenumindex, ps.getAreaRange());
                controlFloatStyle(numbers, FloatLogicImpl.getRangeForF7Back(getSpreadModel(), getSpreadSelector(), result));
                SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), getSpreadKey(), commands);
            }
        }
    }

    /**
     * The client returns the spread JSON through invokeAction, which calls
     * saveSpreadJsonAfterCalculate.
     */
    public void invokeSaveSpreadJsonAfterCalculate() {
        Map<String, String> params = new HashMap<>(3);
        params.put("callback", "invokeAction");
        params.put("invokemethod", "saveSpreadJsonAfterCalculate");
        SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "report", params);
    }

    public void saveSpreadJsonAfterCalculate(String json) {

        DynamicObject record = null;
        // An existing report record is looked up only when it will be referenced. Otherwise null
        // is passed and the save works without it.
        if(willBeReferenceReportRecord()){
            record = queryReportRecord(commonFilterMap());
        }

        saveReportRecord(json, record);

        isCacheSpreadModel = true;

        // Both hide settings default to false, so these areas stay visible unless the application
        // model turns them on.
        if (TemplateFloatUtil.isTrue("isHideText", false, this.getApplicationType(), String.valueOf(this.getModelId()))) {
            FloatLogicImpl.hideArea(getSpreadModel(), "bar_txtfloat", getClientViewProxy(),false);
        }
        if (TemplateFloatUtil.isTrue("isHideNullOrZero", false, this.getApplicationType(), String.valueOf(this.getModelId()))) {
            FloatLogicImpl.hideArea(getSpreadModel(), "bar_nullzerofloat", getClientViewProxy(),false);
        }

    }
}
