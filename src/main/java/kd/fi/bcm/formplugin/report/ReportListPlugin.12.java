package kd.fi.bcm.formplugin.report;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.mergecontrol.MergeCondition;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.mergecontrol.taskjob.RealTimeJobHelper;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener,IRefreshList, MainPage {
    private static final String period = "period";
    /**
     * Static, so every instance of this plugin in the JVM shares one map, and the last call to
     * dealLogMessage overwrites it for all of them.
     */
    private static Map<String, ArrayList<Object>> logMessageMap = null;
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(ReportListPlugin.class);

    private final MergeControlService mergeService = MergeControlService.getInstance();
    private void doReportCalculate(String defaultCur,Map<String, String> numberParams,FixedItem fixedItem){
        // defaultCur, "EC" and "DC" are the only currencies allowed through; any other value stops
        // here with a tip. Sets.newHashSet accepts null, so when defaultCur is null a missing
        // "currency" entry also passes.
        if(!Sets.newHashSet(defaultCur,"EC","DC").contains(numberParams.get("currency"))){
            getView().showTipNotification(ResManager.loadKDString("计算选中组织的所有本位币报表数据，当期币别为折算币，请切换币别后操作。", "ReportListPlugin_41", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // The task is created only after checkCalculate succeeds; on failure its message is shown
        // and nothing runs.
        ResultBox resultBox = mergeService.checkCalculate(fixedItem, OpItemEnum.EXEC_CALCULATE);
        if(resultBox.isSuccess()){
            // This notice stays for 3000 ms and says every base-currency report of the
            // organization is calculated, regardless of which reports are selected.
            getView().showSuccessNotification(ResManager.loadKDString("计算选中组织的所有本位币报表数据，与是否选中报表无关。", "ReportListPlugin_50", "fi-bcm-formplugin", new Object[0]), 3000);
            MergeCondition mergeCondition = mergeService.defaultMergeCondition();
            RealTimeJobHelper.createTask(this,mergeCondition,fixedItem,"1");
        }else{
            getView().showTipNotification(resultBox.getMessageText());
        }
    }
    /**
     * idParams needs the keys model, scenario, year, period and entity; a missing key sends null
     * for that member.
     */
    private void showActionCovertForm(Map<String,Long> idParams){
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_reportconvert");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("KEY_MODEL_ID", idParams.get("model"));
        formShowParameter.setCustomParam("bcm_scenemembertree", idParams.get("scenario"));
        formShowParameter.setCustomParam("bcm_fymembertree", idParams.get("year"));
        formShowParameter.setCustomParam("bcm_periodmembertree", idParams.get("period"));
        formShowParameter.setCustomParam("bcm_entitymembertree", idParams.get("entity"));
        //添加预览提示
        String tip = ResManager.loadKDString("折算选中组织的所有报表，与是否选中报表无关。", "ReportListPlugin_32",
                "fi-bcm-formplugin", new Object[0]);
        // The tip says conversion covers all reports of the selected organization, whether or not
        // reports are selected.
        formShowParameter.setCustomParam("tip", tip);
        formShowParameter.setCustomParam("isShowOrgScope", true);
        // Closing the dialog comes back under "convert_confirm".
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "convert_confirm"));
        getView().showForm(formShowParameter);
    }

    private void rpaLog(){
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bcm_rpaschemetasklist");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCustomParam("billFormId", "bcm_rpaschemetasklist");
        parameter.setCaption(ResManager.loadKDString("执行日志", "ReportListPlugin_136",
                "fi-bcm-formplugin", new Object[0]));
        parameter.setParentPageId(this.getView().getPageId());
        // Passes the model chosen in the page's model F7, so the log list opens for that model.
        parameter.setCustomParam("model", UserSelectUtil.getF7SelectId(this.getView(), "model"));
        parameter.getOpenStyle().setTargetKey("_submaintab_");
        getView().showForm(parameter);
    }
    private void startRpa(){
        // The local period shadows the class constant. Ids stay 0 when the matching field is
        // empty, so the dialog receives 0 rather than null.
        Long year = 0l,period = 0l,sceneod = 0l;
        DynamicObject yearDo = (DynamicObject)this.getModel().getValue("year");
        DynamicObject periodDo = (DynamicObject)this.getModel().getValue("period");
        DynamicObject sceneDo = (DynamicObject)this.getModel().getValue("scenario");
        if (yearDo != null) {
            year = yearDo.getLong("id");
        }

        if (periodDo != null) {
            period = periodDo.getLong("id");
        }

        if (sceneDo != null) {
            sceneod = sceneDo.getLong("id");
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.setFormId("bcm_isrpaexecuteparam");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
        formShowParameter.setCustomParam("actionType", "reportPage");
        formShowParameter.setCustomParam("pageYear", year);
        formShowParameter.setCustomParam("pagePeriod", period);
        formShowParameter.setCustomParam("pageSceneod", sceneod);
        CloseCallBack closeCallBack = new CloseCallBack(this, "rpaexecuteparam");
        formShowParameter.setCloseCallBack(closeCallBack);
        getView().showForm(formShowParameter);
    }

    private void showFloatingAreaDefaultsView() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_report_float_defaults");
        param.getOpenStyle().setShowType(ShowType.Modal);
        // A root page id is set only when this view has a parent.
        if (getView().getParentView() != null) {
            param.setRootPageId(this.getView().getParentView().getPageId());
        }
        // The model id is read as the string cached under KEY_MODEL_ID, not from getModelId().
        param.setCustomParam("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
        param.setCaption(ResManager.loadKDString("浮动区域显示默认设置", "ReportListPlugin_110",
                "fi-bcm-formplugin", new Object[0]));
        // The "refresh" key lets the close handler reload the list after defaults change.
        CloseCallBack closeCallBack = new CloseCallBack(this, "refresh");
        param.setCloseCallBack(closeCallBack);
        this.getView().showForm(param);
    }


    /**
     * Returns false only when CM037 is on, exactly one row is selected, the cycle-tables view is
     * active and isShowCTStatus() is true; every other path returns true.
     */
    private boolean actionCommitOrSendback(ListSelectedRowCollection coll, Object[] pks, final String actionId) {
        dealLogMessage();
        if (ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), "CM037") && coll.size() == 1) {
            if (isCycleTablesView()) {
                if (isShowCTStatus()) {
                    return false;
                }
                actionCommitOrCallback(actionId, pks);
                return true;
            }
            actionCommitOrCallback(actionId, pks);
            return true;
        } else {
            // Without CM037 or with zero or several rows, "commit_callback" is handled as a
            // submit, and any other actionId is handled as a return.
            if("commit_callback".equals(actionId)) {
                templatesStatusClickEvent("baritemap_submit",null);
                return true;
            }
            templatesStatusClickEvent("baritemap_return",null);
            return true;
        }
    }

    /**
     * A failure here is logged and swallowed, so logMessageMap keeps whatever it held before.
     */
    private void dealLogMessage() {
        try {
            logMessageMap = getlogMessageMap();
        } catch (Exception e) {
            logger.error(e);
        }
    }

    private JSONObject getEPMReportObject(List<Long> selectTemplateIds) {
        // The entity comes from the cached tree selection, not from a model field.
        Long orgId = LongUtil.toLong(getPageCache().get("entityselectedNodeId"));
        DynamicObject scenarioDy = (DynamicObject)this.getModel().getValue("scenario");
        DynamicObject yearDy = (DynamicObject)this.getModel().getValue("year");
        DynamicObject periodDy = (DynamicObject)this.getModel().getValue("period");
        DynamicObject currencyDy = (DynamicObject)this.getModel().getValue("currency");
        JSONObject reportObject = new JSONObject();
        reportObject.put("ReportIds", selectTemplateIds);
        reportObject.put("EntityId", orgId);
        // Year, period, currency and scenario must already be selected, because their ids are read
        // without null checks.
        reportObject.put("YearId", yearDy.getLong("id"));
        reportObject.put("PeriodId", periodDy.getLong("id"));
        reportObject.put("CurrencyId", currencyDy.getLong("id"));
        reportObject.put("ScenarioId", scenarioDy.getLong("id"));
        // ReportFormType is 0 when opened from report query and 1 otherwise.
        reportObject.put("ReportFormType", isFromReportQuery() ? 0 : 1);
        return reportObject;
    }
    private void openPeriodList() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_initperiodlist");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(showParameter);
    }

    private void openRpaDataImport() {
        DynamicObject sceneDy = (DynamicObject)this.getModel().getValue("scenario");
        DynamicObject yearDy = (DynamicObject)this.getModel().getValue("year");
        DynamicObject periodDy = (DynamicObject)this.getModel().getValue("period");
        DynamicObject cyDy = (DynamicObject)this.getModel().getValue("currency");
        DynamicObject cslschemeDy = (DynamicObject)this.getModel().getValue("cslscheme");
        DynamicObject modelDy = (DynamicObject)this.getModel().getValue("model");
        // Checks run in a fixed order and each one throws KDBizException, so the import form opens
        // only if all pass: scenario, then a concrete organization, then period status, then write
        // permission, then flow status.
        if (sceneDy == null) {
            throw new KDBizException(ResManager.loadKDString("请选择情景", "ReportListPlugin_20",
                    "fi-bcm-formplugin", new Object[0]));
        } else {
            DynamicObject orgDy = this.getSelectedEntity();
            // A member numbered "Entity" is rejected the same way as no selection.
            if (orgDy != null && !orgDy.getString("number").equals("Entity")) {
                handlePeriodManager(modelDy, orgDy, sceneDy, yearDy, periodDy);
                checkOrgMemberPerm(modelDy.getLong("id"), orgDy.getLong("id"));
                checkMergeECFlowstatusOfOrg(modelDy.getLong("id"), orgDy, sceneDy, yearDy, periodDy, cyDy);
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("bcm_rpadataimport");
                showParameter.setCustomParam("modelId", modelDy.getLong("id"));
                showParameter.setCustomParam("modelNum", modelDy.getString("number"));
                showParameter.setCustomParam("scenarioId", sceneDy.getLong("id"));
                showParameter.setCustomParam("scenarioNum", sceneDy.getString("number"));
                showParameter.setCustomParam("yearId", yearDy.getLong("id"));
                showParameter.setCustomParam("yearNum", yearDy.getString("number"));
                showParameter.setCustomParam("periodId", periodDy.getLong("id"));
                showParameter.setCustomParam("periodNum", periodDy.getString("number"));
                showParameter.setCustomParam("currencyId", cyDy.getLong("id"));
                showParameter.setCustomParam("currencyNum", cyDy.getString("number"));
                showParameter.setCustomParam("entityId", orgDy.getLong("id"));
                showParameter.setCustomParam("entityNum", orgDy.getString("number"));
                showParameter.setCustomParam("cslschemeId", cslschemeDy.getLong("id"));
                showParameter.setCustomParam("cslschemeNum", cslschemeDy.getString("number"));
                showParameter.setCustomParam("all4Import", getPageCache().get("all4Import"));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setStatus(OperationStatus.ADDNEW);
                CloseCallBack closeCallBack = new CloseCallBack();
                showParameter.setCloseCallBack(closeCallBack);
                getView().showForm(showParameter);
            } else {
                throw new KDBizException(ResManager.loadKDString("请选择具体组织", "ReportListPlugin_21",
                        "fi-bcm-formplugin", new Object[0]));
            }
        }
    }

    private void checkMergeECFlowstatusOfOrg(long modelId, DynamicObject orgDy, DynamicObject sceneDy, DynamicObject yearDy, DynamicObject periodDy, DynamicObject cyDy) {
        // Scenario, year, period and currency must all be set; if any is null, the "required"
        // error is thrown instead.
        if (sceneDy != null && yearDy != null && periodDy != null && cyDy != null) {
            Pair<Long, String> entityPair = Pair.onePair(orgDy.getLong("id"), orgDy.getString("number"));
            Pair<Long, String> scene = Pair.onePair(sceneDy.getLong("id"), sceneDy.getString("number"));
            Pair<Long, String> periodPair = Pair.onePair(periodDy.getLong("id"), periodDy.getString("number"));
            Pair<Long, String> yearPair = Pair.onePair(yearDy.getLong("id"), yearDy.getString("number"));
            // Only the ids (p1) of the pairs are passed on; the numbers are not used here.
            Set<Long> orgSet = IntegrationUtil.getMergeECFlowstatusOfOrgs(modelId, (Long)scene.p1, (Long)yearPair.p1, (Long)periodPair.p1, new Long[]{(Long)entityPair.p1});
            // Any org id returned means the default-currency flow of this organization blocks the
            // import.
            if (!orgSet.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("当前组织报表的智能合并默认币流程已提升、已提交或已归档，不能执行导入。", "ReportListPlugin_22", "fi-bcm-formplugin", new Object[0]));
            }
        } else {
            throw new KDBizException(ResManager.loadKDString("情景,财年,期间,币别为必选", "ReportListPlugin_87",
                    "fi-bcm-formplugin", new Object[0]));
        }
    }

    private void checkOrgMemberPerm(Long modelId, Long orgId) {
        // The member write check runs only for models missing from this set; models in the set
        // skip it.
        Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser();
        if (!modelIds.contains(modelId)) {
            long orgDimId = DimensionServiceHelper.getIdByNum("bcm_dimension", modelId, DimEntityNumEnum.ENTITY.getNumber());
            // A set with one element, because isAllWritePerm takes a collection of member ids.
            Set<Long> orgIds = new HashSet<>(2);
            orgIds.add(orgId);
            if (!PermissionServiceImpl.getInstance(modelId).isAllWritePerm(orgDimId, "bcm_entitymembertree", orgIds)) {
                throw new KDBizException(ResManager.loadKDString("当前用户无此组织数据写入权限，不能执行导入。", "ReportListPlugin_137", "fi-bcm-formplugin", new Object[0]));
            }
        }
    }

    private void handlePeriodManager(DynamicObject modelDy, DynamicObject orgDy, DynamicObject sceneDy, DynamicObject yearDy, DynamicObject periodDy) {
        // With CM012 off, no period status check is made and the import may proceed.
        boolean periodManage = ConfigServiceHelper.getBoolParam(Long.valueOf(modelDy.getLong("id")), "CM012");
        if (periodManage) {
            Pair<Long, String> entityPair = Pair.onePair(orgDy.getLong("id"), orgDy.getString("number"));
            Pair<Long, String> scene = Pair.onePair(sceneDy.getLong("id"), sceneDy.getString("number"));
            Pair<Long, String> periodPair = Pair.onePair(periodDy.getLong("id"), periodDy.getString("number"));
            Pair<Long, String> yearPair = Pair.onePair(yearDy.getLong("id"), yearDy.getString("number"));
            // This passes the entity number (p2), while the other members are passed by id.
            boolean dataStatus = PeriodSettingHelper.checkPeriodStatus(modelDy.getLong("id"), (String)entityPair.p2, (Long)scene.p1, (Long)yearPair.p1, (Long)periodPair.p1, "datastatus");
            if (!dataStatus) {
                throw new KDBizException(ResManager.loadKDString("当前组织数据期间未开启或已关闭，无法进行操作。", "CslReportProcessPlugin_21", "fi-bcm-formplugin", new Object[0]));
            }
        }

    }

    @Override
    public Set<Long> unionPermEntityIds() {
        // No cached entity node gives an empty set; otherwise the cached value must parse as a
        // long, or Long.valueOf throws NumberFormatException.
        String entityId = this.getPageCache().get("entityselectedNodeId");
        if (kd.bos.util.StringUtils.isEmpty(entityId)) {
            return Collections.emptySet();
        } else {
            Set<Long> entityIds = new HashSet<>(1);
            entityIds.add(Long.valueOf(entityId));
            return entityIds;
        }
    }

    private void openMultiPeriodReport() {
        if (checkSelected()) {
            ListShowParameter para;
            BasedataEditSingleMemberF7 periodF7 = (BasedataEditSingleMemberF7)this.getControl("period");
            List<QFilter> qFilters = null;
            // The scenario is taken from the period F7's model first and falls back to the page's
            // own scenario.
            DynamicObject scenarioDy = (DynamicObject)periodF7.getModel().getValue("scenario");
            scenarioDy = scenarioDy == null ? (DynamicObject)this.getValue("scenario") : scenarioDy;
            long modelId = this.getModelId();
            // A null filter means the scenario has no applicable periods, which leads to the tip
            // in the else branch.
            QFilter filter = DimensionServiceHelper.getFilter(modelId, scenarioDy.getLong("id"));
            if (filter != null) {
                qFilters = new ArrayList<>(10);
                qFilters.add(filter);
                Long periodDimId = MemberReader.getDimensionIdByNum(modelId, "Period");
                // Limits the period list to members the user can read or write, on top of the
                // scenario filter.
                QFilter hasPerm = PermissionServiceImpl.getInstance(modelId).getReadOrWritePermFilter(periodDimId, "bcm_periodmembertree", "id");
                qFilters.add(hasPerm);

                IDataEntityType complexType = ((BasedataProp)periodF7.getProperty()).getComplexType();
                para = ShowFormHelper.createShowListForm(complexType.getName(), true);
                DynamicObject period = (DynamicObject)this.getModel().getValue("period");
                // Preselects the period currently chosen on the page.
                para.setSelectedRow(period.get("id"));
                if (qFilters != null && !qFilters.isEmpty()) {
                    para.setListFilterParameter(new ListFilterParameter(qFilters, null));
                }

                para.setHasRight(true);
                para.getOpenStyle().setShowType(ShowType.Modal);
                // The "openMultiPeriodReport" key tells the close callback which dialog returned.
                para.setCloseCallBack(new CloseCallBack(this, "openMultiPeriodReport"));
                getView().showForm(para);
            } else {
                getView().showTipNotification(ResManager.loadKDString("请设置情景适用期间。", "ReportListPlugin_17",
                        "fi-bcm-formplugin", new Object[0]));
            }

        }
    }

    private void openOlapDataImportDataPage() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_dataimport");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(showParameter);
    }
}
