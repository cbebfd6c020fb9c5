package kd.fi.bcm.business.bizrule.logicconfig.function;

import kd.fi.bcm.business.bizrule.logicconfig.component.BizRuleComponent;

public class BizRuleFunctionRuns extends BizRuleFunction {

    public BizRuleFunctionRuns(String arg0, String arg1, String arg2, BizRuleComponent arg3, BizRuleComponent arg4, BizRuleFunction arg5) {
    }
}
