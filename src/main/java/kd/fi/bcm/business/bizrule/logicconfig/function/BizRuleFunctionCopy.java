package kd.fi.bcm.business.bizrule.logicconfig.function;

import kd.fi.bcm.business.bizrule.logicconfig.component.BizRuleComponent;
import kd.fi.bcm.business.bizrule.logicconfig.component.BizRuleComponentCopySource;

public class BizRuleFunctionCopy extends BizRuleFunction {

    public BizRuleFunctionCopy(String arg0, String arg1, String arg2, BizRuleComponent arg3, BizRuleComponent arg4, BizRuleComponent arg5) {
    }

    public BizRuleFunctionCopy(String arg0, String arg1, String arg2, BizRuleComponent arg3, BizRuleComponent arg4, BizRuleComponentCopySource arg5) {
    }
}
