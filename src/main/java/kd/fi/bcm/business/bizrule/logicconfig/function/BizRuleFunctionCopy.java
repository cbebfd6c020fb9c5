package kd.fi.bcm.business.bizrule.logicconfig.function;

import kd.fi.bcm.business.bizrule.logicconfig.component.BizRuleComponent;
import kd.fi.bcm.business.bizrule.logicconfig.component.BizRuleComponentCopySource;

/** A copying logic: each cell of its range takes the value of the cell at the copy source's members. */
public class BizRuleFunctionCopy extends BizRuleFunction {
    private final BizRuleComponent copySource;

    public BizRuleFunctionCopy(String logicLog, String logicName, String logicNumber, BizRuleComponent bizRuleFunctionIfCondition, BizRuleComponent bizRuleFunctionScope, BizRuleComponent copySource) {
        super(logicLog, logicName, logicNumber, bizRuleFunctionIfCondition, bizRuleFunctionScope);
        this.copySource = copySource;
    }

    public BizRuleFunctionCopy(String logicLog, String logicName, String logicNumber, BizRuleComponent bizRuleFunctionIfCondition, BizRuleComponent bizRuleFunctionScope, BizRuleComponentCopySource copySource) {
        this(logicLog, logicName, logicNumber, bizRuleFunctionIfCondition, bizRuleFunctionScope, (BizRuleComponent) copySource);
    }

    @Override
    protected String expressions() {
        return literal("v('')=v('" + copySource.generateJsScript() + "')");
    }
}
