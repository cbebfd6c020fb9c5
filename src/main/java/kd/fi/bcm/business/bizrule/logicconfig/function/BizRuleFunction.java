package kd.fi.bcm.business.bizrule.logicconfig.function;

public class BizRuleFunction {
}
