package kd.fi.bcm.business.bizrule.logicconfig.function;

import kd.fi.bcm.business.bizrule.logicconfig.component.BizRuleComponent;

public class BizRuleFunctionClear extends BizRuleFunction {

    public BizRuleFunctionClear(String logicLog, String logicName, String logicNumber, BizRuleComponent bizRuleFunctionIfCondition, BizRuleComponent bizRuleFunctionScope) {
    }
}
