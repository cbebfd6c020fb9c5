/*
 * Runs one intelligent schedule plan under a distributed lock keyed by plan id: it loads the
 * enabled plan, then walks its operation entries in order and decides for each one, from its
 * strategy and the previous entry's outcome, whether to run it. An entry runs either through a
 * configured ISchedulePlanOperator that receives a PlanParam built from the plan, or through the
 * older Operator strategy chosen by dispatch type, after which the code polls until the launched
 * work finishes. Each entry gets a log record marked success or failure, and a notice when its
 * status matches the parameter's result types. preStatus carries each outcome to the next entry
 * and, after the loop, picks the completed or failed plan notice.
 */
package kd.fi.bcm.task;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.service.MergeProgressHelper;
import kd.fi.bcm.business.util.MessageServiceUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DispatchStrategyEnum;
import kd.fi.bcm.common.enums.DispatchTypeEnum;
import kd.fi.bcm.common.enums.ProgressStatusEnum;
import kd.fi.bcm.common.enums.ScenarioMemberEnum;
import kd.fi.bcm.common.enums.integration.CollectStatusEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.KDAssert;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.task.common.ISchedulePlanOperator;
import kd.fi.bcm.task.common.IntelligentScheduleConfigHelper;
import kd.fi.bcm.task.common.PlanParam;

public class IntelligentSchedulePlan {

	private static final Log logger = LogFactory.getLog(IntelligentSchedulePlan.class);
	private static final String LOG_ID = "logId";
	/**
	 * Pause between polls in the wait loops, 60 seconds; the merge wait gives up after 30 pauses,
	 * about 30 minutes.
	 */
	private static final int SLEEP_TIME = 60 * 1000;
	private static final String MERGE_PROGRESS_ID = "mergeProgressId";

