/*
 * Starts a consolidation run for the one organisation chosen in the dispatch parameters. It checks
 * the executor's merge-control permission, resolves year and period, loads the model, scenario,
 * year and period records, and passes the organisation through period-status, permission and
 * effectiveness filters. A surviving organisation is packed into a FixedItem and, with a
 * MergeCondition built from the radio-group parameters, handed to MergeControlHelper.execMerge. A
 * failed result adds its message to the warnings and returns false; a returned progress id is put
 * into paramMap as mergeProgressId for the caller.
 */
package kd.fi.bcm.task;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeCondition;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.fel.common.StringUtils;

public class IntelligentMergeOperator extends Operator{

    @Override
    public boolean doOperation(DynamicObject operator, Map<String, Object> paramMap) {
        DynamicObject param = this.getExecParams(operator);
        //检查当前执行人员权限
        checkPermission(this.getModelId(), DispatchParamKeyConstant.PERMISSION_ENTITY_MERGE_CONTROL,
                DispatchParamKeyConstant.PERMISSION_ITEM_MERGE_CONTROL, LongUtil.toLong(paramMap.get("executor")));
        this.calYearAndPeriod(param);
        DynamicObject model = this.getDynamicObject(getModelId(), "bcm_model");
        DynamicObject scenario = this.getDynamicObject(getScenarioId(), "bcm_scenemembertree");
        DynamicObject year = this.getDynamicObject(getYearId(), "bcm_fymembertree");
        DynamicObject period = this.getDynamicObject(getPeriodId(), "bcm_periodmembertree");
        Long orgId = AdjustmentServiceHelper.transformDimid(param,DispatchParamKeyConstant.mergeentity);
        // A missing or zero id throws, unlike the later empty cases, which only return false.
        if (orgId==null || orgId==0){
            throw new KDBizException(ResManager.loadKDString("组织成员不存在","IntelligentMergeOperator_0",
                    "fi-bcm-formplugin", new Object[0]));
        }
        // The inherited filters work on this mutable one-element set and the code tests for
        // emptiness after them; when dealNoPermOrg leaves it empty the method returns false
        // without adding a warning of its own.
        Set<Long> orgList = new HashSet<>(1);
        orgList.add(orgId);
        checkPeriodStatus(orgList);
        dealNoPermOrg(orgList);
        if (orgList.isEmpty()) {
            return false;
        }
        getEffectiveEntity(orgList);
        if (orgList.isEmpty()){
            getWarningMsg().add(ResManager.loadKDString("无可执行组织，请检查执行人的相关权限或组织的有效性。","IntelligentSchedulePlan_16",
                    "fi-bcm-formplugin", new Object[0]));
            return false;
        }

        // The organisation is reloaded to get its number, which FixedItem needs next to the id.
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bcm_entitymembertree", "id,number");
        if (org==null){
            getWarningMsg().add(ResManager.loadKDString("组织不存在。","IntelligentSchedulePlan_12",
                    "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        FixedItem fixedItem = FixedItem.newOne(
                SimpleItem.newOne(model.getLong("id"), model.getString("number")),
                SimpleItem.newOne(scenario.getLong("id"), scenario.getString("number")),
                SimpleItem.newOne(year.getLong("id"), year.getString("number")),
                SimpleItem.newOne(period.getLong("id"), period.getString("number")),
                SimpleItem.newOne(org.getLong("id"), org.getString("number"))
        );
        fixedItem.setOrg(SimpleItem.newOne(org.getLong("id"), org.getString("number")));

        MergeCondition condition = getMergeCondition(param);//取得控制条件对象

        //执行合并
        ResultBox result = MergeControlHelper.execMerge(fixedItem, condition);

        //判断合并结果
        String errorMsg = result.getMessageText();
        //合并失败
        if (result.isNotSuccess()) {
            if (StringUtils.isNotEmpty(errorMsg)) {
                getWarningMsg().add(errorMsg);
            }
            return false;
        }
        //合并进度Id
        if (Objects.nonNull(result.getData())) {
            // The result data is cast to Long, so execMerge is expected to return a progress id or
            // null.
            Long mergeProgressId = (Long) result.getData();
            paramMap.put("mergeProgressId", mergeProgressId);
        }
        return true;
    }

    /**
     * Merge scope is always 1; the other five settings come from integer radio values, e.g.
     * pcradiogroup feeds setPcRuleCondition and rightoffsetgroup feeds setInvElimCondition.
     */
    private MergeCondition getMergeCondition(DynamicObject param) {
        MergeCondition condition = new MergeCondition();
        Integer mergescope = 1;
        condition.setMergeScope(mergescope);
        //合并范围
        Integer mergeCondition = param.getInt(DispatchParamKeyConstant.mergeradiogroup);
        condition.setMergeCondition(mergeCondition);
        Integer pcCondition = param.getInt(DispatchParamKeyConstant.pcradiogroup);
        condition.setPcRuleCondition(pcCondition);
        Integer ecCondition = param.getInt(DispatchParamKeyConstant.ecradiogroup);
        condition.setEcRuleCondition(ecCondition);
        //内部一致性校验
        Integer chkCondition = param.getInt(DispatchParamKeyConstant.chkradiogroup);
        condition.setInterCheckCondition(chkCondition);
        //投资抵消分录
        Integer rightOffset = param.getInt(DispatchParamKeyConstant.rightoffsetgroup);
        condition.setInvElimCondition(rightOffset);
        return condition;
    }
}
