package kd.fi.bcm.business.bizrule.logicconfig.component;

import java.util.List;

import kd.fi.bcm.business.bizrule.logicconfig.expression.BizRuleIfCondition;
import kd.fi.bcm.common.enums.rule.CheckMethodEnum;
import kd.fi.bcm.common.enums.rule.LinkSymbolEnum;

/**
 * The conditions of a configured rule. Stored as "[link|]member tree|condition|method|value|priority;" a condition
 * (as the export and the rule page read it); its script joins isMember(dimension, condition, method, values) checks
 * with && and || in their order ("true" without conditions).
 */
public class BizRuleComponentIfCondition extends BizRuleComponent {
    private final List<BizRuleIfCondition> bizRuleIfConditions;

    public BizRuleComponentIfCondition(List<BizRuleIfCondition> bizRuleIfConditions) {
        this.bizRuleIfConditions = bizRuleIfConditions;
    }

    @Override
    public Object generateJsScript() {
        StringBuilder script = new StringBuilder();
        for (BizRuleIfCondition condition : bizRuleIfConditions) {
            if (script.length() > 0) {
                script.append(condition.getLinkSymbol() == LinkSymbolEnum.OR ? " || " : " && ");
            }
            script.append("isMember(").append(literal(condition.getDimension().getNumber())).append(", ")
                    .append(literal(condition.getConditionNumber())).append(", ").append(literal(condition.getMethod().getExpress()))
                    .append(", ").append(literal(value(condition))).append(')');
        }
        return script.length() == 0 ? "true" : script.toString();
    }

    private static String value(BizRuleIfCondition condition) {
        boolean multi = condition.getMethod() == CheckMethodEnum.INCLUDE || condition.getMethod() == CheckMethodEnum.NOT_INCLUDE;
        String value = multi ? condition.getMultiConditionContentNumber() : condition.getConditionContentNumber();
        return value == null ? "" : value;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (BizRuleIfCondition condition : bizRuleIfConditions) {
            if (condition.getLinkSymbol() != null && !condition.getLinkSymbol().getValue().isEmpty()) {
                text.append(condition.getLinkSymbol().getValue()).append('|');
            }
            String value = value(condition);
            text.append(condition.getDimension().getMemberTreemodel()).append('|').append(condition.getConditionNumber()).append('|')
                    .append(condition.getMethod().getValue()).append('|').append(value.isEmpty() ? " " : value).append('|')
                    .append(condition.getPriority()).append(';');
        }
        return text.toString();
    }
}