	/**
	 * A by-hand run uses the current user as executor and skips the end-date check; the language
	 * is set on the request context first, so every resource string loaded later uses it.
	 */
	public void process(Long planId, boolean executeByHand, Lang lang, Map<String, Object> param) {
		if (lang != null) {
			logger.info("this new plan id:" + planId + ";lang:" + lang.getLocale().toString());
			RequestContext.get().setLang(lang);
		}
		// 增加分布式锁
		try (DLock lock = DLock.create("IntelligentSchedulePlanKey" + planId).fastMode()) {
			// If another run of the same plan id holds the lock, this call returns at once instead
			// of waiting, so one plan never runs twice in parallel.
			if (!lock.tryLock()) {
				logger.error("智能调度任务[方案ID:{}]获取分布式锁失败", planId);
				return;
			}
			// 获取方案，判断方案是否还生效
			DynamicObject plan = getIntelligentPlan(planId, executeByHand);
			// Null when the plan does not exist or is disabled, or, for scheduled runs, when its
			// end date has passed.
			if (plan == null) {
				logger.error("该方案[{}]已失效或已禁用！", planId);
				return;
			}
			// 获取执行操作分录
			DynamicObjectCollection doc = plan.getDynamicObjectCollection("intelscheduleentry");
			if (doc.isEmpty()) {
				logger.error("该方案[{}]下没有设置执行操作！", planId);
				return;
			}

			long executor = plan.getLong("executor.id");
			// Outcome of the most recently executed entry; skipped entries leave it unchanged, and
			// the entry with seq 1 runs whatever its value.
			boolean preStatus = false;
			Map<String, Object> paramMap = null;
			long realExecutor = executeByHand ? LongUtil.toLong(RequestContext.get().getUserId()) : executor;
			// Parameter ids go into a set so each is queried once; id2Config then maps parameter
			// id to its custom page config.
			Set<Long> execParamIds = doc.parallelStream().map(item -> item.getLong("execparamid")).collect(Collectors.toSet());
			QFBuilder qfBuilder = new QFBuilder("id", "in", execParamIds);
			DynamicObjectCollection queryDspParam = QueryServiceHelper.query("bcm_dspparamentity", "id,subpageconfig",
					qfBuilder.toArray());
			// Rows with a null config are dropped because Collectors.toMap rejects null values;
			// their lookup later returns null, which doOperation rejects.
			Map<Long, String> id2Config = queryDspParam.stream().filter(dy -> dy.getString("subpageconfig") != null)
					.collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getString("subpageconfig")));
			for (DynamicObject operator : doc) {
				String execOperation = operator.getString("execoperation");
				String execStrategy = operator.getString("execstrategy");
				String operationName = operator.getString("operationname");
				int seq = operator.getInt("seq");

				DynamicObject[] logInfo = null;
				// Marks a strategy skip so the entry's notice says failed even when preStatus
				// still holds an earlier success.
				boolean skipped = false;
				try {
					// 初始化日志信息，返回日志相关信息，用于回填状态
					logInfo = IntelligentScheduleHelper.logBegin(plan, execOperation, operationName);
					// 获取策略 - 根据策略判断是否执行
					DispatchStrategyEnum operationStrategy = DispatchStrategyEnum
							.getDispatchStrategyEnum(execStrategy);
					// continue still runs the finally block, so the skipped entry's log is marked
					// failed and its notice can still be sent.
					if (!checkOperationStatus(operationStrategy, preStatus, seq)) {
						IntelligentScheduleHelper.logFail(logInfo, ResManager.loadKDString("前一执行操作状态不满足,本次任务不执行",
								"IntelligentSchedulePlan_3", "fi-bcm-formplugin"));
						skipped = true;
						continue;
					}
					// 如果从配置找到了策略类，就直接使用策略类
					ISchedulePlanOperator planOperator;
					// A registered operator class takes precedence; the dispatch-type strategy is
					// used only when none is configured for this operation.
					if ((planOperator = IntelligentScheduleConfigHelper.getStrategyNew(execOperation)) != null) {
						String config = id2Config.get(operator.getLong("execparamid"));
						preStatus = doOperation(plan, realExecutor, planOperator, config, logInfo);
					} else {
						// 如果没有找到对应的类，可以走原来的执行策略
						DispatchTypeEnum operationType = DispatchTypeEnum.getDispatchTypeEnum(execOperation);
						Operator operatorStrategy = OperatorStrategy.getStrategy(operationType);
						// Strategy parameters are initialised from the plan before the call map is
						// built and the operation runs.
						operatorStrategy.initParams(plan);
						// 获取方法参数
						paramMap = getParamMap(operationType, logInfo);
						paramMap.put("executor", executeByHand ? RequestContext.get().getUserId() : executor);
						paramMap.put("appId", param.get("appId"));
						// 执行方案，判断是否执行 ,这里增加对合并、集成的处理，要执行进度模板先同步
						preStatus = operatorStrategy.doOperation(operator, paramMap);
						String msg = null;
						// 如果有提示消息
						Set<String> warningMsg = operatorStrategy.getWarningMsg();
						// Warnings are joined with spaces into msg, which is written to the log
						// and, for period management, decides success in waitComplete.
						if (!warningMsg.isEmpty()) {
							msg = String.join(" ", warningMsg);
						}
						if (preStatus) {
							Pair<Boolean, String> resultPair = waitComplete(operationType, paramMap, msg);
							if (resultPair.p1) {
								if(StringUtils.isNotEmpty(resultPair.p2)) {
									IntelligentScheduleHelper.logSuccessForMergeEndTime(logInfo, msg, resultPair.p2);
								}else {
									// 获取任务执行成功，更新日志为成功,回显执行信息
									IntelligentScheduleHelper.logSuccess(logInfo, msg);
								}
							} else {
								IntelligentScheduleHelper.logFail(logInfo, msg);
							}
							// Only integration and merge replace preStatus with the wait result;
							// for other types preStatus stays true even when the log was marked
							// failed.
							if (operationType == DispatchTypeEnum.INTEGRATION || operationType == DispatchTypeEnum.MERGE) {
								preStatus = resultPair.p1;
							}
						} else {
							// 失败，回显失败信息
							IntelligentScheduleHelper.logFail(logInfo, msg);
							logger.info("IntelligentSchedulePlan failmsg: " + msg);
						}
					}
				} catch (Exception ex) {
					// Any exception counts as failure, so a later entry with the SUCCESS strategy
					// is skipped; the message is cut to 200 characters before it is logged.
					preStatus = false;
					String errorMsg = ex.getMessage();
					if(errorMsg!=null && errorMsg.length()>200) {
						errorMsg=errorMsg.substring(0,200);
					}
					IntelligentScheduleHelper.logFail(logInfo, errorMsg);
					logger.info("IntelligentSchedulePlan errormsg: " + errorMsg);
					logger.error("调度方案[{}-{}]执行失败,原因为:{}", operationName,
							IntelligentScheduleConfigHelper.getOperatorName(execOperation), ex);
					// On interrupt the flag is restored and the remaining entries are abandoned;
					// finally and the plan notice still run.
					if (ex instanceof InterruptedException) {
						Thread.currentThread().interrupt();
						break;
					}
				} finally {
					// 处理发送消息通知
					if (logInfo != null && logInfo.length > 0) {
						String execstatus = logInfo[0].getString("execstatus");
						DynamicObject paramEntity = getExecParams(operator);
						// resulttype is a comma-separated list of status codes, and the notice
						// goes out only if the log's final execstatus is one of them.
						List<String> resulttype = Arrays.asList(paramEntity.getString("resulttype").split(","));
						// 判断结果是否满足通知条件
						if (resulttype.contains(execstatus)) {
							IntelligentScheduleHelper.sendMessage(paramEntity,
									String.format(
											ResManager.loadKDString("【%1s】-【%2s】执行%3s。",
													"IntelligentSchedulePlan_8", "fi-bcm-formplugin"),
											operationName,
											IntelligentScheduleConfigHelper.getOperatorName(execOperation),
											!skipped && preStatus ? ResManager.loadKDString("成功", "IntelligentSchedulePlan_9",
													"fi-bcm-formplugin")
													: ResManager.loadKDString("失败", "IntelligentSchedulePlan_10",
															"fi-bcm-formplugin")));
						}
					}

				}
			}

