/*
 * Converts report data of an organization to a target currency as a background task. It
 * deserializes an ExecuteContext from the parameters and takes the target currency from the second
 * entry of the context's current paths. For a single-org scope it runs either only the IRpt/RAdj
 * rules, or the extended-dimension model conversion followed by the standard conversion service.
 * Otherwise it widens the scope to the org's direct or all children plus the org, filters them by
 * write permission and merge structure, and converts extended models for non-leaf orgs, then for
 * leaf orgs, then runs the standard conversion per org. The shared context is overwritten with
 * each org and currency path before each call, and errors are collected into one message fed back
 * with success and org details.
 */
package kd.fi.bcm.formplugin.report.merge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.service.BizRuleExecuteService;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.serviceHelper.ExtConvertServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.convert.ConvertOrgScopeEnum;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.msservice.MsServiceHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * 实时汇率折算后台任务.
 *
 */
public class ReportConvertTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(ReportConvertTask.class);



    @Override
    public MessageHandler getMessageHandle() {
        return super.getMessageHandle();
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // executeContext must be the serialized context string. onlyExecRules may be absent, and
        // Boolean.TRUE.equals below treats null as false.
        String executeContextStr = (String) params.get("executeContext");
        Boolean isOnlyExecRules = (Boolean) params.get("onlyExecRules");
        // 反序列化执行上下文
        ExecuteContext ctx = (ExecuteContext) ObjectSerialUtil.deSerializedBytes(executeContextStr);
        log.info("RealTimeCVTParam:"+ctx.toString());
        String cvtScope = ctx.getCvtScope();
        long modelId = ctx.getModel().id;
        long orgId = ctx.getOrg().id;
        long sceneId = ctx.getScenario().id;
        String yearNumber = ctx.getFy().number;
        long periodId = ctx.getPeriod().id;
        List<Pair<Long, String>> cvtPaths = ctx.getNowPaths();
        // The context's current paths must hold at least two entries, and index 1 is the target
        // currency. The same pair is reused as the second step of every per-org path built below.
        Pair<Long, String> targetCurrencyPair = cvtPaths.get(1);
        String targetCurrency = targetCurrencyPair.p2;
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
        StringBuilder error = new StringBuilder();
        // Flipped to false on any failure, but processing carries on so that all messages are
        // collected.
        boolean success = Boolean.TRUE;

        if (ConvertServiceHelper.isSingleOrgConvert(cvtScope)) {
            // 单组织折算
            try {
                // Checked before work starts, so a stop request aborts the single-org conversion.
                if (this.isStop()){
                    this.stop();
                }
                //仅执行规则
                if (Boolean.TRUE.equals(isOnlyExecRules)){
                    String desc = String.format(ResManager.loadKDString("组织 %s 开始执行规则", "ReportConvertTask_1", "fi-bcm-formplugin",
                            new Object[0]), orgNode.getNumber());
                    this.feedbackProgress(0, desc, null);
                    BizRuleExecuteService service = new BizRuleExecuteService(ctx);
                    // Runs rules of both listed kinds for the target currency number, which is the
                    // same value as targetCurrency.
                    service.executeRule(Arrays.asList("IRpt", "RAdj"), ctx.getNowPaths().get(1).p2);
                }
                else {
                    //先执行动态表,再执行标准表
                    String desc = String.format(ResManager.loadKDString("组织 %s 正在执行拓展维数据模型折算",
                            "ReportConvertTask_3", "fi-bcm-formplugin", new Object[0]), orgNode.getNumber());
                    this.feedbackProgress(50, desc, null);
                    // Any failure message is kept and the standard conversion still runs
                    // afterwards.
                    ResultBox result = ExtConvertServiceHelper.convertExtModels(ctx, true);
                    if (result.isNotSuccess()) {
                        error.append(result.getMessageText()).append("\n");
                        success = Boolean.FALSE;
                    }
                    desc = String.format(ResManager.loadKDString("组织 %s 开始执行标准折算", "ReportConvertTask_2",
                            "fi-bcm-formplugin", new Object[0]), orgNode.getNumber());
                    this.feedbackProgress(0, desc, null);
                    // The service receives the whole context as a string. Any non-empty returned
                    // text counts as an error.
                    String errorMsg = MsServiceHelper.invokeMcConvertService(ctx.toString());
                    if (!StringUtils.isEmpty(errorMsg)) {
                        error.append(errorMsg).append("\n");
                        success = Boolean.FALSE;
                    }
                }

            } catch (Exception e) {
                // Any exception in the single-org branch ends that branch. It is logged and its
                // message is added to the error text.
                log.error(e);
                error.append(e.getMessage()).append("\n");
                success = Boolean.FALSE;
            }

        } else {
            // 按执行范围折算下级组织及当前组织
            List<IDNumberTreeNode> allCvtOrg = new ArrayList<>(16);
            // DIRECT_SUB_ORG takes only immediate children. Any other scope takes all descendants.
            if (ConvertOrgScopeEnum.DIRECT_SUB_ORG.getScope().equals(cvtScope)) {
                allCvtOrg.addAll(orgNode.getChildren());
            } else {
                allCvtOrg.addAll(orgNode.getAllChildren());
            }
            // The org itself is appended last, so in the index-ordered standard conversion loop it
            // is processed after its children.
            allCvtOrg.add(orgNode);
            List<Long> allOrgIds = allCvtOrg.stream().map(IDNumberTreeNode::getId).collect(Collectors.toList());
            // 对子组织据权限过滤
            DynamicObjectCollection orgList = OrgServiceHelper.getOrgListByPremOnWrite(modelId, allOrgIds);
            if (!orgList.isEmpty()) {
                // 根据合并关系过滤
                FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(modelId, sceneId, yearNumber, periodId);
                // effectOrgIds is read from orgList after this call, so only orgs left in it are
                // converted below.
                EntityVersioningUtil.filterOrgsByMergeStruct(filterOrgStructParam, orgList);
                // Membership in this set gates all three passes, while iteration order still
                // follows allCvtOrg.
                Set<Long> effectOrgIds = orgList.stream().map(r -> (Long) r.getLong("id")).collect(Collectors.toSet());
                // 先折算非明细组织的拓展维数据模型
                this.feedbackProgress(30, ResManager.loadKDString("正在进行合并组织不参与合并拓展维数据模型折算", "ReportConvertTask_6", "fi-bcm-formplugin",
                        new Object[0]), null);
                // First pass covers non-leaf orgs only. Orgs whose currency already equals the
                // target are skipped.
                for (IDNumberTreeNode treeNode : allCvtOrg) {
                    if (effectOrgIds.contains(treeNode.getId()) && !treeNode.isLeaf() &&
                            !targetCurrency.equals(treeNode.getCurrency())) { // 与目标币一致跳过折算
                        SimpleItem cvtOrg = SimpleItem.newOne(treeNode.getId(), treeNode.getNumber());
                        // The shared context is overwritten per org, so after the loops it holds
                        // the last converted org and path.
                        ctx.setOrg(cvtOrg);
                        // The org's currency is looked up by number in the model. If it is not
                        // found, the org is skipped without recording an error.
                        IDNumberTreeNode ecNode = MemberReader.findCurrencyMemberByNum(MemberReader.findModelNumberById(modelId), treeNode.getCurrency());
                        if (ecNode != IDNumberTreeNode.NotFoundTreeNode) {
                            // The path has two steps, from the org's own currency to the target
                            // currency.
                            cvtPaths = new ArrayList<>(2);
                            cvtPaths.add(Pair.onePair(ecNode.getId(), ecNode.getNumber()));
                            cvtPaths.add(targetCurrencyPair);
                            ctx.setNowPaths(cvtPaths);
                            ResultBox resultBox = ExtConvertServiceHelper.convertExtModels(ctx,false);
                            if (resultBox.isNotSuccess()){
                                error.append(resultBox.getMessageText()).append("\n");
                                success = Boolean.FALSE;
                            }
                        }
                    }
                }
                this.feedbackProgress(60, ResManager.loadKDString("正在进行明细组织参与合并拓展维数据模型折算", "ReportConvertTask_10", "fi-bcm-formplugin",
                        new Object[0]), null);
                // Second pass is the same as the first but covers leaf orgs.
                for (IDNumberTreeNode treeNode : allCvtOrg) {
                    if (effectOrgIds.contains(treeNode.getId()) && treeNode.isLeaf() &&
                            !targetCurrency.equals(treeNode.getCurrency())) { // 与目标币一致跳过折算
                        SimpleItem cvtOrg = SimpleItem.newOne(treeNode.getId(), treeNode.getNumber());
                        ctx.setOrg(cvtOrg);
                        IDNumberTreeNode ecNode = MemberReader.findCurrencyMemberByNum(MemberReader.findModelNumberById(modelId), treeNode.getCurrency());
                        if (ecNode != IDNumberTreeNode.NotFoundTreeNode) {
                            cvtPaths = new ArrayList<>(2);
                            cvtPaths.add(Pair.onePair(ecNode.getId(), ecNode.getNumber()));
                            cvtPaths.add(targetCurrencyPair);
                            ctx.setNowPaths(cvtPaths);
                            ResultBox resultBox = ExtConvertServiceHelper.convertExtModels(ctx,false);
                            if (resultBox.isNotSuccess()){
                                error.append(resultBox.getMessageText()).append("\n");
                                success = Boolean.FALSE;
                            }
                        }
                    }
                }

                // 再执行标准折算
                int count = allCvtOrg.size();
                //先执行动态表,再执行标准表
                for (int i = 0; i < count; i++) {
                    // Checked once per org, so a stop request takes effect between orgs.
                    if (this.isStop()){
                        this.stop();
                    }
                    IDNumberTreeNode currentOrgNode = allCvtOrg.get(i);
                    try {
                        // 进度信息
                        int progress = (int) ((100 * i / count) * 0.4) + 60;
                        // Orgs filtered out by permission or merge structure are skipped with no
                        // progress message.
                        if (effectOrgIds.contains(currentOrgNode.getId())) {
                            if (!targetCurrency.equals(currentOrgNode.getCurrency())) { // 与目标币一致跳过折算
                                String desc = String.format(ResManager.loadKDString("组织 %s 开始执行标准折算",
                                        "ReportConvertTask_2", "fi-bcm-formplugin", new Object[0]), currentOrgNode.getNumber());
                                this.feedbackProgress(progress, desc, null);
                                SimpleItem cvtOrg = SimpleItem.newOne(currentOrgNode.getId(), currentOrgNode.getNumber());
                                ctx.setOrg(cvtOrg);
                                IDNumberTreeNode ecNode = MemberReader.findCurrencyMemberByNum(MemberReader.findModelNumberById(modelId), currentOrgNode.getCurrency());
                                if (ecNode != IDNumberTreeNode.NotFoundTreeNode) {
                                    cvtPaths = new ArrayList<>(2);
                                    cvtPaths.add(Pair.onePair(ecNode.getId(), ecNode.getNumber()));
                                    cvtPaths.add(targetCurrencyPair);
                                    ctx.setNowPaths(cvtPaths);
                                    // The standard conversion runs synchronously per org with the
                                    // context just rebuilt for it. Returned text is treated as an
                                    // error.
                                    String errorMsg = MsServiceHelper.invokeMcConvertService(ctx.toString());
                                    if (StringUtils.isNotEmpty(errorMsg)) {
                                        error.append(errorMsg).append("\n");
                                        success = Boolean.FALSE;
                                    }
                                }
                            } else {
                                // Orgs already in the target currency only report that they were
                                // skipped.
                                String desc = String.format(ResManager.loadKDString("组织 %s 默认币与目标币一致跳过折算",
                                        "ReportConvertTask_4", "fi-bcm-formplugin", new Object[0]), currentOrgNode.getNumber());
                                this.feedbackProgress(progress, desc, null);
                            }
                        }

                    }catch (Exception e){
                        // A failure is caught per org, so the remaining orgs are still converted.
                        log.error(String.format(ResManager.loadKDString("组织 %s 执行标准折算失败",
                                "ReportConvertTask_5", "fi-bcm-formplugin", new Object[0]), currentOrgNode.getNumber()));
                        log.error(e);
                        error.append(e.getMessage()).append("\n");
                        success = Boolean.FALSE;
                    }
                }
            } else {
                //执行范围内无读写权限的组织，直接返回失败
                success = Boolean.FALSE;
                // Reached when no org in scope has write permission.
                error.append(ResManager.loadKDString("当前执行范围无读写权限的组织，执行失败。",
                        "ReportConvertTask_9", "fi-bcm-formplugin",
                        new Object[0])).append("\n");
            }
        }

        // The caller receives success, the joined messages, and the number and name of the
        // starting org.
        HashMap<String, Object> result = new HashMap<>();
        result.put("success", success);
        result.put("msg", error.toString());
        String orgNumber = "", orgName = "";
        // A node with id -1 gets an empty number and name.
        if (!orgNode.getId().equals(-1L)) {
            orgNumber = orgNode.getNumber();
            orgName = orgNode.getName();
        }
        result.put("orgNumber", orgNumber);
        result.put("orgName", orgName);
        this.feedbackCustomdata(result);
    }
}
