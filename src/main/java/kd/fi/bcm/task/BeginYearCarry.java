/*
 * Operator that carries year-end balances forward for the entities chosen in its execution
 * parameters. It first checks the executor's permission and then resolves the fiscal year and
 * period.
 */
package kd.fi.bcm.task;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.carry.CarryServiceHelper;
import kd.fi.bcm.common.util.LongUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 年结转发计划算子
 */
public class BeginYearCarry extends Operator {


    /**
     * 本年上年利润滚动
     * @param operator OQL算子
     * @param paramMap 执行参数
     * @return 是否执行成功
     */
    @Override
    public boolean doOperation(DynamicObject operator, Map<String, Object> paramMap) {
        // 权限检查
        checkPermission(getModelId(), "bcm_carrylist", "/=NAF=U/PB06", LongUtil.toLong(paramMap.get("executor")));
        DynamicObject paramEntity=getExecParams(operator);
        // 定义财年和期间id
        calYearAndPeriod(paramEntity);
        String entityStr = paramEntity.getString("entity");
        Set<Long> entityIds = getEntityIds(entityStr, "bcm_entitymembertree");
        Set<Long> resSet = getEffectiveEntity(entityIds);
        // Failure comes from an empty effective set, whether no entities were selected or none are
        // effective, and the carry service is then not called.
        if (CollectionUtils.isEmpty(resSet)) {
            return false;
        }
        // The carry runs over the effective entities only, not every id parsed from the entity
        // string.
        CarryServiceHelper.carryYear(getModelId(), getScenarioId(),getYearId(),getPeriodId(), resSet);
        return Boolean.TRUE;
    }

}
