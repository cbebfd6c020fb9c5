/*
 * Operator that starts data collection for the chosen entities and integration schemes in the
 * resolved scenario, year and period. doOperation reads entities, schemes and target collect
 * statuses from the execution parameters. It removes disabled schemes with a warning and passes
 * everything to IntegrateServiceHelper.doCollect, together with the log id from the caller's
 * parameters.
 */
package kd.fi.bcm.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.integrationnew.servicehelper.IntegrateServiceHelper;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * @description 数据集成的算子操作
 */
public class DataIntegrationOperator extends Operator {
    /**
     * doOperation:执行的核心方法
     *
     * @param param    算子
     * @param paramMap 执行的参数
     * @return 是否已调用集成
     */
    @Override
    public boolean doOperation(DynamicObject param, Map<String, Object> paramMap) {

        // The log id is read as a Long from the caller's parameters and passed straight through to
        // doCollect.
        Long logId = (Long) paramMap.get("logId");

        // 执行参数
        DynamicObject dy = getExecParams(param);
        // 权限检查
        checkPermission(getModelId(), "bcm_isschemecollectlist2", "1T8/1A25NK8=", LongUtil.toLong(paramMap.get("executor")));
        calYearAndPeriod(dy);
        String entityJson = dy.getString("entity");

        // 参数： 实体，方案...
        List<Long> entityIds = new ArrayList<>(toBaseId("bcm_entitymembertree", this.getEntitySet(entityJson)));

        if (CollectionUtils.isEmpty(entityIds)) {
            return false;
        }

        // 方案
        List<Long> schemeIds = new ArrayList<>();
        DynamicObjectCollection schemes = dy.getDynamicObjectCollection("isscheme");
        if (!schemes.isEmpty()) {
            for (DynamicObject dyn : schemes) {
                schemeIds.add(dyn.getLong("fbasedataid.id"));
            }
        }

        // Disabled schemes are removed from the list in place; when none remain, the run stops
        // with a warning.
        this.removeUnableSchemeIds(schemeIds);
        if ( schemeIds.isEmpty()){
            this.getWarningMsg().add(ResManager.loadKDString("集成方案不能为空。","DataIntegrationOperator_1","fi-bcm-formplugin"));
            return false;
        }
        Set<String> tarCollectStatus = new HashSet<>(16);
        // Statuses arrive as a comma-separated string, so "1,2" gives the set {"1","2"}, while an
        // empty string leaves the set empty.
        String collectStatusStr = dy.getString("collectstatus");
        if (!StringUtil.isEmptyString(collectStatusStr)) {
            tarCollectStatus.addAll(Arrays.asList(collectStatusStr.split(",")));
        }
        //调用集成
        IntegrateServiceHelper.doCollect(false, logId, this.getModelId(), entityIds, this.getScenarioId(), this.getYearId(), this.getPeriodId(), schemeIds, tarCollectStatus);
        // True means collection was invoked; it does not reflect the result of the collection
        // itself.
        return true;
    }

    /**
     * Replaces the list with the ids of bcm_isscheme records that match the given ids and have
     * status 1. If the count shrinks, one warning is added, whether the missing schemes were
     * disabled or not found.
     */
    private void removeUnableSchemeIds(List<Long> schemeIds) {
        // 将非启动状态往前端弹出
        if ( schemeIds.isEmpty()){
            return;
        }

        int size = schemeIds.size();

        QFilter filter = new QFilter("id", "in", schemeIds);
        QFilter enableFilter = new QFilter("status", "=", "1");

        DynamicObject[] schemeObj = BusinessDataServiceHelper.load("bcm_isscheme", "id", new QFilter[]{filter,enableFilter});
        schemeIds.clear();
        for ( DynamicObject dynamicObject :schemeObj){
            schemeIds.add(dynamicObject.getLong("id"));
        }

        if ( size!=schemeIds.size()){
            this.getWarningMsg().add(ResManager.loadKDString("存在禁用方案。","DataIntegrationOperator_2","fi-bcm-formplugin"));
        }

    }


}
