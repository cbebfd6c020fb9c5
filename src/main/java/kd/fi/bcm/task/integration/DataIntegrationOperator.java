/*
 * Runs the integration collect for a scheduled plan and then polls until the collect finishes.
 * doOperation parses the plan's JSON settings, checks permission, resolves year, period and
 * organizations, and drops disabled schemes before starting the collect. waitComplete reads the
 * status-log rows tied to the schedule log every minute until none is still queued or running.
 * Warnings gather in one set that both steps add to, and the model, scenario and log ids are kept
 * as instance fields for the current run.
 */
package kd.fi.bcm.task.integration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integrationnew.servicehelper.IntegrateServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.integration.CollectStatusEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.task.common.ISchedulePlanOperator;
import kd.fi.bcm.task.common.OperatorHelper;
import kd.fi.bcm.task.common.PlanParam;

public class DataIntegrationOperator implements ISchedulePlanOperator {
    protected static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";

    /**
     * Pause between polls in waitComplete, in milliseconds, which is one minute.
     */
    private static final int SLEEP_TIME = 60000;

    /**
     * A set, so a message repeated by several steps appears once. Nothing in this class clears it,
     * so it keeps messages from earlier calls on the same instance.
     */
    private final Set<String> warningMsg = new HashSet<>(16);

    public Set<String> getWarningMsg() {
        return warningMsg;
    }

    private Long modelId;

    private Long scenarioId;

    private Long logId;

    @Override
    public Pair<Boolean , Set<String>> doOperation(PlanParam planParam) {
        if(StringUtils.isNotEmpty(planParam.getParamSetting())){
            Map<String, String> dimMap = SerializationUtils.fromJsonString(planParam.getParamSetting(), Map.class);
            modelId = planParam.getModelId();
            logId = planParam.getLogId();

            long yearId = LongUtil.toLong(dimMap.get("year"));
            long periodId = LongUtil.toLong(dimMap.get("period"));
            scenarioId = LongUtil.toLong(dimMap.get("scenario"));
            // The scenario number feeds the year and period calculation together with the plan's
            // offsets.
            String scenarioNumber = MemberReader.findScenaMemberById(modelId, scenarioId).getNumber();
            // 方案
            String scheme = dimMap.get("isscheme");
            // The comma-separated scheme ids, for example "101,102", become [101, 102]. A part
            // that is not a number makes parseLong throw.
            List<Long> schemeList = Arrays.stream(scheme.split(","))
                    .map(Long::parseLong)
                    .collect(Collectors.toList());
            //权限校验
            OperatorHelper.checkPermission(modelId, "bcm_isschemecollectlist2", "1T8/1A25NK8=", planParam.getExecutor());
            Pair<Long , Long> yearAndPeriod = OperatorHelper.calYearAndPeriod(planParam, scenarioNumber, yearId, periodId);
            //校验组织
            String entityJson =  dimMap.get("entity");
            // p1 holds the valid organization ids and p2 holds messages about the organizations
            // that were rejected, which become warnings.
            Pair<Set<Long> , Set<String>> entityPair = OperatorHelper.getEntitySetWithMsg(modelId, scenarioId, yearAndPeriod.p1, yearAndPeriod.p2, entityJson);
            Set<String> entitySet = entityPair.p2;
            if(!CollectionUtil.isEmpty(entitySet)){
                getWarningMsg().addAll(entitySet);
            }
            List<Long> entityIds = new ArrayList<>(OperatorHelper.toBaseId(modelId, "bcm_entitymembertree", entityPair.p1));
            if(CollectionUtils.isEmpty(entityIds)){
                return Pair.onePair(false , getWarningMsg());
            }
            // Disabled schemes are dropped before the empty check, so a list made only of disabled
            // schemes also stops the run.
            removeUnableSchemeIds(schemeList);
            if(schemeList.isEmpty()){
                getWarningMsg().add(ResManager.loadKDString("集成方案不能为空。", "DataIntegrationOperator_1", FI_BCM_FORMPLUGIN, new Object[0]));
                return Pair.onePair(false , getWarningMsg());
            }
            Set<String> tarCollectStatus = new HashSet<>(16);
            // 采集状态
            String collectStatusStr = dimMap.get("collectstatus");
            // With no statuses chosen, the collect call gets an empty set.
            if (!StringUtil.isEmptyString(collectStatusStr)) {
                tarCollectStatus.addAll(Arrays.asList(collectStatusStr.split(",")));
            }
            IntegrateServiceHelper.doCollect(false, logId, modelId, entityIds, scenarioId, yearAndPeriod.p1, yearAndPeriod.p2, schemeList, tarCollectStatus);
        }
        return  Pair.onePair(true, getWarningMsg());
    }

