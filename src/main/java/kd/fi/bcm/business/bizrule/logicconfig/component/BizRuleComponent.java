package kd.fi.bcm.business.bizrule.logicconfig.component;

public class BizRuleComponent {

    public Object generateJsScript() {
        // TODO behaviour
        return null;
    }
}
