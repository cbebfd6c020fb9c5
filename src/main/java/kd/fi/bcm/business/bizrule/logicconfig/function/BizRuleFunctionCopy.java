package kd.fi.bcm.business.bizrule.logicconfig.function;

import kd.fi.bcm.business.bizrule.logicconfig.component.BizRuleComponent;
import kd.fi.bcm.business.bizrule.logicconfig.component.BizRuleComponentCopySource;

public class BizRuleFunctionCopy extends BizRuleFunction {

    public BizRuleFunctionCopy(String logicLog, String logicName, String logicNumber, BizRuleComponent bizRuleFunctionIfCondition, BizRuleComponent bizRuleFunctionScope, BizRuleComponent copySource) {
    }

    public BizRuleFunctionCopy(String logicLog, String logicName, String logicNumber, BizRuleComponent bizRuleFunctionIfCondition, BizRuleComponent bizRuleFunctionScope, BizRuleComponentCopySource copySource) {
    }
}
