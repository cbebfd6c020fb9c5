package kd.fi.bcm.business.bizrule.logicconfig.component;

import java.util.List;
import kd.fi.bcm.business.bizrule.logicconfig.expression.BizRuleIfCondition;

public class BizRuleComponentIfCondition extends BizRuleComponent {

    public BizRuleComponentIfCondition(List<BizRuleIfCondition> bizRuleIfConditions) {
    }
}