    /**
     * 删除不可用的方案id
     */
    private void removeUnableSchemeIds(List<Long> schemeIds) {
        if(schemeIds.isEmpty()){
            return;
        }
        int size = schemeIds.size();

        QFilter filter = new QFilter("id", "in", schemeIds);
        QFilter enableFilter = new QFilter("status", "=","1");
        DynamicObject[] schemeObj = BusinessDataServiceHelper.load("bcm_isscheme",
                "id", new QFilter[]{filter,enableFilter});
        schemeIds.clear();
        for (DynamicObject dynamicObject : schemeObj) {
            schemeIds.add(dynamicObject.getLong("id"));
        }
        if(size != schemeIds.size()){
            getWarningMsg().add(ResManager.loadKDString("存在禁用方案。", "DataIntegrationOperator_2", FI_BCM_FORMPLUGIN, new Object[0]));
        }
    }

    /**
     * 等待集成采集完成
     * @param logId 调度消息id
     * @return Pair.p1（是否完成）  p2（完成信息）
     */
    @Override
    public Pair<Boolean, String> waitComplete(Long logId) {
        // Finds every status row that belongs to this schedule log.
        QFilter groupQf = new QFilter("schedulelog", "=", logId);
        while (true) {
            DynamicObject [] execLogs = BusinessDataServiceHelper.load("bcm_schedule_statuslog", "id,integrateexeclog,status", new QFilter[]{groupQf});
            // With no rows at all, polling stops at once with a not-found message.
            if(execLogs == null || execLogs.length == 0){
                return Pair.onePair(Boolean.FALSE, ResManager.loadKDString("未查询到集成采集状态。", "IntelligentSchedulePlan_15", FI_BCM_FORMPLUGIN));
            }
            int success = 0;
            int fail = 0;
            for (DynamicObject log : execLogs) {
                String status = log.getString("status");
                // A queued row ends the count early, so the totals fall short of the row count and
                // the loop sleeps and queries again.
                if(String.valueOf(CollectStatusEnum.LINEUP.getValue()).equals(status)){
                    //有未成功的,跳出循环, sleep 一分钟, 重新查询
                    break ;
                }
                if(String.valueOf(CollectStatusEnum.SUCCESS.getValue()).equals(status)){
                    success ++ ;
                }else if(String.valueOf(CollectStatusEnum.FAIL.getValue()).equals(status)){
                    fail ++ ;
                }
            }

            // All rows are finished only when each row is a success or a failure. For example, 1
            // success and 2 failures gives true, while 0 successes and 3 failures gives false.
            // Rows with any other status keep polling going.
            if(success + fail == execLogs.length){
                //至少一个成功
                if(success != 0){
                    return Pair.onePair(Boolean.TRUE, "");
                }
                return Pair.onePair(Boolean.FALSE, "");
            }
            try {
                Thread.sleep(SLEEP_TIME);
            } catch (InterruptedException e) {
                // An interrupt during the sleep ends the wait with a business exception.
                throw new KDBizException(e, new ErrorCode("", ThrowableHelper.toString(e)));

            }
        }
    }
}
