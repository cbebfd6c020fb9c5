/*
 * Runs a realtime merge-sum job for the single organization held in the deserialized
 * ExecuteContext. It builds that organization's node, extended with its direct children, for the
 * context's model, scenario, year and period, then runs MergeSumExecuteService on it. Success or
 * failure is recorded under the node's number and fed back as custom data with the same keys the
 * conversion handler uses. An operation log entry is then written.
 */
package kd.fi.bcm.formplugin.mergecontrol.taskjob;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.fi.bcm.business.allinone.OrgBuilder;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.allinone.service.report.MergeSumExecuteService;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.MergeTaskTypeEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * 合并控制-合并汇总实时任务
 *
 */
public class RealTimeJobMergeSumHandler extends AbstractTask {

	private static final Log log = LogFactory.getLog(RealTimeJobMergeSumHandler.class);

	@Override
	public MessageHandler getMessageHandle() {
		return super.getMessageHandle();
	}

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		feedbackProgress(0, ResManager.loadKDString("开始执行任务", "RealTimeJobMergeSumHandler_0", "fi-bcm-formplugin"), null);

		// 1. 取出业务参数
		String fixeItemSerial = (String) map.get(RealTimeJobHelper.PARAM_FIXEDITEM);
		FixedItem fixedItem = (FixedItem) ObjectSerialUtil.deSerializedBytes(fixeItemSerial);

		String executeContextSerial = (String) map.get(RealTimeJobHelper.PARAM_CTX);
		ExecuteContext ctx = (ExecuteContext) ObjectSerialUtil.deSerializedBytes(executeContextSerial);

		// 2. 对当前组织执行合并汇总
		OrgBuilder build = OrgBuilder.build(ctx.getModel().getId(), ctx.getScenario().getId(), ctx.getFy().getId(), ctx.getPeriod().getId());
		OrgNode node = build.genOrgNode(ctx.getOrg().getId());
		// Children must be attached before the node is handed to MergeSumExecuteService, which
		// receives only this node.
		build.extendDirectChildren(node);
		String desc = String.format(ResManager.loadKDString("正在进行组织 %s 合并汇总", "RealTimeJobMergeSumHandler_1", "fi-bcm-formplugin"), node.getNumber());
		feedbackProgress(0, desc, null);
		// The stop request is checked once, before the merge sum starts. Once the service call
		// begins, the job runs to the end.
		if (isStop()) {
			stop();
		}
		// Capacity 1 because exactly one organization is processed. Exactly one of the two sets
		// ends up with its number.
		Map<String, String> errorInfo = new HashMap<>(1);
		Set<String> successOrgList = new HashSet<>(1);
		Set<String> failOrgList = new HashSet<>( 1);
		try {
			// The progress id and the entry and merge-sum flags are written into ctx before the
			// service runs, since the service receives ctx as its input.
			MergeControlService.getInstance().fillCtxProgressIdForMergeSum(fixedItem, ctx, MergeTaskTypeEnum.MergeSum.getCode());
			ctx.setEntryCtx(true);
			ctx.setMergeSum(true);
			new MergeSumExecuteService(node).executeService(ctx);
			successOrgList.add(node.getNumber());
		} catch (Exception e) {
			failOrgList.add(node.getNumber());
			errorInfo.put(node.getNumber(), e.getMessage());
			log.error(node.getNumber() + " Merge Sum error:" + e.getMessage());
			log.error(e);
		}

		Map<String, Object> result = new HashMap<>(4);
		boolean success = errorInfo.isEmpty();
		result.put("success", success);
		result.put("successOrgList",successOrgList);
		result.put("error", errorInfo);
		result.put("failOrgList", failOrgList);
		feedbackCustomdata(result);

		//2.3 记录本次执行的日志
		String op = MergeTaskTypeEnum.MergeSum.getText();
		StringBuilder detail = new StringBuilder()
				.append(MemberReader.findScenaMemberById(ctx.getModel().getId(), ctx.getScenario().getId()).getNumber()).append(" ")
				.append(MemberReader.findFyMemberById(ctx.getModel().getId(), ctx.getFy().getId()).getNumber()).append(" ")
				.append(MemberReader.findPeriodMemberById(ctx.getModel().getId(), ctx.getPeriod().getId()).getNumber()).append(": ");
		// Because there is only one organization, detail carries either its number with the
		// success text or its number with the failure text.
		if (success) {// 成功的组织
			if (successOrgList.size() > 0) {
				for (Object org : successOrgList) {
					detail.append(org).append(" ");
				}
				detail.append(op).append(ResultStatusEnum.SUCCESS.getName()).append(";");
			}

		} else { // 失败的组织
			if (failOrgList.size() > 0) {
				for (Object org : failOrgList) {
					detail.append(org).append(" ");
				}
				detail.append(op).append(ResultStatusEnum.FAIL.getName()).append(";");
			}
		}

		ILogService logService = ServiceFactory.getService(ILogService.class);
		AppLogInfo logInfo = OperationLogUtil.buildLogInfo(op, detail.toString(), ctx.getModel().getId(), "bcm_mergecontrollist");
		// Client type and name both come from "loginClient", as stored by
		// RealTimeJobHelper.createMergeSumTask.
		logInfo.setClientType((String) map.get("loginClient"));
		logInfo.setClientName((String) map.get("loginClient"));
		logInfo.setClientIP((String) map.get("loginClientIP"));
		logService.addLog(logInfo);
	}

}
