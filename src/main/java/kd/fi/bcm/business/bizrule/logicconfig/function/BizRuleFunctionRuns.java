package kd.fi.bcm.business.bizrule.logicconfig.function;

import kd.fi.bcm.business.bizrule.logicconfig.component.BizRuleComponent;

/** A calculating logic: runs its formulas (BizRuleFunctionV) over its range. */
public class BizRuleFunctionRuns extends BizRuleFunction {
    private final BizRuleFunction bizRuleFunctionV;

    public BizRuleFunctionRuns(String logicLog, String logicName, String logicNumber, BizRuleComponent bizRuleFunctionIfCondition, BizRuleComponent bizRuleFunctionScope, BizRuleFunction bizRuleFunctionV) {
        super(logicLog, logicName, logicNumber, bizRuleFunctionIfCondition, bizRuleFunctionScope);
        this.bizRuleFunctionV = bizRuleFunctionV;
    }

    @Override
    protected String expressions() {
        return bizRuleFunctionV.generateJsScript().toString();
    }
}
