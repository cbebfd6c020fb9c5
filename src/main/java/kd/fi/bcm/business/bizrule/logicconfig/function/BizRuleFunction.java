package kd.fi.bcm.business.bizrule.logicconfig.function;

import kd.fi.bcm.business.bizrule.logicconfig.component.BizRuleComponent;
import kd.fi.bcm.common.enums.rule.OutputLogEnum;

/**
 * A logic of a configured rule: its runs() call under its conditions, headed by a comment with its number and name;
 * with the log flag "all" it logs its run, with "fail" its failure (then thrown on).
 */
public abstract class BizRuleFunction extends BizRuleComponent {
    private final String logicLog;
    private final String logicName;
    private final String logicNumber;
    private final BizRuleComponent ifCondition;
    private final BizRuleComponent scope;

    protected BizRuleFunction() {
        this(null, null, null, null, null);
    }

    protected BizRuleFunction(String logicLog, String logicName, String logicNumber, BizRuleComponent ifCondition, BizRuleComponent scope) {
        this.logicLog = logicLog;
        this.logicName = logicName;
        this.logicNumber = logicNumber;
        this.ifCondition = ifCondition;
        this.scope = scope;
    }

    /** The expressions that runs() computes, as script (JavaScript string literals, comma separated). */
    protected abstract String expressions();

    @Override
    public Object generateJsScript() {
        String title = (logicNumber + " " + logicName).replaceAll("[\\r\\n]+", " ");
        String runs = "runs(" + scope.generateJsScript() + ", " + expressions() + ");";
        String body;
        if (OutputLogEnum.ALL.getType().equals(logicLog)) {
            body = "    log(" + literal(title) + ");\n    " + runs;
        } else if (OutputLogEnum.FAIL.getType().equals(logicLog)) {
            body = "    try {\n        " + runs + "\n    } catch (e) {\n        log(" + literal(title + ": ") + " + e);\n        throw e;\n    }";
        } else {
            body = "    " + runs;
        }
        return "// " + title + "\nif (" + ifCondition.generateJsScript() + ") {\n" + body + "\n}";
    }
}
