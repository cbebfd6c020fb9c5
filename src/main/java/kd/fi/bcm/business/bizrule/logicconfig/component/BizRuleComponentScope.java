package kd.fi.bcm.business.bizrule.logicconfig.component;

import java.util.List;
import kd.fi.bcm.business.bizrule.logicconfig.expression.BizRuleScope;

public class BizRuleComponentScope extends BizRuleComponent {

    public BizRuleComponentScope(List<BizRuleScope> bizRuleScopes, long modelId) {
    }
}