			// 方案执行完成，发送方案执行通知消息
			String planNumber = plan.getString("number");
			String planName = plan.getString("name");
			String title = ResManager.loadKDString("智能调度消息通知", "IntelligentSchedulePlan_23", "fi-bcm-formplugin");
			String msg;
			// After the loop preStatus is the last executed entry's outcome, so an early failure
			// followed by a later success reports the plan as completed.
			if (preStatus) {// 成功
				msg = String.format(ResManager.loadKDString("方案编码“%1$s”，方案名称“%2$s”执行完成。",
						"IntelligentSchedulePlan_21", "fi-bcm-formplugin"), planNumber, planName);
			} else {// 失败
				msg = String.format(ResManager.loadKDString("方案编码“%1$s”，方案名称“%2$s”执行失败。",
						"IntelligentSchedulePlan_22", "fi-bcm-formplugin"), planNumber, planName);
			}
			// The plan notice goes to the request context's current user, not to the plan's
			// configured executor.
			MessageServiceUtil.sendMessageByNotice(title, msg,
					Lists.newArrayList(RequestContext.getOrCreate().getCurrUserId()));
		}
	}

	/**
	 * 执行操作
	 */
	private boolean doOperation(DynamicObject plan, long realExecutor, ISchedulePlanOperator planOperator, String config,
			DynamicObject[] logInfo) {
		boolean preStatus;
		// A missing config or operator throws KDBizException, which process catches and records as
		// a failed entry.
		KDAssert.assertTrue(StringUtils.isNotEmpty(config),
				() -> new KDBizException(ResManager.loadKDString("自定义任务参数配置为空。",
						"IntelligentSchedulePlan_17", "fi-bcm-formplugin")));
		KDAssert.assertTrue(planOperator != null, () -> new KDBizException(ResManager
				.loadKDString("未找到调度任务处理类。",
						"IntelligentSchedulePlan_18", "fi-bcm-formplugin")));
		// The first log record's id goes to the operator in PlanParam and to waitComplete, linking
		// the work it starts to this log.
		long logId = logInfo[0].getLong("id");

		String periodType = plan.getString("periodtype");
		PlanParam planParam = new PlanParam();
		planParam.setModelId(plan.getLong("model.id"));
		planParam.setScenarioId(plan.getLong("scenario.id"));
		planParam.setYearOffset(plan.getInt("yearoffset"));
		planParam.setPeriodOffset(plan.getInt("periodoffset"));
		planParam.setPeriodType(periodType);
		// The period type takes precedence over the scenario number when choosing the scenario
		// member.
		planParam.setScenarioMemberEnum(setScenarioMemberEnum(plan.getString("scenario.number"), periodType));
		planParam.setExecutor(realExecutor);
		planParam.setParamSetting(config);
		planParam.setLogId(logId);

		Pair<Boolean, Set<String>> operationResult = planOperator.doOperation(planParam);
		KDAssert.assertTrue(operationResult != null, () -> new KDBizException(ResManager
				.loadKDString("调度任务处理结果不能为空。",
						"IntelligentSchedulePlan_19", "fi-bcm-formplugin")));
		preStatus = operationResult.p1;
		// A null or empty message set gives an empty msg rather than failing.
		String msg = String.join(" ", 
				CollectionUtil.isEmpty(operationResult.p2) ? Collections.emptySet() : operationResult.p2);
		if (preStatus) {
			Pair<Boolean, String> resultPair = planOperator.waitComplete(logId);
			KDAssert.assertTrue(resultPair != null,
					() -> new KDBizException(ResManager
							.loadKDString("调度任务处理等待结果不能为空。",
									"IntelligentSchedulePlan_20", "fi-bcm-formplugin")));
			if (resultPair.p1) {
				if(StringUtils.isNotEmpty(resultPair.p2)) {
					IntelligentScheduleHelper.logSuccessForMergeEndTime(logInfo, msg, resultPair.p2);
				}else {
					// 获取任务执行成功，更新日志为成功,回显执行信息
					IntelligentScheduleHelper.logSuccess(logInfo, msg);
				}
			} else {
				IntelligentScheduleHelper.logFail(logInfo, msg);
			}
			// Unlike the dispatch-type path, the wait result always becomes the returned status.
			preStatus = resultPair.p1;
		} else {
			// 失败，回显失败信息
			IntelligentScheduleHelper.logFail(logInfo, msg);
			logger.info("IntelligentSchedulePlan failmsg: {}", msg);
		}
		return preStatus;
	}

	/**
	 * The entry with seq 1 always runs; SUCCESS needs a true preStatus, FAIL a false one, and any
	 * other strategy, including null, runs. Example: seq 2, strategy FAIL, previous succeeded
	 * gives false.
	 */
	protected boolean checkOperationStatus(DispatchStrategyEnum strategyEnum, boolean preStatus, int seq) {
		if (seq == 1) {// 第一条可执行
			return true;
		} else {
			if (DispatchStrategyEnum.SUCCESS == strategyEnum && !preStatus) {
				return false;
			}
			if (DispatchStrategyEnum.FAIL == strategyEnum && preStatus) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Period type "1" gives MRPT and "2" gives YDRPT; otherwise YDRPT only when the scenario
	 * number maps to it, and any other value falls back to MRPT.
	 */
	private ScenarioMemberEnum setScenarioMemberEnum(String scenario, String periodtype) {
		if ("1".equals(periodtype)) {
			return ScenarioMemberEnum.MRPT;
		} else if ("2".equals(periodtype)) {
			return ScenarioMemberEnum.YDRPT;
		}
		ScenarioMemberEnum scenarioMember = ScenarioMemberEnum.getMemberByNumber(scenario);
		return scenarioMember == ScenarioMemberEnum.YDRPT ? ScenarioMemberEnum.YDRPT : ScenarioMemberEnum.MRPT;
	}

	/**
	 * Loads the whole parameter entity afresh on every call, once per entry in the finally block.
	 */
	protected DynamicObject getExecParams(DynamicObject operator) {
		long execParamId = operator.getLong("execparamid");
		return BusinessDataServiceHelper.loadSingle(execParamId, "bcm_dspparamentity");
	}

	/**
	 * 判断当前操作是否执行完成，等待模式
	 */
	private Pair<Boolean, String> waitComplete(DispatchTypeEnum operationType, Map<String, Object> paramMap, String msg) throws InterruptedException {
		long logId = LongUtil.toLong(paramMap.get(LOG_ID));
		// Formula runs block until collection ends, then fall through to an unconditional success.
		if (operationType == DispatchTypeEnum.FOMULAR) {
			// 查询公式体系和报表，是否执行完成
			queryDispatchResultFomular(logId);
		} else if (operationType == DispatchTypeEnum.MERGE) {
			// getParamMap never adds this key, so it holds a value only if
			// operatorStrategy.doOperation put one into the same map; unboxing a missing value
			// throws, and the entry fails.
			long progressId = (long) paramMap.get(MERGE_PROGRESS_ID);
			// 查询合并进度是否执行完毕
			return queryDispatchResultMerge(progressId);
		} else if (operationType == DispatchTypeEnum.INTEGRATION) {
			// 轮询集成信息等待任务完成
			return queryDispatchResultIntegrate(logId);
			// 周期锁定
		} else if (operationType == DispatchTypeEnum.PERIODMANAGE) {
			// Period management succeeds only when no warning messages were produced.
			return StringUtil.isEmptyString(msg) ? Pair.onePair(true, "") : Pair.onePair(false, "");
		}
		return Pair.onePair(true, "");
	}

	/**
	 * 查询执行状态是否执行完成 - 公式体系、自由表单
	 */
	private void queryDispatchResultFomular(Long logId) throws InterruptedException {
		// Polls bcm_datacollect rows of this log group whose collectstatus is not "3", stopping
		// only when none remain; there is no poll limit.
		QFilter groupQf = new QFilter("group", "=", logId);
		QFilter statusQf = new QFilter("collectstatus", "!=", "3");
		while (true) {
			DynamicObject[] load = BusinessDataServiceHelper.load("bcm_datacollect", "id", new QFilter[] { groupQf, statusQf });
			if (load == null || load.length == 0) {
				break;
			}
			Thread.sleep(SLEEP_TIME);
		}
	}

	/**
	 * 查询执行状态是否执行完成 - 合并
	 */
	private Pair<Boolean, String> queryDispatchResultMerge(Long progressId) throws InterruptedException {
		String progressStatus;
	    int i=0;
		while (true) {
			DynamicObject mergeProgress = MergeProgressHelper.getMergeProgress(progressId);
			// A missing progress record fails at once rather than being polled again.
			if (mergeProgress == null) {
				return Pair.onePair(false, "progressStatus is null");
			}
			progressStatus = mergeProgress.getString("fstatus");
			if (Objects.equals(progressStatus, ProgressStatusEnum.SUCCESS.getCode()))
			{
				// The end time in milliseconds is returned as text, which process and doOperation
				// pass to logSuccessForMergeEndTime.
				Date endTime = mergeProgress.getDate("endtime");
				return Pair.onePair(true, String.valueOf(endTime.getTime()));
			}
			// Fail, terminating and terminated all end the wait with false and the raw status code
			// as message.
			if (Objects.equals(progressStatus, ProgressStatusEnum.FAIL.getCode())
					|| Objects.equals(progressStatus, ProgressStatusEnum.TERMING.getCode())
					|| Objects.equals(progressStatus, ProgressStatusEnum.TERMINATION.getCode()))
			{
				break;
			}
			// The counter is checked before sleeping, so the 31st non-final query returns "time
			// over!" after 30 pauses.
			if (++i > 30) {
				progressStatus = "time over!";
				return Pair.onePair(false, progressStatus);
			}
			Thread.sleep(SLEEP_TIME);
		}
		return Pair.onePair(false, progressStatus);
	}

	/**
	 * 查询执行状态是否执行完成 - 集成采集
	 */
	private Pair<Boolean, String> queryDispatchResultIntegrate(Long logId) throws InterruptedException {
		boolean preStatus;
		// Waits on the status rows tied to this schedule log, with no time limit.
		QFilter groupQf = new QFilter("schedulelog", "=", logId);
		while (true) {
			DynamicObject[] execLogs = BusinessDataServiceHelper.load("bcm_schedule_statuslog",
					"id,integrateexeclog,status", new QFilter[] { groupQf });
			// Having no rows at all fails immediately with a message.
			if (execLogs == null || execLogs.length == 0) {
				return Pair.onePair(false,
						ResManager.loadKDString("未查询到集成采集状态。",
								"IntelligentSchedulePlan_15", "fi-bcm-formplugin"));
			}
			int success = 0, fail = 0;
			for (DynamicObject log : execLogs) {
				String status = log.getString("status");
				// A queued row breaks off counting, so success plus fail stays below the row count
				// and the loop waits again; rows in any other status also keep it waiting.
				if (String.valueOf(CollectStatusEnum.LINEUP.getValue()).equals(status)) {
					break;
				} else if (String.valueOf(CollectStatusEnum.SUCCESS.getValue()).equals(status)) {
					success++;
				} else if (String.valueOf(CollectStatusEnum.FAIL.getValue()).equals(status)) {
					fail++;
				}
			}

			// Once every row has finished, one success is enough. Example: 3 rows with 1 success
			// and 2 failures gives true.
			if ((success + fail) == execLogs.length) {
				// 所有都执行完成，只要有一个成功，就认为成功
				if (success != 0) {
					preStatus = true;
				} else {
					preStatus = false;
				}
				return Pair.onePair(preStatus, "");
			}
			Thread.sleep(SLEEP_TIME);
		}
	}

	/**
	 * 获取方法参数
	 */
	private Map<String, Object> getParamMap(DispatchTypeEnum operationType, DynamicObject[] logInfo) {
		// Only formula and integration runs get the log id, which waitComplete uses to poll their
		// results.
		Map<String, Object> paramMap = new HashMap<>();
		// 日志id参数
		if (operationType == DispatchTypeEnum.FOMULAR || operationType == DispatchTypeEnum.INTEGRATION) {
			Long logId = logInfo[0].getLong("id");
			paramMap.put(LOG_ID, logId);
		}

		return paramMap;
	}

	/**
	 * Matches the id with isenable "1", adds the end-date check only for scheduled runs, and reads
	 * through the cache.
	 */
	private DynamicObject getIntelligentPlan(Long planId, boolean executeByHand) {
		// planId
		QFilter pFilters = QFilter.of("id = ?", planId);
		// 是否启停 = 是
		pFilters.and(QFilter.of("isenable = ?", "1"));
		// 生效截止时间>=系统时间
		if (!executeByHand) {
			pFilters.and(QFilter.of("enddate >= ?", new Date()));
		}
		return BusinessDataServiceHelper.loadSingleFromCache("bcm_intelschedule", pFilters.toArray());
	}

}
