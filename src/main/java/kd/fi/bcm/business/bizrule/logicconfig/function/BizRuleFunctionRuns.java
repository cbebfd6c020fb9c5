package kd.fi.bcm.business.bizrule.logicconfig.function;

import kd.fi.bcm.business.bizrule.logicconfig.component.BizRuleComponent;

public class BizRuleFunctionRuns extends BizRuleFunction {

    public BizRuleFunctionRuns(String logicLog, String logicName, String logicNumber, BizRuleComponent bizRuleFunctionIfCondition, BizRuleComponent bizRuleFunctionScope, BizRuleFunction bizRuleFunctionV) {
    }
}
