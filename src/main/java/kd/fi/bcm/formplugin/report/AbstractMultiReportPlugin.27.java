package kd.fi.bcm.formplugin.report;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageTypes;
import kd.bos.form.container.Tab;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.computing.BizRuleExecStarter;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.BcmDLockUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.common.enums.rule.ExecBizRuleActionEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.formplugin.report.floatreport.SeqLogicImpl;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.util.DynamicUtils;

/**
 * Report Plugin Class
 * 
 */
public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab, IActiveReportTab, BeforeF7SelectListener {

    /**
     * 执行规则
     *
     * @param action
     * @return
     */
    protected boolean execBizRule(String action, boolean isRemoveDif){
        // Hook for subclasses. Returning false skips rule execution for every action.
        if (!willExecuteBizRule()) {
            return false;
        }
        if (this.isCommitNotExcuteRule()) {
            return false;
        }
        //构造执行前置参数
        BizRuleExecParam param = getBizRuleExecParam();
        if (param == null) {
            return false;
        }

        // ALLCLEAN runs the save-time rules once, skipping the process and currency branching. It
        // returns before the calExtVFormula flag can be set.
        if (ExecBizRuleActionEnum.ALLCLEAN.getValue().equals(action)) {

            // Limits the audit-trail dimension to these three members, so rules only touch the
            // entered and difference data.
            if (isRemoveDif) {
                List<String> members = new ArrayList<>();
                members.add("EntityInput");
                members.add("EntityInputTraDif");
                members.add("TraDif");
                param.getCommonParam().addExternalCommParams(DimTypesEnum.AUDITTRIAL.getNumber(), members.toArray(new String[0]));
            }
            
            return BizRuleExecStarter.execBizRuleWhenSave(getTemplateId(), param, ModelUtil.queryApp(this.getView()));
        }
        boolean bizRuleExcResult = false;
        DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
        boolean isExistProcess = getSpreadModel().getFilter().isDimInCommonFilter(DimTypesEnum.PROCESS.getNumber());
        boolean isExistCurrency = properties.containsKey("bcm_currencymembertree");
        Pair<Long, String> processMemberPair = param.getCommonParam().getDimMemberPair(PresetConstant.PROCESS_DIM);
        Pair<Long, String> currencyMemberPair = param.getCommonParam().getDimMemberPair(PresetConstant.CURRENCY_DIM);
        // An empty number stands for an absent dimension, and the member pair is only read when
        // the dimension exists. With an empty number, the isERPT, isIRPT and isCSTE flags below
        // are all false.
        String processNumber = isExistProcess ? processMemberPair.p2 : "";
        String currencyNumber = isExistCurrency ? currencyMemberPair.p2 : "";
        // Calculate runs both members of one process group: IRpt/RAdj when isPC(), otherwise
        // EIRpt/ERAdj. The notification and log are written whatever the rule result, and a
        // missing dimension is logged as null.
        if (ExecBizRuleActionEnum.CALCULATE.getValue().equals(action)) {
            if (isPC()) {
                bizRuleExcResult = executeBizRuleMethod(processNumber, action, param, "IRpt", "RAdj");

            } else {
                bizRuleExcResult = executeBizRuleMethod(processNumber, action, param, "EIRpt", "ERAdj");
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("规则已执行完成，可在规则执行情况中查看日志。", "AbstractMultiReportPlugin_213", "fi-bcm-formplugin"));
            Pair<Long, String> scenarioPair = param.getCommonParam().getDimMemberPair(PresetConstant.SCENE_DIM);
            Pair<Long, String> yearPair = param.getCommonParam().getDimMemberPair(PresetConstant.FY_DIM);
            Pair<Long, String> periodPair = param.getCommonParam().getDimMemberPair(PresetConstant.PERIOD_DIM);
            Pair<Long, String> entityPair = param.getCommonParam().getDimMemberPair(PresetConstant.ENTITY_DIM);
            Object tempNum = this.getTemplateModel().getNumber();
            Object tempName = this.getTemplateModel().getName();
            writeLog(ResManager.loadKDString("报表计算",
                        "AbstractMultiReportPlugin_268", "fi-bcm-formplugin"),
                    String.format(ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s %6$s 报表计算成功",
                            "AbstractMultiReportPlugin_269", "fi-bcm-formplugin"),
                    scenarioPair == null ? null : scenarioPair.p2, yearPair == null ? null : yearPair.p2,
                    periodPair == null ? null : periodPair.p2, entityPair == null ? null : entityPair.p2, tempNum, tempName));
            if (bizRuleExcResult) {
                getPageCache().put("calExtVFormula", "1");
            }
            return bizRuleExcResult;
        }
        Map<DimTypesEnum, Object> idMap = getCurrentReportCommonParam("id");
        // Looks up the entity's currency for this year and period. The cyNode lookup gets the
        // parent's currency, and both are compared by number.
        DynamicObject currencyDynaObj =  getCurrencyDynaObjByOrgId((Long) idMap.get(DimTypesEnum.ENTITY),
                Long.parseLong(idMap.get(DimTypesEnum.YEAR).toString()),
                Long.parseLong(idMap.get(DimTypesEnum.PERIOD).toString()));
        IDNumberTreeNode cyNode = OrgCurrencyServiceHelper.getParentCurrencyById(LongUtil.toLong(idMap.get(DimTypesEnum.ENTITY)), getModelId());
        boolean isERPT = isExistProcess ?
                (processNumber.equals("EIRpt") || processNumber.equals("ERAdj") || processNumber.equals("ERpt")) : false;
        boolean isCurrentCurrency =  isExistCurrency ? currencyNumber.equals(currencyDynaObj.getString("number")) : false;
        boolean isIRPT = isExistProcess ?
                (processNumber.equals("IRpt") || processNumber.equals("RAdj") || processNumber.equals("Rpt")) : false;
        boolean isSameCurrent = cyNode.getNumber().equals(currencyDynaObj.getString("number"));
        boolean isCSTE = isExistProcess ? processNumber.equals("CSTE") : false;

        // The first matching branch wins. EIRpt/ERAdj run when the process is an E-group member
        // with the entity's own currency, or when the process or currency dimension is missing. If
        // no branch matches, no rules run and the result stays false.
        if ((isERPT && isCurrentCurrency) || (isERPT && !isExistCurrency) || (isCurrentCurrency && !isExistProcess)
                || (!isExistProcess && !isExistCurrency)) {
            bizRuleExcResult = executeBizRuleMethod(processNumber, action, param, "EIRpt", "ERAdj");
        } else if ( (isIRPT && isExistCurrency && !isCurrentCurrency)
                || (isIRPT && !isSameCurrent) || !isExistProcess && !isCurrentCurrency) {
            bizRuleExcResult = executeBizRuleMethod(processNumber, action, param, "IRpt", "RAdj");
        } else if ( isCSTE && isCurrentCurrency ) {
            bizRuleExcResult = isBizRuleExcResult(action, "CSTE", bizRuleExcResult, param);
        }

        // Only refresh also regenerates the begin-period carry, whether or not any rule ran.
        if (ExecBizRuleActionEnum.REFRESH.getValue().equals(action)) {
            generateBeginPeriodCarry();
        }
        // The flag is set only on success and is never cleared here.
        if (bizRuleExcResult) {
            getPageCache().put("calExtVFormula", "1");
        }
        return bizRuleExcResult;
    }

    private boolean executeBizRuleMethod(String processNumber, String action, BizRuleExecParam param, String process1, String process2) {
        boolean bizRuleExcResult;
        bizRuleExcResult = false;
        log.info(String.format("===== Report_" + action + "_Special, %s exec =====", processNumber));
        bizRuleExcResult = isBizRuleExcResult(action, process1, bizRuleExcResult, param);
        //IRpt, RAdj 和 EIRpt, ERAdj 取并集
        bizRuleExcResult = isBizRuleExcResult(action, process2, bizRuleExcResult, param) || bizRuleExcResult;
        return bizRuleExcResult;
    }

    private boolean isBizRuleExcResult(String action, String process2, boolean bizRuleExcResult, BizRuleExecParam param) {
        // The caller's param is ignored and rebuilt for this one process member, so each process
        // runs with its own parameters.
        param = getBizRuleExecParam(process2);
        log.info("Report_" + action + ", " + process2 + " exec start");
        // REFRESH and OPEN both use the open-time rules. CALCULATE runs all rules with no
        // template. Any other action returns the incoming value unchanged.
        switch (ExecBizRuleActionEnum.getEnumByValue(action)) {
            case REFRESH:
            case OPEN:
                bizRuleExcResult = BizRuleExecStarter.execBizRuleWhenOpen(getTemplateId(), param, ModelUtil.queryApp(this.getView()));
                break;
            case SAVE:
                bizRuleExcResult = BizRuleExecStarter.execBizRuleWhenSave(getTemplateId(), param, ModelUtil.queryApp(this.getView()));
                break;
            case CALCULATE:
                bizRuleExcResult = BizRuleExecStarter.execBizRule(null, param, ModelUtil.queryApp(this.getView()), BizRuleExecuteTypeEnum.ALL);
                break;
            default:
                break;
        }
        log.info("Report_" + action + ", " + process2 + " exec end");
        return bizRuleExcResult;
    }

    /**
     * 打开、刷新、取数时，是否执行规则。默认执行
     * @return
     */
    protected boolean willExecuteBizRule(){
        return true;
    }
    
    private boolean checkExistsReappearCross() {
        if (!DynamicUtils.isDynamicReport(getSpreadModel())) {
            return false;
        }
        
        Map<String, Integer> crossDims = new HashMap<>(16);
        StringBuilder sb = new StringBuilder();
        StringBuilder warmMsg = new StringBuilder();
        
        for (PositionInfo p : getSpreadModel().getAreaManager().getPostionInfoSet()) {
            if (!p.isFloatPosition()) {
                continue;
            }
            
            for (BasePointInfo basePoint : p.getBasePoints()) {
                SeqLogicImpl sl = new SeqLogicImpl(basePoint);
                // Base points for which SeqLogicImpl reports a dimension number are not checked.
                if (StringUtils.isNotEmpty(sl.getDimnumber())) {
                    continue;
                }
                
                String[] range = basePoint.getDynaRange().split(":");
                int[] startXY = ExcelUtils.pos2XY(range[0]);
                int[] endXY = ExcelUtils.pos2XY(range[1]);
                // Keys are cleared per base point, so duplicates are only found within one base
                // point.
                crossDims.clear();
                List<BasePointInnerLineInfo> baseInfos = basePoint.getBasePointInnerLineInfo();
                
                // When isHorizon() is 2, each row of the range is one float line and its floated
                // cells are read across columns by offset. Otherwise each column is a line and the
                // cells are read down rows. Index 0 of pos2XY is the column and index 1 is the
                // row.
                if (getSpreadModel().isHorizon() == 2) {
                    for (int r = startXY[1]; r <= endXY[1]; r++) {
                        sb.setLength(0);
                        boolean isFloatAllInput = true;
                        for (BasePointInnerLineInfo line : baseInfos) {
                            if (line.isFloated() && !line.isIshide()) {
                                Cell cell = getEffectiveSheet().getCell(r, startXY[0] + line.getOffset());
                                // A MYCOMPANY cell filled from numberfrom and changed is left out
                                // of the key but does not mark the line as incomplete.
                                if (DimTypesEnum.MYCOMPANY.getNumber().equals(line.getDimension().getNumber())
                                        && org.apache.commons.lang3.StringUtils.isNotEmpty(line.getNumberfrom())
                                        && (cell.getUserObject("numberfrom") != null) && cell.isChangeVal()) {
                                    continue;
                                }
                                // A line with any empty floated cell is not checked for
                                // duplicates.
                                if (cell.getMemberFromUserObject() == null || cell.getMemberFromUserObject().isEmpty()) {
                                    isFloatAllInput = false;
                                    continue;
                                }
                                for (IDimMember m : cell.getMemberFromUserObject()) {
                                    sb.append(m.getNumber()).append("|");
                                }
                            }
                        }
                        // The key joins every member number with "|", for example "ORG1|P02|". If
                        // zero-based rows 2 and 4 share it, the message names rows 3 and 5.
                        if (isFloatAllInput && sb.length() > 0) {
                            if (crossDims.containsKey(sb.toString())) {
                                warmMsg.append(String.format(ResManager.loadKDString("第%1$d行与%2$d行浮动项重复;",
                                        "AbstractMultiReportPlugin_137", "fi-bcm-formplugin"),
                                        crossDims.get(sb.toString()), r+1));
                            } else {
                                crossDims.put(sb.toString(), r+1);
                            }
                        }
                    }
                } else {
                    for (int c = startXY[0]; c <= endXY[0]; c++) {
                        sb.setLength(0);
                        boolean isFloatAllInput = true;
                        for (BasePointInnerLineInfo line : baseInfos) {
                            if (line.isFloated() && !line.isIshide()) {
                                Cell cell = getEffectiveSheet().getCell(startXY[1] + line.getOffset(), c);
                                if (DimTypesEnum.MYCOMPANY.getNumber().equals(line.getDimension().getNumber())
                                        && org.apache.commons.lang3.StringUtils.isNotEmpty(line.getNumberfrom())
                                        && (cell.getUserObject("numberfrom") != null) && cell.isChangeVal()) {
                                    continue;
                                }
                                if (cell.getMemberFromUserObject() == null || cell.getMemberFromUserObject().isEmpty()) {
                                    isFloatAllInput = false;
                                    continue;
                                }
                                for (IDimMember m : cell.getMemberFromUserObject()) {
                                    sb.append(m.getNumber()).append("|");
                                }
                            }
                        }
                        if (isFloatAllInput && sb.length() > 0) {
                            if (crossDims.containsKey(sb.toString())) {
                                warmMsg.append(String.format(ResManager.loadKDString("第%1$s列与%2$s列浮动项重复;",
                                        "AbstractMultiReportPlugin_827", "fi-bcm-formplugin"),
                                        crossDims.get(sb.toString()), c+1));
                            } else {
                                crossDims.put(sb.toString(), c+1);
                            }
                        }
                    }
                }
            }
        }
        if (warmMsg.length() > 0) {
            this.getView().showMessage(ResManager
                    .loadKDString("出现重复浮动项填报，请检查!", "AbstractMultiSheetPlugin_22",
                    "fi-bcm-formplugin"), warmMsg.toString(), MessageTypes.Default);
        }
        // Returns true when any duplicate was found, after the message has been shown.
        return warmMsg.length() > 0;
    }

    /**
     * 是否需要关联报表流程状态
     * @return
     */
    protected boolean willBeReferenceReportRecord(){
        // Hook for subclasses. Returning false skips the report-status check on save.
        return true;
    }

    protected boolean checkPageDimPeriod() {
        Map<DimTypesEnum, Object> commonIds = this.getCurrentReportCommonParam("id");
        Map<DimTypesEnum, Object> commonNums = this.getCurrentReportCommonParam("number");
        boolean isEnable =  ConfigServiceHelper.getBoolParam(this.getModelId(), "CM012");

        boolean isOpen = PeriodSettingHelper.checkPeriodStatus(this.getModelId(), (String) commonNums.get(DimTypesEnum.ENTITY),
                (Long) commonIds.get(DimTypesEnum.SCENARIO),
                (Long) commonIds.get(DimTypesEnum.YEAR),
                (Long) commonIds.get(DimTypesEnum.PERIOD), "datastatus");

        // Blocks the operation only when parameter CM012 is on and the period status check fails.
        return isEnable && !isOpen;
    }

    /**
     * Every early exit from saving calls this to hide the loading mask and release the report
     * lock.
     */
    protected void endSave() {
        this.getView().hideLoading();
        BcmDLockUtil.unLockOpenReportWhenSave(getView().getPageId());
    }

    protected void actionSave() {
        cacheOrgNum();
        // Checks the model before anything else, ends the save silently if it fails.
        if (checkmodelWhenSave()) {
            endSave();
            return;
        }
        // Sets "isClose" when the period blocks the save and removes it otherwise, so the flag
        // always reflects the latest attempt.
        if (checkPageDimPeriod()) {
            endSave();
            this.getView().getPageCache().put("isClose", "true");
            this.getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "AbstractMultiReportPlugin_52", "fi-bcm-formplugin"));
            return;
        }
        this.getView().getPageCache().remove("isClose");

        // 报表流程状态校验
        DynamicObject record = null;
        if (willBeReferenceReportRecord()) {
            record = queryReportRecord(commonFilterMap());
            // A missing record does not block saving. An existing record must be in WEAVING or
            // BACK status.
            if (record != null && !(ReportStatusEnum.WEAVING.status().equals(record.getString("reportstatus"))
                    || ReportStatusEnum.BACK.status().equals(record.getString("reportstatus")))) {
                endSave();
                throw new KDBizException(ResManager.loadKDString("报表不是编制中或打回状态不允许保存。", "AbstractMultiReportPlugin_139", "fi-bcm-formplugin"));
            }
        }
        if (checkECSubmitStatus()) {
            endSave();
            throw new KDBizException(ResManager.loadKDString("当前组织的默认币报表流程状态为“已提交”或“已归档”，不允许保存。", "AbstractMultiReportPlugin_140", "fi-bcm-formplugin"));
        }

        if (!checkCSTECanEdit()) {
            endSave();
            throw new KDBizException(ResManager.loadKDString("当前报表在报表编制页面为已上报状态，不可保存。", "AbstractMultiReportPlugin_141", "fi-bcm-formplugin"));
        }
        if (checkIsExcute()) {
            endSave();
            throw new KDBizException(ResManager.loadKDString("当前报表正在取数执行中，不允许保存。", "AbstractMultiReportPlugin_206", "fi-bcm-formplugin"));
        }

        // Runs before saveData so the computed values are saved with the rest.
        calculateNewrptinfoFormulas();
        boolean sucess = saveData(ResManager.loadKDString("保存", "AbstractMultiReportPlugin_142", "fi-bcm-formplugin"));
        if (!sucess) {
            endSave();
            return;
        }
        setModified(false);

        // These are separate statements, so rules, current-period/YTD generation and begin-period
        // carry all run even when an earlier one reports changes.
        boolean hasExecRule = this.execBizRule(ExecBizRuleActionEnum.SAVE.getValue(), false) ;
        boolean hasGenData = this.generateDataOfCurrPeriodOrYDT() ;
        boolean hasGenBeginPeriodData = this.generateBeginPeriodCarry();
        String selectKey = (String) getPageCache().get("tabkey_selected");
        String currentKey = getReportTabInfoManager().getCurrSelectReportTabInfo().getTabKey();


        // Refreshes only when the saved tab is still selected (or none is cached), something
        // changed server-side, and the tab is not closing after a save confirmation.
        if ((selectKey == null || selectKey.equals(currentKey)) && (hasExecRule || hasGenData || hasGenBeginPeriodData)
                && !isTrueFlagInCache("is_confirmsave_closetab")) {
            this.refreshReport();
            updateClientSpreadValues();
        }

        // A conversion postponed by the change confirmation runs after saving, and its flag is
        // then cleared.
        if (isTrueFlagInCache("before_convert_change_confirm")) {
            doConvert();
            getPageCache().remove("before_convert_change_confirm");
        }
        cacheSpreadModel();
        afterSaveReportData();
        invokeSaveSpreadJsonEvent();
        
    }

    public void invokeSaveSpreadJsonEvent() {
        //通知前端回传表格JSON
        Map<String, String> params = new HashMap<>(2);
        params.put("callback", "invokeAction");
        params.put("invokemethod", this.getSaveSpreadJsonMethodName());
        SpreadClientInvoker.invokeGetSpreadJsonMethod(this.getClientViewProxy(), "report", params);

        //切换到checkkreport页签
        Tab t = this.getControl("annotatetab");
        // The annotate tab may be absent from the form, so switching to it is skipped when it is
        // not there.
        if (t != null){
            t.activeTab("checkkreport");
            t.selectTab("checkkreport");
        }
    }
    
    /**
     * 执行pdf导出事件
     */
    public void invokeExportPDFEvent(){
        // Uses the same client round trip as saving, but the returned JSON goes to exportPDF.
        Map<String, String> params = new HashMap<>(2);
        params.put("callback", "invokeAction");
        params.put("invokemethod", "exportPDF");
        SpreadClientInvoker.invokeGetSpreadJsonMethod(this.getClientViewProxy(), "report", params);
    }

}
