/*
 * Runs the business rules of a merge run for a list of processes. Organisation, scenario, year and
 * period come from the ExecuteContext given at construction. Currency and process members are
 * resolved by number in the context's model.
 */
package kd.fi.bcm.business.allinone.service;

import java.util.List;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.computing.BizRuleExecStarter;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;

public class BizRuleExecuteService {

    private final ExecuteContext executeContext;

    public BizRuleExecuteService(ExecuteContext executeContext) {
        this.executeContext = executeContext;
    }

    /**
     * Runs, process by process, the rules placed on each process (BizRuleExecStarter) with the context's organisation,
     * scenario, year and period in the given currency.
     */
    public void executeRule(List<String> processNumbers, String currencyNumber) {
        String modelNum = executeContext.getModel().number;
        // A fresh parameter object is built per process, so each run carries exactly one process
        // member; an empty list runs nothing.
        for (String processNumber : processNumbers) {
            BizRuleExecParam param = new BizRuleExecParam(modelNum);
            addMember(param, DimTypesEnum.ENTITY, executeContext.getOrg());
            addMember(param, DimTypesEnum.SCENARIO, executeContext.getScenario());
            addMember(param, DimTypesEnum.YEAR, executeContext.getFy());
            addMember(param, DimTypesEnum.PERIOD, executeContext.getPeriod());
            // Currency and process are looked up by number in the model, so that their member ids
            // can be supplied next to the numbers.
            param.addCommonParamPair(DimTypesEnum.CURRENCY.getNumber(),
                    MemberReader.findCurrencyMemberByNum(modelNum, currencyNumber).getId(), currencyNumber);
            param.addCommonParamPair(DimTypesEnum.PROCESS.getNumber(),
                    MemberReader.findProcessMemberByNum(modelNum, processNumber).getId(), processNumber);
            param.setExecuteType(BizRuleExecuteTypeEnum.ALL);
            // Execution type ALL is both stored on the parameter and passed to the starter.
            BizRuleExecStarter.execBizRule(null, param, ApplicationTypeEnum.CM, BizRuleExecuteTypeEnum.ALL);
        }
    }

    private static void addMember(BizRuleExecParam param, DimTypesEnum dimension, SimpleItem member) {
        // Each pair is the dimension number, the member id and the member number.
        param.addCommonParamPair(dimension.getNumber(), member.getId(), member.number);
    }
}
