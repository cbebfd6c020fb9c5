/*
 * Runs a scheduled period-management action for a set of organizations. It checks the executor's
 * permission for the chosen operation type and resolves the year and period. It expands the stored
 * organization selection into member numbers the executor may use, then hands them to the period
 * setting helper. An empty organization set stops the run with a business error.
 */
package kd.fi.bcm.task;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;

public class PeriodManageOperator  extends Operator {

	@Override
	public boolean doOperation(DynamicObject operator,Map<String,Object> paramMap ) {
		DynamicObject param = getExecParams(operator);
		String opType =param.getString("optype");
		// An opType of "1" checks one permission item and any other value checks the other, so the
		// same operator serves both kinds of operation.
		checkPermission(getModelId(),"bcm_periodsetting", ("1".equals(opType)?"13X5X/B5GMEL":"13X5Z+VF3JD+"), LongUtil.toLong(paramMap.get("executor")));
		// Called before the year and period getters are read in the helper call below.
		calYearAndPeriod(param);
		String entityJson=param.getString("entity");
		Set<String> numbers = getEntitySet(entityJson, getModelId());
		// The set can be empty after the scope is resolved, permissions are filtered and unknown
		// ids are dropped, even when the stored selection was not.
		if(CollectionUtils.isEmpty(numbers)){
			throw new KDBizException(ResManager.loadKDString("组织不能为空。", "IntelligentSchedulePlan_6", "fi-bcm-formplugin", new Object[0]));
		}
		PeriodSettingHelper.intelDispatchPeriodManage(getModelId(),numbers, getScenarioId(), getYearId(),getPeriodId(),opType);
		return true;
	}

	//通过智能调度任务包装过的组织
	private Set<String> getEntitySet(String entityStr, Long modelId){
		// Each array element holds a member "id" and a "scope" code. DimensionScope expands each
		// pair over the Entity dimension, and a repeated id keeps only its last scope.
		JSONArray parseArray = JSONObject.parseArray(entityStr);
		Map<Long,Integer> orgIdScopeMap =new HashMap<>(8);
		Iterator iterator = parseArray.iterator();
		while (iterator.hasNext()) {
			Object object =   iterator.next();
			orgIdScopeMap.put(((JSONObject)object).getLong("id"), ((JSONObject)object).getInteger("scope"));
		}
		DimensionScope ds = new DimensionScope(Long.toString(modelId), new SchemeContext(getModelId().longValue()).getDimensionByNumber("Entity"),orgIdScopeMap);
		Set<Long> resSet =getEffectiveEntity(ds.getResolveScopeIds());
		dealNoPermOrg(resSet);
		Map<Long, IDNumberTreeNode> allNodes = MemberReader.getAllNodeFromCache("bcm_entitymembertree", getModelId());
		Set<String>numbers= new HashSet<>(resSet.size());
		// Ids missing from the cached member tree are skipped, so the result can hold fewer
		// numbers than resSet.
		for(Long id : resSet){
			if(Objects.isNull(allNodes.get(id))){
				continue;
			}
			numbers.add(allNodes.get(id).getNumber());
		}
		return numbers;

	}

}
