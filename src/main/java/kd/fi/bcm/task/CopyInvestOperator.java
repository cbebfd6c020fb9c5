/*
 * Operator that copies investment relations for one merge organization from a source period into
 * the current period. The source period is reached through year and period offsets. doOperation
 * checks permission, resolves the target year and period, validates and filters the organization,
 * then stores the source year and period in fields and builds a parameter map from the execution
 * parameters. It logs the copy through InvRelationLogService and calls
 * InvestServiceHelper.periodCopy. The returned tuple becomes a warning message and a success flag.
 */
package kd.fi.bcm.task;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.relation.InvRelationLogContext;
import kd.fi.bcm.business.invest.relation.InvRelationLogService;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.invest.InvCopyModuleEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.PeriodUtils;

/**
 * @description 复制关系算子
 */
public class CopyInvestOperator extends Operator {
    /**
     * Source fiscal year id, set by calSrcYearAndPeriod and read when building the copy
     * parameters; it is only meaningful after that call.
     */
    private Long srcYear;
    /**
     * Source period id, set and read together with srcYear.
     */
    private Long srcPeriod;
    private static final Log logger = LogFactory.getLog(CopyInvestOperator.class);

    /**
     * doOperation:执行的核心方法
     *
     * @param paramMap 执行参数
     * @return 是否复制成功
     */
    @Override
    protected boolean doOperation(DynamicObject operator, Map<String, Object> paramMap) {
        // 权限检查
        checkPermission(getModelId(), "bcm_invrelation_search", "4730fc9f000020ae", LongUtil.toLong(paramMap.get("executor")));
        // 参数检查
        DynamicObject execParam = getExecParams(operator);
        calYearAndPeriod(execParam);
        //拿到组织
        Long orgId = AdjustmentServiceHelper.transformDimid(execParam, "mergeentity");
        IDNumberTreeNode node = MemberReader.findEntityMemberById(MemberReader.findModelNumberById(getModelId()), orgId);
        // A missing organization stops the operation with an error rather than returning false.
        if (IDNumberTreeNode.NotFoundTreeNode == node) {
            throw new KDBizException(ResManager.loadKDString("组织成员不存在","CopyInvestOperator_0","fi-bcm-formplugin"));
        }
        // Held in a mutable set so the filtering calls below can act on it; the operation returns
        // false when the set ends up empty.
        Set<Long> orgList =Sets.newHashSet(orgId);
        dealNoPermOrg(orgList);
        getEffectiveEntity(orgList);
        if (orgList.isEmpty()){
            return false;
        }
        // The offsets are applied to the target year and period set by calYearAndPeriod, so that
        // call has to come first.
        calSrcYearAndPeriod(execParam.getInt("yearoffset"),execParam.getInt("periodoffset"));
        //读取界面参数
        Map<String, Object> returnData = new HashMap<>();
        returnData.put("yearId", this.srcYear);
        returnData.put("periodId", this.srcPeriod);
        DynamicObject srcSceneDy = execParam.getDynamicObject("srcscenario");
        // Without a source scenario, the copy reads from the target scenario.
        Long srcSceneId =Objects.nonNull(srcSceneDy)?Long.valueOf(srcSceneDy.getLong("id")): getScenarioId();
        returnData.put("sceneId", srcSceneId);
        returnData.put("copyway", execParam.getString("effectiverange"));
        // mergeset is a comma-separated list, and each module flag is true only when its mapping
        // string appears as an exact item. For example, a list holding just the merge-node mapping
        // string sets mergenode true and the other four false.
        List<String> mergeset = Arrays.asList(execParam.getString("mergeset").split(","));
        returnData.put("mergenode", mergeset.contains(InvCopyModuleEnum.MERGE_NODE.getMappingStr()));
        returnData.put("mergestruct", mergeset.contains(InvCopyModuleEnum.MERGE_STRUCT.getMappingStr()));
        returnData.put("investref", mergeset.contains(InvCopyModuleEnum.INVEST_REF.getMappingStr()));
        returnData.put("dynamictype", mergeset.contains(InvCopyModuleEnum.DYNAMICTYPE_REF.getMappingStr()));
        returnData.put("copyallstruct", mergeset.contains(InvCopyModuleEnum.COPY_ALL_STRUCT.getMappingStr()));
        //调用现有逻辑
        DynamicObject orgDy = BusinessDataServiceHelper
                .loadSingleFromCache(orgId, "bcm_entitymembertree");
        // The log context uses the organization's base tree node id, and the copy is logged before
        // periodCopy runs.
        InvRelationLogContext logContext = new InvRelationLogContext(getModelId(), getScenarioId(), getYearId(), getPeriodId(), node.getBaseTreeNode().getId());
        InvRelationLogService invRelationLogService = InvRelationLogService.logWithoutStaticChange(logContext);
        invRelationLogService.logCopy(returnData);
        invRelationLogService.saveLogs(InvRelationLogService.OperationEnum.DISPATCH_COPY);
        logger.info("call periodCopy params is:"+ JSONObject.toJSONString(returnData)+":"+ orgDy.getLong("id") +":"+ getModelId()+":"+ getScenarioId()+":"+ getYearId()+ ":"+ getPeriodId());
        Tuple tuple = InvestServiceHelper.periodCopy(returnData, orgDy, getModelId(), getScenarioId(), getYearId(), getPeriodId());
        logger.info("call periodCopy res is:"+ JSONObject.toJSONString(tuple));
        String exMsg = (String) tuple.p1;
        String header = (String) tuple.p2;
        String detail = (String) tuple.p3;
        // The tuple is read as exception message, header and detail. No header and no exception
        // means success; no header with an exception reports just the exception.
        if (StringUtils.isBlank(header) && StringUtils.isBlank(exMsg)) {
            //添加到返回
            this.getWarningMsg().add(ResManager.loadKDString("复制成功。","CopyInvestOperator_1","fi-bcm-formplugin"));
            return true;
        } else if (StringUtils.isBlank(header) && !StringUtils.isBlank(exMsg)) {
            this.getWarningMsg().add(exMsg);
            return false;
        }
        // With a header, the detail is reported, followed by the exception message on a new line
        // when there is one. For example, detail "A" and exception "B" give "A\nB"; every path
        // past this point returns false.
        if (!StringUtils.isBlank(exMsg)) {
            StringJoiner sj = new StringJoiner("\n");
            sj.add(detail).add(exMsg);
            detail = sj.toString();
        }
        this.getWarningMsg().add(detail);
        return false;
    }

    /**
     * Shifts the target year and period by the offsets to find the source period. A zero id in
     * either part of the result raises an error instead of leaving the fields unset.
     */
    private void calSrcYearAndPeriod(int yearOffset, int periodOffset) {
        kd.bos.dataentity.Tuple<Long, Long> newPeriod;
        newPeriod = PeriodUtils.getPeriodByOffset(this.getModelId(), scenarioMemberEnum, this.getYearId(), this.getPeriodId(), yearOffset, periodOffset);
        if (newPeriod.item1 == 0 || newPeriod.item2 == 0) {
            throw new KDBizException(ResManager.loadKDString("财年或期间不存在。","Operator_0","fi-bcm-formplugin"));
        }
        this.srcYear = newPeriod.item1;
        this.srcPeriod = newPeriod.item2;
    }
}
