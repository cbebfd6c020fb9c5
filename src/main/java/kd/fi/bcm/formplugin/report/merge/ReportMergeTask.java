/*
 * Runs merge summary per report template as a background task. It deserializes an ExecuteContext,
 * builds the org node with its direct children for the context's model, scenario, year and period,
 * and collects the model's dimension numbers except those in notDimNumber. Each report whose
 * template is not complete or committed and is saved by dimension has its sheets split into member
 * scopes. A merge service runs for each scope that covers every collected dimension. The result
 * reports overall success, the skipped finished templates, the templates processed and the org
 * details.
 */
package kd.fi.bcm.formplugin.report.merge;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.bcm.business.allinone.OrgBuilder;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.allinone.service.report.ReportMergeExecuteService;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.report.merge.util.MergeSumMemberUtil;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/***
 * 报表合并汇总任务
 * 
 *
 */
public class ReportMergeTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(ReportMergeTask.class);
    /**
     * 合并表里与其他交易维无关的维度
     */
    private static final List<String> notDimNumber = Lists.newArrayList("Entity", "Scenario",
            "Year", "Period", "Process", "Currency",
            "AuditTrail", "MyCompany");

    @Override
    public MessageHandler getMessageHandle() {
        return super.getMessageHandle();
    }

    /***
     * 根据模板进行合并汇总执行
     * 
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // Reports progress 0 before any deserialization or lookup work.
        this.feedbackProgress(0, ResManager.loadKDString("已经进入任务执行环节，开始执行任务", "ReportMergeTask_0",
                "fi-bcm-formplugin", new Object[0]), null);
        String executeContextStr = (String) params.get("executeContext");
        ExecuteContext ctx = (ExecuteContext) ObjectSerialUtil.deSerializedBytes(executeContextStr);

        // Built once for the context's model, scenario, year and period, and shared by every merge
        // service call below.
        OrgBuilder build = OrgBuilder.build(ctx.getModel().getId(), ctx.getScenario().getId(), ctx.getFy().getId(), ctx.getPeriod().getId());
        OrgNode node = build.genOrgNode(ctx.getOrg().getId());
        // The node is extended with its direct children before any service is constructed with it.
        build.extendDirectChildren(node);
        // The keys are dimension numbers from the "number" field and the values are short numbers.
        // Only the keys are used below.
        Map<Object, Object> dimNumberMap = DimensionUtil.getDimMap("bcm_dimension", "number", "shortnumber", LongUtil.toLong(ctx.getModel().id));

        // 需要过滤维度分拆scope的维度
        List<String> needScopeDimNumber = new ArrayList<>(10);
        // 重算时候记录正确执行的模板
        List<String> runSuccessTmpNumber = new ArrayList<>(10);
        // 找出所有维度的number,除开notDimNumber中的维度
        dimNumberMap.forEach((k, v) -> {
            if (!notDimNumber.contains(k.toString())) {
                needScopeDimNumber.add(k.toString());
            }
        });
        // Its length is compared with each scope's size, so a scope is used only when it holds
        // every needed dimension.
        String[] needScopeDimNumberArray = needScopeDimNumber.toArray(new String[0]);
        // 执行汇总
        DynamicObject[] reports = ctx.getReports();
        // 报表状态为已完成或已提交的模板
        List<String> completeTemplateNumber = new ArrayList<>(10);
        // With no reports the loop does not run, and the result is success with empty lists.
        int time = reports.length;
        boolean mergeFailed = false;
        try {
            // One try covers the whole loop. An exception stops all remaining reports, while
            // templates processed before it stay in runSuccessTmpNumber.
            for (int i = 0; i < time; i++) {
                if (this.isStop()) {
                    this.stop();
                }
                DynamicObject report = reports[i];
                Long templateId = report.getLong("template.id");
                TemplateModel templateModel = ModelDataProvider.getTemplateModel(templateId);
                String desc = String.format(ResManager.loadKDString(
                        "开始进行第 %1$s / %2$s 次循环，合并汇总模板 %3$s", "ReportMergeTask_1",
                        "fi-bcm-formplugin", new Object[0]), i + 1, time, templateModel.getNumber());
                // For time=4 and i=1, progress is 25. It stays below 100 because i is less than
                // time.
                int progress = 100 * i / time;
                this.feedbackProgress(progress, desc, null);
                String reportStatus = report.getString("reportstatus");
                // 过滤已完成和已提交的模板
                if (ReportStatusEnum.COMPLETE.status().equals(reportStatus)
                        || ReportStatusEnum.COMMIT.status().equals(reportStatus)) {
                    // Complete or committed templates are not merged. Recording them makes the
                    // overall result a failure.
                    completeTemplateNumber.add(templateModel.getNumber());
                    continue;
                }
                // 按维度保存的执行
                if (templateModel.isSaveByDim()) {
                    // Only templates saved by dimension are processed. Others are neither merged
                    // nor recorded.
                    SpreadManager spreadManager = SpreadMemUtil.querySpreadManager(templateId);
                    // 按工作表分解成区域
                    List<Map<String, Set<String>>> scopeList = SpreadMemUtil
                            .analysisMemberFromSheet(spreadManager, templateModel, needScopeDimNumberArray);
                    int index = 0;
                    for (Map<String, Set<String>> memScope : scopeList) {
                        // 确定工作表上存在所有的需要过滤的维度,才使用维度分拆scope
                        if (needScopeDimNumberArray.length == memScope.size()) {
                            // The leaf-member version is only written to the log, while memScope
                            // itself is set on the context.
                            Map<String, Set<String>> scope = MergeSumMemberUtil
                                    .replaceDynamicMemberToLeafMember(ctx.getModel().getId(), memScope);
                            log.info(String.format("MergeSumForTpl[%s]MemberScopeIndex[%s]:%s", templateModel.getNumber(), index, scope));
                            // The shared context is overwritten per scope before each service run.
                            ctx.setTmpscope(memScope);
                            ctx.setTemplateNumber(templateModel.getNumber());
                            // A new service is created for each scope, all using the same org
                            // node.
                            new ReportMergeExecuteService(node).executeService(ctx);
                        }
                        // Incremented for every scope, so the logged index matches the position in
                        // scopeList.
                        index++;
                    }
                    // 表名
                    runSuccessTmpNumber.add(templateModel.getNumber());
                }
            }
        } catch (Exception e) {
            // Only the first failure is recorded, because the loop is left at that point.
            log.error("MergeSumByTpl error:" + e.getMessage());
            log.error(e);
            mergeFailed = true;
        }

        // 返回执行结果
        HashMap<String, Object> result = new HashMap<>();
        boolean success = true;
        // The list of finished templates is returned only on failure, even when it is empty.
        if (!completeTemplateNumber.isEmpty() || mergeFailed) {
            success = false;
            result.put("number", completeTemplateNumber);
        }
        // 执行结果
        result.put("success", success);
        // 成功表
        result.put("successTmp", runSuccessTmpNumber);
        // Looks up the org from the context. A node with id -1 below gets an empty number and
        // name.
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(ctx.getModel().id,
                ctx.getOrg().id);
        String orgNumber = "", orgName = "";
        if (!orgNode.getId().equals(-1L)) {
            orgNumber = orgNode.getNumber();
            orgName = orgNode.getName();
        }
        result.put("orgNumber", orgNumber);
        result.put("orgName", orgName);
        // Read after the merge services have run against the context.
        result.put("isContainNotMergeMember", ctx.isContainNotMergeMember());
        this.feedbackCustomdata(result);
    }

}
