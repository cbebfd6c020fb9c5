package kd.fi.bcm.business.bizrule.logicconfig.component;

import java.util.Map;

public class BizRuleComponentCopySource extends BizRuleComponent {

    public BizRuleComponentCopySource(Map<String,String> dim2Member) {
    }

    public void add(String index, String dropElement) {
        // Not done: copy-source members only feed the rule script generator, whose syntax belongs to the rule script engine (not in this repo).
    }
}
