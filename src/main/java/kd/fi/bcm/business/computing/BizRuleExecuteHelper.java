package kd.fi.bcm.business.computing;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;

public class BizRuleExecuteHelper {

    /**
     * Runs, for each organisation and each process, the rules placed on that process with the organisation, scenario,
     * year and period as their members (a scheduled rule computation).
     */
    public static void executeBizRule(Long modelId, List<Long> entityIds, Long scenarioId, Long yearId, Long periodId,
            List<Long> processIds) {
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "number", new QFilter("id", "=", modelId).toArray());
        for (Long entityId : entityIds) {
            for (Long processId : processIds) {
                BizRuleExecParam param = new BizRuleExecParam(model.getString("number"));
                addMember(param, DimTypesEnum.ENTITY, "bcm_entitymembertree", entityId);
                addMember(param, DimTypesEnum.SCENARIO, "bcm_scenemembertree", scenarioId);
                addMember(param, DimTypesEnum.YEAR, "bcm_fymembertree", yearId);
                addMember(param, DimTypesEnum.PERIOD, "bcm_periodmembertree", periodId);
                addMember(param, DimTypesEnum.PROCESS, "bcm_processmembertree", processId);
                param.setExecuteType(BizRuleExecuteTypeEnum.ALL);
                BizRuleExecStarter.execBizRule(null, param, null, BizRuleExecuteTypeEnum.ALL);
            }
        }
    }

    private static void addMember(BizRuleExecParam param, DimTypesEnum dimension, String memberEntity, Long memberId) {
        DynamicObject member = QueryServiceHelper.queryOne(memberEntity, "number", new QFilter("id", "=", memberId).toArray());
        if (member != null) {
            param.addCommonParamPair(dimension.getNumber(), memberId, member.getString("number"));
        }
    }
}
