/*
 * Runs business calculation rules on a set of organizations for the resolved period and the
 * selected processes. It checks the executor's permission and expands the stored organization
 * selection into member ids. It removes members the executor may not use and checks period status
 * on the rest. It returns false without running any rules when no organization remains.
 */
package kd.fi.bcm.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.fi.bcm.business.computing.BizRuleExecuteHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.util.LongUtil;

import org.apache.commons.collections.CollectionUtils;

public class RuleComputeOperator extends Operator {

    @Override
    public boolean doOperation(DynamicObject operator,Map<String,Object> paramMap ) {
        DynamicObject param = getExecParams(operator);
        checkPermission(getModelId(),"bcm_form_list","4730fc9f000025ae", LongUtil.toLong(paramMap.get("executor")));
        calYearAndPeriod(param);
        String entityJson=param.getString("entity");
        // The entity JSON is a list of maps describing member selections, which are expanded into
        // member tree ids.
        List<Map<String, String>> list= SerializationUtils.fromJsonStringToList(entityJson,Map.class);
        Set<Long> memberIds = QueryMemberDetailsHelper.queryMemberIdsByListData(getModelId(), "bcm_entitymembertree", list);
        dealNoPermOrg(memberIds);
        if(CollectionUtils.isEmpty(memberIds)){return false;}
        List<Long> entityIds =new ArrayList<>(memberIds);
        // The list is checked again after checkPeriodStatus, and an empty list ends the run with
        // false before any rule executes.
        checkPeriodStatus(entityIds);
        if(CollectionUtils.isEmpty(entityIds)){return false;}
        String processJson=param.getString("process");
        // Process selections are resolved against the process member tree into the ids the rule
        // engine receives.
        List<Long> processIds =  getEntityIds(processJson, "bcm_processmembertree").stream().collect(Collectors.toList());
        BizRuleExecuteHelper.executeBizRule(getModelId(), entityIds, getScenarioId(), getYearId(), getPeriodId(), processIds);
        return true;
    }

}
