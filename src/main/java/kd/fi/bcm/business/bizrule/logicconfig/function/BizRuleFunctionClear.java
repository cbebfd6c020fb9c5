package kd.fi.bcm.business.bizrule.logicconfig.function;

import kd.fi.bcm.business.bizrule.logicconfig.component.BizRuleComponent;

/** A clearing logic: clears the cells of its range (v('') is the cell runs() is at). */
public class BizRuleFunctionClear extends BizRuleFunction {

    public BizRuleFunctionClear(String logicLog, String logicName, String logicNumber, BizRuleComponent bizRuleFunctionIfCondition, BizRuleComponent bizRuleFunctionScope) {
        super(logicLog, logicName, logicNumber, bizRuleFunctionIfCondition, bizRuleFunctionScope);
    }

    @Override
    protected String expressions() {
        return literal("v('')=null");
    }
}
