/*
 * Runs a realtime scheduled conversion job over a list of organizations. It first deserializes the
 * FixedItem and ExecuteContext that RealTimeJobHelper stored in the job parameters. It then takes
 * each organization in turn: it runs extended-dimension model conversion when the organization has
 * conversion paths, then runs standard conversion through the microservice call, and records the
 * result by organization number. The collected result is fed back as custom data, and an operation
 * log entry is written from the scenario, year and period numbers plus the client fields in the
 * parameters.
 */
package kd.fi.bcm.formplugin.mergecontrol.taskjob;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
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
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.serviceHelper.ExtConvertServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.MergeTaskTypeEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.msservice.MsServiceHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * 合并控制-报表折算实时任务
 *
 */
public class RealTimeJobConvertHandler extends AbstractTask {

	private static final Log log = LogFactory.getLog(RealTimeJobConvertHandler.class);

	@Override
	public MessageHandler getMessageHandle() {
		return super.getMessageHandle();
	}

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		feedbackProgress(0, ResManager.loadKDString("开始执行任务", "RealTimeJobConvertHandler_0", "fi-bcm-formplugin"), null);

		// 1. 取出业务参数
		String fixeItemSerial = (String) map.get(RealTimeJobHelper.PARAM_FIXEDITEM);
		// The string was produced by ObjectSerialUtil.toByteSerialized in RealTimeJobHelper under
		// the same key, so both sides must agree on the key and the class.
		FixedItem fixedItem = (FixedItem) ObjectSerialUtil.deSerializedBytes(fixeItemSerial);

		String executeContextSerial = (String) map.get(RealTimeJobHelper.PARAM_CTX);
		ExecuteContext ctx = (ExecuteContext) ObjectSerialUtil.deSerializedBytes(executeContextSerial);

		// 2. 按组织逐个执行合并控制
		List<SimpleItem> orgList = fixedItem.getOrgList();
		// Results are keyed by organization number. One organization can land in both sets,
		// because extended conversion and standard conversion each add to a set on their own.
		// errorInfo holds one message per organization, so a later error replaces an earlier one.
		Set<String> successOrgList = new HashSet<>(orgList.size());
		Set<String> failOrgList = new HashSet<>(orgList.size());
		int time = orgList.size();
		Map<String, String> errorInfo = new HashMap<>(time);
		for (int i = 0; i < orgList.size(); i++) {
			// The stop request is checked only before each organization starts, never in the
			// middle of a conversion.
			if (isStop()) {
				stop();
			}
			SimpleItem org = orgList.get(i);
			// ctx and fixedItem are reused across iterations. They must be pointed at the current
			// organization before the path lookup and both service calls, which read the
			// organization from them.
			ctx.setOrg(org);
			fixedItem.setOrg(org);// 更新执行依赖的上下文

			String desc = String.format(ResManager.loadKDString("正在进行第 %1$s / %2$s 次执行，组织 %3$s", "RealTimeJobConvertHandler_1", "fi-bcm-formplugin"), i + 1, time, org.getNumber());
			// Integer division, so with 4 organizations progress goes 0, 25, 50, 75 and never
			// reaches 100 inside the loop. An empty list skips the loop, so time is never used as
			// a divisor when it is zero.
			int progress = 100 * i / time;
			feedbackProgress(progress, desc, null);

			// 2.1 折算执行
			ctx.setSingleCalc(true);
			try {
				PairList<Long, String> cvtPaths = ConvertServiceHelper.getOrgConvertPath(fixedItem);
				ctx.setNowPaths(cvtPaths.toList());
				// Extended-model conversion runs only when at least one conversion path exists.
				// Standard conversion below runs either way.
				if (cvtPaths.size() > 0) {
					desc = String.format(ResManager.loadKDString("组织 %s 开始执行拓展维数据模型折算", "RealTimeJobConvertHandler_3", "fi-bcm-formplugin"), org.getNumber());
					feedbackProgress(progress, desc, null);
					ResultBox resultBox = ExtConvertServiceHelper.convertExtModels(ctx, true);
					if (resultBox.isSuccess()) {
						successOrgList.add(org.getNumber());
					} else {
						errorInfo.put(org.getNumber(), resultBox.getMessageText());
						failOrgList.add(org.getNumber());
					}
				}

				// The progress id is filled into ctx before ctx.toString() is sent to the
				// conversion service. The service returns error text, and an empty result means
				// success.
				MergeControlService.getInstance().fillCtxProgressIdByLeafOrg(fixedItem, ctx, MergeTaskTypeEnum.Convert.getCode());
				desc = String.format(ResManager.loadKDString("组织 %s 开始执行标准折算", "RealTimeJobConvertHandler_2", "fi-bcm-formplugin"), org.getNumber());
				feedbackProgress(progress, desc, null);
				String error = MsServiceHelper.invokeMcConvertService(ctx.toString());
				if (StringUtils.isEmpty(error)) {
					successOrgList.add(org.getNumber());
				} else {
					errorInfo.put(org.getNumber(), error);
					failOrgList.add(org.getNumber());
				}
			} catch (Exception e) {
				// Any exception from either conversion step marks the organization failed. A null
				// message still adds an entry to errorInfo, so overall success becomes false.
				failOrgList.add(org.getNumber());
				errorInfo.put(org.getNumber(), e.getMessage());
				log.error(org.getNumber() + " Convert error:" + e.getMessage());
				log.error(e);
			}
		}

		Map<String, Object> result = new HashMap<>(4);
		// Overall success depends only on errorInfo being empty, not on the contents of
		// failOrgList.
		boolean success = errorInfo.isEmpty();
		result.put("success", success);
		result.put("successOrgList",successOrgList);
		result.put("error", errorInfo);
		result.put("failOrgList", failOrgList);
		feedbackCustomdata(result);

		//2.3 记录本次执行的日志
		String op = MergeTaskTypeEnum.Convert.getText();
		StringBuilder detail = new StringBuilder()
				.append(MemberReader.findScenaMemberById(ctx.getModel().getId(), ctx.getScenario().getId()).getNumber()).append(" ")
				.append(MemberReader.findFyMemberById(ctx.getModel().getId(), ctx.getFy().getId()).getNumber()).append(" ")
				.append(MemberReader.findPeriodMemberById(ctx.getModel().getId(), ctx.getPeriod().getId()).getNumber()).append(": ");
		// When everything succeeded, only the successful organizations are logged; otherwise only
		// the failed ones are. With no organizations at all, detail ends right after the period
		// number and ": ".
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
		// Client type and client name both come from the "loginClient" parameter captured when the
		// job was created.
		logInfo.setClientType((String) map.get("loginClient"));
		logInfo.setClientName((String) map.get("loginClient"));
		logInfo.setClientIP((String) map.get("loginClientIP"));
		logService.addLog(logInfo);
	}
}
