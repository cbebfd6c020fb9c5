package kd.fi.bcm.business.bizrule.logicconfig.function;

import kd.fi.bcm.business.bizrule.logicconfig.component.BizRuleComponent;

public class BizRuleFunctionClear extends BizRuleFunction {

    public BizRuleFunctionClear(String arg0, String arg1, String arg2, BizRuleComponent arg3, BizRuleComponent arg4) {
    }
}
