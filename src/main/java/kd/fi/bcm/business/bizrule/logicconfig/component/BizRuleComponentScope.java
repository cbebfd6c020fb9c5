package kd.fi.bcm.business.bizrule.logicconfig.component;

import java.util.List;
import java.util.StringJoiner;

import kd.fi.bcm.business.bizrule.BizRuleUtil;
import kd.fi.bcm.business.bizrule.logicconfig.expression.BizRuleScope;

/**
 * The range a configured rule runs over. Stored as "dimension|included|excluded;" a dimension (members "number" or
 * "number@range code", comma separated, " " for none, as the export reads it); its script is scope("Account@1001.children(),
 * !Account@1003", ...).
 */
public class BizRuleComponentScope extends BizRuleComponent {
    private final List<BizRuleScope> bizRuleScopes;

    public BizRuleComponentScope(List<BizRuleScope> bizRuleScopes, long modelId) {
        this.bizRuleScopes = bizRuleScopes;
    }

    @Override
    public Object generateJsScript() {
        StringJoiner args = new StringJoiner(", ", "scope(", ")");
        for (BizRuleScope scope : bizRuleScopes) {
            StringJoiner items = new StringJoiner(",");
            members(items, scope.getDimension(), scope.getIncludeNumber(), "");
            members(items, scope.getDimension(), scope.getExcludeNumber(), "!");
            args.add(literal(items.toString()));
        }
        return args.toString();
    }

    private static void members(StringJoiner items, String dimension, String numbers, String prefix) {
        if (numbers == null || numbers.trim().isEmpty()) {
            return;
        }
        for (String number : numbers.split(",")) {
            int at = number.indexOf('@');
            items.add(prefix + dimension + "@" + (at < 0 ? number.trim()
                    : number.substring(0, at).trim() + "." + BizRuleUtil.getFunctionNameByScope(Integer.parseInt(number.substring(at + 1).trim()))));
        }
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (BizRuleScope scope : bizRuleScopes) {
            text.append(scope.getDimension()).append('|').append(orSpace(scope.getIncludeNumber())).append('|')
                    .append(orSpace(scope.getExcludeNumber())).append(';');
        }
        return text.toString();
    }

    private static String orSpace(String numbers) {
        return numbers == null || numbers.isEmpty() ? " " : numbers;
    }
}
