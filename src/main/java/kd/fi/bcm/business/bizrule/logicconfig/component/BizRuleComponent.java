package kd.fi.bcm.business.bizrule.logicconfig.component;

public class BizRuleComponent {

    public Object generateJsScript() {
        // Not done: generating rule script needs the rule script engine's syntax, which is not in this repo.
        return null;
    }
}
