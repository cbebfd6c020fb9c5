package kd.fi.bcm.formplugin.report;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.model.excel.ApiResponseModel;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StageOpTypeEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.MethodOpProxy;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.merge.ReportMergeTaskHelper;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.report.util.DataCollectUtil;
import kd.fi.bcm.formplugin.template.util.StatusReportExportService;

/**
 * List plugin for the report list. It runs merge by template, status report export, batch formula
 * data collection and the smart-merge commit, back, convert and calculate actions. It uses the
 * model, scenario, year, period and currency chosen on the page, plus the selected organization.
 */
public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener,
        IRefreshList, MainPage {

    private static final String model = "model";
    private static final String year = "year";
    private static final String period = "period";

    private final MergeControlService mergeService = MergeControlService.getInstance();

    /**
     * 按模板合并
     */
    private void execMergeByTemplate(boolean isContainNotMergeMember) {
        DynamicObject[] templates = getSelectTemplates(true);
        // With no selected templates, nothing is created and no tip is shown.
        if (templates == null || templates.length == 0) {
            return;
        }
        // The locals here shadow the key constants, so the constants must be qualified with the
        // class name.
        DynamicObject model = (DynamicObject) getModel().getValue(ReportListPlugin.model);
        DynamicObject scene = (DynamicObject) getModel().getValue("scenario");
        DynamicObject year = (DynamicObject) getModel().getValue(ReportListPlugin.year);
        DynamicObject period = (DynamicObject) getModel().getValue(ReportListPlugin.period);
        DynamicObject org = getSelectedEntity();
        //创建任务
        ExecuteContext executeContext = ReportMergeTaskHelper.getReportListCslExecuteContext(model, scene, year, period, org);
        executeContext.setReports(templates);
        executeContext.setContainNotMergeMember(isContainNotMergeMember);
        ReportMergeTaskHelper.createTask(this, executeContext, "1");
    }

    /**
     * 状态报告
     */
    private void showStatusReport() {
        // When template status is shown in the cycle tables view, the user must tick report rows,
        // so the action is refused before any selection is read.
        if (isShowCTStatus() && isCycleTablesView()) {
            getView().showTipNotification(ResManager.loadKDString("套表视图下，只有勾选报表记录才能操作，请切换套表内模板状态后再重试。", "ReportListPlugin_24", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        DynamicObject[] objects = getSelectTemplates(true);
        // A null selection ends the action silently. An empty array goes on to the parameter
        // check.
        if (Objects.nonNull(objects)) {
            List<String> dims = Lists.newArrayList("model", "scenario", "year", "period");
            Map<String, Long> currentFilterParamId = this.getCurrentFilterParamId(dims);
            // All four dimensions must resolve to an id. A size below four means at least one is
            // missing from the page.
            if (Objects.isNull(currentFilterParamId) || dims.size() != currentFilterParamId.size()) {
                getView().showTipNotification(ResManager.loadKDString("页面中的体系情景财年期间参数不全，请补全参数后重试。", "ReportListPlugin_23", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            this.getView().showLoading(ResManager.getLocaleString("状态报告正在导出中，请稍后...", "ReportListPlugin_150", "fi-bcm-formplugin"));
            String opName = ResManager.loadKDString("状态报告", "ReportListPlugin_19", "fi-bcm-formplugin", new Object[0]);
            // The loading mask is hidden in finally, so it clears on success and on failure. On
            // failure the same text is logged and then thrown as a business exception, so the user
            // sees it.
            try {
                String url = new StatusReportExportService().exportStatusReport(objects, currentFilterParamId);
                if (org.apache.commons.lang3.StringUtils.isNotEmpty(url)) {
                    this.getClientViewProxy().addAction("download", url);
                }
                this.writeSuccessLog(opName, ResManager.loadKDString("导出成功", "ReportListPlugin_18", "fi-bcm-formplugin", new Object[0]));
            } catch (Exception e) {
                this.writeFailLog(opName, String.format(ResManager.loadKDString("导出失败：%s", "ReportListPlugin_42", "fi-bcm-formplugin", new Object[0]), ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20)));
                throw new KDBizException(String.format(ResManager.loadKDString("导出失败：%s", "ReportListPlugin_42", "fi-bcm-formplugin", new Object[0]), ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20)));
            } finally {
                this.getView().hideLoading();
            }
        }
    }

    /**
     * 取数
     */
    private void dataCollect(Object[] PKS) {
        // An empty selection gets a tip rather than an empty query.
        if (PKS.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。", "ReportListPlugin_29", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        boolean byOrder = ConfigServiceHelper.getBoolParam(getModelId(), ConfigEnum.IS_CALCULATE_BY_ORDER.getNumber());
        //是否全部重算
        boolean reCal = ConfigServiceHelper.getBoolParam(getModelId(), ConfigEnum.IS_CALCULATE_BY_RECAL.getNumber());

        // This is passed to the batch call and stays empty in this method.
        Multimap<Long, Long> realSelectRow = HashMultimap.create();
        //根据报表列表id获取组织ID
        QFilter filter = new QFilter("id", "in", PKS);
        String selectFields = "id,template,template.number,entity,entity.number";
        DynamicObjectCollection report = QueryServiceHelper.query("bcm_reportlistentity", selectFields, new QFilter[]{filter});
        if (report.isEmpty()) {
            return;
        }
        // Keys are organization base member ids and values are template ids. Duplicate
        // organization and template pairs collapse into one entry.
        Multimap<Long, Long> dataCollectRowsByOrg = HashMultimap.create();
        Set<Long> orgs = report.stream().map(r -> r.getLong("entity")).collect(Collectors.toSet());
        //获取组织本元
        Map<Long, Long> entityBaseMemberIds = TreeStructureServiceHelper.getEntityBaseMemberIds(orgs);
        List<String> opearInfos = new ArrayList<>(10);
        String yearNum = ((DynamicObject) this.getModel().getValue(ReportListPlugin.year)).getString("number");
        String periodNum = ((DynamicObject) this.getModel().getValue(ReportListPlugin.period)).getString("number");
        for (DynamicObject dynamicObject : report) {
            // Rows are grouped by the base member of each organization, not by the raw entity id.
            dataCollectRowsByOrg.put(entityBaseMemberIds.get(dynamicObject.getLong("entity")), dynamicObject.getLong("template"));
            String msg = String.format(ResManager.loadKDString("%1$s %2$s 组织: %3$s 模板: %4$s , 报表列表公式取数", "ReportListPlugin_153",
                    "fi-bcm-formplugin",  new Object[0]), yearNum, periodNum, dynamicObject.getString("entity.number"), dynamicObject.getString("template.number"));

            opearInfos.add(msg);
        }

        // 包含的节点不是叶子节点，检查模板是否是按照维度保存的
        List<Long> notLeafOrgs = dataCollectRowsByOrg.keySet().stream().filter(orgId -> !MemberReader.findEntityMemberById(getModelNum(), orgId).isLeaf()).collect(Collectors.toList());
        // This list grows across all non-leaf organizations. A template id found saved by
        // dimension is removed from every later non-leaf organization that has it.
        List<Long> templateIdWithDim = new ArrayList<>();
        if (!notLeafOrgs.isEmpty()) {
            boolean allIsNone = true;
            for (Long notLeafOrg : notLeafOrgs) {
                Collection<Long> templateIds = dataCollectRowsByOrg.get(notLeafOrg);
                TemplateModel templateModel = null;
                for (Long templateId : templateIds) {
                    templateModel = ModelDataProvider.getTemplateModel(templateId);
                    if (templateModel.isSaveByDim()) {
                        templateIdWithDim.add(templateId);
                    }
                }
                Collection<Long> templates = dataCollectRowsByOrg.get(notLeafOrg);
                // A Guava multimap get returns a live view. This removal drops the pairs from
                // dataCollectRowsByOrg itself, and a key with no values left disappears. Example:
                // non-leaf A has T1 (saved by dimension) and T2. Only A→T2 is sent.
                templates.removeAll(templateIdWithDim);
                if (allIsNone && !templates.isEmpty()) {
                    allIsNone = false;
                }
            }

            // True only when every non-leaf organization lost all its templates. The whole batch
            // then stops, including any leaf organization rows.
            if (allIsNone) {
                getView().showTipNotification(ResManager.loadKDString("批量取数，合并节点不能执行有维度报表。", "ReportListPlugin_133", "fi-bcm-formplugin", new Object[0]));
                return;
            }

        }

        // Each batch gets a fresh global id.
        ApiResponseModel apiResponseModel = DataCollectUtil.easyBatchExecuteDCNew(dataCollectRowsByOrg, (DynamicObject) this.getModel().getValue(ReportListPlugin.model), (DynamicObject) this.getModel().getValue("scenario"), (DynamicObject) this.getModel().getValue(ReportListPlugin.year), (DynamicObject) this.getModel().getValue(ReportListPlugin.period), reCal, byOrder, realSelectRow, GlobalIdUtil.genGlobalLongId());
        if (!apiResponseModel.isSuccess()) {
            // On failure the back data is either an exception, whose message is shown, or any
            // other object, shown by its text.
            if (apiResponseModel.getBackData() instanceof Exception) {
                getView().showTipNotification(((Exception) apiResponseModel.getBackData()).getMessage());
            } else {
                getView().showTipNotification(apiResponseModel.getBackData().toString());
            }
        } else {
            // A success that carries back data shows it as a tip instead of the generic success
            // message.
            if (apiResponseModel.getBackData() != null){
                getView().showTipNotification(String.format(ResManager.loadKDString("取数执行中 %s", "ReportListPlugin_142", "fi-bcm-formplugin", new Object[0]), apiResponseModel.getBackData().toString()));
            }else {
                getView().showSuccessNotification(ResManager.loadKDString("取数执行中，报表状态为未编制、编制中或已打回的报表参与执行，可以通过执行日志查看详情。", "ReportListPlugin_132", "fi-bcm-formplugin", new Object[0]));
            }
            // The operation log is written only on success, with one entry per selected report
            // row.
            if (!opearInfos.isEmpty()){
                OperationLogUtil.batchWriteOperationLog(this.getView(), ResManager.loadKDString("报表列表公式取数", "ReportListPlugin_152",
                        "fi-bcm-formplugin", new Object[0]),  opearInfos, this.getModelId());
            }

        }
    }

    /**
     * 智能合并流程参数检查
     */
    private void beforeCheck(Map<String, Long> idParams, Map<String, String> numberParams, String itemKey) {
        DynamicObject selectorg = getSelectedEntity();
        // Level 1 is the root, and the root cannot run the smart merge flow.
        if (selectorg == null || 1 == selectorg.getInt("level")) {
            getView().showTipNotification(ResManager.loadKDString("请先选择根节点外的组织。", "ReportListPlugin_30", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        DynamicObject modelDyo = (DynamicObject) getModel().getValue("model");
        DynamicObject scenarioDyo = (DynamicObject) getModel().getValue("scenario");
        DynamicObject yearDyo = (DynamicObject) getModel().getValue(ReportListPlugin.year);
        DynamicObject periodDyo = (DynamicObject) getModel().getValue(ReportListPlugin.period);
        DynamicObject currencyDyo = (DynamicObject) getModel().getValue("currency");
        // Convert does not need a currency, so curc stays empty for it. Every other action needs
        // all five values.
        boolean isConvert = "btn_convert".equals(itemKey);
        String curc = "";
        if (isConvert) {
            if (modelDyo == null || scenarioDyo == null || yearDyo == null || periodDyo == null) {
                getView().showTipNotification(ResManager.loadKDString("请先选择财年期间。", "ReportListPlugin_31", "fi-bcm-formplugin", new Object[0]));
                return;
            }
        } else {
            if (modelDyo == null || scenarioDyo == null || yearDyo == null || periodDyo == null || currencyDyo == null) {
                getView().showTipNotification(ResManager.loadKDString("体系、情景、财年、期间、币别不能为空。", "ReportListPlugin_10", "fi-bcm-formplugin", new Object[0]));
                return;
            } else {
                curc = currencyDyo.getString("number");
            }
        }

        long modelId = modelDyo.getLong("id");
        long dimensionId = queryDimensionId(modelId, DimTypesEnum.ENTITY.getNumber());
        long scenarioId = scenarioDyo.getLong("id");
        long yearId = yearDyo.getLong("id");
        long periodId = periodDyo.getLong("id");
        long orgId = selectorg.getLong("id");

        // In a quote scene the organization must be versioned for this scenario, year and period.
        // The switch only picks the action name for the tip. Unknown keys leave it empty.
        if (MergeControlHelper.isQuoteScene(modelId,scenarioId) && !MergeControlHelper.isVersionedOrg(modelId,scenarioId, yearId, periodId,orgId)){
            String opName = "";
            switch (itemKey) {
                case "btn_convert":
                    opName = OpItemEnum.EXEC_CONVERT.getName();
                    break;
                case "btn_report_calculate":
                    opName = OpItemEnum.EXEC_CALCULATE.getName();
                    break;
                case "btn_stagecommit":
                    opName = StageOpTypeEnum.COMMIT.getText();
                    break;
                case "btn_stageback":
                    opName = StageOpTypeEnum.BACK.getText();
                    break;
                default:
                    break;
            }
            getView().showTipNotification(String.format(ResManager.loadKDString("版本化情景下，组织未执行版本化，不允许执行%s。","ReportListPlugin_73","fi-bcm-formplugin",new Object[0]),opName));
            return;
        }

        // Write permission is checked on the selected organization alone.
        if (!PermissionServiceImpl.getInstance(modelId).isAllWritePerm(dimensionId, "bcm_entitymembertree", Sets.newHashSet(orgId))) {
            getView().showTipNotification(ResManager.loadKDString("您没有该组织的读写权限！", "ReportListPlugin_13", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // The maps are filled only after every check passes. The caller treats empty maps as a
        // failed check.
        idParams.put("entity", orgId);
        idParams.put("model", modelId);
        idParams.put("scenario", scenarioId);
        idParams.put(ReportListPlugin.year, yearId);
        idParams.put(ReportListPlugin.period, periodId);

        numberParams.put("entity", selectorg.getString("number"));
        numberParams.put("model", modelDyo.getString("number"));
        numberParams.put("scenario", scenarioDyo.getString("number"));
        numberParams.put(ReportListPlugin.year, yearDyo.getString("number"));
        numberParams.put(ReportListPlugin.period, periodDyo.getString("number"));
        numberParams.put("currency", curc);


    }

    /**
     * 智能合并-各种操作
     */
    private void actionReportByMerge(String itemKey) {
        Map<String, Long> idParams = new HashMap<>(16);
        Map<String, String> numberParams = new HashMap<>(16);
        //合并操作-参数准备、检查
        beforeCheck(idParams, numberParams, itemKey);
        // An empty map means beforeCheck already showed a tip and refused.
        if (idParams.isEmpty() || numberParams.isEmpty()) {
            return;
        }
        FixedItem fixedItem = FixedItem.newOne(
                SimpleItem.newOne(idParams.get("model"), numberParams.get("model")),
                SimpleItem.newOne(idParams.get("scenario"), numberParams.get("scenario")),
                SimpleItem.newOne(idParams.get("year"), numberParams.get("year")),
                SimpleItem.newOne(idParams.get("period"), numberParams.get("period")),
                SimpleItem.newOne(idParams.get("entity"), numberParams.get("entity")));
        fixedItem.setOrg(SimpleItem.newOne(idParams.get("entity"), numberParams.get("entity")));
        // The fixed item carries the same single organization as entity, as org, and as a
        // one-element org list.
        fixedItem.setOrgList(Collections.singletonList(SimpleItem.newOne(idParams.get("entity"), numberParams.get("entity"))));
        //执行参数，各种合并操作
        StageOpTypeEnum opEnum = null;
        String tips = "";
        IDNumberTreeNode treeNode = MemberReader.findEntityMemberById(idParams.get("model"), idParams.get("entity"));
        String defaultCur = treeNode.getCurrency();
        // Convert and calculate leave opEnum null, so the stage block below runs only for commit
        // and back.
        switch (itemKey) {
            case "btn_convert":
                showActionCovertForm(idParams);
                break;
            case "btn_report_calculate":
                doReportCalculate(defaultCur, numberParams, fixedItem);
                break;
            case "btn_stagecommit":
                opEnum = StageOpTypeEnum.COMMIT;
                tips = ResManager.loadKDString("报表编制列表执行报表提交。", "ReportListPlugin_48", "fi-bcm-formplugin", new Object[0]);
                break;
            case "btn_stageback":
                tips = ResManager.loadKDString("报表编制列表执行报表打回。", "ReportListPlugin_49", "fi-bcm-formplugin", new Object[0]);
                opEnum = StageOpTypeEnum.BACK;
                break;
            default:
                break;
        }
        String opTypeText = "";
        // The message prefix is scenario|year|period|entity and is reused for both the
        // notification and the log.
        StringBuilder msg = new StringBuilder(String.format("%1$s|%2$s|%3$s|%4$s： ", numberParams.get("scenario"), numberParams.get("year"), numberParams.get("period"), numberParams.get("entity")));
        if (opEnum != null) {
            String parentC = "";
            IDNumberTreeNode parent = treeNode.getParent();
            // The root has no parent, so parentC stays empty there.
            if (parent != IDNumberTreeNode.NotFoundTreeNode) {
                parentC = parent.getCurrency();
            }
            opTypeText = opEnum.getText();
            Map<String, Object> resultMap = new HashMap<>(10);
            resultMap.put("stepid", null);
            resultMap.put("opinion", tips);
            resultMap.put("includeson", "1");
            resultMap.put("stageoptype", opEnum.getCode());
            // The currency decides the mode. The organization's own currency, EC or DC runs as EC.
            // The parent's currency runs as PC. Anything else is refused. Example: organization
            // CNY, parent USD. USD gives PC, CNY gives EC, EUR is refused.
            if (Sets.newHashSet(defaultCur, "EC", "DC").contains(numberParams.get("currency"))) {
                resultMap.put("isEc", "EC");
            } else if (parentC != null && parentC.equals(numberParams.get("currency"))) {
                resultMap.put("isEc", "PC");
            } else {
                getView().showTipNotification(ResManager.loadKDString("非本位币别或上级公司币别，不能执行智能合并流程的提交和打回。", "ReportListPlugin_151",
                        "fi-bcm-formplugin", new Object[0]));
                return;
            }
            resultMap.put("forcecommit", false);
            // The stage operation runs through the method proxy under the operation item of
            // opEnum, and its outcome comes back as a result box.
            ResultBox result = MethodOpProxy.createInstance(getBizAppId(), fixedItem.getModelNum(), this.getClass(), opEnum.getItem())
                    .executeWithResult(() -> mergeService.stageOp(fixedItem, resultMap));
            if (result.isSuccess()) {
                msg.append(String.format(ResManager.loadKDString("%s成功。", "ReportListPlugin_37", "fi-bcm-formplugin", new Object[0]), opEnum.getText()));
                getView().showSuccessNotification(msg.toString());
            } else {
                msg.append(String.format(ResManager.loadKDString("%s失败。", "ReportListPlugin_59", "fi-bcm-formplugin", new Object[0]), opEnum.getText()));
                getView().showMessage(msg.toString(), result.getMessageText(), MessageTypes.Default);
                // Details are appended after the dialog is shown, so only the log text carries
                // them twice.
                msg.append(result.getMessageText());
            }
            // The log is written on both success and failure.
            writeLog(opTypeText, msg.toString());
        }
    }


}
